// Stand-in for the app's remote servers (feed, messages, ad opt-in lists, web sites) for tests and
// the start command. One HTTP server on 127.0.0.1:80; stubs/hosts points the app's host names here.
package com.norbezo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (path first, any host): the feed {@code /chive/fetch-feedsV2.php}, the messages
 * {@code POST /jarvisMessages.php}, the opt-in lists {@code /{white|black}/{add|remove|check}.php};
 * anything else is a file from {@code stubs/data/www/<host>/<path>} (index.html for folders).
 */
public final class StubServer {
	/** Data folder; the system property "stubs.data" overrides it. */
	public static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));
	private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
	private static final Map<String, Set<String>> LISTS = new ConcurrentHashMap<>();
	private static final Pattern OPTIN = Pattern.compile("/(white|black)/(add|remove|check)\\.php");
	private static final Gson GSON = new Gson();
	private static volatile int slowMillis = 0;
	private static volatile String feedAnswer;
	private static HttpServer server;

	private StubServer() {}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (home() != StubServer.class) {
			call("start", new Class<?>[0]);
			return;
		}
		if (server != null) return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// Its dispatcher thread inherits daemon status from the thread calling start().
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("stub server: cannot bind 127.0.0.1:80", e);
		}
	}

	/** Every request served, in order, as "METHOD host path" (no query); clear it freely. */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		return home() == StubServer.class ? REQUESTS : (List<String>) call("requests", new Class<?>[0]);
	}

	/** How many requests were served for this path (any method, any host). */
	public static int count(String path) {
		return (int) requests().stream().filter(r -> r.endsWith(" " + path)).count();
	}

	/** Sleeps this many milliseconds per 8 KB of file body sent (0, the default: full speed). */
	public static void slow(int millis) {
		if (home() == StubServer.class) slowMillis = millis;
		else call("slow", new Class<?>[] { int.class }, millis);
	}

	/** Makes the feed answer this body instead of its slice (null, the default: the slice). */
	public static void feedAnswer(String body) {
		if (home() == StubServer.class) feedAnswer = body;
		else call("feedAnswer", new Class<?>[] { String.class }, body);
	}

	// Robolectric loads test classes again in each sandbox; every copy hands on to the one the
	// system class loader holds, so there is one server, one log and one set of lists per JVM.
	private static Class<?> home() {
		try {
			return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return StubServer.class;
		}
	}

	private static Object call(String name, Class<?>[] types, Object... args) {
		try {
			return home().getMethod(name, types).invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// The raw request target: URI parsing would read "//a/b" as host "a".
			String target = ex.getRequestURI().toString();
			int q = target.indexOf('?');
			String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
			String query = q < 0 ? "" : target.substring(q + 1);
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase();
			REQUESTS.add(ex.getRequestMethod() + " " + host + " " + path);
			Matcher optin = OPTIN.matcher(path);
			if (path.equals("/chive/fetch-feedsV2.php")) {
				feed(ex, query);
			} else if (path.equals("/jarvisMessages.php")) {
				messages(ex, param(query, "app"));
			} else if (optin.matches()) {
				Set<String> list = LISTS.computeIfAbsent(optin.group(1), k -> ConcurrentHashMap.newKeySet());
				String imei = String.valueOf(param(query, "imei"));
				boolean answer = true;
				if (optin.group(2).equals("add")) list.add(imei);
				else if (optin.group(2).equals("remove")) list.remove(imei);
				else answer = list.contains(imei);
				send(ex, 200, "application/json", String.valueOf(answer));
			} else {
				file(ex, host, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void feed(HttpExchange ex, String query) throws IOException {
		if (feedAnswer != null) {
			send(ex, 200, "application/json", feedAnswer);
			return;
		}
		JsonArray all = JsonParser.parseString(read("feed.json")).getAsJsonArray(), slice = new JsonArray();
		int from = Integer.parseInt(param(query, "from_feed")), count = Integer.parseInt(param(query, "feed_count"));
		for (int i = Math.max(0, from); i < Math.min(all.size(), from + count); i++) slice.add(all.get(i));
		send(ex, 200, "application/json", slice.toString());
	}

	private static void messages(HttpExchange ex, String app) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonElement posted = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
		// The app's Gson converter posts its info (already JSON text) as a JSON string.
		if (posted.isJsonPrimitive()) posted = JsonParser.parseString(posted.getAsString());
		JsonObject info = posted.getAsJsonObject();
		if (app == null && info.has("packageName")) app = info.get("packageName").getAsString();
		Set<Integer> read = new HashSet<>();
		if (info.has("readId") && info.get("readId").isJsonArray())
			for (JsonElement id : info.getAsJsonArray("readId")) read.add(id.getAsInt());
		JsonObject all = JsonParser.parseString(read("messages.json")).getAsJsonObject();
		JsonArray out = new JsonArray();
		if (app != null && all.has(app))
			for (JsonElement m : all.getAsJsonArray(app))
				if (!read.contains(m.getAsJsonObject().get("id").getAsInt())) out.add(m);
		JsonObject answer = new JsonObject();
		answer.add("messages", out);
		send(ex, 200, "application/json", GSON.toJson(answer));
	}

	private static void file(HttpExchange ex, String host, String path) throws IOException {
		if (host.equals("127.0.0.1")) host = "localhost";
		// A folder path without its trailing slash, such as "/docs", is not redirected to "/docs/"
		// as common web servers do. f is then a directory, not a file, and the answer is 404.
		if (path.endsWith("/")) path += "index.html";
		File f = new File(new File(new File(DATA, "www"), host), path);
		if ((host + path).contains("..") || host.contains("/") || !f.isFile()) {
			send(ex, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
			return;
		}
		long len = f.length(), start = 0, end = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		// HTTP lets a server ignore Range, and only a single "bytes=first-" or "bytes=first-last"
		// range is honoured here. A suffix range such as "bytes=-500", a list of ranges or any
		// other form gets the whole file with 200, where a fuller server would send the last 500
		// bytes or a multipart answer.
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", "");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		ex.getResponseHeaders().set("Content-Type", type(f.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = end - start + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r) {
				out.write(buf, 0, r);
				out.flush();
				if (slowMillis > 0) sleep(slowMillis);
			}
		}
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		// Only these extensions get a specific type. All others, .css and .js among them, go out
		// as application/octet-stream, where a general web server would label them text/css and a
		// JavaScript type.
		switch (ext) {
		case "jpg": case "jpeg": return "image/jpeg";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "json": return "application/json";
		case "txt": return "text/plain; charset=utf-8";
		default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 || ex.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
		if (bytes.length > 0 && !ex.getRequestMethod().equals("HEAD"))
			try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	private static String param(String query, String name) {
		for (String kv : query.split("&"))
			if (kv.startsWith(name + "="))
				return java.net.URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void sleep(int ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
