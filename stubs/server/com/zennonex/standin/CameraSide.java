/*
 * Part of the stand-in of the SmartEye camera cloud server (stubs/server, JDK only): the camera side of a
 * camera, as its video reaches the app through the server's relay. Not a real camera.
 *  - clip(): the H.264 clip the build makes with ffmpeg (lavfi testsrc, Annex-B, 640x480, 10/s, no B-frames;
 *    target/standin/clip.h264 or -Dstandin.clip) cut into access units, one picture each.
 *  - video(): one GM video message (24-byte header); audio(): one GM 0x15 audio message.
 *  - encode()/decode(): the 3-bit ADPCM of libfastadpcm (its algorithm: stubs/native/fastadpcm.c).
 *  - live(): a live view after the login: pushes a picture every 100 ms (without waiting for GM 0x13) and,
 *    while listened to (GM 0x11 until 0x10), a tone every second; applies and keeps the GM commands it gets
 *    (LED 0x30-0x33, limits 20-22 and zoom 40/41 show in the video header) and decodes the talk (GM 0x12).
 *  - replay(): a recording after the login: one message a request, pictures of the clip.
 */
package com.zennonex.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraSide {
	public static final byte VGA = 0x11;
	/** What the camera says while listened to: 8192 samples (1.024 s at 8 kHz) of a 400 Hz tone. */
	public static final short[] TONE = new short[8192];
	private static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
			66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
			598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818,
			18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX = { -1, -1, 1, 2 };
	private static List<byte[]> clip;

	static {
		for (int i = 0; i < TONE.length; i++)
			TONE[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
	}

	private final List<Integer> commands = new CopyOnWriteArrayList<>();
	private final List<short[]> heard = new CopyOnWriteArrayList<>(); // per GM 0x12 packet
	private volatile boolean listening;
	private volatile int led, limits, zoom;

	/** The GM commands the app sent, in order (0x13, its request for the next message, is not kept). */
	public List<Integer> commands() { return List.copyOf(commands); }

	/** The talk the camera decoded from the app's GM 0x12 packets. */
	public short[] heard() {
		List<short[]> got = List.copyOf(heard); // one snapshot: packets go on arriving
		short[] s = new short[got.stream().mapToInt(b -> b.length).sum()];
		int n = 0;
		for (short[] b : got) {
			System.arraycopy(b, 0, s, n, b.length);
			n += b.length;
		}
		return s;
	}

	// ---- the clip and the messages ----

	/** The clip's access units: each ends with one picture (SPS/PPS stay with the picture after them). */
	public static synchronized List<byte[]> clip() {
		if (clip == null) {
			byte[] b;
			try {
				b = Files.readAllBytes(Path.of(System.getProperty("standin.clip", "target/standin/clip.h264")));
			} catch (IOException e) {
				throw new UncheckedIOException("the stand-in camera's clip (made by the Maven build)", e);
			}
			List<Integer> nals = new ArrayList<>(); // index of each NAL header byte
			for (int i = 2; i < b.length - 1; i++)
				if (b[i] == 1 && b[i - 1] == 0 && b[i - 2] == 0) nals.add(i + 1);
			List<byte[]> aus = new ArrayList<>();
			for (int k = 0, from = 0; k < nals.size(); k++) {
				int type = b[nals.get(k)] & 0x1f, end = k + 1 < nals.size() ? nals.get(k + 1) - 3 : b.length;
				if (k + 1 < nals.size() && b[end - 1] == 0) end--; // a 4-byte start code
				if (type >= 1 && type <= 5) {
					aus.add(Arrays.copyOfRange(b, from, end));
					from = end;
				}
			}
			clip = aus;
		}
		return clip;
	}

	/** Whether an access unit holds an IDR picture. */
	private static boolean key(byte[] au) {
		for (int i = 2; i < au.length - 1; i++)
			if (au[i] == 1 && au[i - 1] == 0 && au[i - 2] == 0 && (au[i + 1] & 0x1f) == 5) return true;
		return false;
	}

	/** 'G' 'M' T | int 17+N | F (0x40 I-frame) | int sec | int usec | status | zoom | 2 OEM | 4 x 0 | N bytes H.264. */
	public static byte[] video(byte type, byte[] au, long ms, int status, int zoom) {
		return ByteBuffer.allocate(24 + au.length).put((byte) 'G').put((byte) 'M').put(type).putInt(17 + au.length)
				.put((byte) (key(au) ? 0x40 : 0)).putInt((int) (ms / 1000)).putInt((int) (ms % 1000 * 1000))
				.put((byte) status).put((byte) zoom).putShort((short) 0).putInt(0).put(au).array();
	}

	/** 'G' 'M' 0x15 | int 3076 | int sec | 3072 bytes ADPCM of 8192 samples. */
	static byte[] audio(short[] pcm, long ms) {
		byte[] code = encode(pcm);
		return ByteBuffer.allocate(11 + code.length).put((byte) 'G').put((byte) 'M').put((byte) 0x15)
				.putInt(code.length + 4).putInt((int) (ms / 1000)).put(code).array();
	}

	// ---- 3-bit ADPCM (libfastadpcm): code i at bits 3i..3i+2, LSB first ----

	private static byte[] encode(short[] pcm) {
		byte[] out = new byte[(pcm.length * 3 + 7) / 8];
		int[] st = new int[2]; // pred, index
		for (int i = 0; i < pcm.length; i++) {
			int d = pcm[i] - st[0], code = (d < 0 ? 4 : 0) | Math.min(3, 2 * Math.abs(d) / STEP[st[1]]);
			step(code, st);
			for (int k = 0; k < 3; k++)
				out[(3 * i + k) / 8] |= ((code >> k) & 1) << ((3 * i + k) % 8);
		}
		return out;
	}

	private static short[] decode(byte[] code, int samples) {
		short[] out = new short[samples];
		int[] st = new int[2];
		for (int i = 0; i < samples; i++) {
			int c = 0;
			for (int k = 0; k < 3; k++)
				c |= ((code[(3 * i + k) / 8] >> ((3 * i + k) % 8)) & 1) << k;
			out[i] = (short) step(c, st);
		}
		return out;
	}

	private static int step(int code, int[] st) {
		int q = code & 3, diff = ((2 * q + 1) * STEP[st[1]]) >> 2;
		st[0] = Math.max(-32768, Math.min(32767, (code & 4) != 0 ? st[0] - diff : st[0] + diff));
		st[1] = Math.max(0, Math.min(88, st[1] + INDEX[q]));
		return st[0];
	}

	// ---- a live view ----

	/** Serves a live view on the connection until the app goes away (the login is answered). */
	void live(StandInServer.Conn c, Executor pool) {
		AtomicBoolean on = new AtomicBoolean(true);
		List<byte[]> clip = clip();
		pool.execute(() -> push(c, clip, on));
		try {
			DataInputStream in = c.in();
			for (int b; (b = in.read()) >= 0;) {
				if (b != 'G' || in.read() != 'M') continue;
				int cmd = in.read();
				if (cmd < 0) break;
				if (cmd == 0x12) { // talk: int 3076 | int time | 3072 bytes ADPCM
					byte[] p = new byte[in.readInt()];
					in.readFully(p);
					heard.add(decode(Arrays.copyOfRange(p, 4, p.length), (p.length - 4) * 8 / 3));
				}
				apply(cmd);
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			on.set(false);
		}
	}

	private void apply(int cmd) {
		if (cmd != 0x13) commands.add(cmd);
		if (cmd == 0x10 || cmd == 0x11) listening = cmd == 0x11;
		else if (cmd >= 20 && cmd <= 22) limits ^= 1 << (22 - cmd); // center, left, right: bits 2, 1, 0
		else if (cmd >= 0x30 && cmd <= 0x33) led = cmd - 0x30;
		else if (cmd == 40 || cmd == 41) zoom = Math.max(0, Math.min(29, zoom + (cmd == 40 ? 1 : -1)));
	}

	// ---- a replay ----

	/**
	 * Serves a replay on the connection until the app goes away (the login is answered): GM 's' | int L | name opens
	 * a recording (files: name -> pictures) and answers its first picture, or GM 's' when there is none; 0x70 the next
	 * picture, 0x71 one a second on, 0x72 one a second back (both from a key picture); after the last, GM 0x70 (nothing
	 * new). A car camera marks its pictures (zoom byte 1) and takes its button (0x75) without an answer.
	 */
	void replay(StandInServer.Conn c, Map<String, Integer> files, boolean car) {
		List<byte[]> clip = clip();
		try {
			DataInputStream in = c.in();
			for (int b, pos = -1, end = 0; (b = in.read()) >= 0;) {
				if (b != 'G' || in.read() != 'M') continue;
				int cmd = in.read();
				if (cmd < 0) break;
				commands.add(cmd);
				if (cmd == 's') {
					byte[] name = new byte[in.readInt()];
					in.readFully(name);
					end = files.getOrDefault(new String(name, StandardCharsets.UTF_8), 0);
					pos = end > 0 ? 0 : -1;
				} else if ((cmd == 0x71 || cmd == 0x72) && pos >= 0) {
					int step = cmd == 0x71 ? 1 : -1;
					pos = Math.max(0, pos + 10 * step - (step < 0 ? 1 : 0));
					while (pos > 0 && pos < end && !key(clip.get(pos % clip.size())))
						pos += step;
				} else if (cmd == 0x75)
					continue;
				if (pos < 0)
					c.out().write(new byte[] { 'G', 'M', 's' }); // no such recording
				else if (pos < end)
					c.out().write(video(VGA, clip.get(pos % clip.size()), pos++ * 100L, 0, car ? 1 : 0));
				else {
					Thread.sleep(100); // the end: nothing new
					c.out().write(new byte[] { 'G', 'M', 0x70 });
				}
				c.out().flush();
			}
		} catch (IOException | InterruptedException e) {
			// the app went away
		}
	}

	private void push(StandInServer.Conn c, List<byte[]> clip, AtomicBoolean on) {
		try {
			for (int i = 0; on.get(); i++) {
				int status = led << 6 | 0x10 | 0x08 | limits; // LED, mic ok, has zoom, limits
				c.out().write(video(VGA, clip.get(i % clip.size()), i * 100L, status, zoom));
				if (listening && i % 10 == 0) c.out().write(audio(TONE, i * 100L));
				c.out().flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			StandInServer.log("camera: " + e);
		}
	}
}
