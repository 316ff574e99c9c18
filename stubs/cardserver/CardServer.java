import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Vilnius card server, for CardVilniusActivity on this machine (setting
 * card_server = http://127.0.0.1:PORT). GET / serves a page with a hidden token input and a
 * session cookie; POST /lt/vilniecio-korteles-pildymas/card_balance checks the token of that
 * session and looks the card up in cards.txt beside this file (card number TAB balance HTML).
 * Run: java stubs/cardserver/CardServer.java PORT
 */
public class CardServer {

	static final SecureRandom random = new SecureRandom();
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	static Path cards;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		cards = Path.of(CardServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("cards.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CardServer::page);
		server.createContext("/lt/vilniecio-korteles-pildymas/card_balance", CardServer::balance);
		server.start();
		System.out.println("Card server stand-in on http://127.0.0.1:" + port);
	}

	static String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The session named by the request's cookie, or null. */
	static String session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("session") && tokens.containsKey(pair[1])) {
					return pair[1];
				}
			}
		}
		return null;
	}

	static void page(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/")) {
			send(exchange, 404, "text/plain", "Nerasta");
			return;
		}
		String session = session(exchange);
		if (session == null) {
			session = randomHex();
			tokens.put(session, randomHex());
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
		}
		send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Vilniečio kortelė</title></head><body>"
				+ "<form method=\"post\" action=\"/lt/vilniecio-korteles-pildymas/card_balance\">"
				+ "<input type=\"text\" name=\"card\">"
				+ "<input type=\"hidden\" name=\"token\" value=\"" + tokens.get(session) + "\">"
				+ "<button>Tikrinti likutį</button></form></body></html>");
	}

	static void balance(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "text/plain", "Tik POST");
			return;
		}
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		String session = session(exchange);
		String token = form.get("token");
		if (session == null || token == null || !token.equals(tokens.get(session))) {
			error(exchange, "Sesijos žetonas negalioja. Atnaujinkite puslapį ir bandykite dar kartą.");
			return;
		}
		String card = form.getOrDefault("card", "").trim();
		for (String line : Files.readAllLines(cards, StandardCharsets.UTF_8)) {
			String[] columns = line.split("\t", 2);
			if (columns.length == 2 && columns[0].equals(card)) {
				send(exchange, 200, "application/json", "{\"status\":\"ok\",\"replace_with\":\"" + json(columns[1]) + "\"}");
				return;
			}
		}
		error(exchange, "Kortelė numeriu " + card + " nerasta.");
	}

	static void error(HttpExchange exchange, String message) throws IOException {
		send(exchange, 200, "application/json", "{\"status\":\"error\",\"errors\":{\"card\":\"" + json(message) + "\"}}");
	}

	static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
