/*
 * Parses an RSS feed with SAX, queuing one RSS_DATA row per ITEM plus an update of the feed's
 * last-update time, and commits them together in endDocument. When lastBuildDate is not newer than
 * the time passed to the constructor, endElement throws XMLHandlerStopException to abandon the
 * parse, so endDocument never runs its commit. Existing rows for the feed URL are deleted only
 * when the first ITEM closes, so a feed with no items keeps them. Element text comes from a buffer
 * cleared at each start tag, and a stack of open tags decides which elements count.
 */
package com.syrovia.Sigue_En_LineaCom.widget.handler;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.collection.LinkedStack;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves as an intermediate between parsing and synchronization.
 * 
 */
public class RssHandler extends DefaultHandler {
	private StringBuilder sb = new StringBuilder();
	private static final String XML_ATTR_MEDIA_MEDIUM = "medium";
	private static final String XML_ATTR_MEDIA_URL = "url";

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd M yyyy HH:mm:ss Z");

	private SQLiteTransaction mQueryGroup;

	private enum Tag {
		RSS, CHANNEL, CATEGORY, EXPLICIT, AUTHOR, IMAGE, OWNER, LANGUAGE, COPYRIGHT, TTL, NAME, EMAIL, URL, WIDTH, HEIGHT, GUID, ITEM, LASTBUILDDATE, TITLE, DESCRIPTION, LINK, CREATOR, CONTENT, THUMBNAIL, PUBDATE, ENCLOSURE, DEFAULT;

		public static Tag getTag(String name) {
			for (int i = 0; i < Tag.values().length; i++) {
				if (Tag.values()[i].name().equals(
						name.toUpperCase(Locale.ENGLISH))) {
					return Tag.values()[i];
				}
			}

			return DEFAULT;
		}
	}

	private String title;
	private String desc;
	private String creator;
	private String url;
	private String date;

	private String mediaTitle;
	private String mediaDescription;
	private String mediaContent;
	private String mediaThumbnail;
	private String mediaVideo;

	private LinkedStack<Tag> stack = new LinkedStack<Tag>();

	private String mRssUrl;
	private String mPage;

	/**
	 * Set once the delete of old rows has been queued, so one parse queues that delete at most
	 * once, however many items follow.
	 */
	private boolean mUpdated;
	/**
	 * Epoch milliseconds of the previous update; a lastBuildDate at or below this value stops the
	 * parse.
	 */
	private long mLastUpdated;

