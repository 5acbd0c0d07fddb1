/*
 * Drives the RSS page through AppDriver on a phone and a tablet layout. Each test builds a
 * one-page app config as JSON, launches it, then polls the pull-to-refresh list by reading row
 * titles from the adapter's cursors. Helpers pull the list until the driver logs a refresh and
 * wait for that refresh to end. The tests then check row counts, duplicates, detail fields and the
 * view and share events the driver records. The other page tests in this package reuse config,
 * page and event.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.R;

import java.util.HashSet;
import java.util.List;

import host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The RSS page against the stand-in feed stubs/data/rss/portada.json: version 1 (22 items) for the
 * first two fetches of a URL, then version 2 (3 new items on top). Each test gets its own feed URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class RssPageTest {

	/**
	 * Titles expected at the top of the list: N01 before the feed grows, N23 once its newer items
	 * arrive.
	 */
	static final String N01 = "El Ayuntamiento aprueba el presupuesto de 2014";
	static final String N23 = "Última hora: corte de agua en el centro por una avería";

	/** An app whose pages are the given {page, name, data_type, data} objects. */
	static String config(String... pages) {
		StringBuilder p = new StringBuilder();
		// Pages are joined with commas; the first gets none because the builder is still empty.
		for (String page : pages)
			p.append(p.length() > 0 ? "," : "").append(page);
		// The joined pages go into a fixed app object with bottom navigation, so only the pages
		// differ between tests.
		return "{\"app\":{\"navigation\":\"nav_bottom\",\"color_background\":\"#FFFFFF\",\"color_heading\":\"#FFFFFF\","
				+ "\"color_secondary\":\"#DDDDDD\",\"color_main\":\"#1E5AA8\",\"color_text\":\"#000000\",\"splash_image\":\"A\","
				+ "\"id\":\"7\",\"name\":\"Pages\",\"category\":\"news\",\"clsid\":\"pages-1\",\"date_updated\":\"2026-01-01 10:00:00\"},"
				+ "\"pages\":[" + p + "]}";
	}

	static String page(String id, String name, String type, String rows) {
		// Values are pasted in unescaped, so id, name and type must hold no quotes; rows is
		// already JSON and lands inside the data array.
		return "{\"page\":\"" + id + "\",\"name\":\"" + name + "\",\"data_type\":\"" + type + "\",\"data_type_clsid\":\"x\",\"data\":[" + rows + "]}";
	}

	static String feed(String query) {
		// The nanoTime part gives every call a URL no earlier fetch used, so the feed's versions
		// and any cached rows start over for each test.
		return "http://localhost:18089/rss/portada.xml?" + query + "&client=" + System.nanoTime();
	}

	static ListView list(AppDriver d) {
		PullToRefreshBase<?> p = (PullToRefreshBase<?>) d.activity().findViewById(R.id.fragmentListView);
		// Null until the page fragment has put its list into the activity; titles treats that as
		// no rows.
		return p == null ? null : (ListView) p.getRefreshableView();
	}

	/** The titles of the list's data rows. */
	static String[] titles(AppDriver d) {
		ListView l = list(d);
		// Adapter count minus the header and footer views; for example, a count of 22 with one
		// header and one footer gives 20 rows. It is 0 while there is no list or adapter.
		int n = l == null || l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
		String[] t = new String[n];
		for (int i = 0; i < n; i++) {
			// Data rows start after the headers; each item is the adapter's Cursor moved to that
			// row and read by its title column.
			Cursor c = (Cursor) l.getItemAtPosition(l.getHeaderViewsCount() + i);
			t[i] = c.getString(c.getColumnIndex("title"));
		}
		return t;
	}

	/** Waits (30 s at most) until the list has n rows, the first titled first. */
	static void waitForList(AppDriver d, int n, String first) {
		long end = System.currentTimeMillis() + 30000;
		String[] t = titles(d);
		// The length test comes first, so t[0] is only compared once the list holds n rows; it
		// polls every 200 ms.
		while ((t.length != n || !first.equals(t[0])) && System.currentTimeMillis() < end) {
			d.waitMs(200);
			t = titles(d);
		}
		// The screen dump is the failure message, so a timeout shows what was on screen.
		assertEquals(d.dump(), n, t.length);
		assertEquals(first, t[0]);
	}

	/** Pulls until the list refreshes (a pull up first scrolls the list to its end), then waits for the load. */
	static void pull(AppDriver d, boolean down) {
		// A single pull may only scroll the list or fail to trigger, so up to ten pulls are tried
		// until the driver's events report a refresh.
		for (int i = 0; i < 10; i++) {
			d.pull(down);
			if (d.events().toString().contains(": refreshing")) {
				PullToRefreshBase<?> p = (PullToRefreshBase<?>) d.activity().findViewById(R.id.fragmentListView);
				// Waits at most 30 s for the spinner to stop, then settle lets the loaded rows
				// reach the list before the caller reads them.
				for (long end = System.currentTimeMillis() + 30000; p.isRefreshing() && System.currentTimeMillis() < end;)
					d.waitMs(100);
				d.settle();
				return;
			}
		}
		throw new AssertionError("no refresh on pull " + (down ? "down" : "up"));
	}

	static String text(View parent, int id) {
		// Fails with a cast or null error if id is not a TextView under parent.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The one event holding wanted (the driver prints line breaks as \n), or a failure. */
	static String event(List<String> events, String wanted) {
		// Escaped line breaks become real ones, both for matching and in the returned event, so
		// wanted may contain \n.
		for (String e : events)
			if (e.replace("\\n", "\n").contains(wanted))
				return e.replace("\\n", "\n");
		throw new AssertionError("no event with " + wanted + " in " + events);
	}

	@Test
	public void listsTheFeedRefreshesWithoutDuplicatesPagesUpAndOpensTheItem() {
		AppDriver d = AppDriver.launch(config(page("1", "Noticias", "rss", "{\"name\":\"Portada\",\"url\":\"" + feed("a=1") + "\",\"theme\":\"list3\"}")));
		// Launch is fetch 1 and the first pull is fetch 2, both of version 1, so N01 stays on top.
		// The second pull is fetch 3, of version 2, which puts N23 first.
		waitForList(d, 20, N01);
		pull(d, true);
		waitForList(d, 20, N01);
		pull(d, true);
		waitForList(d, 20, N23);
		pull(d, false);
		String[] all = titles(d);
		// After the pull up, 22 old plus 3 new items give 25 rows.
		assertEquals(25, all.length);
		// The set keeps 25 entries only if no title repeats, so a refresh that re-added rows fails
		// here.
		assertEquals(25, new HashSet<String>(java.util.Arrays.asList(all)).size());

		// Row 0 is now N23, whose detail fields follow.
		d.row(0);
		View detail = d.activity().findViewById(R.id.master_detail_container);
		assertEquals("Última hora", text(detail, R.id.row_name));
		assertEquals(N23, text(detail, R.id.row_title));
		assertEquals("Fri, 14 Mar 2014 13:30:00 +0100", text(detail, R.id.row_date));
		// (?s) lets \s+ span the line break between the author and the body text.
		assertTrue(text(detail, R.id.row_text), text(detail, R.id.row_text).matches("(?s)Redacción\\s+El suministro se recuperará a las 18:00\\.\\s*"));
		d.events();
		d.tap("row_more");
		event(d.events(), "view http://localhost:18089/rss/portada/n23.html");
		d.share();
		// The shared text is the title, a line break, then the item's link.
		event(d.events(), "subject=\"News from Sigue En Linea\" text=\"" + N23 + "\nhttp://localhost:18089/rss/portada/n23.html\"");
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void onATabletTheFirstItemOpensInTheDetailPaneAndATapReloadsIt() {
		// The wide layout shows the list and the detail pane together, and the first item fills
		// the pane without a tap.
		AppDriver d = AppDriver.launch(config(page("1", "Noticias", "rss", "{\"name\":\"Portada\",\"url\":\"" + feed("v=1") + "\",\"theme\":\"list1\"}")));
		waitForList(d, 20, N01);
		// Lets the pane finish filling before its title is read.
		d.settle();
		ViewGroup pane = (ViewGroup) d.activity().findViewById(R.id.master_detail_container);
		assertEquals(N01, text(pane, R.id.row_title));
		// the third item has an empty link: no "More"; the second has one again
		d.row(2);
		assertEquals("La Universidad abre la matrícula de verano", text(pane, R.id.row_title));
		// With an empty link the More button is hidden, not just disabled.
		assertEquals(View.GONE, pane.findViewById(R.id.row_more).getVisibility());
		d.row(1);
		// One child only: opening another item replaces the detail view instead of stacking a
		// second one.
		assertEquals(1, pane.getChildCount());
		assertEquals("Cortes de tráfico en la Gran Vía por obras", text(pane, R.id.row_title));
		d.events();
		d.tap("row_more");
		event(d.events(), "view http://localhost:18089/rss/portada/n02.html");
	}
}
