/*
 * Stand-in for the Google+ activities API (test-only; not the real API), over
 * stubs/data/gplus/<userId>.json: GET https://www.googleapis.com/plus/v1/people/<userId>/activities/
 * public?key=..[&maxResults=5][&pageToken=..] answers the person's public activities, newest first,
 * as a plus#activityFeed with actor, url, updated and object per item, and nextPageToken only while
 * more remain. A missing or empty key is refused (403, as the real service refuses unregistered
 * use), a bad pageToken gets 400 and an unknown person 404, in Google's error shape.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GplusEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/plus/v1/people/([A-Za-z0-9._+-]+)/activities/public");
	private static final String TOKEN_PREFIX = "CgsI";

	public boolean handles(Request r) {
		return r.host.equals("www.googleapis.com") && r.path.startsWith("/plus/v1/people/");
	}

	public Response answer(Request r) throws Exception {
		String key = r.param("key");
		if (key == null || key.trim().isEmpty())
			return error(403, "usageLimits", "dailyLimitExceededUnreg",
					"Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.");
		Matcher m = PATH.matcher(r.path);
		File f = new File(StubServer.dataDir(), "gplus/" + (m.matches() ? m.group(1) : "-") + ".json");
		if (!f.isFile())
			return error(404, "global", "notFound", "Not Found");
		JSONObject person = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		JSONArray all = person.getJSONArray("activities");
		int size = Math.min(100, Math.max(1, number(r.param("maxResults"), 5)));
		int from = 0;
		String token = r.param("pageToken");
		if (token != null) {
			from = token.startsWith(TOKEN_PREFIX) ? number(token.substring(TOKEN_PREFIX.length()), -1) : -1;
			if (from < 0 || from > all.length())
				return error(400, "global", "invalid", "Invalid value for: pageToken");
		}
		JSONObject actor = person.getJSONObject("actor");
		JSONArray items = new JSONArray();
		for (int i = from; i < Math.min(all.length(), from + size); i++) {
			JSONObject a = all.getJSONObject(i);
			items.put(new JSONObject().put("kind", "plus#activity").put("id", a.getString("id"))
					.put("url", actor.getString("url") + "/posts/" + a.getString("id"))
					.put("published", a.getString("updated")).put("updated", a.getString("updated"))
					.put("verb", "post").put("actor", actor).put("object", a.getJSONObject("object")));
		}
		JSONObject out = new JSONObject().put("kind", "plus#activityFeed")
				.put("title", "Google+ List of Activities for Collection PUBLIC");
		if (from + size < all.length())
			out.put("nextPageToken", TOKEN_PREFIX + (from + size));
		return Response.json(200, out.put("items", items).toString());
	}

	private static int number(String v, int def) {
		try {
			int n = Integer.parseInt(v);
			return n >= 0 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Response error(int status, String domain, String reason, String message) {
		return Response.json(status, "{\"error\":{\"errors\":[{\"domain\":\"" + domain + "\",\"reason\":\"" + reason
				+ "\",\"message\":\"" + message + "\"}],\"code\":" + status + ",\"message\":\"" + message + "\"}}");
	}
}
