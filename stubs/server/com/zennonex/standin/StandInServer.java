/*
 * Stand-in of the SmartEye camera cloud server and its cameras (stubs/server, plain Java, JDK only):
 * enough to let the app's jobs run under Robolectric on loopback. It is not the real server.
 *  - TCP command port (gmGlobal serverPort; frames [cmd u8][len int32 BE][payload], several per connection),
 *    replies as Client.readResult reads them: R = [cmd]['0'|'1'|'2'], RD = R + [int32 len][data], D = [cmd][int32 len][data].
 *  - HTTP on 60048: POST /smarteye/data/<name>.php, body and reply = URL-encoded (UTF-8) JSON (CodeUtil).
 *  - HTTP on 8000: /SC226-ALARM/<sn>/... (the camera side's files: status.xml, alarm.xml, the alarm pictures,
 *    dynamic.xml, dynamic.jpg).
 *  - the cameras' side of live video and replays on the TCP port (CameraSide): after the login 0x30 the connection is the camera's.
 * State lives in memory, seeded from stubs/server/seed.txt; every answer is computed from that state and the request.
 * To add a TCP command: a case in command(). To add a php: a line in the constructor's php map.
 */
package com.zennonex.standin;

import static com.zennonex.standin.MiniJson.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import javax.imageio.ImageIO;

public final class StandInServer {
	public static final int DEFAULT_TCP_PORT = 60040, HTTP_PORT = 60048, ALARM_PORT = 8000;
	/** The loopback address it binds (system property standin.host, default 127.0.0.1). */
	static final InetAddress LOOPBACK = loopback(System.getProperty("standin.host", "127.0.0.1"));
	static final String SUCCESS = obj("result", "success"), FAIL = obj("result", "fail");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** A camera as the server knows it; camera(sn) hands out copies. */
	public static final class Camera {
		public String sn, pass, name, owner, group; // owner = admin user or null; group = group name or null
		public String mobile = ""; // the number the alarm SMS go to
		public Map<String, Object> config = new LinkedHashMap<>(); // the camera's own settings (cmd 20/21), without sn/name/pass
		public int rate; // seconds between two pictures (dynamic.jpg); 0 = the camera takes none
		public List<String> track = List.of(); // GPS points, one a second: "ddmm.mmmm,dddmm.mmmm", "-" no fix, "?" receiver error
		public boolean online, armed;
		public String timers = ""; // the alarm schedules as uploaded (TCP 24) and handed back (TCP 32): "SMTWTFS,HH:mm,type,on|..."
		public final List<String> alarms = new ArrayList<>(); // the save times of its alarms, oldest first; alarm n is alarms[n - 1]
		public final Map<String, Integer> records = new TreeMap<>(); // "cloud 0|1,yyyyMMdd,HHmmss" -> seconds of the clip

		Camera copy() {
			Camera c = new Camera();
			c.sn = sn; c.pass = pass; c.name = name; c.owner = owner; c.group = group; c.online = online;
			c.config = new LinkedHashMap<>(config);
			c.rate = rate; c.track = track;
			c.mobile = mobile;
			c.armed = armed; c.timers = timers; c.alarms.addAll(alarms);
			c.records.putAll(records);
			return c;
		}
	}

	/** A file under /SC226-ALARM/<sn>/ on the alarm port, keyed by the rest of the path ("*" = any other). */
	interface AlarmFile { void handle(HttpExchange ex, Camera cam, String rest) throws IOException; }

	/** One TCP connection: later commands (video relay) may take over its streams. */
	record Conn(Socket socket, DataInputStream in, OutputStream out) {}

	// ---- state (guarded by this) ----
	final Map<String, String> admins = new LinkedHashMap<>(); // user -> md5 password
	final Map<String, Camera> cameras = new LinkedHashMap<>(); // SN (upper case) -> camera
	final Map<String, String> access = new LinkedHashMap<>(); // access/demo account -> md5 password
	final Map<String, Map<String, String>> rights = new LinkedHashMap<>(); // account -> sn -> 5 digits
	final Map<String, Set<String>> groups = new LinkedHashMap<>(); // admin -> its group names
	String demoAccount;
	final List<String> heard = new ArrayList<>(); // every TCP command received: "<cmd> <payload>"

