/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * the sign-in tokens the stand-in token endpoints have issued, so other endpoints can check
 * "Authorization: Bearer <token>" or "access_token=<token>".
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tokens {

	/** token -> service name ("twitter", "facebook", ...). */
	private static final Map<String, String> ISSUED = new ConcurrentHashMap<String, String>();

	private Tokens() {}

	/**
	 * Issues (and remembers) the token for service and the given credentials: the same credentials
	 * always get the same token.
	 */
	public static String issue(String service, String credentials) {
		String token = service + "-" + sha256Hex(service + "\n" + credentials).substring(0, 32);
		ISSUED.put(token, service);
		return token;
	}

	public static boolean isValid(String token) {
		return token != null && ISSUED.containsKey(token);
	}

	public static boolean isValid(String token, String service) {
		return token != null && service.equals(ISSUED.get(token));
	}

	/** The token a request carries: "Authorization: Bearer <t>", else the access_token parameter. */
	public static String fromRequest(Request r) {
		String auth = r.header("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7))
			return auth.substring(7).trim();
		String t = r.param("access_token");
		return t != null ? t : r.formParam("access_token");
	}

	/** True when the request carries a token this stand-in issued for service. */
	public static boolean authorized(Request r, String service) {
		return isValid(fromRequest(r), service);
	}

	public static void clear() {
		ISSUED.clear();
	}

	static String sha256Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
