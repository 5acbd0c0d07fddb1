/*
 * Stand-in for the Picasa Web Albums data API and its photo server (test-only; not the real
 * service), answered from stubs/data/picasa/albums.json:
 *   http://localhost:18089/picasa/data/feed/api/user/USER/albumid/ALBUM[?kind=photo][&imgmax=N]
 *       [&thumbsize=72,144,288][&max-results=N&start-index=N] (also at picasaweb.google.com/data/
 *       feed/api/...): the album's Atom feed, one entry per photo with content (the original),
 *       gphoto:id, gphoto:timestamp (ms), georss/gml:pos and media:group (media:content at imgmax,
 *       media:credit, media:description, media:keywords, one media:thumbnail per thumbsize,
 *       media:title = the file name), as Picasa writes them; an unknown user or album gets 404;
 *   http://lh3.googleusercontent.com/-picasa/PHOTOID[/sN]/FILE  the photo, N (else 1600) pixels on
 *       its long side (a generated picture), 404 for a photo the data lacks.
 */
package stubserver;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves Picasa album feeds and googleusercontent photo URLs from the albums data file, which it
 * reads afresh for every request.
 */
final class PicasaEndpoint implements Endpoint {

	private static final Pattern FEED = Pattern.compile("(?:/picasa)?/data/feed/api/user/([^/]+)/albumid/([^/]+)");
	private static final Pattern IMAGE_HOST = Pattern.compile("lh\\d\\.googleusercontent\\.com");
	private static final Pattern IMAGE = Pattern.compile("/-picasa/(\\d+)(?:/s(\\d+)(?:-c)?)?/[^/]+");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/picasa/")
				|| r.host.equals("picasaweb.google.com") && r.path.startsWith("/data/feed/api/")
				|| IMAGE_HOST.matcher(r.host).matches() && r.path.startsWith("/-picasa/");
	}

	public Response answer(Request r) throws Exception {
		JSONObject users = MediaData.json("picasa/albums.json").getJSONObject("users");
		Matcher m = IMAGE.matcher(r.path);
		if (IMAGE_HOST.matcher(r.host).matches())
			return m.matches() && find(users, m.group(1)) != null ? image(m.group(1), m.group(2) == null ? 1600 : Integer.parseInt(m.group(2)))
					: Response.notFound(r);
		m = FEED.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		JSONObject user = users.optJSONObject(m.group(1));
		JSONObject album = user == null ? null : user.getJSONObject("albums").optJSONObject(m.group(2));
		if (album == null)
			return Response.text(404, "No album found.\n");
		return Response.xml(200, feed(m.group(1), user, m.group(2), album, r));
	}

	private static String feed(String userId, JSONObject user, String albumId, JSONObject album, Request r)
			throws Exception {
		int imgmax = Math.min(1600, MediaData.intParam(r, "imgmax", 1600));
		// The kind parameter is never read, so the feed always lists photos; Picasa uses it to
		// choose which kinds of entry it returns.
		String[] thumbs = r.param("thumbsize", "72,144,288").split(",");
		JSONArray photos = album.getJSONArray("photos");
		int start = MediaData.intParam(r, "start-index", 1), max = MediaData.intParam(r, "max-results", 1000);
		String nick = user.getString("nickname");
		String base = "https://picasaweb.google.com/data/";
		long updated = 0;
		StringBuilder entries = new StringBuilder();
		for (int i = start - 1; i < photos.length() && i < start - 1 + max; i++) {
			JSONObject p = photos.getJSONObject(i);
			String id = p.getString("id"), file = p.getString("file");
			Date taken = MediaData.utc(p.getString("taken"));
			updated = Math.max(updated, taken.getTime());
			String stamp = MediaData.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", taken);
			// Every photo claims 1600x1200 here, and the media heights below are always width*3/4;
			// Picasa gives each photo's own dimensions.
			entries.append("<entry><id>").append(base).append("entry/api/user/").append(userId).append("/albumid/")
					.append(albumId).append("/photoid/").append(id).append("</id>")
					.append("<published>").append(stamp).append("</published><updated>").append(stamp).append("</updated>")
					.append("<title type='text'>").append(MediaData.xml(file)).append("</title>")
					.append("<summary type='text'>").append(MediaData.xml(p.getString("title"))).append("</summary>")
					.append("<content type='image/jpeg' src='").append(imageUrl(id, 0, file)).append("'/>")
					.append("<gphoto:id>").append(id).append("</gphoto:id><gphoto:albumid>").append(albumId)
					.append("</gphoto:albumid><gphoto:width>1600</gphoto:width><gphoto:height>1200</gphoto:height>")
					.append("<gphoto:timestamp>").append(taken.getTime()).append("</gphoto:timestamp>")
					.append("<georss:where><gml:Point><gml:pos>").append(p.getString("pos"))
					.append("</gml:pos></gml:Point></georss:where><media:group>")
					.append("<media:content url='").append(imageUrl(id, imgmax, file)).append("' height='")
					.append(imgmax * 3 / 4).append("' width='").append(imgmax).append("' type='image/jpeg' medium='image'/>")
					.append("<media:credit>").append(MediaData.xml(nick)).append("</media:credit>")
					.append("<media:description type='plain'>").append(MediaData.xml(p.getString("title")))
					.append("</media:description><media:keywords>").append(MediaData.xml(p.getString("keywords")))
					.append("</media:keywords>");
			for (String t : thumbs) {
				// A c (cropped) suffix is dropped here, so a cropped thumbnail still gets a 4:3
				// size instead of Picasa's square crop.
				int s = Integer.parseInt(t.trim().replace("c", "").replace("u", ""));
				entries.append("<media:thumbnail url='").append(imageUrl(id, s, file)).append("' height='")
						.append(s * 3 / 4).append("' width='").append(s).append("'/>");
			}
			entries.append("<media:title type='plain'>").append(MediaData.xml(file)).append("</media:title>")
					.append("</media:group></entry>");
		}
		return "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'"
				+ " xmlns:gml='http://www.opengis.net/gml' xmlns:georss='http://www.georss.org/georss'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
				+ "<id>" + base + "feed/api/user/" + userId + "/albumid/" + albumId + "</id>"
				+ "<updated>" + MediaData.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date(updated)) + "</updated>"
				+ "<title type='text'>" + MediaData.xml(album.getString("title")) + "</title>"
				+ "<author><name>" + MediaData.xml(nick) + "</name><uri>https://picasaweb.google.com/" + userId
				+ "</uri></author><openSearch:totalResults>" + photos.length() + "</openSearch:totalResults>"
				+ "<openSearch:startIndex>" + start + "</openSearch:startIndex>"
				+ "<gphoto:id>" + albumId + "</gphoto:id><gphoto:numphotos>" + photos.length() + "</gphoto:numphotos>"
				+ entries + "</feed>";
	}

	static String imageUrl(String id, int size, String file) throws Exception {
		return "http://lh3.googleusercontent.com/-picasa/" + id + (size > 0 ? "/s" + size : "") + "/"
				+ URLEncoder.encode(file, "UTF-8").replace("+", "%20");
	}

	private static JSONObject find(JSONObject users, String photoId) throws Exception {
		for (Iterator<?> u = users.keys(); u.hasNext();) {
			JSONObject albums = users.getJSONObject((String) u.next()).getJSONObject("albums");
			for (Iterator<?> a = albums.keys(); a.hasNext();) {
				JSONArray photos = albums.getJSONObject((String) a.next()).getJSONArray("photos");
				for (int i = 0; i < photos.length(); i++)
					if (photos.getJSONObject(i).getString("id").equals(photoId))
						return photos.getJSONObject(i);
			}
		}
		return null;
	}

	private static Response image(String id, int size) throws Exception {
		size = Math.max(32, Math.min(1600, size));
		return Images.jpeg(MediaData.picture("picasa", id), size, size * 3 / 4);
	}
}
