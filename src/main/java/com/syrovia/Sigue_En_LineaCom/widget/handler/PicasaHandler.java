/*
 * Parses a picture feed with SAX and turns each ENTRY element into one PICTURE_DATA row for the
 * album URL, including its keywords and position text. The constructor queues a delete of the
 * album's existing rows. The element callbacks keep a stack of open tags and fill the per-entry
 * fields, and closing an ENTRY queues an insert and resets those fields. endDocument commits the
 * queued delete and all the inserts together, so nothing changes in the table unless the parse
 * reaches the end.
 */
package com.syrovia.Sigue_En_LineaCom.widget.handler;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.util.collection.LinkedStack;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PicasaHandler extends DefaultHandler {
	/**
	 * Text of the current element. It is cleared at each start tag, so it holds full text only for
	 * elements without children.
	 */
	private StringBuilder sb = new StringBuilder();
	private static final String XML_ATTR_URL = "url";

	private SQLiteTransaction mQueryGroup;

	private enum Tag {
		DEFAULT, CONTENT, GROUP, CREDIT, TITLE, ID, ENTRY, TIMESTAMP, POS, KEYWORDS, THUMBNAIL;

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

	private String id;
	private String picture;
	private String thumbnail;
	private String title;
	private String date;
	private String keywords;
	private String gml;

	private String author;

	private LinkedStack<Tag> stack = new LinkedStack<Tag>();

	private String mUrl;

	public PicasaHandler(Context context, String url) {
		mQueryGroup = DBManager.getInstance(context).newSQLiteTransaction();
		mUrl = url;
		mQueryGroup.appendDelete(
				"PICTURE_DATA",
				Tables.PictureData.ALBUM_URL + "= ?",
				mUrl);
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

		// Attribute URLs are taken only inside an ENTRY. The picture URL also needs an enclosing
		// GROUP, so CONTENT elements elsewhere in the entry are skipped.
		if (stack.contains(Tag.ENTRY)) {
			switch (tag) {
			case THUMBNAIL:
				thumbnail = attributes.getValue(XML_ATTR_URL);
				break;
			case CONTENT:
				if (stack.contains(Tag.GROUP)) {
					picture = attributes.getValue(XML_ATTR_URL);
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

		// Only the ENTRY itself, elements inside it, or the root element get past this check;
		// elements outside entries are ignored.
		if (!(tag == Tag.ENTRY) && !(stack.isEmpty() || stack.contains(Tag.ENTRY))) {
			return;
		}

		switch (tag) {
		case ID:
			// Only an ID element with a namespace URI is used, so an id element without a
			// namespace leaves id unchanged.
			if (!TextUtils.isEmpty(uri)) {
				id = sb.toString();
			}
			break;
		case TITLE:
			// After the pop, peek returns the parent element, so only a TITLE directly inside
			// GROUP becomes the title.
			if (stack.peek() == Tag.GROUP) {
				title = sb.toString();
			}
			break;
		case TIMESTAMP:
			date = sb.toString();
			break;
		case CREDIT:
			author = sb.toString();
			break;
		case KEYWORDS:
			keywords = sb.toString();
			break;
		case POS:
			gml = sb.toString();
			break;
		case ENTRY:

			// Any field not seen in this entry is put as null.
			ContentValues content = new ContentValues();
			content.put(Tables.PictureData.ID.fieldName, id);
			content.put(Tables.PictureData.PICTURE.fieldName, picture);
			content.put(Tables.PictureData.THUMBNAIL.fieldName, thumbnail);
			content.put(Tables.PictureData.AUTHOR.fieldName, author);
			content.put(Tables.PictureData.DATE.fieldName, date);
			content.put(Tables.PictureData.TITLE.fieldName, title);
			content.put(Tables.PictureData.KEYWORDS.fieldName, keywords);
			content.put(Tables.PictureData.GML.fieldName, gml);
			content.put(Tables.PictureData.ALBUM_URL.fieldName,
					mUrl);
			mQueryGroup.appendInsert("PICTURE_DATA", null,
					content, true);

			// Reset so that values from one entry never carry into the next entry's row.
			id = null;
			picture = null;
			title = null;
			date = null;
			thumbnail = null;
			author = null;
			keywords = null;
			gml = null;
			break;

		default:
			break;
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		stack.clear();
		sb.setLength(0);

		// The buffer is released, so an instance handles only one document.
		sb = null;

		id = null;
		picture = null;
		title = null;
		date = null;
		thumbnail = null;
		author = null;
		keywords = null;
		gml = null;

		mQueryGroup.commit();
	}
}
