/*
 * Stand-in for Instagram's public tag feed and its photo server (test-only; not the real service),
 * answered from stubs/data/instagram/tags.json:
 *   http://instagram.com/tags/TAG/feed/recent.rss  RSS 2.0 with the media namespace, the tag's posts
 *       newest first: title (caption), link, pubDate, media:content (612 px), media:thumbnail
 *       (150 px), media:credit (the user); a tag nobody used gives an empty channel;
 *   http://distilleryimageN.s3.amazonaws.com/HASH_{5,6,7}.jpg  the post's picture at 150, 306 or 612
 *       px (a generated picture), 404 for a picture the data lacks.
 */
package stubserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Instagram tag feeds and distilleryimage picture URLs from the tags data file, which it
 * reads afresh on each request.
 */
final class InstagramEndpoint implements Endpoint {

	private static final Pattern FEED = Pattern.compile("/tags/([^/]+)/feed/recent\\.rss");
	private static final Pattern IMAGE_HOST = Pattern.compile("distilleryimage\\d+\\.s3\\.amazonaws\\.com");
	private static final Pattern IMAGE = Pattern.compile("/([0-9a-f]+)_([567])\\.jpg");

	public boolean handles(Request r) {
		return (r.host.equals("instagram.com") || r.host.equals("www.instagram.com")) && r.path.startsWith("/tags/")
				|| IMAGE_HOST.matcher(r.host).matches();
	}

	public Response answer(Request r) throws Exception {
		JSONObject tags = MediaData.json("instagram/tags.json").getJSONObject("tags");
		Matcher m;
		if (IMAGE_HOST.matcher(r.host).matches()) {
			m = IMAGE.matcher(r.path);
			if (!m.matches() || !known(tags, m.group(1)))
				return Response.notFound(r);
			int size = m.group(2).equals("5") ? 150 : m.group(2).equals("6") ? 306 : 612;
			return Images.jpeg(MediaData.picture("instagram", m.group(1)), size, size);
		}
		m = FEED.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		String tag = m.group(1).toLowerCase();
		JSONArray posts = tags.optJSONArray(tag);
		StringBuilder items = new StringBuilder();
		for (int i = posts == null ? -1 : posts.length() - 1; i >= 0; i--) {
			JSONObject p = posts.getJSONObject(i);
			String link = "http://instagram.com/p/" + p.getString("code") + "/";
			String img = "http://distilleryimage" + p.getInt("server") + ".s3.amazonaws.com/" + p.getString("image");
			items.append("<item><title>").append(MediaData.xml(p.getString("caption"))).append("</title>")
					.append("<link>").append(link).append("</link>")
					.append("<description>").append(MediaData.xml("<img src=\"" + img + "_7.jpg\"/>")).append("</description>")
					.append("<pubDate>").append(MediaData.format("EEE, dd MMM yyyy HH:mm:ss Z", MediaData.utc(p.getString("created"))))
					.append("</pubDate><guid isPermaLink='true'>").append(link).append("</guid>")
					.append("<media:content url='").append(img).append("_7.jpg' medium='image' width='612' height='612'/>")
					.append("<media:thumbnail url='").append(img).append("_5.jpg' width='150' height='150'/>")
					.append("<media:credit role='photographer'>").append(MediaData.xml(p.getString("user")))
					.append("</media:credit></item>");
		}
		return new Response(200, "application/rss+xml; charset=utf-8", "<?xml version='1.0' encoding='utf-8'?>"
				+ "<rss version='2.0' xmlns:media='http://search.yahoo.com/mrss/'><channel>"
				+ "<title>Instagram Photos Tagged #" + MediaData.xml(tag) + "</title>"
				+ "<link>http://instagram.com/tags/" + MediaData.xml(tag) + "</link>"
				+ "<description>Recent photos tagged #" + MediaData.xml(tag) + "</description>"
				+ items + "</channel></rss>");
	}

	private static boolean known(JSONObject tags, String image) throws Exception {
		for (Iterator<?> it = tags.keys(); it.hasNext();) {
			JSONArray posts = tags.getJSONArray((String) it.next());
			for (int i = 0; i < posts.length(); i++)
				if (posts.getJSONObject(i).getString("image").equals(image))
					return true;
		}
		return false;
	}
}
