/*
 * Stand-in for the app's backend, which cannot be had: a small relay that keeps users, stored
 * messages, files and one push queue per user in memory. Every call is a POST under the base URL;
 * the caller is known by the sessionId in the body. Start: java ... com.zaltatra.relay.Relay [port].
 */
package com.zaltatra.relay;

import static com.zaltatra.alpha.util.StringUtils.encodeWithLength;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Relay {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static class User {
		long id;
		String name;
		String device;
		final Deque<Map<String, String>> pushes = new ArrayDeque<Map<String, String>>();
	}

	private static class Upload {
		byte[] bytes;
		Map<String, String> fields = new HashMap<String, String>();
	}

	private final HttpServer server;
	private final Map<Long, User> users = new HashMap<Long, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<Long, String> messages = new HashMap<Long, String>();
	private final Map<Long, byte[]> files = new HashMap<Long, byte[]>();
	private long lastUserId;
	private long lastMessageId;
	private long lastFileId;
	private long sequenceNumber;

	public Relay(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/main/", this::handle);
		server.start();
	}

	/** The base URL that the app's server setting takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/main/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Relay listening at " + relay.getUrl());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/main/".length()).split("/");
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path[0].equals("upload") || path[0].equals("share")) {
				Upload upload = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				User user = sessions.get(upload.fields.get("sessionId"));
				if (user == null) {
					reply(exchange, 401, null, null);
					return;
				}
				User dst = users.get(Long.valueOf(upload.fields.get("dst")));
				if (path[0].equals("share") && dst == null) {
					reply(exchange, 400, null, null);
					return;
				}
				long fileId = ++lastFileId;
				files.put(fileId, upload.bytes);
				if (path[0].equals("share")) {
					push(user, dst, "QUICK_ACTION", "02" + encodeWithLength(String.valueOf(fileId))
							+ encodeWithLength(upload.fields.get("name")) + encodeWithLength(upload.fields.get("title")), null);
				}
				replyJson(exchange, fileId);
				return;
			}
			if (path[0].equals("featured_apps")) {
				if (sessions.get(new String(body, StandardCharsets.UTF_8).replace("\"", "")) == null) {
					reply(exchange, 401, null, null);
					return;
				}
				StringBuilder apps = new StringBuilder();
				for (String line : Files.readAllLines(Paths.get("stubs/relay/featured_apps.txt"))) {
					String[] app = line.split("\t");
					apps.append(encodeWithLength(app[0])).append(encodeWithLength(app[1]));
				}
				reply(exchange, 200, "text/plain", apps.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonNode message = JSON.readTree(body);
			if (path[0].equals("login")) {
				User user = new User();
				user.id = ++lastUserId;
				user.name = message.path("name").asText();
				user.device = message.path("device").asText();
				users.put(user.id, user);
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user);
				ObjectNode credentials = JSON.createObjectNode();
				credentials.put("userId", user.id);
				credentials.put("sessionId", sessionId);
				replyJson(exchange, credentials);
				return;
			}
			User user = sessions.get(message.path("sessionId").asText());
			if (user == null) {
				reply(exchange, 401, null, null);
				return;
			}
			User dst = users.get(message.path("dstId").asLong());
			switch (path[0]) {
			case "plain":
			case "quick_action":
			case "info":
				if (dst == null) {
					reply(exchange, 400, null, null);
					return;
				}
				if (path[0].equals("info")) {
					long messageId = store(body);
					push(user, dst, "INFO", message.path("type").asText(), messageId);
				} else {
					push(user, dst, path[0].toUpperCase(), message.path("content").asText(), null);
				}
				ObjectNode userData = JSON.createObjectNode();
				userData.put("name", dst.name);
				userData.put("device", dst.device);
				replyJson(exchange, userData);
				return;
			case "setup":
				if (dst == null) {
					reply(exchange, 400, null, null);
					return;
				}
				push(user, dst, "SETUP", null, store(body));
				reply(exchange, 200, "text/plain", new byte[0]);
				return;
			case "get":
				String stored = messages.get(message.path("messageId").asLong());
				reply(exchange, stored == null ? 404 : 200, "application/json",
						stored == null ? null : stored.getBytes(StandardCharsets.UTF_8));
				return;
			case "check":
				Map<String, String> push = user.pushes.poll();
				if (push == null) {
					reply(exchange, 404, null, null);
				} else {
					replyJson(exchange, push);
				}
				return;
			case "download":
				byte[] file = files.get(message.path("fileId").asLong());
				reply(exchange, file == null ? 404 : 200, "application/octet-stream", file);
				return;
			default:
				reply(exchange, 404, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, null, null);
		}
	}

	private long store(byte[] body) {
		long messageId = ++lastMessageId;
		messages.put(messageId, new String(body, StandardCharsets.UTF_8));
		return messageId;
	}

	private void push(User src, User dst, String messageType, String data, Long messageId) {
		Map<String, String> push = new LinkedHashMap<String, String>();
		push.put("srcId", String.valueOf(src.id));
		push.put("sequenceNumber", String.valueOf(++sequenceNumber));
		push.put("messageType", messageType);
		push.put("data", data);
		push.put("messageId", messageId == null ? null : String.valueOf(messageId));
		push.put("srcName", src.name);
		push.put("srcDevice", src.device);
		dst.pushes.add(push);
	}

	private static Upload parseMultipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Upload upload = new Upload();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			int nameStart = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
			if (name.equals("file")) {
				upload.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				// A text part is read in the charset it declares (the app's: ISO-8859-1), else UTF-8.
				int charset = headers.indexOf("charset=");
				upload.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), charset < 0
						? StandardCharsets.UTF_8 : Charset.forName(headers.substring(charset + 8).split("[;\\s]")[0])));
			}
		}
		return upload;
	}

	private static void replyJson(HttpExchange exchange, Object value) throws IOException {
		reply(exchange, 200, "application/json", JSON.writeValueAsBytes(value));
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
