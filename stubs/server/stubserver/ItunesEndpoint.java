/*
 * Stand-in for the iTunes Search API (test-only; not the real service), answered from
 * stubs/data/itunes/catalog.json at http://localhost:18089/itunes/...:
 *   /itunes/lookup?id=ID[,ID..][&entity=song|album][&limit=N]  an artist, album or song id: its
 *       row (wrapperType artist|collection|track), then with entity=song its songs, with
 *       entity=album an artist's albums;
 *   /itunes/search?term=WORDS[&entity=song|album|musicArtist][&limit=N]  rows whose artist, album
 *       or song name holds every word (songs unless entity says otherwise);
 *   /itunes/artwork/<collectionId>/<W>x<H>bb.jpg  the album cover (a generated picture);
 *   /itunes/preview/<trackId>.wav  the song's 30 s preview (a generated tone).
 * Answers are {"resultCount":n,"results":[...]}; a lookup without id or a search without term gets
 * 400 with {"errorMessage":...}, as iTunes does.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves iTunes lookups, searches, artwork and previews from the catalog file, which Catalog
 * reloads for every request.
 */
final class ItunesEndpoint implements Endpoint {

	private static final String BASE = StubServer.BASE + "itunes/";
	private static final Pattern ARTWORK = Pattern.compile("/itunes/artwork/(\\d+)/(\\d+)x(\\d+)bb\\.jpg");
	private static final Pattern PREVIEW = Pattern.compile("/itunes/preview/(\\d+)\\.wav");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/itunes/");
	}

	public Response answer(Request r) throws Exception {
		Catalog c = new Catalog();
		Matcher m;
		if (r.path.equals("/itunes/lookup"))
			return lookup(c, r);
		if (r.path.equals("/itunes/search"))
			return search(c, r);
		if ((m = ARTWORK.matcher(r.path)).matches() && c.collections.containsKey(m.group(1)))
			return Images.jpeg("itunes-" + m.group(1), Math.min(600, Integer.parseInt(m.group(2))),
					Math.min(600, Integer.parseInt(m.group(3))));
		if ((m = PREVIEW.matcher(r.path)).matches() && c.tracks.containsKey(m.group(1)))
			return Sounds.wavResponse("itunes-" + m.group(1), c.tracks.get(m.group(1)).getLong("trackTimeMillis"));
		return Response.notFound(r);
	}

	private Response lookup(Catalog c, Request r) throws JSONException {
		String ids = r.param("id", "");
		if (ids.isEmpty())
			return error("Invalid value(s) for key(s): [id]");
		String entity = r.param("entity", "");
		JSONArray out = new JSONArray();
		int limit = limit(r);
		for (String id : ids.split(",")) {
			id = id.trim();
			if (c.artists.containsKey(id)) {
				out.put(c.artistRow(id));
				int max = out.length() + limit;
				for (JSONObject col : c.collections.values())
					if (id.equals(col.getString("artistId"))) {
						if (entity.equals("album"))
							add(out, c.collectionRow(col), max);
						else if (isSong(entity))
							for (JSONObject t : c.tracks.values())
								if (t.getString("collectionId").equals(col.getString("collectionId")))
									add(out, c.trackRow(t), max);
					}
			} else if (c.collections.containsKey(id)) {
				out.put(c.collectionRow(c.collections.get(id)));
				int max = out.length() + limit;
				if (isSong(entity))
					for (JSONObject t : c.tracks.values())
						if (t.getString("collectionId").equals(id))
							add(out, c.trackRow(t), max);
			} else if (c.tracks.containsKey(id)) {
				out.put(c.trackRow(c.tracks.get(id)));
			}
		}
		return results(out);
	}

	private Response search(Catalog c, Request r) throws JSONException {
		String term = r.param("term", "").trim().toLowerCase(Locale.ROOT);
		if (term.isEmpty())
			return error("Invalid value(s) for key(s): [term]");
		// Without an entity, a search here gives only songs, while iTunes defaults to all media
		// kinds.
		String entity = r.param("entity", "song");
		String[] words = term.split("[\\s+]+");
		int limit = limit(r);
		JSONArray out = new JSONArray();
		if (entity.equals("musicArtist") || entity.equals("allArtist")) {
			for (String id : c.artists.keySet())
				if (matches(words, c.artists.get(id).getString("artistName")))
					add(out, c.artistRow(id), limit);
		} else if (entity.equals("album")) {
			for (JSONObject col : c.collections.values())
				if (matches(words, c.artistName(col) + " " + col.getString("collectionName")))
					add(out, c.collectionRow(col), limit);
		} else {
			for (JSONObject t : c.tracks.values()) {
				JSONObject col = c.collections.get(t.getString("collectionId"));
				if (matches(words, c.artistName(col) + " " + col.getString("collectionName") + " " + t.getString("trackName")))
					add(out, c.trackRow(t), limit);
			}
		}
		return results(out);
	}

	private static boolean isSong(String entity) {
		return entity.equals("song") || entity.equals("musicTrack");
	}

	private static boolean matches(String[] words, String text) {
		String t = text.toLowerCase(Locale.ROOT);
		for (String w : words)
			if (!t.contains(w))
				return false;
		return true;
	}

	private static int limit(Request r) {
		try {
			return Math.max(1, Math.min(200, Integer.parseInt(r.param("limit", "50"))));
		} catch (NumberFormatException e) {
			return 50;
		}
	}

	/** Adds row while the answer holds fewer than max rows. */
	private static void add(JSONArray out, JSONObject row, int max) {
		if (out.length() < max)
			out.put(row);
	}

	private static Response results(JSONArray out) throws JSONException {
		return Response.json(200, new JSONObject().put("resultCount", out.length()).put("results", out).toString());
	}

	private static Response error(String msg) throws JSONException {
		return Response.json(400, new JSONObject().put("errorMessage", msg).toString());
	}

	/** The data file, read afresh for each request; rows keyed by their id as text. */
	private static final class Catalog {
		final Map<String, JSONObject> artists = new LinkedHashMap<String, JSONObject>();
		final Map<String, JSONObject> collections = new LinkedHashMap<String, JSONObject>();
		final Map<String, JSONObject> tracks = new LinkedHashMap<String, JSONObject>();

		Catalog() throws Exception {
			File f = new File(StubServer.dataDir(), "itunes/catalog.json");
			JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			index(d.getJSONArray("artists"), "artistId", artists);
			index(d.getJSONArray("collections"), "collectionId", collections);
			index(d.getJSONArray("tracks"), "trackId", tracks);
		}

		private static void index(JSONArray a, String key, Map<String, JSONObject> into) throws JSONException {
			for (int i = 0; i < a.length(); i++)
				into.put(a.getJSONObject(i).getString(key), a.getJSONObject(i));
		}

		String artistName(JSONObject col) throws JSONException {
			return artists.get(col.getString("artistId")).getString("artistName");
		}

		private String artistUrl(String id) throws JSONException {
			return "https://itunes.apple.com/us/artist/" + slug(artists.get(id).getString("artistName")) + "/id" + id + "?uo=4";
		}

		private static String slug(String s) {
			return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		}

		JSONObject artistRow(String id) throws JSONException {
			JSONObject a = artists.get(id);
			return new JSONObject().put("wrapperType", "artist").put("artistType", "Artist")
					.put("artistName", a.getString("artistName")).put("artistLinkUrl", artistUrl(id))
					.put("artistId", a.getLong("artistId")).put("primaryGenreName", a.getString("primaryGenreName"));
		}

		JSONObject collectionRow(JSONObject col) throws JSONException {
			String id = col.getString("collectionId"), artistId = col.getString("artistId");
			int count = 0;
			for (JSONObject t : tracks.values())
				if (t.getString("collectionId").equals(id))
					count++;
			String art = BASE + "artwork/" + id + "/";
			// Every album row is a US store entry (country USA, currency USD, notExplicit)
			// whatever country the request names, whereas iTunes answers for the storefront its
			// country parameter picks.
			return new JSONObject().put("wrapperType", "collection").put("collectionType", "Album")
					.put("artistId", col.getLong("artistId")).put("collectionId", col.getLong("collectionId"))
					.put("artistName", artistName(col)).put("collectionName", col.getString("collectionName"))
					.put("collectionCensoredName", col.getString("collectionName"))
					.put("artistViewUrl", artistUrl(artistId))
					.put("collectionViewUrl", "https://itunes.apple.com/us/album/" + slug(col.getString("collectionName")) + "/id" + id + "?uo=4")
					.put("artworkUrl60", art + "60x60bb.jpg").put("artworkUrl100", art + "100x100bb.jpg")
					.put("collectionPrice", col.getDouble("price")).put("collectionExplicitness", "notExplicit")
					.put("trackCount", count).put("country", "USA").put("currency", "USD")
					.put("releaseDate", col.getString("releaseDate"))
					.put("primaryGenreName", artists.get(artistId).getString("primaryGenreName"));
		}

		JSONObject trackRow(JSONObject t) throws JSONException {
			JSONObject col = collections.get(t.getString("collectionId"));
			JSONObject row = collectionRow(col);
			row.remove("collectionType");
			// Every track gets the same fixed price of 0.99, one disc and notExplicit, where
			// iTunes reports each track's own values.
			row.put("wrapperType", "track").put("kind", "song").put("trackId", t.getLong("trackId"))
					.put("trackName", t.getString("trackName")).put("trackCensoredName", t.getString("trackName"))
					.put("trackViewUrl", row.getString("collectionViewUrl").replace("?uo=4", "?i=" + t.getString("trackId") + "&uo=4"))
					.put("previewUrl", BASE + "preview/" + t.getString("trackId") + ".wav")
					.put("artworkUrl30", BASE + "artwork/" + col.getString("collectionId") + "/30x30bb.jpg")
					.put("trackPrice", 0.99).put("trackExplicitness", "notExplicit").put("discCount", 1)
					.put("discNumber", 1).put("trackNumber", t.getInt("trackNumber"))
					.put("trackTimeMillis", t.getLong("trackTimeMillis")).put("isStreamable", true);
			return row;
		}
	}
}
