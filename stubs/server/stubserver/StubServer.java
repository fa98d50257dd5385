// Replacement for the app's server, which can't be had: a small HTTP server on this machine that
// serves every path the app posts to or reads (see the server_url string and MyApplication's URLs).
// Payment verify and update are a billing stand-in that always answers unpaid. The promotion list
// comes from promotion.txt beside this file, the quotes file from quotes.txt. Feedback, reminders
// and call-method reports are kept in memory and appended to <data dir>/<path>.log.
// Run: java stubs/server/stubserver/StubServer.java [port] [data dir]     (default 8585, stubs/server/data)

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
	/** The paths whose forms are stored, with the reply the app looks for. */
	private static final Map<String, String> STORED = Map.of("help_survey", "ok", "call_method", "ok",
			"new_todo", "added", "modify_todo", "updated", "remove_todo", "deleted");
	private final HttpServer server;
	private final Path home;
	private final Path dataDir;
	/** Every form posted, by path: what the app sent. */
	public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

	public StubServer(int port, Path home, Path dataDir) throws IOException {
		this.home = home;
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
		Path home = Paths.get("stubs", "server");
		StubServer stub = new StubServer(port, home, args.length > 1 ? Paths.get(args[1]) : home.resolve("data"));
		stub.start();
		System.out.println("StubServer listening on http://127.0.0.1:" + port);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if ("POST".equals(exchange.getRequestMethod())) {
			received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(form);
		}
		String reply;
		switch (path) {
		case "payment_verify":
			reply = json("status_code", "0", "user_name", "", "expiry_date", "0", "default_method", "",
					"payment_status", "1");
			break;
		case "payment_update":
			reply = json("status_code", "0", "user_name", "", "user_id", "", "subscription_id",
					value(form, "subscription_id"), "imei_no", value(form, "imei_no"), "log_datetime",
					"" + System.currentTimeMillis(), "payment_status", "1");
			break;
		case "app_promotion":
			reply = promotion(value(form, "installed_apps"));
			break;
		case "quotes.txt":
			Path quotes = home.resolve("quotes.txt");
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().add("Last-Modified", http.format(new Date(Files.getLastModifiedTime(quotes).toMillis())));
			reply = new String(Files.readAllBytes(quotes), StandardCharsets.UTF_8);
			break;
		default:
			if (STORED.containsKey(path)) {
				store(path, form);
				reply = STORED.get(path);
				break;
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The apps of promotion.txt (package|name|text|url|image url a line), less those the app says
	 * are installed; every field is a "~"-joined list, as ServerUpdateService splits them.
	 */
	private String promotion(String installed) throws IOException {
		StringBuilder[] fields = { new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder() };
		StringBuilder ourApps = new StringBuilder();
		for (String line : Files.readAllLines(home.resolve("promotion.txt"), StandardCharsets.UTF_8)) {
			String[] app = line.split("\\|");
			if (app.length < 5) {
				continue;
			}
			ourApps.append("~").append(app[0]);
			if (!installed.contains(app[0])) {
				for (int i = 0; i < 5; i++) {
					fields[i].append("~").append(app[i]);
				}
			}
		}
		return json("status_code", "1", "str_our_apps", ourApps.toString(), "promoted_apps", fields[0].toString(),
				"promoted_apps_name", fields[1].toString(), "promoted_apps_text", fields[2].toString(),
				"promoted_apps_url", fields[3].toString(), "promoted_apps_image_url", fields[4].toString());
	}

	private void store(String path, Map<String, String> form) throws IOException {
		Files.createDirectories(dataDir);
		Files.write(dataDir.resolve(path + ".log"), (form + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String value(Map<String, String> form, String key) {
		return form.getOrDefault(key, "");
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Single-quoted JSON, the shape the app looks for ('status_code':'0'). */
	private static String json(String... keysAndValues) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			out.append(i == 0 ? "" : ",").append('\'').append(keysAndValues[i]).append("':'")
					.append(keysAndValues[i + 1].replace("\\", "\\\\").replace("'", "\\'")).append('\'');
		}
		return out.append("}").toString();
	}
}
