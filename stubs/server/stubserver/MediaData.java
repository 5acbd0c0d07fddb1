/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * small helpers of the photo and video stand-ins (Flickr, Picasa, Instagram, Twitpic, YouTube,
 * Vimeo): reading their data files under stubs/data/, XML escaping, dates and sizes.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class MediaData {

	private MediaData() {}

	/** stubs/data/<path> as JSON. */
	static JSONObject json(String path) throws Exception {
		File f = new File(StubServer.dataDir(), path);
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	static String xml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/** "yyyy-MM-dd HH:mm:ss" read as UTC. */
	static Date utc(String text) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(text);
	}

	static String format(String pattern, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** The name a generated picture of item id is drawn from (its colour comes from the name's hash). */
	static String picture(String service, String id) {
		return service + "-" + Tokens.sha256Hex(service + id).substring(0, 8);
	}

	/** A positive integer parameter, else def. */
	static int intParam(Request r, String name, int def) {
		try {
			int n = Integer.parseInt(r.param(name, "").trim());
			return n > 0 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
