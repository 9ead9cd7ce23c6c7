/*
 * Local media stand-in server for tries and tests (JDK HttpServer only, loopback, no dependencies).
 * Serves the bundled tracks under the assets dir by their relative path, /feed.xml (RSS 2.0 with one
 * enclosure per audio file), /live (one bundled audio file looped at its bitrate while the client
 * stays connected) and /7.html (shoutcast v1 statistics of /live, computed from its own state).
 * Run: java stubs/media/MediaServer.java <port> [assetsDir]   (assetsDir defaults to src/main/assets)
 * In-process: media.MediaServer s = new MediaServer(0, new File("src/main/assets")).start(); s.port(); s.stop();
 */
package media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
	static final int MAX_LISTENERS = 32;

	private final File root;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "media-server");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running;
	private int listeners, peak;
	private final Set<String> unique = ConcurrentHashMap.newKeySet();

	public MediaServer(int port) throws IOException {
		this(port, new File("src/main/assets"));
	}

	public MediaServer(int port, File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public MediaServer start() {
		running = true;
		server.start();
		return this;
	}

	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		MediaServer s = new MediaServer(port, new File(args.length > 1 ? args[1] : "src/main/assets")).start();
		System.out.println("Serving " + s.root + " at http://127.0.0.1:" + s.port() + "/ (feed.xml, live, 7.html)");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/feed.xml")) send(ex, 200, "application/rss+xml; charset=utf-8", feed());
			else if (path.equals("/7.html")) send(ex, 200, "text/html", stats());
			else if (path.equals("/live")) live(ex);
			else {
				File f = new File(root, path).getCanonicalFile();
				if (f.isFile() && f.getPath().startsWith(root.getPath() + File.separator)) {
					send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** Audio files under the root, sorted by relative path ('/' separated). */
	private List<String> audioFiles() {
		List<String> out = new ArrayList<>();
		collect(root, "", out);
		Collections.sort(out);
		return out;
	}

	private static void collect(File dir, String prefix, List<String> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
			else if (type(f.getName()).startsWith("audio/")) out.add(prefix + f.getName());
		}
	}

	static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "mp3": return "audio/mpeg";
			case "ogg": case "oga": return "audio/ogg";
			case "wav": return "audio/wav";
			case "m4a": case "mp4": return "audio/mp4";
			case "aac": return "audio/aac";
			case "flac": return "audio/flac";
			case "xml": return "application/xml";
			case "json": case "txt": return "text/plain; charset=utf-8";
			default: return "application/octet-stream";
		}
	}

	private byte[] feed() throws IOException {
		String base = "http://127.0.0.1:" + port() + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
				.append("<title>Local media server</title><link>").append(base).append("</link>")
				.append("<description>Tracks bundled in ").append(esc(root.getName())).append("</description>\n");
		for (String path : audioFiles()) {
			File f = new File(root, path);
			StringBuilder url = new StringBuilder(base);
			for (String part : path.split("/")) {
				if (url.length() > base.length()) url.append('/');
				url.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
			}
			xml.append("<item><title>").append(esc(title(f.getName()))).append("</title><description>")
					.append(esc(path + ", " + f.length() + " bytes")).append("</description><enclosure url=\"")
					.append(esc(url.toString())).append("\" type=\"").append(type(f.getName()))
					.append("\" length=\"").append(f.length()).append("\"/></item>\n");
		}
		return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String title(String name) {
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The file /live loops: the first audio file, or null. */
	private File liveFile() {
		List<String> files = audioFiles();
		return files.isEmpty() ? null : new File(root, files.get(0));
	}

	/** Bitrate in kbit/s read from the file's header (WAV byte rate, Vorbis nominal, MP3 frame), else 128. */
	static int bitrate(byte[] b) {
		String head = new String(b, 0, Math.min(b.length, 4096), StandardCharsets.ISO_8859_1);
		if (head.startsWith("RIFF") && b.length > 32) return le(b, 28) * 8 / 1000;
		int v = head.indexOf("\u0001vorbis");
		if (v >= 0 && b.length > v + 24 && le(b, v + 20) > 0) return le(b, v + 20) / 1000;
		int i = head.startsWith("ID3") && b.length > 10 ? 10 + ((b[6] & 127) << 21 | (b[7] & 127) << 14 | (b[8] & 127) << 7 | (b[9] & 127)) : 0;
		if (i + 2 < b.length && (b[i] & 255) == 255 && (b[i + 1] & 0xFE) == 0xFA) {
			int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
			int k = kbps[(b[i + 2] >> 4) & 15];
			if (k > 0) return k;
		}
		return 128;
	}

	private static int le(byte[] b, int i) {
		return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | (b[i + 3] & 255) << 24;
	}

	private byte[] stats() throws IOException {
		File f = liveFile();
		int kbps = f == null ? 0 : bitrate(Files.readAllBytes(f.toPath()));
		int current, max;
		synchronized (this) {
			current = listeners;
			max = peak;
		}
		String body = current + "," + (running && f != null ? 1 : 0) + "," + max + "," + MAX_LISTENERS + ","
				+ unique.size() + "," + kbps + "," + (f == null ? "" : title(f.getName()));
		return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** Sends the live file's bytes in a loop, paced at its bitrate, until the client goes away. */
	private void live(HttpExchange ex) throws IOException {
		File f = liveFile();
		synchronized (this) {
			if (f == null || listeners >= MAX_LISTENERS) {
				send(ex, 503, "text/plain", "Stream unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			peak = Math.max(peak, ++listeners);
		}
		unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			int bytesPerSecond = bitrate(data) * 1000 / 8;
			ex.getResponseHeaders().set("Content-Type", type(f.getName()));
			ex.getResponseHeaders().set("icy-name", title(f.getName()));
			ex.getResponseHeaders().set("icy-br", String.valueOf(bytesPerSecond * 8 / 1000));
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			long start = System.currentTimeMillis(), sent = 0;
			int pos = 0, chunk = Math.max(1, bytesPerSecond / 10);
			while (running) {
				int n = Math.min(chunk, data.length - pos);
				out.write(data, pos, n);
				out.flush();
				pos = (pos + n) % data.length;
				sent += n;
				long due = start + sent * 1000 / bytesPerSecond - System.currentTimeMillis();
				if (due > 0) Thread.sleep(due);
			}
		} catch (IOException | InterruptedException gone) {
			// The client disconnected or the server stopped.
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}
}