	public RssHandler(Context context, String rss_url, long LastUpdated,
			String page) {
		mQueryGroup = DBManager.getInstance(context).newSQLiteTransaction();
		mLastUpdated = LastUpdated;
		mRssUrl = rss_url;
		mPage = page;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		sb.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		sb.setLength(0);
		Tag tag = Tag.getTag(localName.toUpperCase(Locale.ENGLISH));

		stack.push(tag);

		// Attributes are read for any element nested anywhere inside an ITEM, not only for its
		// direct children.
		if (stack.contains(Tag.ITEM)) {
			switch (tag) {
			case THUMBNAIL:
				mediaThumbnail = attributes.getValue(XML_ATTR_MEDIA_URL);
				break;
			case CONTENT:
				String medium = attributes.getValue(XML_ATTR_MEDIA_MEDIUM);
				// A medium of video sends the URL to mediaVideo with .flv replaced by .mp4, so
				// clip.flv becomes clip.mp4. Any other medium fills mediaContent, and an element
				// with no medium sets the item's url.
				if (medium != null) {
					if (medium.equalsIgnoreCase("video")) {
						mediaVideo = attributes.getValue(XML_ATTR_MEDIA_URL)
								.replace(".flv", ".mp4");
					} else {
						mediaContent = attributes.getValue(XML_ATTR_MEDIA_URL);
					}
				} else {
					url = attributes.getValue(XML_ATTR_MEDIA_URL);
				}
				break;
			default:

				break;
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		Tag tag = stack.pop();

		// Only the root, direct children of an ITEM and the ITEM itself reach this switch. All
		// other elements fall through to the lastBuildDate check below.
		if (stack.isEmpty() || stack.peek() == Tag.ITEM || tag == Tag.ITEM) {

			switch (tag) {
			case TITLE:
				String tmp_title = Utils.unescapeHTML(sb.toString());
				// An empty namespace URI marks the plain RSS title; a namespaced title fills
				// mediaTitle instead.
				if (TextUtils.isEmpty(uri)) {
					title = tmp_title;
				} else {
					mediaTitle = tmp_title;
				}
				break;
			case DESCRIPTION:
				if (TextUtils.isEmpty(uri)) {
					desc = sb.toString();
				} else {
					mediaDescription = sb.toString();
				}
				break;
			case LINK:
				if (TextUtils.isEmpty(uri)) {
					url = sb.toString();
				}
				break;
			case CREATOR:
				creator = sb.toString();
				break;
			case PUBDATE:
				date = sb.toString();
				break;
			case ITEM:

				// Deferring the delete until an item closes keeps the old rows when the feed has
				// no items.
				if (!mUpdated) {
					mQueryGroup.appendDelete(
							"RSS_DATA",
							Tables.RssData.RSS_URL.fieldName + "= ?",
							mRssUrl);
					mUpdated = true;
				}

				ContentValues content = new ContentValues();
				content.put(Tables.RssData.TITLE.fieldName, title);
				content.put(Tables.RssData.DESCRIPTION.fieldName, desc);
				content.put(Tables.RssData.CREATOR.fieldName, creator);
				content.put(Tables.RssData.URL.fieldName, url);
				content.put(Tables.RssData.DATE.fieldName, date);
				content.put(Tables.RssData.MEDIA_TITLE.fieldName,
						mediaTitle);
				content.put(Tables.RssData.MEDIA_DESCRIPTION.fieldName,
						mediaDescription);
				content.put(Tables.RssData.MEDIA_CONTENT.fieldName,
						mediaContent);
				content.put(Tables.RssData.MEDIA_THUMBNAIL.fieldName,
						mediaThumbnail);
				content.put(Tables.RssData.MEDIA_VIDEO.fieldName,
						mediaVideo);
				content.put(Tables.RssData.RSS_URL.fieldName, mRssUrl);
				mQueryGroup.appendInsert("RSS_DATA", null,
						content, true);

				title = null;
				desc = null;
				creator = null;
				url = null;
				date = null;
				mediaTitle = null;
				mediaDescription = null;
				mediaContent = null;
				mediaThumbnail = null;
				mediaVideo = null;
				break;

			default:
				break;
			}

			return;
		}

		if (tag == Tag.LASTBUILDDATE) {

			// Stays 0 if parsing fails, so any non-negative mLastUpdated then stops the parse.
			long lastBuildDate = 0;

			try {
				// translateDate runs first, then the first five characters are dropped, and the
				// rest must match the pattern "dd M yyyy HH:mm:ss Z".
				lastBuildDate = DATE_FORMAT.parse(
						Utils.translateDate(sb.toString()).substring(5))
						.getTime();
			} catch (ParseException e) {
				Utils.showDebugMsg("Unparseable date");
			}

			// For example, with mLastUpdated at 5000, a lastBuildDate of 5000 stops the parse. A
			// lastBuildDate of 6000 lets it go on and queues 6000 as the new time.
			if (mLastUpdated >= lastBuildDate) {
				throw new XMLHandlerStopException("No need to update");
			}

			ContentValues content = new ContentValues();
			content.put(Tables.Rss.LASTUPDATED.fieldName,
					Long.valueOf(lastBuildDate));
			// Updates only the feed row matching both page and URL. The update is committed
			// together with the items in endDocument.
			mQueryGroup.appendUpdate(
					"RSS",
					content,
					Tables.Rss.PAGE + " = ? AND " + Tables.Rss.URL
							+ " = ?",
					mPage, mRssUrl);
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Clears the buffer and then sets it to null, so an instance serves only one document.
		stack.clear();
		sb.setLength(0);
		sb = null;

		title = null;
		desc = null;
		creator = null;
		url = null;
		date = null;
		mediaTitle = null;
		mediaDescription = null;
		mediaContent = null;
		mediaThumbnail = null;
		mediaVideo = null;
		mUpdated = false;

		mQueryGroup.commit();
	}
}
