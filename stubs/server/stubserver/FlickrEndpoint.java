/*
 * Stand-in for the Flickr API and its photo servers (test-only; not the real service), answered
 * from stubs/data/flickr/photosets.json:
 *   http://localhost:18089/flickr/services/rest/?method=flickr.photosets.getPhotos&photoset_id=ID
 *       [&extras=date_taken,media][&per_page=N&page=N][&format=json[&nojsoncallback=1]] (also at
 *       api.flickr.com/services/rest/): {"photoset":{id, owner, ownername, title, photo[{id,
 *       secret, server, farm, title, isprimary[, datetaken][, media]}], page, pages, perpage,
 *       total},"stat":"ok"}; datetaken and media only when extras asks for them, as Flickr does;
 *       without nojsoncallback the JSON comes wrapped in jsonFlickrApi(...); an unknown set or
 *       method gets {"stat":"fail",...};
 *   http://farmF.staticflickr.com/SERVER/ID_SECRET[_s|_t|_m|_z|_b].jpg  the photo in that size
 *       (a generated picture), 404 when id and secret name no photo of the data.
 */
package stubserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Flickr API calls and farm photo URLs from the photosets data file, which it reads afresh
 * on each request.
 */
final class FlickrEndpoint implements Endpoint {

	private static final Pattern FARM = Pattern.compile("farm\\d+\\.staticflickr\\.com");
	private static final Pattern PHOTO = Pattern.compile("/\\d+/(\\d+)_([0-9a-f]+)(?:_([stmzbo]))?\\.(jpg|png|gif)");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/flickr/services/rest")
				|| r.host.equals("api.flickr.com") && r.path.startsWith("/services/rest")
				|| FARM.matcher(r.host).matches();
	}

	public Response answer(Request r) throws Exception {
		JSONObject sets = MediaData.json("flickr/photosets.json").getJSONObject("photosets");
		if (FARM.matcher(r.host).matches())
			return photo(sets, r);
		// No api_key is read here, so a call without one is still answered, unlike Flickr, which
		// fails it with error code 100.
		String method = r.param("method", "");
		JSONObject out;
		if (!method.equals("flickr.photosets.getPhotos"))
			out = fail(112, "Method \"" + method + "\" not found");
		else if (!sets.has(r.param("photoset_id", "")))
			out = fail(1, "Photoset not found");
		else
			out = photoset(r.param("photoset_id"), sets.getJSONObject(r.param("photoset_id")), r);
		String body = out.toString();
		if (!"1".equals(r.param("nojsoncallback")))
			body = "jsonFlickrApi(" + body + ")";
		return Response.json(200, body);
	}

	private static JSONObject photoset(String id, JSONObject set, Request r) throws Exception {
		String extras = "," + r.param("extras", "") + ",";
		JSONArray all = set.getJSONArray("photo");
		int perPage = Math.min(500, MediaData.intParam(r, "per_page", 500));
		int page = MediaData.intParam(r, "page", 1);
		JSONArray photos = new JSONArray();
		for (int i = (page - 1) * perPage; i < all.length() && i < page * perPage; i++) {
			JSONObject p = all.getJSONObject(i), o = new JSONObject();
			for (String k : new String[] { "id", "secret", "server", "farm", "title" })
				if (p.has(k))
					o.put(k, p.get(k));
			// The set's first photo is always the one marked primary, so only page 1 shows it,
			// unlike Flickr, where the owner picks the primary photo.
			o.put("isprimary", i == 0 ? "1" : "0");
			if (extras.contains(",date_taken,")) {
				o.put("datetaken", p.getString("datetaken"));
				// Granularity is always 0 here, whatever the data holds; Flickr reports it for
				// each photo.
				o.put("datetakengranularity", 0);
			}
			if (extras.contains(",media,") && p.has("media"))
				o.put("media", p.get("media"));
			photos.put(o);
		}
		JSONObject s = new JSONObject();
		s.put("id", id);
		s.put("primary", all.length() > 0 ? all.getJSONObject(0).getString("id") : "");
		s.put("owner", set.getString("owner"));
		s.put("ownername", set.getString("ownername"));
		s.put("photo", photos);
		s.put("page", page);
		s.put("per_page", perPage);
		s.put("perpage", perPage);
		s.put("pages", (all.length() + perPage - 1) / perPage);
		s.put("total", String.valueOf(all.length()));
		s.put("title", set.getString("title"));
		return new JSONObject().put("photoset", s).put("stat", "ok");
	}

	private static JSONObject fail(int code, String message) throws Exception {
		return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
	}

	private static Response photo(JSONObject sets, Request r) throws Exception {
		Matcher m = PHOTO.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		for (Iterator<?> it = sets.keys(); it.hasNext();) {
			JSONArray all = sets.getJSONObject((String) it.next()).getJSONArray("photo");
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (p.getString("id").equals(m.group(1)) && p.getString("secret").equals(m.group(2))) {
					String size = m.group(3) == null ? "" : m.group(3);
					int w = size.equals("s") ? 75 : size.equals("t") ? 100 : size.equals("m") ? 240
							: size.equals("z") ? 640 : size.equals("b") || size.equals("o") ? 1024 : 500;
					int h = size.equals("s") ? 75 : w * 3 / 4;
					return Images.jpeg(MediaData.picture("flickr", p.getString("id")), w, h);
				}
			}
		}
		return Response.notFound(r);
	}
}
