/*
 * Stand-in for the app's content server. It answers as an HTTP proxy would, by the request's path,
 * whatever host the app names: the feed (/ios/android.php), the live-stream link
 * (/ios/android.php?type=air), the weather data (/ios/weather.php) and any other file (images)
 * from its data folder, and it takes the sent news (/ios/android_receive.php), answering with
 * the "result" header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {
	/** The key that the app puts before the date in its "cr" check. */
	private static final String CHECK_KEY = "YOUR_CHECK_KEY_";

	private final HttpServer server;
	private final File data;
	private final File inbox;

	/**
	 * @param data  folder with feed.xml, weather.xml, air.txt, blocked.txt and the images
	 * @param inbox folder where the news received are kept
	 */
	public ContentServer(File data, File inbox) throws IOException {
		this.data = data;
		this.inbox = inbox;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Points the JVM's HTTP proxy setting at this server, so the app's URLs reach it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		try {
			if (path.equals("/ios/android_receive.php")) {
				exchange.getResponseHeaders().add("result", String.valueOf(receive(exchange)));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			File file;
			if (path.equals("/ios/android.php"))
				file = new File(data, "type=air".equals(uri.getQuery()) ? "air.txt" : "feed.xml");
			else if (path.equals("/ios/weather.php"))
				file = new File(data, "weather.xml");
			else
				file = new File(data, path);
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * 4: the check "cr" is not the md5 of the key and "date"; 0: no text; 3: a blocked phone or
	 * e-mail; 2: the file is no picture (the news is kept without it); 1: kept with its file.
	 */
	private int receive(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.contains("boundary="))
			readParts(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], parts, fileNames);

		if (!md5(CHECK_KEY + text(parts, "date")).equals(text(parts, "cr")))
			return 4;
		if (text(parts, "text").isEmpty())
			return 0;
		List<String> blocked = Files.readAllLines(new File(data, "blocked.txt").toPath());
		if (blocked.contains(text(parts, "phone")) || blocked.contains(text(parts, "email")))
			return 3;
		byte[] file = parts.get("file");
		boolean picture = file == null || isPicture(file);

		inbox.mkdirs();
		String name = "news-" + System.currentTimeMillis();
		StringBuilder fields = new StringBuilder();
		for (String field : new String[] { "name", "email", "phone", "text", "date", "lat", "lng" })
			if (parts.containsKey(field))
				fields.append(field).append(": ").append(text(parts, field)).append('\n');
		Files.write(new File(inbox, name + ".txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
		if (file != null && picture)
			Files.write(new File(inbox, name + "-" + new File(fileNames.get("file")).getName()).toPath(), file);
		return picture ? 1 : 2;
	}

	/** Splits a multipart/form-data body into its named parts. */
	private static void readParts(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headersStart = start + delimiter.length() + 2;
			int next = text.indexOf("\r\n" + delimiter, headersStart);
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = text.substring(headersStart, headersEnd);
			String name = attribute(headers, "name");
			if (name != null) {
				parts.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
				fileNames.put(name, attribute(headers, "filename"));
			}
			start = next + 2;
		}
	}

	private static String attribute(String headers, String attribute) {
		int i = headers.indexOf(" " + attribute + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + attribute + "=\"");
		if (i < 0)
			return null;
		int valueStart = i + attribute.length() + 3;
		return headers.substring(valueStart, headers.indexOf('"', valueStart));
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
	}

	/** PNG, JPEG or GIF, by the first bytes. */
	private static boolean isPicture(byte[] file) {
		String head = new String(file, 0, Math.min(file.length, 4), StandardCharsets.ISO_8859_1);
		return head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8\u00ff") || head.startsWith("GIF8");
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
