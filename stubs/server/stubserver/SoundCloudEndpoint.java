/*
 * Stand-in for the SoundCloud API (test-only; not the real service), answered from
 * stubs/data/soundcloud/catalog.json at http://localhost:18089/soundcloud/...:
 *   /soundcloud/users/<id>/tracks.json?client_id=..[&limit=N&offset=M]  a user's tracks (artist);
 *   /soundcloud/playlists/<id>/tracks.json?client_id=..[&limit=N&offset=M]  a playlist's (album);
 *   /soundcloud/tracks/<id>/stream?client_id=..  the track's audio (a generated tone);
 *   /soundcloud/images/<name>-<size>.jpg  artwork and avatars (large 100 px, t500x500 500 px,
 *       small 32 px, crop 400 px; generated pictures).
 * Tracks are JSON arrays of SoundCloud's track objects (id, user_id, user{..}, duration,
 * purchase_url, artwork_url, created_at, title, description, stream_url, tag_list, ...), with
 * "artwork_url": null for tracks that have no artwork of their own. API calls without client_id
 * get 401, unknown users, playlists or tracks 404, both with SoundCloud's {"errors":[...]} shape.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SoundCloudEndpoint implements Endpoint {

	private static final String BASE = StubServer.BASE + "soundcloud/";
	private static final Pattern LIST = Pattern.compile("/soundcloud/(users|playlists)/(\\d+)/tracks(\\.json)?");
	private static final Pattern STREAM = Pattern.compile("/soundcloud/tracks/(\\d+)/stream");
	private static final Pattern IMAGE = Pattern.compile("/soundcloud/images/([a-z0-9_-]+)-(large|t500x500|small|crop)\\.jpg");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/soundcloud/");
	}

	public Response answer(Request r) throws Exception {
		Matcher m;
		if ((m = IMAGE.matcher(r.path)).matches()) {
			String size = m.group(2);
			int px = size.equals("t500x500") ? 500 : size.equals("crop") ? 400 : size.equals("small") ? 32 : 100;
			return Images.jpeg("soundcloud-" + m.group(1), px, px);
		}
		// Any non-empty client_id passes here, because this stub only checks that one is present;
		// the real API rejects ids it does not know with 401.
		if (r.param("client_id", "").isEmpty())
			return Response.json(401, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
		Catalog c = new Catalog();
		// This stub serves the stream itself as a generated WAV tone of the track's duration, cut
		// to at most 30 s by Sounds.wav. The real service streams the full recording.
		if ((m = STREAM.matcher(r.path)).matches() && c.tracks.containsKey(m.group(1)))
			return Sounds.wavResponse("soundcloud-" + m.group(1), c.tracks.get(m.group(1)).getLong("duration"));
		if ((m = LIST.matcher(r.path)).matches()) {
			JSONArray out = new JSONArray();
			int offset = number(r.param("offset"), 0, 0, 8000), limit = number(r.param("limit"), 50, 1, 200);
			int seen = 0;
			if (m.group(1).equals("users") && c.users.containsKey(m.group(2))) {
				for (JSONObject t : c.tracks.values())
					if (t.getString("user_id").equals(m.group(2)) && seen++ >= offset && out.length() < limit)
						out.put(c.trackJson(t));
				return Response.json(200, out.toString());
			}
			if (m.group(1).equals("playlists") && c.playlists.containsKey(m.group(2))) {
				JSONArray ids = c.playlists.get(m.group(2)).getJSONArray("tracks");
				for (int i = 0; i < ids.length(); i++)
					if (seen++ >= offset && out.length() < limit)
						out.put(c.trackJson(c.tracks.get(ids.getString(i))));
				return Response.json(200, out.toString());
			}
		}
		return Response.json(404, "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
	}

	private static int number(String v, int def, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(v)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The data file, read afresh for each request; rows keyed by their id as text. */
	private static final class Catalog {
		final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
		final Map<String, JSONObject> playlists = new LinkedHashMap<String, JSONObject>();
		final Map<String, JSONObject> tracks = new LinkedHashMap<String, JSONObject>();

		Catalog() throws Exception {
			File f = new File(StubServer.dataDir(), "soundcloud/catalog.json");
			JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			index(d.getJSONArray("users"), users);
			index(d.getJSONArray("playlists"), playlists);
			index(d.getJSONArray("tracks"), tracks);
		}

		private static void index(JSONArray a, Map<String, JSONObject> into) throws JSONException {
			for (int i = 0; i < a.length(); i++)
				into.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}

		JSONObject trackJson(JSONObject t) throws JSONException {
			String id = t.getString("id");
			JSONObject u = users.get(t.getString("user_id"));
			String userPage = "http://soundcloud.com/" + u.getString("permalink");
			JSONObject user = new JSONObject().put("id", u.getLong("id")).put("kind", "user")
					.put("permalink", u.getString("permalink")).put("username", u.getString("username"))
					.put("uri", BASE + "users/" + u.getString("id")).put("permalink_url", userPage)
					.put("avatar_url", BASE + "images/avatar-" + u.getString("id") + "-large.jpg");
			return new JSONObject().put("kind", "track").put("id", t.getLong("id"))
					.put("created_at", t.getString("created_at")).put("user_id", u.getLong("id"))
					.put("duration", t.getLong("duration")).put("streamable", true)
					.put("tag_list", t.getString("tag_list"))
					.put("permalink_url", userPage + "/track-" + id)
					.put("purchase_url", t.isNull("purchase_url") ? JSONObject.NULL : t.getString("purchase_url"))
					.put("artwork_url", t.getBoolean("artwork") ? BASE + "images/artwork-" + id + "-large.jpg" : JSONObject.NULL)
					.put("title", t.getString("title")).put("description", t.getString("description"))
					.put("uri", BASE + "tracks/" + id).put("stream_url", BASE + "tracks/" + id + "/stream")
					.put("user", user);
		}
	}
}
