package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the journal service the app talks to (test tool, JDK only). Usage:
 * java -cp <classes> stubserver.StandInServer [address] [data file]. Listens on TCP 80 (HTTP), 81 and
 * 443 (HTTPS with server.p12 beside the data file, password "changeit") and UDP 123 (NTP).
 */
public class StandInServer {
	static final class Req {
		String method, path, query = "", host = "";
		int port;
		boolean https;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		Map<String, String> params() {
			return form(query);
		}

		String scheme() {
			return https ? "https" : "http";
		}
	}

	static final class Resp {
		int code = 200;
		String type;
		byte[] body;

		static Resp of(int code, String type, String text) {
			return of(code, type, text.getBytes(StandardCharsets.UTF_8));
		}

		static Resp of(int code, String type, byte[] body) {
			Resp r = new Resp();
			r.code = code;
			r.type = type;
			r.body = body;
			return r;
		}
	}

	static Store store;
	static XmlRpc xmlrpc;
	static Api api;
	static Photo photo;
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server-data.json").toAbsolutePath();
		store = new Store(data);
		xmlrpc = new XmlRpc(store);
		api = new Api(store);
		photo = new Photo(store);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(data.resolveSibling("server.p12").toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		listen(new ServerSocket(), address, 80, false);
		listen(tls.getServerSocketFactory().createServerSocket(), address, 81, true);
		listen(tls.getServerSocketFactory().createServerSocket(), address, 443, true);
		ntp(address);
		System.out.println("stand-in server ready on " + address.getHostAddress());
		if (System.getenv("STAND_IN_EXIT_ON_EOF") != null) { // started by a test JVM: go when it goes
			while (System.in.read() >= 0) { /* ignore input */ }
			System.exit(0);
		}
		Thread.currentThread().join();
	}

