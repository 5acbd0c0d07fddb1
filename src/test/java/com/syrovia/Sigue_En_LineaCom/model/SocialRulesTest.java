package com.syrovia.Sigue_En_LineaCom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.syrovia.Sigue_En_LineaCom.loader.TwitterAuthLoader;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ListTypeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Tokens;

/** The rules the social pages rest on: the tweet join, the Facebook row per post type, the Twitter sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest {

	static void insert(SQLiteDatabase db, String table, String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			v.put(kv[i], kv[i + 1]);
		db.replaceOrThrow(table, null, v);
	}

	@Test
	public void tweetsOfAPageJoinTheirAuthorAndRetweeterNewestFirst() {
		DBManager dbm = DBManager.getInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dbm.getWritableDatabase();
		String page = "http://feed/page", other = "http://feed/other";
		insert(db, "TWITTER_USER", "id", "1", "name", "Page", "screen_name", "page", "url_page", page);
		insert(db, "TWITTER_USER", "id", "2", "name", "Author", "screen_name", "author");
		insert(db, "TWITTER_USER", "id", "3", "name", "Elsewhere", "screen_name", "else", "url_page", other);
		insert(db, "TWEET", "id", "10", "text", "plain", "created_at", "2000", "user", "1");
		insert(db, "TWEET", "id", "11", "text", "retweeted", "created_at", "1000", "created_at_rt", "3000",
				"source_rt", "web", "user", "2", "user_rt", "1");
		insert(db, "TWEET", "id", "12", "text", "older", "created_at", "1500", "user", "1");
		insert(db, "TWEET", "id", "13", "text", "other feed", "created_at", "9000", "user", "3");

		Cursor c = dbm.getTweetsFromUrlPage(page, 20);
		assertEquals(3, c.getCount());
		c.moveToFirst(); // the retweet sorts by its retweet time
		assertEquals("retweeted", DBManager.getStringWithNull(c, "text"));
		assertEquals("Page", DBManager.getStringWithNull(c, "name"));
		assertEquals("Author", DBManager.getStringWithNull(c, "name_rt"));
		assertEquals("author", DBManager.getStringWithNull(c, "screen_name_rt"));
		c.moveToNext();
		assertEquals("plain", DBManager.getStringWithNull(c, "text"));
		assertNull(DBManager.getStringWithNull(c, "name_rt"));
		c.moveToNext();
		assertEquals("older", DBManager.getStringWithNull(c, "text"));
		c.close();
		c = dbm.getTweetsFromUrlPage(page, 1);
		assertEquals(1, c.getCount());
		c.close();
	}

	static final String[] FB = { "_id", "type", "story", "name", "message", "description", "picture", "profile_id" };

	/** title|content|image of the Facebook list row and detail for one post. */
	static String fb(ListTypeAdapter a, String... post) {
		MatrixCursor c = new MatrixCursor(FB);
		Object[] row = new Object[FB.length];
		row[0] = 1;
		System.arraycopy(post, 0, row, 1, post.length);
		row[FB.length - 1] = "page";
		c.addRow(row);
		c.moveToFirst();
		Bundle b = a.getFacebookItemData(c);
		return b.getString("title") + "|" + b.getString("content") + "|" + b.getString("image");
	}

	@Test
	public void facebookRowTakesTitleContentAndImageByPostType() {
		ListTypeAdapter a = new ListTypeAdapter(RuntimeEnvironment.getApplication(), OctopusActivity.MainTab.FACEBOOK,
				Themes.ListTheme.LIST1, new MatrixCursor(FB));
		String pic = "http://img/p.png", profile = "http://graph.facebook.com/page/picture";
		assertEquals("Story|null|" + pic, fb(a, "photo", "Story", "Name", "Msg", "Desc", pic));
		assertEquals("Name|Msg|" + pic, fb(a, "photo", null, "Name", "Msg", "Desc", pic));
		assertEquals("Msg|Msg|" + pic, fb(a, "photo", null, null, "Msg", "Desc", pic));
		assertEquals("page updated their status|Story|" + profile, fb(a, "status", "Story", null, "Msg", null, null));
		assertEquals("page updated their status|Msg|" + profile, fb(a, "status", null, null, "Msg", null, ""));
		assertEquals("Story|Name|" + pic, fb(a, "video", "Story", "Name", "Msg", "Desc", pic));
		assertEquals("Name|Msg|" + pic, fb(a, "video", null, "Name", "Msg", "Desc", pic));
		assertEquals("Name|Desc|" + pic, fb(a, "video", null, "Name", null, "Desc", pic));
		assertEquals("Name|Desc|" + pic, fb(a, "link", "Story", "Name", "Msg", "Desc", pic));
		assertEquals("Story|Desc|" + pic, fb(a, "link", "Story", null, "Msg", "Desc", pic));
	}

	@Test
	public void twitterSignInGivesTheAnsweredTokenAndNullOnARefusal() {
		StubServer.start();
		Bundle headers = new Bundle(), form = new Bundle();
		headers.putString("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		form.putString("grant_type", "client_credentials");
		String url = "https://api.twitter.com/oauth2/token";
		assertNull(new TwitterAuthLoader(RuntimeEnvironment.getApplication(), url, headers, form).loadInBackground());
		headers.putString("Authorization", "Basic Y2xpZW50OnNlY3JldA==");
		String token = new TwitterAuthLoader(RuntimeEnvironment.getApplication(), url, headers, form).loadInBackground();
		assertEquals(Tokens.issue("twitter", "Y2xpZW50OnNlY3JldA=="), token);
	}
}
