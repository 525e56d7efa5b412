/*
 * Stand-in for the app's backend, the servers that are no part of this project and can't be reached here:
 * the Consia REST backend (SERVER_URL, SERVER_URL2), the BE REST backend (SERVER_URL_BE, SERVER_URL2_BE),
 * the update manifest (SDA_UPDATE_SERVER_URL), the videos file (UTUBE_VIDEOS_FILE_DOWNLOAD_URL) and the
 * connectivity probe (WIFI_TEST_HTTP_CONNECTION_URL). The app reaches it only through those properties set to
 * http://127.0.0.1:<port>/<base>, where <base> is any path (e.g. /consia, /be).
 *
 * It listens on 127.0.0.1 and keeps everything in a data folder, by request path:
 * - POST <base>/snapdragon/dataupload: the DataUploadBean, un-gzipped, is stored as <path>/<n>.json and the
 *   reply is the DataUploadResultBean {"result":"success"};
 * - POST <base>/snapdragon/mldataupload/<ciid>/<date>: the multipart part filePart is stored as <path>/<file name>;
 * - POST <base>/system/property: the AuditLogBean is stored as <path>/<n>.json and the reply is <path>.json,
 *   a PropertyListBean;
 * - GET <path>: the file <path>.json (application/json), else <path>.txt (text/plain, e.g. <base>/system/version),
 *   else <path> itself (e.g. update.xml, videos.xml); GET <base>/system/eventblacklist and apprefreshinfolist
 *   answer their .json files in the EventBlacklistBean and AppRefreshInfoListBean formats;
 * - any path ending in /generate_204: HTTP 204, as the connectivity probe expects.
 *
 * Standalone: java stubs/test/java/com/solmero/consia/server/BackendServer.java <port> <data folder>
 */
package com.solmero.consia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class BackendServer {

	private final HttpServer server;
	private final File dataDir;

	public BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		BackendServer backend = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Backend stand-in at " + backend.url("") + ", data in " + args[1]);
	}

	/** @return http://127.0.0.1:port followed by the given path */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean post = "POST".equals(exchange.getRequestMethod());
			byte[] body = readBody(exchange);
			if (path.endsWith("/generate_204")) {
				reply(exchange, 204, null, null);
			} else if (post && path.endsWith("/snapdragon/dataupload")) {
				store(new File(dataDir, path), null, body);
				reply(exchange, 200, "application/json", "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8));
			} else if (post && path.matches(".*/snapdragon/mldataupload/[^/]+/[^/]+")) {
				storeFilePart(exchange, new File(dataDir, path), body);
				reply(exchange, 200, null, null);
			} else if (post && path.endsWith("/system/property")) {
				store(new File(dataDir, path), null, body);
				serve(exchange, path);
			} else if (!post) {
				serve(exchange, path);
			} else {
				reply(exchange, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** Answers the data file for the path: JSON, plain text or the file as it is */
	private void serve(HttpExchange exchange, String path) throws IOException {
		File json = new File(dataDir, path + ".json");
		File text = new File(dataDir, path + ".txt");
		File file = new File(dataDir, path);
		if (json.isFile()) {
			reply(exchange, 200, "application/json", Files.readAllBytes(json.toPath()));
		} else if (text.isFile()) {
			reply(exchange, 200, "text/plain", Files.readAllBytes(text.toPath()));
		} else if (file.isFile()) {
			reply(exchange, 200, path.endsWith(".xml") ? "text/xml" : "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			reply(exchange, 404, "text/plain", ("No data for " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stores the part filePart of a multipart/form-data body under its file name */
	private void storeFilePart(HttpExchange exchange, File dir, byte[] body) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"filePart\"")) {
				continue;
			}
			String fileName = part.substring(0, headerEnd).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			// the part's content runs up to the CRLF before the next boundary
			byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			store(dir, fileName, content);
			return;
		}
		throw new IOException("No filePart in the upload");
	}

	/** Writes the data to the folder under the given name, or under the next free number as .json */
	private static void store(File dir, String name, byte[] data) throws IOException {
		dir.mkdirs();
		if (name == null) {
			int n = 1;
			while (new File(dir, n + ".json").exists()) {
				n++;
			}
			name = n + ".json";
		}
		Files.write(new File(dir, name).toPath(), data);
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, data == null ? -1 : data.length);
		if (data != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
		}
	}
}
