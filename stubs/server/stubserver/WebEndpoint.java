/*
 * Stand-in for the web site a "web" page of the sample config points to (test-only; not a real
 * site). GET http://localhost:18089/web/<name>.html renders the page <name> of
 * stubs/data/web/pages.json (title, paragraphs, and links to other pages of the same file, so a
 * followed link has somewhere to go).
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/web/([A-Za-z0-9_-]+)\\.html");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/web/");
	}

	public Response answer(Request r) throws Exception {
		Matcher m = PATH.matcher(r.path);
		File f = new File(StubServer.dataDir(), "web/pages.json");
		JSONObject pages = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		JSONObject page = m.matches() ? pages.optJSONObject(m.group(1)) : null;
		if (page == null)
			return Response.html(404, "<!DOCTYPE html><html><body><h1>404</h1><p>No page at " + RssEndpoint.esc(r.path)
					+ "</p></body></html>");
		String title = RssEndpoint.esc(page.getString("title"));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(title).append("</title></head><body><h1>").append(title).append("</h1>\n");
		JSONArray ps = page.optJSONArray("paragraphs");
		for (int i = 0; ps != null && i < ps.length(); i++)
			sb.append("<p>").append(RssEndpoint.esc(ps.getString(i))).append("</p>\n");
		JSONObject links = page.optJSONObject("links");
		if (links != null) {
			sb.append("<ul>\n");
			for (Iterator<String> it = links.keys(); it.hasNext();) {
				String name = it.next();
				sb.append("<li><a href=\"").append(StubServer.BASE).append("web/").append(name).append(".html\">")
						.append(RssEndpoint.esc(links.getString(name))).append("</a></li>\n");
			}
			sb.append("</ul>\n");
		}
		return Response.html(200, sb.append("</body></html>\n").toString());
	}
}
