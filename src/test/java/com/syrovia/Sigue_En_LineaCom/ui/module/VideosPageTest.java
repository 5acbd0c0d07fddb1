/*
 * Drives the videos page with YouTube and Vimeo sources on phone and tablet layouts. It reuses the
 * photo page tests' helpers to wait for text, count grid cells, pull up to a count, read the
 * shared text and see which query reached the server. On a phone a tap raises a view event; on a
 * tablet it fills a detail player, whose URI and state are read through Robolectric's VideoView
 * shadow. One test runs YoutubeHandler directly on an Atom string under a shifted default zone,
 * then reads the stored date from the VIDEO_DATA table.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static com.syrovia.Sigue_En_LineaCom.ui.module.PhotosPageTest.asked;
import static com.syrovia.Sigue_En_LineaCom.ui.module.PhotosPageTest.gridCount;
import static com.syrovia.Sigue_En_LineaCom.ui.module.PhotosPageTest.pullUpTo;
import static com.syrovia.Sigue_En_LineaCom.ui.module.PhotosPageTest.shared;
import static com.syrovia.Sigue_En_LineaCom.ui.module.PhotosPageTest.waitFor;
import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.config;
import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.syrovia.Sigue_En_LineaCom.widget.handler.YoutubeHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** The videos page against the stand-in YouTube and Vimeo: grids, paging, the players. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideosPageTest {

	/**
	 * Source rows for the videos page: the source kind, a theme, the account id and the feed URL.
	 */
	static final String YOUTUBE = "{\"name\":\"YouTube\",\"source\":\"youtube:user\",\"theme\":\"image1\",\"id\":\"sigueenlinea\","
			+ "\"url\":\"http://localhost:18089/youtube/feeds/api/users/sigueenlinea/uploads?v=2\"}";
	static final String VIMEO = "{\"name\":\"Vimeo\",\"source\":\"vimeo:user\",\"theme\":\"image3\",\"id\":\"sigueenlinea\","
			+ "\"url\":\"http://localhost:18089/vimeo/api/v2/sigueenlinea/videos.json\"}";

	/**
	 * Exact match, unlike RssPageTest.event, which looks for a substring.
	 */
	static boolean has(List<String> events, String wanted) {
		for (String e : events)
			if (e.equals(wanted))
				return true;
		return false;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-hdpi")
	public void phoneGridsPageAndATapOpensTheYouTubeAppOrTheVimeoLink() {
		// page "Media" holds YouTube, page "Otros" Vimeo
		AppDriver d = AppDriver.launch(config(page("1", "Media", "videos", YOUTUBE), page("2", "Otros", "videos", VIMEO)));
		waitFor(d, "Despedida de temporada");
		// The first YouTube page fills 20 grid cells.
		assertEquals(20, gridCount(d));
		d.events();
		d.row(0);
		// On a phone the tap opens the video through a view intent instead of playing it in the
		// app.
		assertTrue(d.events().contains("view http://www.youtube.com/watch?v=95Ab_7f4d56"));
		// The share ends with the channel's link, not the video's.
		assertTrue(shared(d).endsWith("\nhttp://www.youtube.com/user/sigueenlinea\""));

		d.tap("Otros");
		waitFor(d, "Vídeo privado del equipo");
		// Pulling up to 22 cells needs a second Vimeo page, which must be asked for with page=2.
		pullUpTo(d, 22);
		assertTrue(asked("localhost", "/vimeo/").contains("page=2"));
		d.events();
		d.row(1);
		assertTrue(d.events().contains("view http://player.vimeo.com/video/61000021"));
		assertTrue(shared(d).endsWith("\nhttp://www.vimeo.com/sigueenlinea\""));

		// Back on YouTube the feed's updated time is known: page 1 stops there, page 2 still loads.
		d.tap("Media");
		waitFor(d, "Despedida de temporada");
		pullUpTo(d, 24);
		// With 20 rows already held, the next page is asked for 20 more starting at index 21.
		assertTrue(asked("localhost", "/youtube/").contains("v=2&orderby=updated&max-results=20&start-index=21"));
	}

	@Test
	public void youTubeTimesInUtcAreStoredAsUtcOnADeviceInAnotherZone() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// GMT+02:00 makes any parse in the device zone land two hours off.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+02:00"));
		try {
			String xml = "<feed xmlns='http://www.w3.org/2005/Atom'><updated>2013-03-04T10:00:00.000Z</updated><entry>"
					+ "<id>x:video:abc</id><published>2013-03-04T10:00:00.000Z</published><title>T</title></entry></feed>";
			javax.xml.parsers.SAXParserFactory f = javax.xml.parsers.SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
			// The handler stores its rows under the source URL "src", which the query below
			// filters on.
			f.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)), new YoutubeHandler(c, "src", 0, "9"));
			android.database.Cursor rows = com.syrovia.Sigue_En_LineaCom.model.DBManager.getInstance(c).getReadableDatabase()
					.query("VIDEO_DATA", new String[] { "date" }, "source_url = ?", new String[] { "src" }, null, null, null);
			rows.moveToFirst();
			// 1362391200000 is the entry's 10:00 UTC as epoch milliseconds; a parse in the device
			// zone would be off by 7,200,000 ms.
			assertEquals("1362391200000", rows.getString(0));
			rows.close();
		} finally {
			// Restores the zone saved above even when an assertion fails.
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void tabletKeepsTheChosenVideoWhenTheNextPageLoads() {
		AppDriver d = AppDriver.launch(config(page("1", "Media", "videos", YOUTUBE)));
		waitFor(d, "YouTube video: 95Ab_7f4d56");
		d.row(2);
		// Row 2 opens its YouTube player in the detail pane.
		waitFor(d, "YouTube video: 921_AA0019-");
		pullUpTo(d, 24);
		// After the next page loads, the chosen video's player must still be shown.
		assertTrue(d.dump(), d.find("YouTube video: 921_AA0019-") != null);
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void tabletCuesTheYouTubePlayerAndPlaysTheSignedVimeoStream() throws Exception {
		AppDriver d = AppDriver.launch(config(page("1", "Media", "videos", YOUTUBE + "," + VIMEO), page("2", "Otros", "videos", YOUTUBE)));
		waitFor(d, "YouTube video: 95Ab_7f4d56");
		d.row(2);
		waitFor(d, "YouTube video: 921_AA0019-");
		String shown = d.dump();
		// Split parts minus one counts the matches: exactly one YouTube player may be on screen.
		assertEquals(shown, 1, shown.split("YouTube video").length - 1);

		d.tap("Vimeo");
		waitFor(d, "Homenaje a los fotógrafos");
		// Gives the Vimeo grid time to settle before a row is tapped.
		d.waitMs(1000);
		d.row(1);
		ShadowVideoView video = shadowOf((VideoView) d.find("detail_video"));
		long end = System.currentTimeMillis() + 20000;
		// The stream URI arrives after a fetch, so it polls for at most 20 s.
		while (video.getVideoURIString() == null && System.currentTimeMillis() < end)
			d.waitMs(200);
		String stream = video.getVideoURIString();
		// The stream URL must carry the clip id, a 32-digit hex signature and a numeric time.
		assertTrue(stream, Pattern.matches("http://player\\.vimeo\\.com/play_redirect\\?clip_id=61000021&sig=[0-9a-f]{32}&time=\\d+", stream));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Redirects are not followed, so the 302 itself is seen.
		HttpURLConnection c = (HttpURLConnection) new URL(stream).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals("the stand-in accepts the signature", 302, c.getResponseCode());
		// Playing the Vimeo stream removes the YouTube player.
		assertTrue(d.find("YouTube video") == null);

		// The private video's player page holds no signature: no stream, the last one stops.
		d.row(0);
		d.waitMs(1000);
		// The private video yields no new URI, so the old one stays while the player stops.
		assertEquals(stream, video.getVideoURIString());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

		// Back on the page its rows are cached: the cached rows open row 0 in one pane.
		d.tap("Otros");
		waitFor(d, "Despedida de temporada");
		d.tap("Media");
		waitFor(d, "Vimeo");
		d.waitMs(1000);
		shown = d.dump();
		// Exactly one detail player appears when the page is shown again.
		assertEquals(shown, 1, shown.split("detail_video").length - 1);
	}
}
