/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app and not
 * any real service): one small HTTP server on 127.0.0.1:18089. It answers requests made to itself
 * (http://localhost:18089/...), plain-http proxy requests (absolute URI) and https proxy requests
 * (CONNECT, then TLS with the certificate from Tls), and hands each one to the first matching
 * entry of Endpoints.ALL. start() also points this JVM's proxy and trust store settings at it.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18089;
	/** Base of the stand-in's own URLs, e.g. BASE + "config/app.json". */
	public static final String BASE = "http://localhost:" + PORT + "/";

	private static final int MAX_HEADER_LINE = 16 * 1024;
	/**
	 * The request log, kept in the JVM's system properties as plain JDK objects (one Object[] of
	 * the Request constructor's arguments each), so that every Robolectric sandbox's copy of these
	 * classes sees the one log of the server that owns the port.
	 */
	@SuppressWarnings("unchecked")
	private static final List<Object[]> REQUESTS = (List<Object[]>) sharedLog();

	private static synchronized Object sharedLog() {
		Object log = System.getProperties().get("stubserver.requests");
		if (log == null) {
			log = Collections.synchronizedList(new ArrayList<Object[]>());
			System.getProperties().put("stubserver.requests", log);
		}
		return log;
	}

	private static ServerSocket serverSocket;
	private static ExecutorService pool;
	private static SSLContext serverTls;

	private StubServer() {}

	/**
	 * Starts the server (once; later calls do nothing), making the TLS material first if needed, and
	 * sets this JVM's http/https proxy and trust store properties to it.
	 */
	public static synchronized void start() {
		if (serverSocket != null)
			return;
		File tls = tlsDir();
		try {
			Tls.ensureMaterial(tls);
			serverTls = Tls.serverContext(tls);
		} catch (IOException e) {
			throw new UncheckedIOException("stub: cannot prepare TLS material in " + tls, e);
		}
		try {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 64);
			serverSocket = ss;
		} catch (BindException e) {
			if (!otherInstanceRunning())
				throw new UncheckedIOException("stub: port " + PORT + " is taken by something else", e);
			System.out.println("[stub] a stand-in server is already listening on " + PORT + " (another class loader?); using it");
			configureJvm(tls);
			return;
		} catch (IOException e) {
			throw new UncheckedIOException("stub: cannot listen on " + HOST + ":" + PORT, e);
		}
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			private int n;

			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server-" + (n++));
				t.setDaemon(true);
				return t;
			}
		});
		final ServerSocket ss = serverSocket;
		final ExecutorService p = pool;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop(ss, p);
			}
		}, "stub-server-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		configureJvm(tls);
		System.out.println("[stub] listening on " + HOST + ":" + PORT + " (data " + dataDir() + ")");
	}

	/** Stops the server. The JVM properties stay as they are. */
	public static synchronized void stop() {
		if (serverSocket == null)
			return;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		pool.shutdownNow();
		serverSocket = null;
		pool = null;
	}

	public static synchronized boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	/** Every request answered since start (or the last clearRequests), oldest first. */
	@SuppressWarnings("unchecked")
	public static List<Request> requests() {
		List<Request> out = new ArrayList<Request>();
		synchronized (REQUESTS) {
			for (Object[] a : REQUESTS)
				out.add(new Request((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4],
						(Map<String, String>) a[5], (byte[]) a[6]));
		}
		return out;
	}

	/** The requests to host whose path starts with pathPrefix (null matches any). */
	public static List<Request> requests(String host, String pathPrefix) {
		List<Request> out = new ArrayList<Request>();
		for (Request r : requests())
			if ((host == null || r.host.equals(host)) && (pathPrefix == null || r.path.startsWith(pathPrefix)))
				out.add(r);
		return out;
	}

	public static void clearRequests() {
		REQUESTS.clear();
	}

	/** The project root: system property stub.base, else the nearest directory up with stubs/data. */
	public static File baseDir() {
		String p = System.getProperty("stub.base");
		if (p != null && !p.isEmpty())
			return new File(p).getAbsoluteFile();
		File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
		for (File f = d; f != null; f = f.getParentFile())
			if (new File(f, "stubs/data").isDirectory())
				return f;
		return d;
	}

	/** stubs/data: the files the endpoints answer from. */
	public static File dataDir() {
		return new File(baseDir(), "stubs/data");
	}

	/** target/stub-tls: generated key store, certificate and trust store. */
	public static File tlsDir() {
		return new File(baseDir(), "target/stub-tls");
	}

	public static File trustStore() {
		return new File(tlsDir(), Tls.TRUSTSTORE);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[stub] running; config at " + BASE + "config/app.json (Ctrl-C stops)");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------

	private static void configureJvm(File tls) {
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		System.setProperty("https.proxyHost", HOST);
		System.setProperty("https.proxyPort", String.valueOf(PORT));
		System.setProperty("javax.net.ssl.trustStore", new File(tls, Tls.TRUSTSTORE).getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", Tls.PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// The trust store properties are read once, when the default SSL context is first made;
		// set the default too, in case something made it before start().
		try {
			SSLContext client = Tls.clientContext(tls);
			SSLContext.setDefault(client);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static boolean otherInstanceRunning() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + PORT + "/stub/ping")
					.openConnection(Proxy.NO_PROXY);
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			InputStream in = c.getInputStream();
			String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return s.startsWith("stubserver");
		} catch (IOException e) {
			return false;
		}
	}

	private static void acceptLoop(ServerSocket ss, ExecutorService p) {
		while (!ss.isClosed()) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				if (!ss.isClosed())
					System.out.println("[stub] accept failed: " + e);
				continue;
			}
			try {
				p.execute(new Runnable() {
					public void run() {
						serve(s);
					}
				});
			} catch (RuntimeException e) {
				closeQuietly(s);
			}
		}
	}

	/**
	 * Each connection carries exactly one request and is then closed. HTTP/1.1 keep-alive is never
	 * honoured, which is why writeRaw always sends Connection: close.
	 */
	private static void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return;
			String[] parts = line.split(" ");
			if (parts.length != 3) {
				writeRaw(s.getOutputStream(), Response.text(400, "stub: bad request line\n"), false);
				return;
			}
			String method = parts[0], target = parts[1];
			Map<String, String> headers = readHeaders(in);
			if ("CONNECT".equals(method)) {
				tunnel(s, target);
				return;
			}
			String scheme = "http", host = headers.get("host"), pathAndQuery = target;
			if (target.regionMatches(true, 0, "http://", 0, 7) || target.regionMatches(true, 0, "https://", 0, 8)) {
				int hostStart = target.indexOf("//") + 2;
				int slash = target.indexOf('/', hostStart);
				int q = target.indexOf('?', hostStart);
				int end = slash < 0 ? (q < 0 ? target.length() : q) : (q >= 0 && q < slash ? q : slash);
				scheme = target.substring(0, hostStart - 3).toLowerCase();
				host = target.substring(hostStart, end);
				pathAndQuery = end < target.length() && target.charAt(end) == '?' ? "/" + target.substring(end)
						: target.substring(end);
			}
			handle(s.getOutputStream(), in, scheme, method, host, pathAndQuery, headers);
		} catch (SocketException e) {
			// client went away
		} catch (IOException e) {
			System.out.println("[stub] connection error: " + e);
		} finally {
			closeQuietly(s);
		}
	}

	/** CONNECT host:port: say yes, then speak TLS on the same socket and serve one inner request. */
	private static void tunnel(Socket s, String target) throws IOException {
		String host = target, port = "443";
		int colon = target.lastIndexOf(':');
		if (colon > 0 && target.indexOf(']') < colon) {
			host = target.substring(0, colon);
			port = target.substring(colon + 1);
		}
		OutputStream raw = s.getOutputStream();
		raw.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		raw.flush();
		// The tunnel serves one inner request and then closes. A real HTTPS server would keep the
		// connection open for further requests.
		SSLSocket ssl = (SSLSocket) serverTls.getSocketFactory().createSocket(s, host, parsePort(port), true);
		try {
			ssl.setUseClientMode(false);
			ssl.startHandshake();
			InputStream in = new BufferedInputStream(ssl.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return;
			String[] parts = line.split(" ");
			if (parts.length != 3) {
				writeRaw(ssl.getOutputStream(), Response.text(400, "stub: bad request line\n"), false);
				return;
			}
			Map<String, String> headers = readHeaders(in);
			String h = headers.containsKey("host") ? headers.get("host") : host;
			String pathAndQuery = parts[1];
			if (pathAndQuery.regionMatches(true, 0, "https://", 0, 8)) {
				int slash = pathAndQuery.indexOf('/', 8);
				pathAndQuery = slash < 0 ? "/" : pathAndQuery.substring(slash);
			}
			handle(ssl.getOutputStream(), in, "https", parts[0], h, pathAndQuery, headers);
		} catch (IOException e) {
			System.out.println("[stub] CONNECT " + target + " TLS error: " + e);
		} finally {
			closeQuietly(ssl);
		}
	}

	private static int parsePort(String p) {
		try {
			return Integer.parseInt(p);
		} catch (NumberFormatException e) {
			return 443;
		}
	}

	private static void handle(OutputStream out, InputStream in, String scheme, String method, String host,
			String pathAndQuery, Map<String, String> headers) throws IOException {
		// Only a Content-Length body is read. A chunked request body (Transfer-Encoding: chunked),
		// which HTTP/1.1 servers must accept, is left unread here, and the Request sees an empty
		// body.
		byte[] body = new byte[0];
		String cl = headers.get("content-length");
		if (cl != null) {
			int n;
			try {
				n = Integer.parseInt(cl.trim());
			} catch (NumberFormatException e) {
				n = 0;
			}
			body = readFully(in, n);
		}
		int q = pathAndQuery.indexOf('?');
		String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
		String query = q < 0 ? "" : pathAndQuery.substring(q + 1);
		int frag = query.indexOf('#');
		if (frag >= 0)
			query = query.substring(0, frag);
		path = Request.decode(path.replace("+", "%2B"));
		Request r = new Request(scheme, method, host, path, query, headers, body);
		REQUESTS.add(new Object[] { scheme, method, host, path, query, headers, body });
		Response resp = dispatch(r);
		log(r.method + " " + abbreviate(r.url()) + " -> " + resp.status);
		writeRaw(out, resp, "HEAD".equals(method));
	}

	static Response dispatch(Request r) {
		if (r.isLocal() && r.path.equals("/stub/ping"))
			return Response.text(200, "stubserver ok\n");
		for (Endpoint e : Endpoints.ALL) {
			if (!e.handles(r))
				continue;
			try {
				Response resp = e.answer(r);
				return resp != null ? resp : Response.notFound(r);
			} catch (Exception ex) {
				log("error in " + e.getClass().getSimpleName() + " for " + r + ": " + ex);
				return Response.text(500, "stub: " + ex + "\n");
			}
		}
		return Response.notFound(r);
	}

	/** One line on stdout with the [stub] prefix. */
	public static void log(String msg) {
		System.out.println("[stub] " + msg);
	}

	private static String abbreviate(String s) {
		return s.length() <= 240 ? s : s.substring(0, 237) + "...";
	}

	private static void writeRaw(OutputStream out, Response resp, boolean headOnly) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(Response.reason(resp.status)).append("\r\n");
		if (resp.contentType != null)
			sb.append("Content-Type: ").append(resp.contentType).append("\r\n");
		sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
		sb.append("Connection: close\r\n");
		for (Map.Entry<String, String> h : resp.headers.entrySet())
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!headOnly)
			out.write(resp.body);
		out.flush();
	}

	/** Header names lower-cased (Request makes lookups case-insensitive anyway). */
	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> h = new LinkedHashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0)
				h.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
		}
		return h;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				break;
			if (c != '\r')
				b.write(c);
			if (b.size() > MAX_HEADER_LINE)
				throw new IOException("header line too long");
		}
		if (c == -1 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[Math.max(0, n)];
		int off = 0;
		while (off < b.length) {
			int k = in.read(b, off, b.length - off);
			if (k < 0)
				break;
			off += k;
		}
		return off == b.length ? b : java.util.Arrays.copyOf(b, off);
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
