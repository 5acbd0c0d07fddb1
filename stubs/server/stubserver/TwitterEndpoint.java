/*
 * Stand-in for Twitter's user timeline and old v1 search API (test-only; not the real API), over
 * stubs/data/twitter/tweets.json:
 * - GET http://localhost:18089/twitter/<v>/statuses/user_timeline.json?screen_name=..[&count=20]
 *   [&page=1] (also on api.twitter.com/<v>/...): the user's tweets, newest first, page N of count,
 *   as the array the app reads (retweets carry retweeted_status). A /1.1/ path needs
 *   "Authorization: Bearer <token>" from the stand-in sign-in (TwitterTokenEndpoint), else 400/401
 *   with Twitter's error shape; an unknown user gets 404.
 * - GET http://search.twitter.com/search.json?q=..[&rpp=15][&page=1]: the original tweets whose
 *   text holds q (case-insensitive), newest first, as {"results":[...]} with from_user, etc.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves timeline and search requests from tweets.json, which is read again on every request.
 * handles picks the request by host and path, and answer sends it to timeline or search. Both keep
 * the matching tweets, sort them newest first by their created string and cut one page. Each item
 * is then built from its tweet and user records.
 */
final class TwitterEndpoint implements Endpoint {

	public boolean handles(Request r) {
		boolean timeline = r.path.matches("/(twitter/)?1(\\.1)?/statuses/user_timeline\\.json");
		return r.isLocal() && r.path.startsWith("/twitter/") && timeline
				|| r.host.equals("api.twitter.com") && timeline
				|| r.host.equals("search.twitter.com") && r.path.equals("/search.json");
	}

	public Response answer(Request r) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(
				new File(StubServer.dataDir(), "twitter/tweets.json").toPath()), StandardCharsets.UTF_8));
		return r.path.equals("/search.json") ? search(r, data) : timeline(r, data);
	}

	private Response timeline(Request r, JSONObject data) throws Exception {
		if (r.path.contains("/1.1/")) {
			String auth = r.header("Authorization");
			if (auth == null)
				return error(400, 215, "Bad Authentication data");
			if (!Tokens.authorized(r, "twitter"))
				return error(401, 89, "Invalid or expired token");
		}
		JSONObject user = userBy(data, "screen_name", r.param("screen_name", ""));
		if (user == null)
			return error(404, 34, "Sorry, that page does not exist");
		List<JSONObject> own = new ArrayList<JSONObject>();
		JSONArray tweets = data.getJSONArray("tweets");
		for (int i = 0; i < tweets.length(); i++)
			if (tweets.getJSONObject(i).getLong("user") == user.getLong("id"))
				own.add(tweets.getJSONObject(i));
		JSONArray out = new JSONArray();
		// Any positive count is used as given; Twitter caps a timeline page at 200 tweets.
		for (JSONObject t : page(own, number(r.param("count"), 20), number(r.param("page"), 1)))
			out.put(status(data, t));
		return Response.json(200, out.toString());
	}

	private Response search(Request r, JSONObject data) throws Exception {
		String q = r.param("q", "").toLowerCase(Locale.ROOT);
		if (q.isEmpty())
			return Response.json(403, "{\"error\":\"You must enter a query.\"}");
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray tweets = data.getJSONArray("tweets");
		for (int i = 0; i < tweets.length(); i++) {
			JSONObject t = tweets.getJSONObject(i);
			if (t.has("text") && t.getString("text").toLowerCase(Locale.ROOT).contains(q))
				found.add(t);
		}
		Collections.sort(found, NEWEST_FIRST);
		int rpp = number(r.param("rpp"), 15), page = number(r.param("page"), 1);
		JSONArray results = new JSONArray();
		for (JSONObject t : page(found, rpp, page)) {
			JSONObject u = userBy(data, "id", t.getLong("user"));
			results.put(new JSONObject().put("created_at", format(t, "EEE, dd MMM yyyy HH:mm:ss Z"))
					.put("from_user", u.getString("screen_name")).put("from_user_id", u.getLong("id"))
					.put("from_user_id_str", String.valueOf(u.getLong("id"))).put("from_user_name", u.getString("name"))
					.put("id", t.getLong("id")).put("id_str", String.valueOf(t.getLong("id")))
					.put("profile_image_url", image(u)).put("source", t.getString("source")).put("text", t.getString("text")));
		}
		JSONObject out = new JSONObject().put("page", page).put("query", r.param("q")).put("results_per_page", rpp)
				.put("results", results);
		if (page * rpp < found.size())
			out.put("next_page", "?page=" + (page + 1) + "&q=" + URLEncoder.encode(r.param("q"), "UTF-8"));
		return Response.json(200, out.toString());
	}

	/** One status as the timeline API answers it, with its user and, for a retweet, the original. */
	private static JSONObject status(JSONObject data, JSONObject t) throws Exception {
		JSONObject u = userBy(data, "id", t.getLong("user"));
		JSONObject s = new JSONObject().put("created_at", format(t, "EEE MMM dd HH:mm:ss Z yyyy"))
				.put("id", t.getLong("id")).put("id_str", String.valueOf(t.getLong("id")));
		JSONObject original = t.has("retweet_of") ? tweetBy(data, t.getLong("retweet_of")) : null;
		if (original != null) {
			JSONObject rt = status(data, original);
			s.put("text", "RT @" + rt.getJSONObject("user").getString("screen_name") + ": " + rt.getString("text"));
			s.put("retweeted_status", rt);
		} else {
			s.put("text", t.getString("text"));
		}
		JSONObject user = new JSONObject(u.toString()).put("id_str", String.valueOf(u.getLong("id")))
				.put("profile_image_url", image(u));
		return s.put("source", t.getString("source")).put("user", user);
	}

	private static String image(JSONObject u) throws Exception {
		return StubServer.BASE + "img/tw_" + u.getString("screen_name") + ".png?w=48";
	}

	private static JSONObject userBy(JSONObject data, String key, Object value) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (String.valueOf(users.getJSONObject(i).get(key)).equalsIgnoreCase(String.valueOf(value)))
				return users.getJSONObject(i);
		return null;
	}

	private static JSONObject tweetBy(JSONObject data, long id) throws Exception {
		JSONArray tweets = data.getJSONArray("tweets");
		for (int i = 0; i < tweets.length(); i++)
			if (tweets.getJSONObject(i).getLong("id") == id)
				return tweets.getJSONObject(i);
		return null;
	}

	private static final Comparator<JSONObject> NEWEST_FIRST = new Comparator<JSONObject>() {
		public int compare(JSONObject a, JSONObject b) {
			return b.optString("created").compareTo(a.optString("created"));
		}
	};

	private static List<JSONObject> page(List<JSONObject> all, int size, int page) {
		Collections.sort(all, NEWEST_FIRST);
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static int number(String v, int def) {
		try {
			int n = Integer.parseInt(v);
			return n > 0 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String format(JSONObject t, String pattern) throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = iso.parse(t.getString("created"));
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static Response error(int status, int code, String message) {
		return Response.json(status, "{\"errors\":[{\"message\":\"" + message + "\",\"code\":" + code + "}]}");
	}
}
