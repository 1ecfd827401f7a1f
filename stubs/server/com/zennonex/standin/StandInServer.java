/*
 * Stand-in of the SmartEye camera cloud server and its cameras (stubs/server, plain Java, JDK only):
 * enough to let the app's jobs run under Robolectric on loopback. It is not the real server.
 *  - TCP command port (gmGlobal serverPort; frames [cmd u8][len int32 BE][payload], several per connection),
 *    replies as Client.readResult reads them: R = [cmd]['0'|'1'|'2'], RD = R + [int32 len][data], D = [cmd][int32 len][data].
 *  - HTTP on 60048: POST /smarteye/data/<name>.php, body and reply = URL-encoded (UTF-8) JSON (CodeUtil).
 *  - HTTP on 8000: /SC226-ALARM/<sn>/... (the camera side's files: status.xml, alarm.xml and the alarm pictures).
 * State lives in memory, seeded from stubs/server/seed.txt; every answer is computed from that state and the request.
 * To add a TCP command: a case in command(). To add a php: a line in the constructor's php map.
 */
package com.zennonex.standin;

import static com.zennonex.standin.MiniJson.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;

public final class StandInServer {
	public static final int DEFAULT_TCP_PORT = 60040, HTTP_PORT = 60048, ALARM_PORT = 8000;
	/** The loopback address it binds (system property standin.host, default 127.0.0.1). */
	static final InetAddress LOOPBACK = loopback(System.getProperty("standin.host", "127.0.0.1"));
	static final String SUCCESS = obj("result", "success"), FAIL = obj("result", "fail");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** A camera as the server knows it; camera(sn) hands out copies. */
	public static final class Camera {
		public String sn, pass, name, owner, group; // owner = admin user or null; group = group name or null
		public boolean online, armed;
		public String timers = ""; // the alarm schedules as uploaded (TCP 24) and handed back (TCP 32): "SMTWTFS,HH:mm,type,on|..."
		public final List<String> alarms = new ArrayList<>(); // the save times of its alarms, oldest first; alarm n is alarms[n - 1]

		Camera copy() {
			Camera c = new Camera();
			c.sn = sn; c.pass = pass; c.name = name; c.owner = owner; c.group = group; c.online = online;
			c.armed = armed; c.timers = timers; c.alarms.addAll(alarms);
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
	String demoAccount;
	final List<String> heard = new ArrayList<>(); // every TCP command received: "<cmd> <payload>"

	/** php name -> service: the decoded request object -> the reply JSON (encoded by servePhp). */
	final Map<String, Function<Map<?, ?>, String>> php = new HashMap<>();
	final Map<String, AlarmFile> alarmFiles = new HashMap<>();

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

	public synchronized void setOnline(String sn, boolean online) { cam(sn).online = online; }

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
				}
				case "access" -> access.put(f[1], f[2].toLowerCase());
				case "demo" -> access.put(demoAccount = f[1], f[2].toLowerCase());
				case "right" -> rights.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2].toUpperCase(), f[3]);
				case "timer" -> cam(f[1]).timers += f[2] + "|";
				case "alarm" -> cam(f[1]).alarms.add(f[2] + " " + f[3]);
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
				log("tcp " + cmd + " '" + payload + "' -> " + (reply == null ? "(unknown command, closed)" : show(reply)));
				if (reply == null) break;
				c.out().write(reply);
				c.out().flush();
			}
		} catch (IOException e) {
			// the peer went away
		} finally {
			conns.remove(s);
		}
	}

	/** One request -> the reply bytes; null closes the connection (unknown command). */
	byte[] command(int cmd, String payload, Conn c) {
		String[] f = payload.split(",", -1);
		switch (cmd) {
		case 5: // GET_SERVERLIST: the address the app reached us on
			return d(cmd, c.socket().getLocalAddress().getHostAddress());
		case 68: // ADMIN_LOGIN "user,md5pass,android"
			return adminLogin(f);
		case 69: // ADMIN_ADD_CAMERA "admin,pass,sn,camPass"
			return r(cmd, addCamera(f));
		case 70: // ADMIN_DEL_CAMERA "admin,pass,sn"
			return r(cmd, delCamera(f));
		case 71: // ADMIN_EDIT_CAMERA "admin,pass,oldSn,sn,camPass"
			return r(cmd, editCamera(f));
		case 89: // CAMERA_MODIFY_PASS "sn,old,new"
			return rd(cmd, modifyCameraPass(f), "");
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

	private synchronized char modifyCameraPass(String[] f) {
		Camera c = f.length < 3 ? null : cam(f[0]);
		if (c == null || !c.pass.equals(f[1]) || f[2].isEmpty()) return '0';
		c.pass = f[2];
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
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int[] px = new int[img.getWidth() * img.getHeight()];
		Arrays.fill(px, (time.hashCode() & 0xffffff) ^ (a ? 0 : 0xffffff));
		img.setRGB(0, 0, img.getWidth(), img.getHeight(), px, 0, img.getWidth());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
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
