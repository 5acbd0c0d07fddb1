/*
 * Stand-in for the Graph API page feed (test-only; not the real API), over
 * stubs/data/facebook/<page>.json (the page asked for by username or id):
 * - GET https://graph.facebook.com/<page>/feed?access_token=..[&limit=5][&offset=0]: the posts,
 *   newest first, as {"data":[...],"paging":{...}}; paging.next (same URL, next offset) only while
 *   older posts remain. The token must be one the stand-in issued (FacebookTokenEndpoint), else 400
 *   with the OAuthException shape; an unknown page gets 404 with that shape too.
 * - GET http(s)://graph.facebook.com/<id>/picture: a generated profile picture.
 */
package stubserver;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookFeedEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/([A-Za-z0-9._-]+)/(feed|picture)");

	public boolean handles(Request r) {
		return r.host.equals("graph.facebook.com") && PATH.matcher(r.path).matches();
	}

	public Response answer(Request r) throws Exception {
		Matcher m = PATH.matcher(r.path);
		m.matches();
		String id = m.group(1);
		if (m.group(2).equals("picture"))
			return Images.png("fb_profile_" + id, 50, 50);
		String token = Tokens.fromRequest(r);
		if (token == null || token.isEmpty())
			return error(400, 104, "An access token is required to request this resource.");
		if (!Tokens.isValid(token, "facebook"))
			return error(400, 190, "Invalid OAuth access token.");
		JSONObject page = page(id);
		if (page == null)
			return error(404, 803, "Some of the aliases you requested do not exist: " + id);
		JSONArray posts = page.getJSONArray("posts");
		int limit = number(r.param("limit"), 5, 1), offset = number(r.param("offset"), 0, 0);
		JSONArray data = new JSONArray();
		for (int i = offset; i < Math.min(posts.length(), offset + limit); i++) {
			JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
			post.put("from", new JSONObject().put("id", page.getString("id")).put("name", page.getString("name")));
			data.put(post);
		}
		String base = "https://graph.facebook.com/" + id + "/feed?access_token=" + URLEncoder.encode(token, "UTF-8")
				+ "&limit=" + limit + "&offset=";
		JSONObject paging = new JSONObject();
		if (offset > 0)
			paging.put("previous", base + Math.max(0, offset - limit));
		if (offset + limit < posts.length())
			paging.put("next", base + (offset + limit));
		JSONObject out = new JSONObject().put("data", data);
		if (paging.length() > 0)
			out.put("paging", paging);
		return Response.json(200, out.toString());
	}

	/** The page's data file, found by file name (username) or by the page id inside it. */
	private static JSONObject page(String id) throws Exception {
		File[] files = new File(StubServer.dataDir(), "facebook").listFiles();
		if (files != null)
			for (File f : files) {
				JSONObject page = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (id.equalsIgnoreCase(page.optString("username")) || id.equals(page.optString("id")))
					return page;
			}
		return null;
	}

	private static int number(String v, int def, int min) {
		try {
			int n = Integer.parseInt(v);
			return n >= min ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Response error(int status, int code, String message) {
		return Response.json(status, "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":"
				+ code + "}}");
	}
}
