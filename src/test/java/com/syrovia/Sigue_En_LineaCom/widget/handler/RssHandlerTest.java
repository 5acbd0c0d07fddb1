/*
 * Tests RssHandler by running it under a namespace-aware SAX parser over feeds built in memory,
 * then reading back the stored rows and the RSS table's lastupdated for a per-instance URL. The
 * lastUpdated value given to the handler is compared with the feed's lastBuildDate. A newer build
 * date replaces the items and stores the new time; the same or an older one makes the handler
 * throw XMLHandlerStopException, which parse turns into false. A third test checks
 * Utils.translateDate and Utils.getDateFromTimestamp under a fixed locale and zone.
 */
package com.syrovia.Sigue_En_LineaCom.widget.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** RssHandler's replace/stop rules on lastBuildDate, and the date helpers the RSS and G+ pages use. */
@RunWith(RobolectricTestRunner.class)
public class RssHandlerTest {

	/**
	 * B is four and a half hours after A.
	 */
	static final String A = "Fri, 14 Mar 2014 09:00:00 +0100", B = "Fri, 14 Mar 2014 13:30:00 +0100";
	/**
	 * A and B as epoch milliseconds, that is 08:00 and 12:30 UTC: B_MS − A_MS = 16,200,000 ms.
	 */
	static final long A_MS = 1394784000000L, B_MS = 1394800200000L;

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test's rows sit under their own URL in the
	 * shared database.
	 */
	final String url = "http://localhost:18089/rss/rules.xml?" + System.nanoTime();

	static String feed(String buildDate, String... titles) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
				+ "xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>T</title><lastBuildDate>" + buildDate + "</lastBuildDate>");
		// Each title becomes one item whose link, description and image URL are built from the
		// title, with pubDate equal to the build date and the media title "M".
		for (String t : titles)
			sb.append("<item><title>").append(t).append("</title><link>http://x/").append(t).append("</link><description>d ")
					.append(t).append("</description><pubDate>").append(buildDate).append("</pubDate><media:title>M</media:title>")
					.append("<media:content medium=\"image\" url=\"http://x/").append(t).append(".png\"/></item>");
		return sb.append("</channel></rss>").toString();
	}

	/** Parses xml as RssModuleFragment does; false when the handler stopped the parse. */
	boolean parse(long lastUpdated, String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		// The handler gets the feed URL, the last update time to compare against, and page "9".
		xr.setContentHandler(new RssHandler(context, url, lastUpdated, "9"));
		try {
			xr.parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (XMLHandlerStopException e) {
			return false;
		}
	}

	List<String> stored(String column) {
		// Reads one column of every stored row for url, in the order the cursor returns them.
		Cursor c = DBManager.getInstance(context).getRssDataFromUrl(url, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return out;
	}

	String lastUpdated() {
		// Needs an RSS row for url; only the first test inserts one and calls this.
		Cursor c = DBManager.getInstance(context).getReadableDatabase().query("RSS", new String[] { "lastupdated" }, "url = ?",
				new String[] { url }, null, null, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void aNewerBuildDateReplacesTheFeedsItemsWithoutDuplicatesAndIsStored() throws Exception {
		// The RSS row for url is inserted before any parse; lastUpdated() reads it back after each
		// one.
		ContentValues rss = new ContentValues();
		rss.put("page", "9");
		rss.put("url", url);
		DBManager.getInstance(context).getWritableDatabase().insert("RSS", null, rss);

		// 0 < A_MS, so the items are stored and A_MS becomes the stored time.
		assertTrue(parse(0, feed(A, "a", "b")));
		assertEquals(String.valueOf(A_MS), lastUpdated());
		assertEquals(List.of("a", "b"), stored("title"));
		assertEquals(List.of("M", "M"), stored("media_title"));
		assertEquals(List.of("http://x/a.png", "http://x/b.png"), stored("media_content"));
		assertEquals(List.of("http://x/a", "http://x/b"), stored("url"));

		// a pull-down re-reads the feed with the time the page was opened with
		assertTrue(parse(0, feed(A, "a", "b")));
		assertEquals(List.of("a", "b"), stored("title"));
		// A_MS < B_MS, so c, a and b replace the rows in feed order and B_MS is stored.
		assertTrue(parse(A_MS, feed(B, "c", "a", "b")));
		assertEquals(List.of("c", "a", "b"), stored("title"));
		assertEquals(String.valueOf(B_MS), lastUpdated());
	}

	@Test
	public void theSameOrAnOlderBuildDateStopsTheParseAndKeepsTheRows() throws Exception {
		assertTrue(parse(0, feed(B, "a", "b")));
		List<String> ids = stored("_id");
		// Both a build date equal to B and an older one stop the parse.
		assertFalse(parse(B_MS, feed(B, "x")));
		assertFalse(parse(B_MS, feed(A, "x")));
		// The same _id values show the rows were neither deleted nor written again.
		assertEquals(ids, stored("_id"));
		assertEquals(List.of("a", "b"), stored("title"));
	}

	@Test
	public void datesTranslateTheMonthAndTimestampsFormatOnlyNumbers() {
		// Only the month name is replaced by its number; the rest of the text is kept.
		assertEquals("Fri, 14 3 2014 09:00:00 +0100", Utils.translateDate(A));
		assertEquals("Sun, 01 6 2014 10:00:00 GMT", Utils.translateDate("Sun, 01 Jun 2014 10:00:00 GMT"));
		assertEquals("Sat, 07 12 2013 23:59:59 -0500", Utils.translateDate("Sat, 07 Dec 2013 23:59:59 -0500"));

		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(Locale.US);
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// With the date only, US locale and UTC give the short numeric form.
			assertEquals("3/14/14", Utils.getDateFromTimestamp(String.valueOf(A_MS), false));
			String full = Utils.getDateFromTimestamp(String.valueOf(B_MS), true);
			// The full form adds the time, 12:30 in UTC for B.
			assertTrue(full, full.startsWith("March 14, 2014") && full.contains("12:30"));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
		// dates that were stored as text stay as they are
		assertEquals(A, Utils.getDateFromTimestamp(A, true));
		assertEquals("", Utils.getDateFromTimestamp("", false));
	}
}
