/*
 * Stand-in for the Twitpic API v2 and its photo server (test-only; not the real service), answered
 * from stubs/data/twitpic/photos.json; 20 photos a page, newest first:
 *   http://api.twitpic.com/2/users/show.json?username=NAME[&page=N]  {id, username, name,
 *       photo_count, images[{id, short_id, type, message, timestamp, user_id, ...}]}; an unknown user
 *       gets 404 with {"errors":[...]};
 *   http://api.twitpic.com/2/tags/show.json?tag=TAG[&page=N]  {tag, images[... with user{}]} (no
 *       username at the top, as Twitpic answers); an unused tag gives no images;
 *   a page past the end gives an empty images list;
 *   http://d3j5vwomefv46c.cloudfront.net/photos/{thumb,mini,large,full}/ID.TYPE  the photo (a
 *       generated picture), 404 for an id or type the data lacks.
 */
package stubserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TwitpicEndpoint implements Endpoint {

	static final int PER_PAGE = 20;
	private static final String IMAGE_HOST = "d3j5vwomefv46c.cloudfront.net";
	private static final Pattern IMAGE = Pattern.compile("/photos/(thumb|mini|large|full)/(\\d+)\\.(jpg|png|gif)");

	public boolean handles(Request r) {
		return r.host.equals("api.twitpic.com") && r.path.startsWith("/2/")
				|| r.host.equals(IMAGE_HOST);
	}

	public Response answer(Request r) throws Exception {
		JSONObject data = MediaData.json("twitpic/photos.json");
		if (r.host.equals(IMAGE_HOST))
			return image(data, r);
		int page = MediaData.intParam(r, "page", 1);
		if (r.path.equals("/2/users/show.json")) {
			String name = r.param("username", "");
			JSONObject user = data.getJSONObject("users").optJSONObject(name.toLowerCase());
			if (user == null)
				return Response.json(404, "{\"errors\":[{\"code\":404,\"message\":\"User does not exist\"}]}");
			JSONArray photos = user.getJSONArray("photos");
			JSONObject out = new JSONObject().put("id", user.getString("id")).put("twitter_id", user.getString("id"))
					.put("username", name.toLowerCase()).put("name", user.getString("name"))
					.put("photo_count", photos.length());
			return Response.json(200, out.put("images", page(photos, page, user.getString("id"), null)).toString());
		}
		if (r.path.equals("/2/tags/show.json")) {
			String tag = r.param("tag", "").toLowerCase();
			JSONArray photos = data.getJSONObject("tags").optJSONArray(tag);
			JSONObject out = new JSONObject().put("tag", tag);
			return Response.json(200, out.put("images", page(photos == null ? new JSONArray() : photos, page, null,
					data.getJSONObject("users"))).toString());
		}
		return Response.json(404, "{\"errors\":[{\"code\":404,\"message\":\"Not found\"}]}");
	}

	/** Page n of photos, newest first; userId for a user's photos, users for a tag's photos. */
	private static JSONArray page(JSONArray photos, int n, String userId, JSONObject users) throws Exception {
		JSONArray out = new JSONArray();
		int last = photos.length() - 1 - (n - 1) * PER_PAGE;
		for (int i = last; i >= 0 && i > last - PER_PAGE; i--) {
			JSONObject p = photos.getJSONObject(i);
			JSONObject o = new JSONObject().put("id", p.getString("id")).put("short_id", p.getString("short_id"))
					.put("type", p.getString("type")).put("width", 1024).put("height", 768)
					.put("message", p.getString("message")).put("timestamp", p.getString("timestamp"))
					.put("views", "0").put("number_of_comments", "0");
			if (userId != null) {
				o.put("user_id", userId);
			} else {
				String name = p.getString("user");
				JSONObject u = users.optJSONObject(name);
				o.put("user", new JSONObject().put("username", name).put("name", u != null ? u.getString("name") : name));
			}
			out.put(o);
		}
		return out;
	}

	private static Response image(JSONObject data, Request r) throws Exception {
		Matcher m = IMAGE.matcher(r.path);
		if (m.matches())
			for (String group : new String[] { "users", "tags" }) {
				JSONObject g = data.getJSONObject(group);
				for (Iterator<?> it = g.keys(); it.hasNext();) {
					Object v = g.get((String) it.next());
					JSONArray photos = v instanceof JSONObject ? ((JSONObject) v).getJSONArray("photos") : (JSONArray) v;
					for (int i = 0; i < photos.length(); i++) {
						JSONObject p = photos.getJSONObject(i);
						if (p.getString("id").equals(m.group(2)) && p.getString("type").equals(m.group(3))) {
							String size = m.group(1);
							int w = size.equals("thumb") ? 150 : size.equals("mini") ? 75 : size.equals("large") ? 600 : 1024;
							int h = size.equals("thumb") || size.equals("mini") ? w : w * 3 / 4;
							String name = MediaData.picture("twitpic", p.getString("id"));
							return p.getString("type").equals("png") ? Images.png(name, w, h) : Images.jpeg(name, w, h);
						}
					}
				}
			}
		return Response.notFound(r);
	}
}
