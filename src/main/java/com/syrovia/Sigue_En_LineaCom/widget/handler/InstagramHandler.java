/*
 * Parses a picture feed with SAX and turns each ITEM element into one PICTURE_DATA row tied to the
 * album URL. The constructor queues a delete of that album's existing rows. startElement pushes
 * each element's tag and takes the thumbnail and picture URLs from attributes, while characters
 * collects text. endElement pops the tag and keeps the title, date and credit until the ITEM
 * closes, then queues its values as an insert. endDocument commits the whole queued transaction,
 * so the old rows are replaced only when the parse reaches the end.
 */
package com.syrovia.Sigue_En_LineaCom.widget.handler;

import android.content.ContentValues;
import android.content.Context;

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

public class InstagramHandler extends DefaultHandler {
	/**
	 * Text of the current element. Because it is cleared at every start tag, it holds full text
	 * only for elements that have no children.
	 */
	private StringBuilder sb = new StringBuilder();
	private static final String XML_ATTR_URL = "url";

	/**
	 * The English locale keeps parsing of day and month names independent of the device language.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	private SQLiteTransaction mQueryGroup;

	private enum Tag {
		DEFAULT, ITEM, TITLE, PUBDATE, CONTENT, THUMBNAIL, CREDIT;

		/**
		 * Matches an element name to a constant, ignoring case. An unknown name maps to DEFAULT,
		 * which is still pushed so that pushes and pops stay balanced.
		 */
		public static Tag getTag(String name) {
			for (int i = 0; i < Tag.values().length; i++) {
				if (Tag.values()[i].name()
						.equals(name.toUpperCase(Locale.ENGLISH))) {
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

	private String author;

	private LinkedStack<Tag> stack = new LinkedStack<Tag>();

	private String mUrl;

	public InstagramHandler(Context context, String url) {
		mQueryGroup = DBManager.getInstance(context).newSQLiteTransaction();
		mUrl = url;
		// Queued first, so within the transaction the album's old rows are removed before the new
		// rows are inserted.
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

		// Attributes are read only for elements inside an ITEM; elements outside one leave the
		// fields alone.
		if (stack.contains(Tag.ITEM)) {
			switch (tag) {
			case THUMBNAIL:
				thumbnail = attributes.getValue(XML_ATTR_URL);
				break;
			case CONTENT:
				picture = attributes.getValue(XML_ATTR_URL);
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

		// Continues only when the closed element is an ITEM, lies inside one, or is the root. Text
		// from any other element is ignored.
		if (!(tag == Tag.ITEM) && !(stack.isEmpty() || stack.contains(Tag.ITEM))) {
			return;
		}

		switch (tag) {
		case TITLE:
			title = sb.toString();
			break;
		case PUBDATE:
			try {
				// Stores the date as epoch milliseconds in a string. On a parse failure, date
				// keeps its previous value, which is null unless it was set earlier in this item.
				date = String.valueOf(DATE_FORMAT.parse(sb.toString())
						.getTime());
			} catch (ParseException e) {
				Utils.showDebugMsg("Unparseable date");
			}
			break;
		case CREDIT:
			author = sb.toString();
			break;
		case ITEM:
			// The id is derived from the picture URL, so the same picture always gets the same id.
			// For example, a hash of -123 gives "123". An item without a picture gets no id.
			id = picture == null ? null : String.valueOf(Math.abs(picture.hashCode()));

			ContentValues content = new ContentValues();
			content.put(Tables.PictureData.ID.fieldName, id);
			content.put(Tables.PictureData.PICTURE.fieldName, picture);
			content.put(Tables.PictureData.THUMBNAIL.fieldName, thumbnail);
			content.put(Tables.PictureData.AUTHOR.fieldName, author);
			content.put(Tables.PictureData.DATE.fieldName, date);
			content.put(Tables.PictureData.TITLE.fieldName, title);
			content.put(Tables.PictureData.ALBUM_URL.fieldName,
					mUrl);
			mQueryGroup.appendInsert("PICTURE_DATA", null,
					content, true);

			// Reset so that values from one item never leak into the next item's row.
			id = null;
			picture = null;
			title = null;
			date = null;
			thumbnail = null;
			author = null;
			break;

		default:
			break;
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Clears and then releases the buffer, so an instance handles only one document.
		stack.clear();
		sb.setLength(0);

		sb = null;

		id = null;
		picture = null;
		title = null;
		date = null;
		thumbnail = null;
		author = null;

		mQueryGroup.commit();
	}
}