	/** php name -> service: the decoded request object -> the reply JSON (encoded by servePhp). */
	final Map<String, Function<Map<?, ?>, String>> php = new HashMap<>();
	final Map<String, AlarmFile> alarmFiles = new HashMap<>();
	final Map<Conn, String> gpsWatch = new ConcurrentHashMap<>(); // connection -> the sn whose GPS it reads
	final long started = System.currentTimeMillis();
	final Map<String, CameraSide> sides = new ConcurrentHashMap<>(); // SN -> its camera side

	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { // daemon threads: a run's JVM may end
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> conns = ConcurrentHashMap.newKeySet();
	private ServerSocket tcp;
	private HttpServer http, alarm;
	private volatile boolean running = true;
	static volatile boolean verbose = Boolean.getBoolean("standin.log");

	private StandInServer(List<String> seed) {
		load(seed);
		php.put("adminlogin_group", this::adminLoginGroup);
		php.put("accesslogin_group", this::accessLoginGroup);
		php.put("getdemo", this::getDemo);
		php.put("getstatus", this::getStatus);
		php.put("updname", this::updName);
		alarmFiles.put("dynamic.xml", this::dynamicXml);
		alarmFiles.put("dynamic.jpg", this::dynamicJpg);
		php.put("getgroup", this::getGroup);
		php.put("addgroup", this::addGroup);
		php.put("delgroup", this::delGroup);
		php.put("updgroup", this::updGroup);
		php.put("getmobile", this::getMobile);
		php.put("updmobile", this::updMobile);
		alarmFiles.put("status.xml", (ex, c, rest) -> xml(ex, "status", c.armed ? "1" : "2"));
		alarmFiles.put("alarm.xml", (ex, c, rest) -> xml(ex, "save_time", c.alarms.isEmpty() ? null : c.alarms.get(c.alarms.size() - 1)));
		alarmFiles.put("*", this::alarmPicture);
	}

	// ---- life cycle ----

	private static InetAddress loopback(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (IOException e) {
			throw new IllegalArgumentException(host, e);
		}
	}

	/** Starts on 127.0.0.1: TCP tcpPort (0 = a free one), HTTP 60048 and 8000; seed from seedLines(). */
	public static StandInServer start(int tcpPort) throws IOException {
		return start(tcpPort, HTTP_PORT, ALARM_PORT, null);
	}

	/** As start(int), with other HTTP ports (0 = free ones) and a seed file (null = seedLines()). */
	public static StandInServer start(int tcpPort, int httpPort, int alarmPort, Path seed) throws IOException {
		StandInServer s = new StandInServer(seed != null ? Files.readAllLines(seed, UTF_8) : seedLines());
		try {
			s.tcp = new ServerSocket();
			s.tcp.setReuseAddress(true);
			s.tcp.bind(new InetSocketAddress(LOOPBACK, tcpPort), 50);
			s.http = s.httpServer(httpPort, "/smarteye/data/", s::servePhp);
			s.alarm = s.httpServer(alarmPort, "/", s::serveAlarm);
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		s.pool.execute(s::acceptLoop);
		log("stand-in server: tcp " + s.tcpPort() + ", http " + s.httpPort() + ", alarm " + s.alarmPort());
		return s;
	}

	/** Closes every port and connection; the ports can be bound again at once. */
	public void stop() {
		running = false;
		close(tcp);
		conns.forEach(StandInServer::close);
		if (http != null) http.stop(0);
		if (alarm != null) alarm.stop(0);
		pool.shutdownNow();
	}

	public int tcpPort() { return tcp.getLocalPort(); }
	public int httpPort() { return http.getAddress().getPort(); }
	public int alarmPort() { return alarm.getAddress().getPort(); }

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException ignored) { /* closing anyway */ }
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TCP_PORT, HTTP_PORT, ALARM_PORT,
				args.length > 1 ? Path.of(args[1]) : null);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		new CountDownLatch(1).await();
	}

	// ---- helpers for tests: copies of the state, and a few changes a camera would make itself ----

	public synchronized Camera camera(String sn) {
		Camera c = cam(sn);
		return c == null ? null : c.copy();
	}

	/** The sns the admin owns, in seed order. */
	public synchronized List<String> cameraSns(String admin) {
		return owned(admin).stream().map(c -> c.sn).toList();
	}

	/** The 5-digit rights of an access or demo account on a camera, or null. */
	public synchronized String right(String account, String sn) { return rights.getOrDefault(account, Map.of()).get(sn.toUpperCase()); }

	/** The md5 password of an admin or access account, or null. */
	public synchronized String password(String account) { return admins.getOrDefault(account, access.get(account)); }

	public synchronized void setOnline(String sn, boolean online) { cam(sn).online = online; }

	/** The GPS track the camera reports from now on (points as in the seed). */
	public synchronized void setTrack(String sn, String... points) { cam(sn).track = List.of(points); }
	/** The admin's group names, in the order they were made. */
	public synchronized List<String> groups(String admin) { return List.copyOf(groups.getOrDefault(admin, Set.of())); }
	/** The TCP commands received so far, oldest first: "<cmd> <payload>". */
	public synchronized List<String> heard() { return List.copyOf(heard); }

	/** An armed camera sees motion: a new alarm (save time now, new pictures). False when it is not armed. */
	public synchronized boolean raiseAlarm(String sn) {
		Camera c = cam(sn);
		if (c == null || !c.armed) return false;
		LocalDateTime now = LocalDateTime.now().withNano(0), last = c.alarms.isEmpty() ? now.minusDays(1) : LocalDateTime.parse(c.alarms.get(c.alarms.size() - 1), TIME);
		c.alarms.add((now.isAfter(last) ? now : last.plusSeconds(1)).format(TIME));
		return true;
	}
	/** The camera's TF card was formatted: its own recordings are gone (the cloud keeps its). */
	public synchronized void formatCard(String sn) { cam(sn).records.keySet().removeIf(k -> k.startsWith("0,")); }
	/** The camera's password changed at the camera. */
	public synchronized void setPass(String sn, String pass) { cam(sn).pass = pass; }

	/** The camera side of a camera: what it got from the app (live video). */
	public CameraSide side(String sn) { return sides.computeIfAbsent(sn.toUpperCase(), k -> new CameraSide()); }

	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- seed ----

	/** The seed: -Dstandin.seed=<file>, else stubs/server/seed.txt under the working directory, else /seed.txt on the classpath. */
	static List<String> seedLines() throws IOException {
		String prop = System.getProperty("standin.seed"), rel = "stubs/server/seed.txt";
		if (prop != null || Files.isRegularFile(Path.of(rel))) return Files.readAllLines(Path.of(prop != null ? prop : rel), UTF_8);
		try (InputStream in = StandInServer.class.getResourceAsStream("/seed.txt")) {
			if (in == null) throw new FileNotFoundException(rel);
			return Arrays.asList(new String(in.readAllBytes(), UTF_8).split("\r?\n"));
		}
	}

	private void load(List<String> lines) {
		for (String raw : lines) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+", 7);
			try {
				switch (f[0]) {
				case "admin" -> admins.put(f[1], f[2].toLowerCase());
				case "camera" -> {
					Camera c = new Camera();
					c.sn = f[1].toUpperCase(); c.pass = f[2]; c.online = f[3].equals("1");
					c.owner = dash(f[4]); c.group = dash(f[5]); c.name = f.length > 6 ? f[6] : c.sn;
					cameras.put(c.sn, c);
					if (c.owner != null && c.group != null) groups.computeIfAbsent(c.owner, k -> new LinkedHashSet<>()).add(c.group);
				}
				case "mobile" -> cam(f[1]).mobile = f[2];
				case "access" -> access.put(f[1], f[2].toLowerCase());
				case "demo" -> access.put(demoAccount = f[1], f[2].toLowerCase());
				case "right" -> rights.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2].toUpperCase(), f[3]);
				case "config" -> putConfig(cam(f[1]), map(MiniJson.parse(line.split("\\s+", 3)[2])));
				case "capture" -> cam(f[1]).rate = Integer.parseInt(f[2]);
				case "gps" -> cam(f[1]).track = List.of(line.split("\\s+", 3)[2].split("\\s+"));
				case "timer" -> cam(f[1]).timers += f[2] + "|";
				case "alarm" -> cam(f[1]).alarms.add(f[2] + " " + f[3]);
				case "record" -> cam(f[1]).records.put(f[2] + "," + f[3] + "," + f[4], Integer.parseInt(f[5]));
				default -> throw new IllegalArgumentException("unknown record");
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("seed line '" + raw + "': " + e.getMessage(), e);
			}
		}
	}

	private static String dash(String s) { return s.equals("-") ? null : s; }

	// ---- TCP ----

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = tcp.accept();
				s.setTcpNoDelay(true);
				conns.add(s);
				pool.execute(() -> serve(s));
			} catch (IOException | RejectedExecutionException e) {
				if (running)
					log("accept: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			Conn c = new Conn(s, new DataInputStream(new BufferedInputStream(s.getInputStream())), s.getOutputStream());
			while (running) {
				int cmd = c.in().read();
				if (cmd < 0) break;
				int len = c.in().readInt();
				if (len < 0 || len > 1000000) break;
				byte[] p = new byte[len];
				c.in().readFully(p);
				String payload = new String(p, UTF_8);
				synchronized (this) { heard.add(cmd + " " + payload); }
				byte[] reply = command(cmd, payload, c);
				log("tcp " + cmd + " '" + payload + "' -> " + (reply == null ? "(closed)" : show(reply)));
				if (reply == null) break;
				c.out().write(reply);
				c.out().flush();
			}
		} catch (IOException e) {
			// the peer went away
		} finally {
			conns.remove(s);
			gpsWatch.keySet().removeIf(k -> k.socket() == s);
		}
	}

	/** One request -> the reply bytes; null closes the connection (unknown command, or a live view ended). */
	byte[] command(int cmd, String payload, Conn c) {
		String[] f = payload.split(",", -1);
		switch (cmd) {
		case 5: // GET_SERVERLIST: the address the app reached us on
			return d(cmd, c.socket().getLocalAddress().getHostAddress());
		case 6: // the admin's cameras: [int32 n][user][int32 p][md5 pass] -> [int32 len]["sn,pass,name,ori,online|..."], no cmd byte
			return cameraList(payload);
		case 19: // GET_CLOUD_STATUS "sn" -> [19]['1' the camera records to the cloud, else '0']
			return r(cmd, cloudStatus(payload));
		case 20: // CAMERA_CONFIG_GET "sn" -> D: the camera's JSON; no data when the camera is offline
			return configGet(payload);
		case 21: // "sn{json}": camera configuration set (other payloads are replay queries)
			return payload.indexOf('{') > 0 ? r(cmd, configSet(payload)) : replayList(f);
		case 48: // camera login "SN,PASS,mode[,cloud]" -> one byte '2' ok, '1' wrong password, '0' camera offline; mode 1 live, 2 replay
			return cameraLogin(f, c);
		case 68: // ADMIN_LOGIN "user,md5pass,android"
			return adminLogin(f);
		case 69: // ADMIN_ADD_CAMERA "admin,pass,sn,camPass"
			return r(cmd, addCamera(f));
		case 70: // ADMIN_DEL_CAMERA "admin,pass,sn"
			return r(cmd, delCamera(f));
		case 71: // ADMIN_EDIT_CAMERA "admin,pass,oldSn,sn,camPass"
			return r(cmd, editCamera(f));
		case 72: // ADMIN_ADD_ACCESS "admin,pass,name@admin,md5pass"
			return rd(cmd, addAccess(f), "");
		case 73: // ADMIN_GET_ACCESSLIST "admin,pass" -> "name@admin|..."
			return accessList(f);
		case 74: // ADMIN_EDIT_ACCESS "admin,pass,name@admin,md5pass"
			return rd(cmd, editAccess(f), "");
		case 75: // ADMIN_DEL_ACCESS "admin,pass,name@admin"
			return rd(cmd, delAccess(f), "");
		case 76: // GET_ACCESS_AUTH "admin,pass,name@admin,sn" -> 5 digits, no length
			return getAuth(f);
		case 77: // SET_ACCESS_AUTH "admin,pass,name@admin,sn,camPass,5 digits"
			return r(cmd, setAuth(f));
		case 79: // ADMIN_CHANGE_PASS "admin,oldMd5,newMd5"
			return r(cmd, changeAdminPass(f));
		case 80: // CAMERA_CONFIG_EDIT "sn,pass,QF[O]"
			return r(cmd, setVideo(f));
		case 81: // CAMERA_CONFIG_GET "sn,pass" -> "QFO"
			return getVideo(f);
		case 89: // CAMERA_MODIFY_PASS "sn,old,new"
			return rd(cmd, modifyCameraPass(f), "");
		case 88: // GPS_READ "sn,pass" -> '0' unreachable, else '1' + the GPS text; the connection then reads it with 54
			return gpsRead(f, c);
		case 54: // "OK": the next GPS text of the camera this connection reads, as [82][len][text]
			return gpsWatch.containsKey(c) ? d(82, gpsText(gpsWatch.get(c))) : null;
		case 22: // arm "sn,pass[,imei]", 23: disarm; no reply
		case 23:
			arm(f, cmd == 22);
			return new byte[0];
		case 24: // ALARM TIMER UPLOAD "sn,pass,imei|SMTWTFS,HH:mm,type,on|..."
			return r(cmd, uploadTimers(payload));
		case 32: // ALARM TIMER DOWNLOAD "sn,pass,imei" -> '0' offline, '1' disarmed, '2' armed; the schedules
			return downloadTimers(f);
		case 82: // ALARM LIST "sn,pass" -> [82][len]["<save time>,<n>|...", newest first]
			return alarmList(f);
		default:
			return null;
		}
	}

	/** '1' ok, '2' wrong password, '0' unknown user. */
	private char adminAuth(String[] f) {
		String p = f.length < 2 ? null : admins.get(f[0]);
		return p == null ? '0' : p.equalsIgnoreCase(f[1]) ? '1' : '2';
	}

	private synchronized byte[] adminLogin(String[] f) {
		char a = adminAuth(f);
		if (a != '1') return r(68, a);
		StringJoiner j = new StringJoiner("|");
		owned(f[0]).forEach(c -> j.add(c.sn + "," + c.pass));
		return rd(68, '1', j.toString());
	}

	private synchronized char addCamera(String[] f) {
		if (adminAuth(f) != '1') return '2';
		Camera c = f.length < 4 ? null : cam(f[2]);
		if (c == null || !c.pass.equals(f[3]) || (c.owner != null && !c.owner.equals(f[0]))) return '0';
		c.owner = f[0];
		return '1';
	}

	private synchronized char delCamera(String[] f) {
		if (adminAuth(f) != '1') return '2';
		Camera c = f.length < 3 ? null : cam(f[2]);
		if (c == null || !f[0].equals(c.owner)) return '0';
		release(c);
		return '1';
	}

	private synchronized char editCamera(String[] f) {
		if (adminAuth(f) != '1') return '2';
		Camera old = f.length < 5 ? null : cam(f[2]), nw = f.length < 5 ? null : cam(f[3]);
		if (old == null || nw == null || !f[0].equals(old.owner) || !nw.pass.equals(f[4])
				|| (nw.owner != null && !nw.owner.equals(f[0])))
			return '0';
		if (old != nw) {
			String group = old.group;
			release(old);
			nw.owner = f[0];
			nw.group = group;
		}
		return '1';
	}

	/** The admin gives the camera up: it loses its group and the admin's access accounts lose their rights on it. */
	private void release(Camera c) {
		rights.forEach((account, r) -> { if (account.endsWith("@" + c.owner)) r.remove(c.sn); });
		c.owner = null;
		c.group = null;
	}

	/** An access account of the signed-in admin f[0] named f[2] (name@admin), or null. */
	private String accessOf(String[] f) {
		return adminAuth(f) == '1' && f.length > 2 && f[2].endsWith("@" + f[0]) && access.containsKey(f[2]) ? f[2] : null;
	}

	private synchronized char addAccess(String[] f) {
		if (adminAuth(f) != '1' || f.length < 4 || !f[2].matches("[^@,|]+@" + f[0]) || f[3].isEmpty() || access.containsKey(f[2]))
			return '0';
		access.put(f[2], f[3].toLowerCase());
		return '1';
	}

	private synchronized byte[] accessList(String[] f) {
		List<String> names = adminAuth(f) != '1' ? List.of() : access.keySet().stream().filter(a -> a.endsWith("@" + f[0])).toList();
		return rd(73, names.isEmpty() ? '0' : '1', String.join("|", names)); // '0': no list (the app shows none)
	}

	private synchronized char editAccess(String[] f) {
		String a = accessOf(f);
		if (a == null || f.length < 4 || f[3].isEmpty()) return '0';
		access.put(a, f[3].toLowerCase());
		return '1';
	}

	private synchronized char delAccess(String[] f) {
		String a = accessOf(f);
		if (a == null) return '0';
		access.remove(a);
		rights.remove(a);
		return '1';
	}

	private synchronized byte[] getAuth(String[] f) {
		String a = accessOf(f);
		Camera c = a == null || f.length < 4 ? null : cam(f[3]);
		boolean ok = c != null && f[0].equals(c.owner);
		String r = ok ? right(a, c.sn) : null;
		return ByteBuffer.allocate(7).put(r(76, ok ? '1' : '0')).put((r == null ? "00000" : r).getBytes(UTF_8)).array();
	}

	private synchronized char setAuth(String[] f) {
		String a = accessOf(f);
		Camera c = a == null || f.length < 6 ? null : cam(f[3]);
		if (c == null || !f[0].equals(c.owner) || !c.pass.equals(f[4]) || !f[5].matches("[01]{5}")) return '0';
		rights.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(c.sn, f[5]);
		return '1';
	}

	/** '1' changed, '2' wrong old password, '0' unknown admin or empty new password. */
	private synchronized char changeAdminPass(String[] f) {
		char a = adminAuth(f);
		if (a != '1' || f.length < 3 || f[2].isEmpty()) return a == '2' ? '2' : '0';
		admins.put(f[0], f[2].toLowerCase());
		return '1';
	}

	/** '1' changed, '2' wrong old password, '0' unknown camera. */
	private synchronized char modifyCameraPass(String[] f) {
		Camera c = f.length < 3 ? null : cam(f[0]);
		if (c == null || f[2].isEmpty()) return '0';
		if (!c.pass.equals(f[1])) return '2';
		c.pass = f[2];
		return '1';
	}

	private synchronized byte[] cameraList(String payload) {
		ByteBuffer b = ByteBuffer.wrap(payload.getBytes(UTF_8));
		String[] f = new String[2];
		try {
			for (int k = 0; k < 2; k++) {
				byte[] p = new byte[b.getInt()];
				b.get(p);
				f[k] = new String(p, UTF_8);
			}
		} catch (RuntimeException e) {
			return null;
		}
		if (adminAuth(f) != '1') return null;
		StringJoiner j = new StringJoiner("|");
		owned(f[0]).forEach(c -> j.add(String.join(",", c.sn, c.pass, c.name, String.valueOf(c.config.getOrDefault("ori", 0)), c.online ? "1" : "0")));
		return frame(new byte[0], j.toString());
	}

	private synchronized byte[] configGet(String sn) {
		Camera c = cam(sn);
		if (c == null || !c.online) return d(20, "");
		Map<String, Object> m = new LinkedHashMap<>(Map.of("wifiSSID", "", "wifiPass", "", "userList", Map.of()));
		m.putAll(c.config);
		m.putAll(Map.of("sn", c.sn, "name", c.name, "pass", c.pass));
		return d(20, MiniJson.write(m));
	}

	private synchronized char configSet(String payload) {
		Camera c = cam(payload.substring(0, payload.indexOf('{')));
		if (c == null || !c.online) return '0';
		try {
			Map<?, ?> m = map(MiniJson.parse(payload.substring(payload.indexOf('{'))));
			c.name = str(m, "name").isBlank() ? c.name : str(m, "name").trim();
			putConfig(c, m);
		} catch (RuntimeException e) {
			return '0';
		}
		return '1';
	}

	private static void putConfig(Camera c, Map<?, ?> m) {
		m.forEach((k, v) -> { if (!List.of("sn", "name", "pass").contains(k)) c.config.put((String) k, v); });
	}

	private synchronized byte[] gpsRead(String[] f, Conn conn) {
		Camera c = reach(f);
		if (c == null) return rd(88, '0', "");
		gpsWatch.put(conn, c.sn);
		return rd(88, '1', gpsText(c.sn));
	}

	/** "code,lat,lng[,stars,ids,signals]" at the track point of this second: code 51 fix, 49 no fix, 50 receiver error. */
	private synchronized String gpsText(String sn) {
		Camera c = cam(sn);
		int i = (int) ((System.currentTimeMillis() - started) / 1000);
		String p = c.track.isEmpty() || !c.online ? "?" : c.track.get(i % c.track.size()), none = ",0000.0000,00000.0000,0";
		if (p.equals("-") || p.equals("?")) return (p.equals("-") ? "49" : "50") + none;
		StringJoiner ids = new StringJoiner("|"), sig = new StringJoiner("|");
		for (int k = 0; k < 4 + i % 4; k++) {
			ids.add(String.valueOf(3 + 4 * k + i % 3));
			sig.add(String.valueOf(30 + (7 * k + 3 * i) % 20));
		}
		return "51," + p + "," + (4 + i % 4) + "," + ids + "," + sig;
	}

	static final String[] VIDEO_KEYS = { "quality", "fps", "ori" };

	/** '0' the camera is unknown or offline (not reached), '2' a wrong password (no right), '1' ok. */
	private char cameraAuth(String[] f) {
		Camera c = cam(f[0]);
		return c == null || !c.online ? '0' : f.length < 2 || !c.pass.equals(f[1]) ? '2' : '1';
	}

	/** Video quality, frame speed and orientation: the digits "QFO" of the camera's config keys quality, fps, ori. */
	private synchronized byte[] getVideo(String[] f) {
		char a = cameraAuth(f);
		if (a != '1') return rd(81, a, "");
		StringBuilder b = new StringBuilder();
		for (String k : VIDEO_KEYS)
			b.append(cam(f[0]).config.getOrDefault(k, k.equals("ori") ? 0L : 1L));
		return rd(81, a, b.toString());
	}

	/** Sets quality, frame speed and, when given, orientation ("QF[O]"). */
	private synchronized char setVideo(String[] f) {
		char a = cameraAuth(f);
		if (a != '1' || f.length < 3 || !f[2].matches("\\d{2,3}")) return a == '1' ? '0' : a;
		for (int i = 0; i < f[2].length(); i++)
			cam(f[0]).config.put(VIDEO_KEYS[i], (long) (f[2].charAt(i) - '0'));
		return '1';
	}

	/** The camera when it is there, online and the password matches (call with the lock held). */
	private Camera reach(String[] f) {
		Camera c = f.length < 2 ? null : cam(f[0]);
		return c != null && c.online && c.pass.equals(f[1]) ? c : null;
	}

	private synchronized void arm(String[] f, boolean on) {
		Camera c = reach(f);
		if (c != null) c.armed = on;
	}

	private synchronized char uploadTimers(String payload) {
		int bar = payload.indexOf('|');
		Camera c = bar < 0 ? null : reach(payload.substring(0, bar).split(","));
		if (c == null) return '0';
		c.timers = payload.substring(bar + 1);
		return '1';
	}

	private synchronized byte[] downloadTimers(String[] f) {
		Camera c = reach(f);
		return c == null ? rd(32, '0', "") : rd(32, c.armed ? '2' : '1', c.timers);
	}

	private synchronized byte[] alarmList(String[] f) {
		Camera c = reach(f);
		StringJoiner j = new StringJoiner("|");
		for (int n = c == null ? 0 : c.alarms.size(); n > 0; n--)
			j.add(c.alarms.get(n - 1) + "," + n);
		return d(82, j.toString());
	}

	private synchronized char cloudStatus(String sn) {
		Camera c = cam(sn);
		return c != null && c.records.keySet().stream().anyMatch(k -> k.startsWith("1,")) ? '1' : '0';
	}

	/** "sn,pass,yyyyMMdd,cloud" -> '1' + "HHmmss.svf|...", '2' the camera (TF card) is offline, '0' unknown camera or wrong password. */
	private synchronized byte[] replayList(String[] f) {
		Camera c = f.length < 4 ? null : cam(f[0]);
		char r = c == null ? '0' : f[3].equals("0") && !c.online ? '2' : c.pass.equals(f[1]) ? '1' : '0';
		StringJoiner j = new StringJoiner("|");
		if (r == '1')
			c.records.keySet().stream().filter(k -> k.startsWith(f[3] + "," + f[2] + ",")).forEach(k -> j.add(k.substring(k.lastIndexOf(',') + 1) + ".svf"));
		return rd(21, r, j.toString());
	}

	/** After '2' the connection is the camera's until the app leaves: a live view (CameraSide.live) or a replay (CameraSide.replay). */
	private byte[] cameraLogin(String[] f, Conn c) {
		Camera cam = camera(f[0]);
		String cloud = f.length > 3 && f[2].equals("2") ? f[3] : "0"; // cloud recordings play without the camera
		char r = cam == null || !(cam.online || cloud.equals("1")) ? '0' : f.length < 3 || !cam.pass.equals(f[1]) ? '1' : '2';
		if (r != '2' || !f[2].matches("[12]")) return new byte[] { (byte) r };
		try {
			c.out().write(r);
			c.out().flush();
		} catch (IOException e) {
			return null;
		}
		if (f[2].equals("1")) {
			side(cam.sn).live(c, pool);
			return null;
		}
		Map<String, Integer> files = new HashMap<>(); // "yyyyMMdd-HHmmss.svf" -> pictures
		cam.records.forEach((k, s) -> { if (k.startsWith(cloud + ",")) files.put(k.substring(2).replace(',', '-') + ".svf", s * 10); });
		side(cam.sn).replay(c, files, cam.sn.startsWith("SC436") || cam.sn.startsWith("SC438"));
		return null;
	}

	private Camera cam(String sn) { return sn == null ? null : cameras.get(sn.trim().toUpperCase()); }

	/** The cameras an admin owns, in seed order (call with the lock held). */
	private List<Camera> owned(String admin) { return cameras.values().stream().filter(c -> admin.equals(c.owner)).toList(); }

	static byte[] r(int cmd, char result) { return new byte[] { (byte) cmd, (byte) result }; }
	static byte[] rd(int cmd, char result, String data) { return frame(r(cmd, result), data); }
	static byte[] d(int cmd, String data) { return frame(new byte[] { (byte) cmd }, data); }

	private static byte[] frame(byte[] head, String data) { // head, int32 BE length, data
		byte[] b = data.getBytes(UTF_8);
		return ByteBuffer.allocate(head.length + 4 + b.length).put(head).putInt(b.length).put(b).array();
	}

	// ---- HTTP ----

	private HttpServer httpServer(int port, String context, com.sun.net.httpserver.HttpHandler h) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 50);
		s.createContext(context, h);
		s.setExecutor(pool);
		s.start();
		return s;
	}

	private void servePhp(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/smarteye/data/".length()).replaceFirst("\\.php$", "");
		Function<Map<?, ?>, String> h = php.get(name);
		if (h == null || !ex.getRequestMethod().equals("POST")) {
			log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
			send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
			return;
		}
		String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8), reply;
		try {
			Object req = MiniJson.parse(body);
			reply = req instanceof Map ? h.apply((Map<?, ?>) req) : FAIL;
		} catch (RuntimeException e) {
			reply = FAIL;
		}
		log("http " + name + ".php " + body + " -> " + reply);
		send(ex, 200, "text/plain; charset=UTF-8", URLEncoder.encode(reply, UTF_8).getBytes(UTF_8));
	}

	private void serveAlarm(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), prefix = "/SC226-ALARM/";
		if (path.startsWith(prefix)) {
			String[] p = path.substring(prefix.length()).split("/", 2);
			Camera c = camera(p[0]);
			String rest = p.length > 1 ? p[1] : "";
			AlarmFile h = alarmFiles.getOrDefault(rest, alarmFiles.get("*"));
			if (c != null && h != null) {
				log("http alarm " + path);
				h.handle(ex, c, rest);
				return;
			}
		}
		log("http alarm " + path + " -> 404");
		send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
	}

	// <dynamic><rate>seconds</rate></dynamic> for a camera that takes pictures
	private void dynamicXml(HttpExchange ex, Camera c, String rest) throws IOException {
		if (c.rate <= 0) send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
		else send(ex, 200, "text/xml; charset=UTF-8", ("<dynamic><rate>" + c.rate + "</rate></dynamic>").getBytes(UTF_8));
	}

	// the camera's latest picture: one every rate seconds, Last-Modified = when it was taken
	private void dynamicJpg(HttpExchange ex, Camera c, String rest) throws IOException {
		if (c.rate <= 0) {
			send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
			return;
		}
		long t = System.currentTimeMillis() / 1000 / c.rate * c.rate;
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, (int) (t * 2654435761L) ^ (x * 4 << 8) ^ y * 5);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC)));
		send(ex, 200, "image/jpeg", jpg.toByteArray());
	}

	private static void xml(HttpExchange ex, String key, String value) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><camera>" + (value == null ? "" : "<" + key + ">" + value + "</" + key + ">") + "</camera>";
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(UTF_8));
	}

	/** Action_a.jpg / Action_b.jpg: the pictures of the latest alarm; Action_<n>_a.jpg / _b.jpg: of alarm n. */
	private void alarmPicture(HttpExchange ex, Camera c, String rest) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Action_(?:(\\d+)_)?([ab])\\.jpg").matcher(rest);
		int n = !m.matches() ? 0 : m.group(1) == null ? c.alarms.size() : Integer.parseInt(m.group(1));
		if (n < 1 || n > c.alarms.size()) {
			send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
			return;
		}
		send(ex, 200, "image/jpeg", picture(c.alarms.get(n - 1), m.group(2).equals("a")));
	}

	/** A camera's picture of an alarm: 'a' before, 'b' after the motion; its colour comes from the alarm's time. */
	static byte[] picture(String time, boolean a) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[img.getWidth() * img.getHeight()];
		Arrays.fill(px, (time.hashCode() & 0xffffff) ^ (a ? 0 : 0xffffff));
		img.setRGB(0, 0, img.getWidth(), img.getHeight(), px, 0, img.getWidth());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private static String str(Map<?, ?> m, String key) { return Objects.toString(m.get(key), ""); }
	private static List<?> list(Map<?, ?> m, String key) { return m.get(key) instanceof List ? (List<?>) m.get(key) : List.of(); }
	private static Map<?, ?> map(Object o) { return o instanceof Map ? (Map<?, ?>) o : Map.of(); }

	// {"adminName","adminPass","device"} -> {"result","cameras":[{"sn","pass","groupName"}]}
	private synchronized String adminLoginGroup(Map<?, ?> r) {
		String user = str(r, "adminName");
		if (adminAuth(new String[] { user, str(r, "adminPass") }) != '1') return FAIL;
		List<String> cams = owned(user).stream().map(c -> obj("sn", c.sn, "pass", c.pass, "groupName", Objects.toString(c.group, ""))).toList();
		return obj("result", "success", "cameras", cams);
	}

	// {"list":[{"accessName","accessPass"}],"device"} -> {"result","list":[{"result","access","cameras":[{"sn","pass","opt","groupName"}]}]}
	private synchronized String accessLoginGroup(Map<?, ?> r) {
		if (!(r.get("list") instanceof List)) return FAIL;
		List<String> out = new ArrayList<>();
		for (Object o : list(r, "list")) {
			Map<?, ?> m = map(o);
			String name = str(m, "accessName"), pass = access.get(name);
			boolean ok = pass != null && pass.equalsIgnoreCase(str(m, "accessPass"));
			List<String> cams = new ArrayList<>();
			if (ok)
				for (Map.Entry<String, String> e : rights.getOrDefault(name, Map.of()).entrySet()) {
					Camera c = cam(e.getKey());
					if (c != null)
						cams.add(obj("sn", c.sn, "pass", c.pass, "opt", e.getValue(), "groupName", Objects.toString(c.group, "")));
				}
			out.add(obj("result", ok ? "success" : "fail", "access", name, "cameras", cams));
		}
		return obj("result", "success", "list", out);
	}

	// {"token"} -> {"result","account","pass"}
	private synchronized String getDemo(Map<?, ?> r) {
		boolean ok = !str(r, "token").isEmpty() && demoAccount != null;
		return ok ? obj("result", "success", "account", demoAccount, "pass", access.get(demoAccount)) : FAIL;
	}

	// {"cameras":[{"sn","pass"}]} -> {"result","cameras":[{"sn","cameraName","online"}]} for the cameras whose password matches
	private synchronized String getStatus(Map<?, ?> r) {
		List<String> cams = new ArrayList<>();
		for (Object o : list(r, "cameras")) {
			Map<?, ?> m = map(o);
			Camera c = cam(str(m, "sn"));
			if (c != null && c.pass.equals(str(m, "pass")))
				cams.add(obj("sn", c.sn, "cameraName", c.name, "online", c.online ? "1" : "0"));
		}
		return obj("result", "success", "cameras", cams);
	}

	// {"sn","name"} -> {"result"}
	private synchronized String updName(Map<?, ?> r) {
		Camera c = cam(str(r, "sn"));
		String name = str(r, "name").trim();
		if (c == null || name.isEmpty()) return FAIL;
		c.name = name;
		return SUCCESS;
	}

	/** The admin's groups, or null when "admin" and "pass" do not sign in (call with the lock held). */
	private Set<String> groupsOf(Map<?, ?> r) {
		String admin = str(r, "admin");
		return adminAuth(new String[] { admin, str(r, "pass") }) == '1' ? groups.computeIfAbsent(admin, k -> new LinkedHashSet<>()) : null;
	}

	// {"admin","pass"} -> {"result","group":[{"name"}]}
	private synchronized String getGroup(Map<?, ?> r) {
		Set<String> g = groupsOf(r);
		return g == null ? FAIL : obj("result", "success", "group", g.stream().map(n -> obj("name", n)).toList());
	}

	// {"admin","pass","name"} -> {"result":"success"|"exist"|"fail"}
	private synchronized String addGroup(Map<?, ?> r) {
		Set<String> g = groupsOf(r);
		String name = str(r, "name").trim();
		if (g == null || name.isEmpty()) return FAIL;
		return g.add(name) ? SUCCESS : obj("result", "exist");
	}

	// {"admin","pass","name"} -> {"result"}: the group goes and its cameras are in none
	private synchronized String delGroup(Map<?, ?> r) {
		Set<String> g = groupsOf(r);
		String name = str(r, "name");
		if (g == null || !g.remove(name)) return FAIL;
		owned(str(r, "admin")).forEach(c -> { if (name.equals(c.group)) c.group = null; });
		return SUCCESS;
	}

	// {"admin","pass","name","camera":[{"sn"}]} -> {"result"}: the group then holds exactly these cameras of the admin
	private synchronized String updGroup(Map<?, ?> r) {
		Set<String> g = groupsOf(r);
		String name = str(r, "name"), admin = str(r, "admin");
		List<Camera> in = list(r, "camera").stream().map(o -> cam(str(map(o), "sn"))).toList();
		if (g == null || !g.contains(name) || in.stream().anyMatch(c -> c == null || !admin.equals(c.owner))) return FAIL;
		owned(admin).forEach(c -> { if (name.equals(c.group)) c.group = null; });
		in.forEach(c -> c.group = name);
		return SUCCESS;
	}

	// {"sn"} -> {"result","value"}: the number the camera's alarm SMS go to
	private synchronized String getMobile(Map<?, ?> r) {
		Camera c = cam(str(r, "sn"));
		return c == null ? FAIL : obj("result", "success", "value", c.mobile);
	}

	// {"sn","tel"} -> {"result"}
	private synchronized String updMobile(Map<?, ?> r) {
		Camera c = cam(str(r, "sn"));
		String tel = str(r, "tel");
		if (c == null || !tel.matches("\\d{5,15}")) return FAIL;
		c.mobile = tel;
		return SUCCESS;
	}

	// ---- log ----

	static void log(String s) {
		if (verbose)
			System.err.println("[standin] " + s);
	}

	private static String show(byte[] b) { // printable ASCII as is, other bytes as \xNN
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(x >= 0x20 && x < 0x7f ? String.valueOf((char) x) : String.format("\\x%02x", x & 0xff));
		return s.length() > 200 ? s.substring(0, 200) + "..." : s.toString();
	}
}
