package com.teltevik.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Teltevik back end, which can't be had. Bound to 127.0.0.1, it serves the files of a data folder
 * (configuration, keywords, assets, icons/...) on GET, with an ETag (the MD5 of the body) and 304 on a matching
 * If-None-Match. In every served file except images, "{{server}}" is replaced by this server's address
 * (http://127.0.0.1:port), so the served URLs point back at it. Every request POSTed or PUT (analytics and error
 * reports) is answered 200 and kept in {@link #reports()}.
 *
 * Run: java -cp target/classes com.teltevik.stub.StubBackend [port, default 8780] [data folder, default stubs/backend-data]
 */
public class StubBackend {

	public static final String SERVER_TOKEN = "{{server}}";

	/** One request POSTed or PUT to the server. */
	public static class Report {
		public final String method, path;
		public final Headers headers;
		public final byte[] body;

		Report(String method, String path, Headers headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		/** The body as text, unzipped when it was sent with Content-Encoding gzip. */
		public String text() throws IOException {
			InputStream in = new ByteArrayInputStream(body);
			if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private final File mDataDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final List<Report> mReports = new CopyOnWriteArrayList<Report>();
	private final List<String> mGets = new CopyOnWriteArrayList<String>();

	/** Starts serving dataDir on 127.0.0.1:port; port 0 takes a free port. */
	public StubBackend(File dataDir, int port) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubBackend");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** http://127.0.0.1:port/ , the baseApiUrl that points at this server. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public File getDataDir() {
		return mDataDir;
	}

	/** The reports POSTed or PUT so far, oldest first. */
	public List<Report> reports() {
		return new ArrayList<Report>(mReports);
	}

	/** Paths of the GET requests so far, with the status answered ("/keywords 304"). */
	public List<String> gets() {
		return new ArrayList<String>(mGets);
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The bytes served for a data file, with {{server}} replaced in all but images. */
	public byte[] body(String name) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(mDataDir, name).toPath());
		if (name.endsWith(".png")) {
			return bytes;
		}
		String s = new String(bytes, StandardCharsets.UTF_8);
		return s.replace(SERVER_TOKEN, "http://127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
	}

	public static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (method.equals("POST") || method.equals("PUT")) {
				mReports.add(new Report(method, ex.getRequestURI().toString(), ex.getRequestHeaders(),
						ex.getRequestBody().readAllBytes()));
				ex.sendResponseHeaders(200, -1);
				return;
			}
			String name = path.substring(1);
			File file = new File(mDataDir, name);
			if (!method.equals("GET") || name.isEmpty() || name.contains("..") || !file.isFile()) {
				mGets.add(path + " 404");
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = body(name);
			String etag = "\"" + md5(body) + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				mGets.add(path + " 304");
				ex.sendResponseHeaders(304, -1);
				return;
			}
			mGets.add(path + " 200");
			ex.getResponseHeaders().set("Content-Type",
					name.endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
		File dir = new File(args.length > 1 ? args[1] : "stubs/backend-data");
		StubBackend backend = new StubBackend(dir, port);
		System.out.println("Teltevik stub back end serving " + dir.getAbsolutePath() + " at " + backend.getBaseUrl());
		backend.printReports();
	}

	/** Prints each report as it arrives, for a run from the command line. */
	private void printReports() {
		int printed = 0;
		while (true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			List<Report> reports = reports();
			for (; printed < reports.size(); printed++) {
				Report r = reports.get(printed);
				String text;
				try {
					text = r.text();
				} catch (IOException e) {
					text = r.body.length + " bytes";
				}
				System.out.println(r.method + " " + r.path + "\n" + text);
			}
		}
	}
}
