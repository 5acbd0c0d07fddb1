/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * one answer. The server always adds Content-Length and Connection: close.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Response {

	public final int status;
	public final String contentType;
	public final byte[] body;
	/** Extra headers (e.g. Location). */
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body == null ? new byte[0] : body;
	}

	public Response(int status, String contentType, String body) {
		this(status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	public Response header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public static Response text(int status, String body) {
		return new Response(status, "text/plain; charset=utf-8", body);
	}

	public static Response json(int status, String body) {
		return new Response(status, "application/json; charset=utf-8", body);
	}

	public static Response xml(int status, String body) {
		return new Response(status, "text/xml; charset=utf-8", body);
	}

	public static Response html(int status, String body) {
		return new Response(status, "text/html; charset=utf-8", body);
	}

	public static Response notFound(Request r) {
		return text(404, "stub: nothing here for " + r.method + " " + r.url() + "\n");
	}

	public static Response redirect(String location) {
		return text(302, "see " + location + "\n").header("Location", location);
	}

	/**
	 * Codes not listed here get the reason phrase "Status" in this stub rather than their standard
	 * HTTP phrase, so a 201 goes out as "201 Status", not "201 Created".
	 */
	static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 204: return "No Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 500: return "Internal Server Error";
		default: return "Status";
		}
	}
}
