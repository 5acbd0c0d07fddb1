/*
 * Stand-in for the YouTube GData API v2 and YouTube's thumbnail server (test-only; not the real
 * service), answered from stubs/data/youtube/users.json:
 *   http://localhost:18089/youtube/feeds/api/users/USER/uploads?v=2[&orderby=..][&max-results=N]
 *       [&start-index=N] (also at gdata.youtube.com/feeds/api/users/USER/uploads): the user's
 *       uploads as an Atom feed, newest first: feed updated (from the data), openSearch counts, and
 *       per entry id (v=2: tag:youtube.com,2008:video:ID; v1: the .../videos/ID URL), published,
 *       title, media:group with thumbnails, yt:duration and (v=2 only) yt:videoid; max-results
 *       1..50 (default 25), else 400; start-index past the end gives a feed without entries; an
 *       unknown user gets 404; alt=json is not spoken here (400);
 *   http://img.youtube.com/vi/ID/{default,mqdefault,hqdefault,sddefault,maxresdefault,0..3}.jpg
 *       (also i.ytimg.com)  the video's thumbnail (a generated picture), 404 for an unknown id.
 */
package stubserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the YouTube thumbnail and uploads-feed requests from youtube/users.json, read anew on
 * each request: a thumbnail path is served as a generated JPEG, sized by its kind, only if some
 * user owns that video id, and a feed path becomes an Atom document built by walking the user's
 * video list backwards from its length minus start-index, up to max-results entries.
 */
final class YoutubeEndpoint implements Endpoint {

	private static final Pattern FEED = Pattern.compile("(?:/youtube)?/feeds/api/users/([^/]+)/uploads");
	private static final Pattern THUMB = Pattern.compile("/vi/([A-Za-z0-9_-]+)/(default|mqdefault|hqdefault|sddefault|maxresdefault|[0-3])\\.jpg");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/youtube/")
				|| r.host.equals("gdata.youtube.com") && r.path.startsWith("/feeds/api/")
				|| (r.host.equals("img.youtube.com") || r.host.equals("i.ytimg.com")) && r.path.startsWith("/vi/");
	}

	public Response answer(Request r) throws Exception {
		JSONObject users = MediaData.json("youtube/users.json").getJSONObject("users");
		Matcher m = THUMB.matcher(r.path);
		if (r.path.startsWith("/vi/"))
			return m.matches() && known(users, m.group(1)) ? thumbnail(m.group(1), m.group(2)) : Response.notFound(r);
		m = FEED.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		JSONObject user = users.optJSONObject(m.group(1).toLowerCase());
		if (user == null)
			return Response.text(404, "User not found\n");
		if (!r.param("alt", "atom").equals("atom"))
			return Response.text(400, "stub: only the Atom form (no alt) is answered here\n");
		int max = r.param("max-results") == null ? 25 : MediaData.intParam(r, "max-results", 0);
		if (max < 1 || max > 50)
			return Response.text(400, "Invalid value for max-results parameter: " + r.param("max-results") + "\n");
		int start = MediaData.intParam(r, "start-index", 1);
		boolean v2 = "2".equals(r.param("v"));
		String name = user.getString("name");
		JSONArray videos = user.getJSONArray("videos");
		StringBuilder entries = new StringBuilder();
		// The orderby parameter is never read, so entries always come newest first, unlike the
		// GData API, which sorted uploads by the order asked for.
		int shown = 0;
		// The data lists the videos oldest first; the feed is newest first.
		for (int i = videos.length() - start; i >= 0 && shown < max; i--, shown++) {
			JSONObject v = videos.getJSONObject(i);
			String id = v.getString("id"), title = MediaData.xml(v.getString("title"));
			entries.append("<entry><id>").append(v2 ? "tag:youtube.com,2008:video:" + id : "http://gdata.youtube.com/feeds/api/videos/" + id)
					.append("</id><published>").append(v.getString("published")).append("</published><updated>")
					.append(v.getString("published")).append("</updated><title>").append(title).append("</title>")
					.append("<link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=").append(id)
					.append("&amp;feature=youtube_gdata'/><author><name>").append(name).append("</name></author>")
					.append("<media:group><media:description type='plain'>").append(title).append("</media:description>")
					.append("<media:thumbnail url='http://i.ytimg.com/vi/").append(id).append("/default.jpg' height='90' width='120'/>")
					.append("<media:thumbnail url='http://i.ytimg.com/vi/").append(id).append("/mqdefault.jpg' height='180' width='320'/>")
					.append("<media:title type='plain'>").append(title).append("</media:title>")
					.append("<yt:duration seconds='").append(v.getInt("seconds")).append("'/>")
					.append(v2 ? "<yt:videoid>" + id + "</yt:videoid>" : "").append("</media:group></entry>");
		}
		return new Response(200, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
				+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
				+ "<id>" + (v2 ? "tag:youtube.com,2008:user:" + name + ":uploads" : "http://gdata.youtube.com/feeds/api/users/" + name + "/uploads")
				+ "</id><updated>" + user.getString("updated") + "</updated>"
				+ "<title>Uploads by " + name + "</title><author><name>" + name + "</name></author>"
				+ "<openSearch:totalResults>" + videos.length() + "</openSearch:totalResults>"
				+ "<openSearch:startIndex>" + start + "</openSearch:startIndex>"
				+ "<openSearch:itemsPerPage>" + max + "</openSearch:itemsPerPage>" + entries + "</feed>");
	}

	private static boolean known(JSONObject users, String id) throws Exception {
		for (Iterator<?> it = users.keys(); it.hasNext();) {
			JSONArray videos = users.getJSONObject((String) it.next()).getJSONArray("videos");
			for (int i = 0; i < videos.length(); i++)
				if (videos.getJSONObject(i).getString("id").equals(id))
					return true;
		}
		return false;
	}

	private static Response thumbnail(String id, String kind) throws Exception {
		int w = kind.equals("mqdefault") ? 320 : kind.equals("hqdefault") || kind.equals("0") ? 480
				: kind.equals("sddefault") ? 640 : kind.equals("maxresdefault") ? 1280 : 120;
		int h = kind.equals("mqdefault") || kind.equals("maxresdefault") ? w * 9 / 16 : w * 3 / 4;
		return Images.jpeg(MediaData.picture("youtube", id), w, h);
	}
}
