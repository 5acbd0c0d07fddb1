/*
 * Robolectric tests for the photos page with its Flickr, Twitpic, Picasa and Instagram sources,
 * using native graphics so pictures and drawing work. The helpers build one-page configs and poll
 * for shown text. They pull the grid up to load later pages, read the request queries that
 * StubServer logged, and take the share text from the "chooser" event. Other helpers find the
 * pager's current page by its number label and send multi-finger touch events for pinch zoom. A
 * typical test opens the grid, opens a picture in the pager, checks the picture and album share
 * links, and goes back to the grid.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.widget.handler.InstagramHandler;
import com.syrovia.Sigue_En_LineaCom.widget.view.ViewDrawableTouch;

import java.util.List;

import host.AppDriver;
import stubserver.Request;
import stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The photos page against the stand-in Flickr, Twitpic, Picasa and Instagram, on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosPageTest {

	/**
	 * One Flickr album row; its url points the photoset request at the local server on port 18089.
	 */
	static final String FLICKR = "{\"name\":\"Eventos\",\"source\":\"flickr\",\"theme\":\"image1\",\"id\":\"95000000@N00\","
			+ "\"album\":\"72157633011111111\",\"url\":\"http://localhost:18089/flickr/services/rest/?method=flickr.photosets"
			+ ".getPhotos&photoset_id=72157633011111111&extras=date_taken,media&format=json&nojsoncallback=1\"}";

	/** An app with one page of the given data type holding the given rows. */
	static String config(String type, String rows) {
		// The single page always has id "1" and name "Media".
		return RssPageTest.config(RssPageTest.page("1", "Media", type, rows));
	}

	/**
	 * The values are concatenated without escaping, so they must not contain quotes.
	 */
	static String row(String name, String source, String theme, String id, String album, String url) {
		return "{\"name\":\"" + name + "\",\"source\":\"" + source + "\",\"theme\":\"" + theme + "\",\"id\":\"" + id
				+ "\",\"album\":\"" + album + "\",\"url\":\"" + url + "\"}";
	}

	static View waitFor(AppDriver d, String text) {
		// Polls every 200 ms for up to 30 seconds. On timeout, the assertion message carries the
		// full dump.
		long end = System.currentTimeMillis() + 30000;
		while (d.find(text) == null && System.currentTimeMillis() < end)
			d.waitMs(200);
		View v = d.find(text);
		assertNotNull("shown: " + text + "\n" + d.dump(), v);
		return v;
	}

	static int gridCount(AppDriver d) {
		// Counts the adapter's items, not the visible cells, so cells scrolled off screen still
		// count.
		return ((GridView) d.find("gridview")).getAdapter().getCount();
	}

	/** Pulls up until the grid holds n cells (a pull is sometimes taken as a scroll). */
	static void pullUpTo(AppDriver d, int n) {
		// At most four pulls; if the count still differs, the assertEquals below fails with the
		// actual count.
		for (int i = 0; i < 4 && gridCount(d) < n; i++) {
			d.pull(false);
			d.waitMs(300);
		}
		assertEquals(n, gridCount(d));
	}

	/** The query strings of the requests the stand-in got for host and path. */
	static List<String> asked(String host, String path) {
		List<String> out = new java.util.ArrayList<String>();
		// The queries come in the order StubServer gives them, so the last entry is taken to be
		// the latest request.
		for (Request r : StubServer.requests(host, path))
			out.add(r.query);
		return out;
	}

	static String shared(AppDriver d) {
		// Empties the event list first, so only the share's events are searched. The escaped "\n"
		// in the event is turned back into real line breaks.
		d.events();
		d.share();
		List<String> events = d.events();
		for (String e : events)
			if (e.startsWith("chooser"))
				return e.replace("\\n", "\n");
		throw new AssertionError("nothing shared: " + events);
	}

	/** The page the pager shows now: title and number. */
	static String page(AppDriver d) {
		ViewPager pager = (ViewPager) d.find("photoGallery");
		View p = current(pager);
		return ((TextView) p.findViewById(com.syrovia.Sigue_En_LineaCom.R.id.row_title)).getText() + " "
				+ ((TextView) p.findViewById(com.syrovia.Sigue_En_LineaCom.R.id.row_num)).getText();
	}

	static View current(ViewPager pager) {
		// Pager children are not kept in item order, so the current page is found by its number
		// label: item 0 gives "#01".
		String num = String.format("#%02d", pager.getCurrentItem() + 1);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			CharSequence n = ((TextView) p.findViewById(com.syrovia.Sigue_En_LineaCom.R.id.row_num)).getText();
			// Records each child's label and left edge for the failure message.
			seen.append(n).append('@').append(p.getLeft()).append(' ');
			if (num.contentEquals(n))
				return p;
		}
		throw new AssertionError("no page " + num + " among " + seen + " scrollX " + pager.getScrollX());
	}

	static MotionEvent touch(long t0, long t, int action, float[][] at) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[at.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[at.length];
		for (int i = 0; i < at.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Each pointer's id equals its index, which is what the POINTER_DOWN and POINTER_UP
			// index shifts below rely on.
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = at[i][0];
			pc[i].y = at[i][1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(t0, t, action, at.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers spreading apart vertically around the view's centre. */
	static void pinchOut(View v) {
		// The fingers start 40 px apart and each of the ten moves adds 15 px on each side, so they
		// end at y±170, 340 px apart.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t0 = SystemClock.uptimeMillis(), t = t0;
		v.dispatchTouchEvent(touch(t0, t, MotionEvent.ACTION_DOWN, new float[][] { { x, y - 20 } }));
		// The index shift marks pointer 1 as the finger going down; the same is done for the
		// finger lifted below.
		v.dispatchTouchEvent(touch(t0, t += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] { { x, y - 20 }, { x, y + 20 } }));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(touch(t0, t += 10, MotionEvent.ACTION_MOVE, new float[][] { { x, y - 20 - 15 * i }, { x, y + 20 + 15 * i } }));
		v.dispatchTouchEvent(touch(t0, t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] { { x, y - 170 }, { x, y + 170 } }));
		v.dispatchTouchEvent(touch(t0, t + 10, MotionEvent.ACTION_UP, new float[][] { { x, y - 170 } }));
	}

	/** Draws the window twice, as the display would: the pager's page animation ends only when drawn. */
	static void frames(AppDriver d) {
		View decor = d.activity().getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 2; i++) {
			decor.draw(c);
			d.waitMs(100);
		}
	}

	static float translateX(ViewDrawableTouch v) {
		// Reads the horizontal translation from the 3×3 image matrix, which shows how far a pan
		// moved the picture.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MTRANS_X];
	}

	@Test
	public void flickrAlbumGridOpensAZoomablePagerAndSharesAlbumAndPicture() {
		AppDriver d = AppDriver.launch(config("photos", FLICKR));
		waitFor(d, "Despedida de la temporada");
		assertNotNull(d.find("24/03/2013"));
		// The first load holds 20 photos; one pull up adds the remaining 4.
		assertEquals(20, gridCount(d));
		pullUpTo(d, 24);
		// With the grid shown, the share ends with the album link built from the user id and the
		// album id.
		assertTrue(shared(d).endsWith("\nhttp://www.flickr.com/photos/95000000@N00/sets/72157633011111111\""));

		d.row(0);
		// Opening row 0 shows the first picture, labelled #01.
		assertEquals("Despedida de la temporada #01", page(d));
		// this photo has no farm, so its picture is the media.m URL
		assertTrue(shared(d).contains("Despedida de la temporada\nhttp://farm9.staticflickr.com/8373/8561000024_2b3c138441_m.jpg\n"));
		d.swipe(true);
		frames(d);
		assertEquals("Partido benéfico #02", page(d));
		assertTrue(shared(d).contains("Partido benéfico\nhttp://farm9.staticflickr.com/8372/8561000023_7f592e90af_b.jpg\n"));

		ViewPager pager = (ViewPager) d.find("photoGallery");
		ViewDrawableTouch img = (ViewDrawableTouch) current(pager).findViewById(com.syrovia.Sigue_En_LineaCom.R.id.row_img);
		assertNotNull("picture loaded", img.getDrawable());
		pinchOut(img); // to the picture itself: through the pager a pinch does not zoom under Robolectric
		d.settle();
		assertTrue(img.isZoomed());
		float before = translateX(img);
		d.swipe(true); // while zoomed a drag pans the picture instead of turning the page
		assertEquals("Partido benéfico #02", page(d));
		// While zoomed, the swipe pans the picture, lowering its X translation, and the page label
		// stays the same.
		assertTrue(translateX(img) < before);

		d.back();
		assertNotNull(d.find("gridview"));
	}

	@Test
	public void twitpicPagesByThePageParameterAndTheTagRowReadsTheTagFeed() {
		AppDriver d = AppDriver.launch(config("photos",
				row("Usuario", "twitpic", "image4", "sigueenlinea", "user", "http://api.twitpic.com/2/users/show.json?username=sigueenlinea")
				+ "," + row("Etiqueta", "twitpic", "image2", "SigueEnLinea", "Tag", "x")));
		waitFor(d, "Hasta mañana");
		assertEquals(20, gridCount(d));
		// The second page of 5 photos comes from a request with page=2 added to the row's url.
		pullUpTo(d, 25);
		assertTrue(asked("api.twitpic.com", "/2/users/show.json").contains("username=sigueenlinea&page=2"));
		d.row(24);
		assertEquals("Así amanece hoy la ciudad #25", page(d));
		assertTrue(shared(d).contains("\nhttp://d3j5vwomefv46c.cloudfront.net/photos/large/651000001.jpg\n"));
		d.back();

		// The tag row ignores its url "x" and reads the tags endpoint with the tag and page=1.
		d.tap("Etiqueta");
		waitFor(d, "Fans de #sigueenlinea");
		assertTrue(asked("api.twitpic.com", "/2/tags/show.json").contains("tag=SigueEnLinea&page=1"));
		// For a tag row, the share ends with the tag page link.
		assertTrue(shared(d).endsWith("\nhttp://twitpic.com/tag/SigueEnLinea\""));
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void aNextPageCutShortByLeavingTheAppIsAskedForAgain() {
		AppDriver d = AppDriver.launch(config("photos",
				row("Usuario", "twitpic", "image4", "sigueenlinea", "user", "http://api.twitpic.com/2/users/show.json?username=sigueenlinea")));
		waitFor(d, "Hasta mañana");
		pullUpTo(d, 25);
		// a pull up released (as the library calls it), then Home while page 3 loads, and back
		PullToRefreshBase grid = (PullToRefreshBase) d.activity().findViewById(com.syrovia.Sigue_En_LineaCom.R.id.fragmentGridView);
		((PullToRefreshBase.OnRefreshListener2) ReflectionHelpers.getField(grid, "mOnRefreshListener2")).onPullUpToRefresh(grid);
		// Runs the activity's lifecycle as Home then return would: pause, stop, restart, start,
		// resume.
		Instrumentation home = ReflectionHelpers.getField(d.activity(), "mInstrumentation");
		home.callActivityOnPause(d.activity());
		home.callActivityOnStop(d.activity());
		home.callActivityOnRestart(d.activity());
		home.callActivityOnStart(d.activity());
		home.callActivityOnResume(d.activity());
		d.settle();
		d.events();
		// Pulls again, up to four times, until the events report a pull-up refresh.
		for (int i = 0; i < 4 && !d.events().toString().contains("pull up: refreshing"); i++)
			d.pull(false);
		List<String> pages = asked("api.twitpic.com", "/2/users/show.json");
		// The latest request asks for page 3 again, so the interrupted page is neither skipped nor
		// followed by page 4.
		assertEquals("username=sigueenlinea&page=3", pages.get(pages.size() - 1));
	}

	@Test
	public void picasaReadsTheGroupTitlePictureAndTimestamp() {
		AppDriver d = AppDriver.launch(config("photos", row("Picasa", "picasa", "image1", "104560124403688998123", "5869000000000000001",
				"http://localhost:18089/picasa/data/feed/api/user/104560124403688998123/albumid/5869000000000000001?kind=photo&imgmax=800")));
		waitFor(d, "Fotografía_del_día.jpg");
		assertNotNull(d.find("15/03/2013"));
		// The album feed gives 8 photos; the shown title is the file name and the date comes from
		// the timestamp.
		assertEquals(8, gridCount(d));
		d.row(7);
		assertEquals("Portada_del_lunes.jpg #08", page(d));
		String t = shared(d);
		assertTrue(t, t.contains("\nhttp://lh3.googleusercontent.com/-picasa/5869000000000000101/s800/Portada_del_lunes.jpg\n"));
		d.back();
		t = shared(d);
		// Back on the grid, the share ends with the album link built from the user id and album
		// id.
		assertTrue(t, t.endsWith("\nhttps://plus.google.com/photos/104560124403688998123/albums/5869000000000000001\""));
	}

	@Test
	public void anInstagramItemWithoutAPictureIsStoredWithTheOthers() throws Exception {
		// Item "a" gets no media:content, while item "b" does.
		String item = "<item><title>%s</title><media:thumbnail url='http://x/%s_5.jpg'/>%s</item>";
		String xml = "<rss xmlns:media='http://search.yahoo.com/mrss/'><channel>" + String.format(item, "a", "a", "")
				+ String.format(item, "b", "b", "<media:content url='http://x/b_7.jpg'/>") + "</channel></rss>";
		javax.xml.parsers.SAXParserFactory f = javax.xml.parsers.SAXParserFactory.newInstance();
		// Namespace awareness is needed so that the media: elements are matched by their
		// namespace.
		f.setNamespaceAware(true);
		android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// The handler is given the album "tag", which becomes each stored row's album_url.
		f.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)), new InstagramHandler(c, "tag"));
		android.database.Cursor rows = com.syrovia.Sigue_En_LineaCom.model.DBManager.getInstance(c).getReadableDatabase()
				.query("PICTURE_DATA", new String[] { "thumbnail" }, "album_url = ?", new String[] { "tag" }, null, null, "title");
		// Both rows are stored, including "a", which has no full-size picture.
		assertEquals(2, rows.getCount());
		rows.close();
	}

	@Test
	public void instagramReadsTheTagFeedAndARefreshReplacesTheRows() {
		AppDriver d = AppDriver.launch(config("photos", row("Instagram", "instagram", "image3", "sigueenlinea", "", "x")));
		waitFor(d, "Nuestros lectores #sigueenlinea");
		// Pulls down to refresh after the first load.
		d.pull(true);
		d.waitMs(500);
		// Still 8 after the refresh, so the refresh replaces the rows instead of appending to
		// them.
		assertEquals(8, gridCount(d));
		d.row(0);
		assertTrue(shared(d).contains("Nuestros lectores #sigueenlinea\nhttp://distilleryimage7.s3.amazonaws.com/"
				+ "da9fce77cc51d527f6a016215785a43e_7.jpg\n"));
		d.back();
		d.events();
		d.share(); // no album link for Instagram: nothing is shared
		for (String e : d.events())
			assertTrue(e, !e.startsWith("chooser"));
	}
}
