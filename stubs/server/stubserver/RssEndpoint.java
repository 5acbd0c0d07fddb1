/*
 * Stand-in for the news sites' RSS 2.0 feeds the sample config names (test-only; not a real feed
 * service). GET http://localhost:18089/rss/<feed>.xml builds the feed from stubs/data/rss/<feed>.json
 * (channel fields and a list of versions, each with its lastBuildDate and the items it adds, newest
 * version first in the feed, cut at max_items), with the elements RssHandler reads: title, link,
 * description, dc:creator, pubDate, media:title, media:description, media:content, media:thumbnail
 * and the channel's lastBuildDate.
 *
 * Which version is served: ?v=N (1-based) pins version N; without it, the count of earlier fetches
 * of the same URL (path and query) decides: version k is served for its "fetches" count (default
 * 1), then the next one replaces it, and the last one stays. So a test that wants a fresh sequence
 * adds a query of its own (e.g. ?client=mytest). GET /rss/<feed>/<id>.html is the item's page (the
 * item link), made from its title and description; an item with "link": false has an empty <link>.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RssEndpoint implements Endpoint {

	private static final Pattern FEED = Pattern.compile("/rss/([A-Za-z0-9_-]+)\\.xml");
	private static final Pattern ITEM = Pattern.compile("/rss/([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+)\\.html");
	/** Fetches so far per feed URL (path + query). */
	private static final Map<String, AtomicInteger> FETCHES = new ConcurrentHashMap<String, AtomicInteger>();

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/rss/");
	}

	public Response answer(Request r) throws Exception {
		Matcher m = FEED.matcher(r.path);
		if (m.matches()) {
			JSONObject feed = load(m.group(1));
			if (feed == null)
				return Response.text(404, "stub: no feed named " + m.group(1) + "\n");
			String key = r.path + "?" + r.query;
			FETCHES.putIfAbsent(key, new AtomicInteger());
			int earlier = FETCHES.get(key).getAndIncrement();
			return Response.xml(200, feedXml(m.group(1), feed, version(feed, r.param("v"), earlier)));
		}
		m = ITEM.matcher(r.path);
		if (m.matches()) {
			JSONObject feed = load(m.group(1));
			JSONObject item = feed == null ? null : findItem(feed, m.group(2));
			if (item == null)
				return Response.notFound(r);
			return Response.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
					+ esc(item.getString("title")) + "</title></head><body><h1>" + esc(item.getString("title"))
					+ "</h1><p><i>" + esc(item.optString("creator")) + " - " + esc(item.optString("pubDate"))
					+ "</i></p>" + item.optString("description") + "<p><a href=\"" + StubServer.BASE + "rss/"
					+ m.group(1) + ".xml\">" + esc(feed.getString("title")) + "</a></p></body></html>");
		}
		return Response.notFound(r);
	}

	private static JSONObject load(String name) throws Exception {
		File f = new File(StubServer.dataDir(), "rss/" + name + ".json");
		return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
	}

	/** The 0-based version index: ?v= when given, else by the number of earlier fetches. */
	static int version(JSONObject feed, String v, int earlierFetches) throws Exception {
		JSONArray versions = feed.getJSONArray("versions");
		int last = versions.length() - 1;
		if (v != null) {
			try {
				return Math.max(0, Math.min(last, Integer.parseInt(v) - 1));
			} catch (NumberFormatException e) {
				return last;
			}
		}
		int served = 0;
		for (int i = 0; i < last; i++) {
			served += versions.getJSONObject(i).optInt("fetches", 1);
			if (earlierFetches < served)
				return i;
		}
		return last;
	}

	private static JSONObject findItem(JSONObject feed, String id) throws Exception {
		JSONArray versions = feed.getJSONArray("versions");
		for (int i = 0; i < versions.length(); i++) {
			JSONArray items = versions.getJSONObject(i).getJSONArray("items");
			for (int j = 0; j < items.length(); j++)
				if (id.equals(items.getJSONObject(j).optString("id")))
					return items.getJSONObject(j);
		}
		return null;
	}

	private static String feedXml(String name, JSONObject feed, int version) throws Exception {
		JSONArray versions = feed.getJSONArray("versions");
		int max = feed.optInt("max_items", 50);
		String base = StubServer.BASE + "rss/" + name + "/";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
				.append(" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n");
		sb.append("<title>").append(esc(feed.getString("title"))).append("</title>\n");
		sb.append("<link>").append(esc(feed.optString("link"))).append("</link>\n");
		sb.append("<description>").append(esc(feed.optString("description"))).append("</description>\n");
		sb.append("<language>").append(feed.optString("language", "es")).append("</language>\n");
		sb.append("<lastBuildDate>").append(versions.getJSONObject(version).getString("lastBuildDate"))
				.append("</lastBuildDate>\n");
		int n = 0;
		for (int i = version; i >= 0 && n < max; i--) {
			JSONArray items = versions.getJSONObject(i).getJSONArray("items");
			for (int j = 0; j < items.length() && n < max; j++, n++)
				item(sb, items.getJSONObject(j), base);
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	private static void item(StringBuilder sb, JSONObject it, String base) throws Exception {
		String link = base + it.getString("id") + ".html";
		sb.append("<item>\n<title>").append(esc(it.getString("title"))).append("</title>\n");
		if (it.optBoolean("link", true)) {
			sb.append("<link>").append(esc(link)).append("</link>\n");
			sb.append("<guid isPermaLink=\"true\">").append(esc(link)).append("</guid>\n");
		} else {
			sb.append("<link></link>\n");
		}
		sb.append("<description>").append(esc(it.optString("description"))).append("</description>\n");
		if (it.has("creator"))
			sb.append("<dc:creator>").append(esc(it.getString("creator"))).append("</dc:creator>\n");
		sb.append("<pubDate>").append(it.getString("pubDate")).append("</pubDate>\n");
		if (it.has("media_title"))
			sb.append("<media:title>").append(esc(it.getString("media_title"))).append("</media:title>\n");
		if (it.has("media_description"))
			sb.append("<media:description>").append(esc(it.getString("media_description")))
					.append("</media:description>\n");
		if (it.has("image")) {
			String img = StubServer.BASE + "img/" + it.getString("image") + ".png";
			sb.append("<media:content medium=\"image\" url=\"").append(esc(img + "?w=320&h=180")).append("\"/>\n");
			sb.append("<media:thumbnail url=\"").append(esc(img + "?w=96&h=96")).append("\"/>\n");
		}
		sb.append("</item>\n");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
