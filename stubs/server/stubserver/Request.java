/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * one parsed HTTP request, as seen by the endpoints.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Request {

	/** "http" or "https" (https = came through a CONNECT tunnel). */
	public final String scheme;
	public final String method;
	/** Lower-case host without port; "localhost" for requests made to the server itself. */
	public final String host;
	public final String path;
	/** Raw query string without '?', or "" when there is none. */
	public final String query;
	/** Query parameters, URL-decoded (first value wins). */
	public final Map<String, String> params;
	/** Form parameters of an application/x-www-form-urlencoded body, URL-decoded. */
	public final Map<String, String> form;
	/** Headers, case-insensitive names. */
	public final Map<String, String> headers;
	public final byte[] body;
	public final long time = System.currentTimeMillis();

	Request(String scheme, String method, String host, String path, String query,
			Map<String, String> headers, byte[] body) {
		this.scheme = scheme;
		this.method = method;
		this.host = normalizeHost(host);
		this.path = path == null || path.isEmpty() ? "/" : path;
		this.query = query == null ? "" : query;
		this.params = Collections.unmodifiableMap(parseForm(this.query));
		TreeMap<String, String> h = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		h.putAll(headers);
		this.headers = Collections.unmodifiableMap(h);
		this.body = body == null ? new byte[0] : body;
		String ct = header("Content-Type");
		if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
			this.form = Collections.unmodifiableMap(parseForm(bodyText()));
		else
			this.form = Collections.<String, String>emptyMap();
	}

	static String normalizeHost(String host) {
		if (host == null)
			return "localhost";
		String h = host.trim().toLowerCase(Locale.ROOT);
		if (h.startsWith("[")) {
			int end = h.indexOf(']');
			h = end > 0 ? h.substring(1, end) : h;
		} else if (h.indexOf(':') >= 0) {
			h = h.substring(0, h.indexOf(':'));
		}
		if (h.isEmpty() || h.equals("127.0.0.1") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1"))
			return "localhost";
		return h;
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!m.containsKey(k))
				m.put(k, v);
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s; // malformed %-escape: keep as sent
		}
	}

	/** True when the request was made to the stand-in server itself (localhost:18089). */
	public boolean isLocal() {
		return "localhost".equals(host);
	}

	public boolean is(String method, String host, String path) {
		return this.method.equals(method) && this.host.equals(host) && this.path.equals(path);
	}

	public String header(String name) {
		return headers.get(name);
	}

	/** Query parameter, or null. */
	public String param(String name) {
		return params.get(name);
	}

	/** Query parameter, or the given default when missing or empty. */
	public String param(String name, String def) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? def : v;
	}

	public String formParam(String name) {
		return form.get(name);
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The full URL as the client asked for it (local requests as http://localhost:18089/...). */
	public String url() {
		String h = isLocal() ? "localhost:" + StubServer.PORT : host;
		return scheme + "://" + h + path + (query.isEmpty() ? "" : "?" + query);
	}

	@Override
	public String toString() {
		return method + " " + url();
	}
}
