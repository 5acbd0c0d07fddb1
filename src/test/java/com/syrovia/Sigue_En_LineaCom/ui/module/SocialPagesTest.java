/*
 * Checks the Twitter, favourite topic, Facebook and Google+ pages through AppDriver. Each test
 * launches a one-page app built with RssPageTest.config, waits for a row count, then pulls, opens
 * rows and checks detail text and the intents and share text the driver records. Rows are counted
 * as in RssPageTest.titles but without reading them. The pull helper returns as soon as a refresh
 * starts, so callers must wait for the load themselves. A system property and the default time
 * zone are changed by some tests, and each is reset in a finally block or after each test.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.R;

import java.util.List;
import java.util.TimeZone;

import host.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The Twitter, favourite topic, Facebook and Google+ pages against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class SocialPagesTest {

	/**
	 * count=5 makes one fetch yield 5 rows, so the tests expect 5 at first and 10 after one pull
	 * up.
	 */
	static final String TIMELINE = "http://localhost:18089/twitter/1.1/statuses/user_timeline.json?screen_name=sigueenlinea&count=5";

	/** An app with the one page of the given type and source row. */
	static String config(String type, String row) {
		// The page gets id "1" and name "Page"; only its data type and source row vary.
		return RssPageTest.config(RssPageTest.page("1", "Page", type, row));
	}

	/** The page list's data rows (without the pull-to-refresh header and footer). */
	static int rows(AppDriver d) {
		PullToRefreshBase<?> p = (PullToRefreshBase<?>) d.activity().findViewById(R.id.fragmentListView);
		ListView l = p == null ? null : (ListView) p.getRefreshableView();
		// Counts data rows only, 0 until the list and its adapter exist.
		return l == null || l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	static void waitForRows(AppDriver d, int n) {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 200 ms for at most 30 s.
		while (rows(d) != n && System.currentTimeMillis() < end)
			d.waitMs(200);
		// The message carries both the events and the dump, to show why the count was not reached.
		assertEquals(d.events() + "\n" + d.dump(), n, rows(d));
	}

	/** Pulls until the list starts refreshing (a pull during the list's settling animation does nothing). */
	static void pull(AppDriver d, boolean down) {
		// Up to five pulls, 300 ms apart.
		for (int i = 0; i < 5; i++) {
			d.pull(down);
			// Returns without waiting for the load, so callers follow with waitForRows, or read
			// the count at once when no rows should be added.
			if (d.events().toString().contains(": refreshing"))
				return;
			d.waitMs(300);
		}
		throw new AssertionError("no refresh on pull " + (down ? "down" : "up"));
	}

	static String text(AppDriver d, String id) {
		// Finds the view by AppDriver's id lookup and fails with a cast error if it is not a
		// TextView.
		return ((TextView) d.find(id)).getText().toString();
	}

	@After
	public void defaultZone() {
		// A null default makes TimeZone go back to the system zone, undoing the zone the Google+
		// test sets.
		TimeZone.setDefault(null);
	}

	@Test
	public void twitterListsTheTimelinePagesOnPullAndOpensTheTweetWithItsIntents() {
		AppDriver d = AppDriver.launch(config("twitter", "{\"name\":\"@s\",\"url\":\"" + TIMELINE + "\",\"theme\":\"list2\"}"));
		// The first fetch gives 5 rows, one of them a retweet shown with both its author and the
		// retweeting account.
		waitForRows(d, 5);
		assertNotNull("the retweet shows its author and who retweeted", d.find("Lucía Ortega"));
		assertNotNull(d.find("Retweeted by Sigue En Linea"));

		// A pull up loads the next 5 (10 rows); the pull down that follows must add none, since
		// the newest page is already there.
		pull(d, false);
		waitForRows(d, 10);
		pull(d, true);
		assertEquals(10, rows(d));

		d.row(1);
		assertEquals("Lucía Ortega", text(d, "row_name"));
		assertEquals("@luciaortega", text(d, "row_nickname"));
		// The retweet line breaks after "by", so the account name sits on the next line.
		assertEquals("Retweeted by \nSigue En Linea", text(d, "row_rt_text"));
		// On a phone the detail replaces the list, so back is needed before another row can be
		// opened.
		d.back();
		d.row(0);
		assertEquals("@sigueenlinea", text(d, "row_nickname"));
		// The row's date is shown in the long form with a 12-hour time.
		assertEquals("March 14, 2014, 12:30 PM", text(d, "row_date"));
		Spanned tweet = (Spanned) ((TextView) d.find("row_text")).getText();
		// The link inside the tweet text is turned into a URLSpan pointing at it.
		assertEquals("http://sigueenlinea.example/radio", tweet.getSpans(0, tweet.length(), URLSpan.class)[0].getURL());
		// The three actions and the share all happen before one read of the events, which must
		// then hold each intent.
		d.tap("twitter_reply");
		d.tap("twitter_retweet");
		d.tap("twitter_fav");
		d.share();
		List<String> ev = d.events();
		// The reply, retweet and favourite intents all carry the same tweet id.
		RssPageTest.event(ev, "https://twitter.com/intent/tweet?in_reply_to=443000000000000101");
		RssPageTest.event(ev, "https://twitter.com/intent/retweet?tweet_id=443000000000000101");
		RssPageTest.event(ev, "https://twitter.com/intent/favorite?tweet_id=443000000000000101");
		// The shared text is the tweet text, a line break, then the tweet's status link.
		assertTrue(RssPageTest.event(ev, "chooser").contains("programación especial en http://sigueenlinea.example/radio #sigueenlinea\n"
				+ "http://twitter.com/1400000001/status/443000000000000101"));
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void tabletTweetDetailReloadedWithAPlainTweetDropsTheRetweetLine() {
		// Its own source URL, so rows cached by another test of this JVM don't count.
		AppDriver d = AppDriver.launch(config("twitter", "{\"name\":\"@s\",\"url\":\"" + TIMELINE + "&include_rts=1\",\"theme\":\"list1\"}"));
		// Row 1 is the retweet and row 2 a plain tweet. Showing the plain one in the same pane
		// must blank the retweet line, not leave the old text.
		waitForRows(d, 5);
		View detail = d.activity().findViewById(R.id.master_detail_container);
		d.row(1);
		assertEquals("Retweeted by \nSigue En Linea", ((TextView) detail.findViewById(R.id.row_rt_text)).getText().toString());
		d.row(2);
		assertEquals("@sigueenlinea", ((TextView) detail.findViewById(R.id.row_nickname)).getText().toString());
		assertEquals("", ((TextView) detail.findViewById(R.id.row_rt_text)).getText().toString());
	}

	@Test
	public void twitterPageWithARefusedTokenFetchesAndShowsNothing() {
		// Set before launch so the token request is refused, and cleared in finally so it cannot
		// reach later tests in the same JVM.
		System.setProperty("stub.twitter.refuse", "true");
		try {
			AppDriver d = AppDriver.launch(config("twitter", "{\"name\":\"@s\",\"url\":\"" + TIMELINE + "\",\"theme\":\"list1\"}"));
			long end = System.currentTimeMillis() + 30000;
			// Waits at most 30 s for the first log entry under the TwitterModule tag, which must
			// be the failure message.
			while (ShadowLog.getLogsForTag("TwitterModule").isEmpty() && System.currentTimeMillis() < end)
				d.waitMs(200);
			assertEquals("Authentication failed", ShadowLog.getLogsForTag("TwitterModule").get(0).msg);
			d.pull(true);
			d.waitMs(1000);
			// Even after a pull and a one-second wait no rows appear: the refused token leaves the
			// page with nothing to show.
			assertEquals(0, rows(d));
		} finally {
			System.clearProperty("stub.twitter.refuse");
		}
	}

	@Test
	public void favouriteTopicListsTheSearchResultsAndSharesTheTopic() {
		AppDriver d = AppDriver.launch(config("myfavoritetopic", "{\"name\":\"#s\",\"hashtag\":\"#sigueenlinea\",\"theme\":\"list1\"}"));
		// Four rows, all holding the tag; a tweet without it must not appear.
		waitForRows(d, 4);
		// The null check is on the text of a tweet that lacks the tag.
		assertNull("only tweets holding the tag", d.find("El pleno aprueba"));
		d.row(1);
		assertEquals("Lucía Ortega", text(d, "row_name"));
		assertEquals("@luciaortega", text(d, "row_nickname"));
		d.share();
		assertTrue(RssPageTest.event(d.events(), "chooser").contains("subject=\"Talking about #sigueenlinea\""));
	}

	@Test
	public void facebookListsThePostsLoadsTheLastPageAndOpensThePostLink() {
		AppDriver d = AppDriver.launch(config("facebook", "{\"name\":\"Sigue En Linea\",\"profile_id\":\"sigueenlinea\",\"theme\":\"list4\"}"));
		// One row is a status update, shown as the owner's name plus "updated their status".
		waitForRows(d, 5);
		assertNotNull(d.find("sigueenlinea updated their status"));
		pull(d, true);
		assertEquals("a refresh fetches the newest page, not the next", 5, rows(d));
		// The pull up fetches the last page, which adds 3 rows for 8 in all.
		pull(d, false);
		waitForRows(d, 8);

		// Row 3 is a post with a title, text and link, used for the detail, More and share checks.
		d.row(3);
		assertEquals("Sigue En Linea", text(d, "row_name"));
		assertEquals("Resumen del partido", text(d, "row_title"));
		assertEquals("Los goles del Salamanca, en vídeo.", text(d, "row_text"));
		d.tap("row_more");
		d.share();
		List<String> ev = d.events();
		RssPageTest.event(ev, "http://www.facebook.com/sigueenlinea/posts/5005");
		// The share text is the post title, a line break, then the post link.
		assertTrue(RssPageTest.event(ev, "chooser").contains("Resumen del partido\nhttp://www.facebook.com/sigueenlinea/posts/5005"));
	}

	@Test
	public void googlePlusListsTheActivitiesLoadsTheLastPageAndOpensThePost() {
		// The activities' UTC times are read in this zone, which gives the 1:00 PM expected below.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid")); // the activities' times are UTC
		AppDriver d = AppDriver.launch(config("google_plus", "{\"name\":\"S\",\"google_id\":\"104560124403688998123\"}"));
		waitForRows(d, 5);
		pull(d, true);
		assertEquals("a refresh fetches the newest page, not the next", 5, rows(d));
		pull(d, false);
		// The pull up fetches the last page, which adds 2 rows for 7.
		waitForRows(d, 7);
		// the page's view made again (the fragment kept, as on a return from the back stack)
		FragmentManager fm = ((FragmentActivity) d.activity()).getSupportFragmentManager();
		Fragment page = fm.findFragmentById(R.id.fragmentContent);
		// Detaching destroys the fragment's view and attaching builds it again while the fragment
		// object itself stays.
		fm.beginTransaction().detach(page).commit();
		// Settle runs the detach before the attach is committed.
		d.settle();
		fm.beginTransaction().attach(page).commit();
		// The rebuilt view must show all 7 rows, the paged-in ones included.
		waitForRows(d, 7);

		d.row(0);
		assertEquals("Sigue En Linea", text(d, "row_name"));
		assertEquals("Toda la programación especial, día a día.", text(d, "row_text"));
		assertEquals("March 14, 2014, 1:00 PM", text(d, "row_date"));
		d.tap("row_more");
		d.share();
		List<String> ev = d.events();
		RssPageTest.event(ev, "https://plus.google.com/104560124403688998123/posts/z13gplus0007");
		assertTrue(RssPageTest.event(ev, "chooser").contains("Toda la programación especial, día a día.\n"
				+ "https://plus.google.com/104560124403688998123/posts/z13gplus0007"));
	}
}
