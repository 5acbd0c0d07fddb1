/*
 * Stand-in for Vimeo's simple API v2, its player and its thumbnail and video servers (test-only;
 * not the real service), answered from stubs/data/vimeo/users.json:
 *   http://localhost:18089/vimeo/api/v2/USER/videos.json[?page=N] (also at vimeo.com/api/v2/...):
 *       a JSON array of the user's videos, 20 a page, newest first (id, title, description, url,
 *       upload_date, thumbnail_small/medium/large, user_name, user_url, duration, width, height,
 *       tags, embed_privacy); pages 1..3 as Vimeo allows (a later page, or one past the end, is
 *       empty); an unknown user gets 404 "USER not found.";
 *   http://player.vimeo.com/video/ID  the player page; its script holds the play request
 *       {"request":{"timestamp":T,"signature":"S",...}}, signed for this video and the current time;
 *       a video with embed_privacy "nowhere" gets the privacy notice page instead (no request);
 *       an unknown id gets 404;
 *   http://player.vimeo.com/play_redirect?clip_id=ID&sig=S&time=T  302 to the video file when S
 *       signs ID and T and T is less than an hour old, else 403;
 *   http://pdl.vimeocdn.com/stub/ID.mp4  the video file's stand-in (a few bytes, not a playable
 *       video); http://b.vimeocdn.com/ts/ID_{100,200,640}.jpg  the thumbnails (generated pictures).
 */
package stubserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class VimeoEndpoint implements Endpoint {

	static final int PER_PAGE = 20;
	private static final Pattern VIDEOS = Pattern.compile("(?:/vimeo)?/api/v2/([^/]+)/videos\\.json");
	private static final Pattern PLAYER = Pattern.compile("/video/(\\d+)");
	private static final Pattern THUMB = Pattern.compile("/ts/(\\d+)_(100|200|640)\\.jpg");
	private static final Pattern FILE = Pattern.compile("/stub/(\\d+)\\.mp4");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/vimeo/")
				|| (r.host.equals("vimeo.com") || r.host.equals("www.vimeo.com")) && r.path.startsWith("/api/v2/")
				|| r.host.equals("player.vimeo.com") || r.host.equals("b.vimeocdn.com") || r.host.equals("pdl.vimeocdn.com");
	}

	public Response answer(Request r) throws Exception {
		JSONObject users = MediaData.json("vimeo/users.json").getJSONObject("users");
		Matcher m;
		if (r.host.equals("player.vimeo.com")) {
			if (r.path.equals("/play_redirect"))
				return playRedirect(users, r);
			m = PLAYER.matcher(r.path);
			return m.matches() ? player(users, m.group(1)) : Response.notFound(r);
		}
		if (r.host.equals("b.vimeocdn.com")) {
			m = THUMB.matcher(r.path);
			if (!m.matches() || find(users, m.group(1)) == null)
				return Response.notFound(r);
			int w = Integer.parseInt(m.group(2));
			return Images.jpeg(MediaData.picture("vimeo", m.group(1)), w, w * 9 / 16);
		}
		if (r.host.equals("pdl.vimeocdn.com")) {
			m = FILE.matcher(r.path);
			return m.matches() && find(users, m.group(1)) != null
					? new Response(200, "video/mp4", ("stand-in video " + m.group(1) + "\n").getBytes("UTF-8"))
					: Response.notFound(r);
		}
		m = VIDEOS.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		String name = m.group(1).toLowerCase();
		JSONObject user = users.optJSONObject(name);
		if (user == null)
			return Response.text(404, m.group(1) + " not found.\n");
		JSONArray videos = user.getJSONArray("videos"), out = new JSONArray();
		int page = MediaData.intParam(r, "page", 1);
		int last = videos.length() - 1 - (page - 1) * PER_PAGE;
		for (int i = last; page <= 3 && i >= 0 && i > last - PER_PAGE; i--)
			out.put(video(name, user, videos.getJSONObject(i)));
		return Response.json(200, out.toString());
	}

	private static JSONObject video(String userName, JSONObject user, JSONObject v) throws Exception {
		long id = v.getLong("id");
		String thumb = "http://b.vimeocdn.com/ts/" + id + "_";
		return new JSONObject().put("id", id).put("title", v.getString("title"))
				.put("description", "Vídeo de " + user.getString("display_name") + ": " + v.getString("title"))
				.put("url", "http://vimeo.com/" + id).put("upload_date", v.getString("upload_date"))
				.put("mobile_url", "http://vimeo.com/m/" + id).put("thumbnail_small", thumb + "100.jpg")
				.put("thumbnail_medium", thumb + "200.jpg").put("thumbnail_large", thumb + "640.jpg")
				.put("user_name", user.getString("display_name")).put("user_url", "http://vimeo.com/" + userName)
				.put("duration", v.getInt("duration")).put("width", 1280).put("height", 720).put("tags", "")
				.put("embed_privacy", v.optString("embed_privacy", "anywhere"));
	}

	private static Response player(JSONObject users, String id) throws Exception {
		JSONObject v = find(users, id);
		if (v == null)
			return Response.html(404, "<!DOCTYPE html><html><body><h1>Sorry, we couldn't find that video.</h1></body></html>");
		if ("nowhere".equals(v.optString("embed_privacy")))
			return Response.html(200, "<!DOCTYPE html><html><head><title>Private Video on Vimeo</title></head><body>"
					+ "<div class='error'><h1>Private Video</h1><p>Sorry, because of its privacy settings, this video"
					+ " cannot be played here.</p></div></body></html>");
		long time = System.currentTimeMillis() / 1000;
		JSONObject config = new JSONObject()
				.put("request", new JSONObject().put("timestamp", time).put("signature", sign(id, time))
						.put("session", Tokens.sha256Hex("session" + time).substring(0, 16)))
				.put("video", new JSONObject().put("id", Long.parseLong(id)).put("title", v.getString("title"))
						.put("duration", v.getInt("duration")));
		return Response.html(200, "<!DOCTYPE html><html><head><title>" + MediaData.xml(v.getString("title"))
				+ " on Vimeo</title></head><body><div class='player'></div><script>var a=" + config
				+ "; window.player = a;</script></body></html>");
	}

	private static Response playRedirect(JSONObject users, Request r) throws Exception {
		String id = r.param("clip_id", ""), sig = r.param("sig", "");
		long time;
		try {
			time = Long.parseLong(r.param("time", ""));
		} catch (NumberFormatException e) {
			return Response.text(403, "Forbidden\n");
		}
		long age = System.currentTimeMillis() / 1000 - time;
		if (find(users, id) == null || !sig.equals(sign(id, time)) || age < -60 || age > 3600)
			return Response.text(403, "Forbidden\n");
		return Response.redirect("http://pdl.vimeocdn.com/stub/" + id + ".mp4?token=" + sig);
	}

	static String sign(String id, long time) {
		return Tokens.sha256Hex("vimeo-play:" + id + ":" + time).substring(0, 32);
	}

	private static JSONObject find(JSONObject users, String id) throws Exception {
		for (Iterator<?> it = users.keys(); it.hasNext();) {
			JSONArray videos = users.getJSONObject((String) it.next()).getJSONArray("videos");
			for (int i = 0; i < videos.length(); i++)
				if (String.valueOf(videos.getJSONObject(i).getLong("id")).equals(id))
					return videos.getJSONObject(i);
		}
		return null;
	}
}