	private static void listen(ServerSocket ss, InetAddress address, int port, boolean https) throws IOException {
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(address, port), 50);
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					pool.execute(() -> serve(s, port, https));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "accept-" + port);
		t.setDaemon(true);
		t.start();
	}

	/** SNTP server on UDP 123: answers each request with this machine's clock. */
	private static void ntp(InetAddress address) throws Exception {
		DatagramSocket sock = new DatagramSocket(null);
		sock.setReuseAddress(true);
		sock.bind(new InetSocketAddress(address, 123));
		Thread t = new Thread(() -> {
			byte[] in = new byte[512];
			while (true) {
				try {
					DatagramPacket req = new DatagramPacket(in, in.length);
					sock.receive(req);
					long now = System.currentTimeMillis();
					ByteBuffer out = ByteBuffer.allocate(48);
					// The reply mode is always 4 (server), and the request's length and mode are
					// not checked, whereas SNTP answers a symmetric-active request with mode 2.
					// Root delay and root dispersion go out as zero, and the reference timestamp
					// is the receive time.
					out.put((byte) (((in[0] >> 3) & 7) << 3 | 4)).put((byte) 1).put(in[2]).put((byte) -20);
					out.putInt(0).putInt(0).put("LOCL".getBytes(StandardCharsets.US_ASCII));
					out.putLong(ntpTime(now)).put(in, 40, 8).putLong(ntpTime(now)).putLong(ntpTime(System.currentTimeMillis()));
					sock.send(new DatagramPacket(out.array(), 48, req.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "ntp");
		t.setDaemon(true);
		t.start();
	}

	private static long ntpTime(long millis) {
		long secs = millis / 1000 + 2208988800L;
		return secs << 32 | ((millis % 1000) << 32) / 1000;
	}

	private static void serve(Socket s, int port, boolean https) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			Req r = new Req();
			r.port = port;
			r.https = https;
			String line = readLine(in);
			int a = line.indexOf(' '), b = line.lastIndexOf(" HTTP/");
			if (a < 0) return;
			r.method = line.substring(0, a);
			String target = line.substring(a + 1, b > a ? b : line.length()); // raw spaces and JSON allowed
			for (String h; !(h = readLine(in)).isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) r.query = target.substring(q + 1);
			String host = r.header("host");
			r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			if ("100-continue".equalsIgnoreCase(r.header("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Only a Transfer-Encoding of exactly "chunked" is recognised. Chunk extensions and
			// trailers are read and dropped.
			if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
					body.write(readN(in, n));
				while (!readLine(in).isEmpty()) { /* trailers */ }
			} else if (r.header("content-length") != null) {
				body.write(readN(in, Integer.parseInt(r.header("content-length"))));
			}
			r.body = body.toByteArray();
			Resp resp;
			try {
				resp = dispatch(r);
			} catch (Exception e) {
				e.printStackTrace();
				resp = Resp.of(500, "text/plain", "Internal error: " + e);
			}
			// Every response sends Connection: close, so each connection serves one request even
			// under HTTP/1.1, which keeps connections open by default. Any code other than 200,
			// 400, 401 and 404 gets the reason phrase "Error".
			String head = "HTTP/1.1 " + resp.code + " " + (resp.code == 200 ? "OK" : resp.code == 401 ? "Unauthorized"
					: resp.code == 404 ? "Not Found" : resp.code == 400 ? "Bad Request" : "Error") + "\r\nContent-Type: "
					+ resp.type + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(r.method)) out.write(resp.body);
			out.flush();
		} catch (Exception e) {
			// client went away
		}
	}

	static Resp dispatch(Req r) throws Exception {
		String p = r.path;
		synchronized (store) {
			if (p.startsWith("/interface/xmlrpc")) return xmlrpc.handle(r);
			if (p.startsWith("/interface/simple")) return photo.handle(r);
			if (p.startsWith("/__api")) return api.jsonrpc(r);
			if (p.startsWith("/os/1.0/rest/")) return api.rest(r);
			if (p.startsWith("/oauth/access_token")) return api.accessToken(r);
			if (p.startsWith("/lostinfo.bml")) return lostinfo(r);
			if (p.startsWith("/support")) return support(r);
			Resp img = photo.image(r);
			if (img != null) return img;
		}
		return Resp.of(404, "text/html; charset=UTF-8", "<html><body><h1>Not found</h1><p>" + esc(p) + "</p></body></html>");
	}

	private static Resp lostinfo(Req r) {
		Map<String, String> f = "POST".equals(r.method) ? form(r.text()) : r.params();
		String name = f.getOrDefault("user", "").trim();
		String msg = "";
		if (!name.isEmpty())
			msg = store.user(name) == null ? "<p class='error'>Unknown account: " + esc(name) + "</p>"
					: "<p class='ok'>Instructions to reset the password of " + esc(name) + " were sent to its e-mail address.</p>";
		return Resp.of(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta name='viewport' "
				+ "content='width=device-width'><title>Lost password</title></head><body><h1>Lost password</h1>" + msg
				+ "<form method='post' action='/lostinfo.bml'><p>Account name: <input name='user' value='" + esc(name)
				+ "'></p><p><input type='submit' value='Send instructions'></p></form></body></html>");
	}

	private static int supportRequests;

	private static Resp support(Req r) {
		Map<String, String> f = form(r.text());
		String msg = "POST".equals(r.method) && !f.getOrDefault("text", "").trim().isEmpty()
				? "<p class='ok'>Your request #" + (++supportRequests) + " was submitted.</p>" : "";
		return Resp.of(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta name='viewport' "
				+ "content='width=device-width'><title>Support</title></head><body><h1>Support</h1>" + msg
				+ "<form method='post' action='/support/submit'><p>Your e-mail: <input name='email'></p><p><textarea "
				+ "name='text' rows='6' cols='30'></textarea></p><p><input type='submit' value='Submit'></p></form></body></html>");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			m.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
		return m;
	}

	/** URL-decodes, leaving a stray '%' as it is. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				if (b.size() == 0) throw new IOException("eof");
				break;
			}
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0, k; off < n; off += k) if ((k = in.read(b, off, n - off)) < 0) throw new IOException("eof");
		return b;
	}
}
