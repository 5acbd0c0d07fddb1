/*
 * Turns an XML video feed, read through SAX, into database work queued on one transaction and
 * committed when the document ends. Each start tag is mapped to a Tag and pushed on a stack, and
 * its text collects in a shared buffer. Each end tag pops the stack and checks the parent to
 * decide what the text means. The feed-level updated time either stops the parse or queues an
 * update of the matching VIDEO row. Fields read inside an entry are held until the entry closes,
 * then queued as one VIDEO_DATA insert.
 */
package com.syrovia.Sigue_En_LineaCom.widget.handler;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.collection.LinkedStack;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YoutubeHandler extends DefaultHandler {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
    static {
        // The feed's times end in "Z": they are UTC, whatever the device's zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Open elements from the root down; on an end tag the popped Tag is the closing element and
     * the new top is its parent.
     */
    private LinkedStack<Tag> stack;
    private StringBuilder sb;
    /**
     * Values of the entry being read, kept across its child elements until the entry ends.
     */
    private String title, date, id, videoId;
    private SQLiteTransaction mQueryGroup;
    private long mLastUpdated;
    private String mUrlSource, mPage;

    public YoutubeHandler(Context context, String urlSource, long lastUpdated, String page) {
        sb = new StringBuilder();
        stack = new LinkedStack<YoutubeHandler.Tag>();
        mQueryGroup = DBManager.getInstance(context).newSQLiteTransaction();
        mUrlSource = urlSource;
        mLastUpdated = lastUpdated;
        mPage = page;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        sb.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing on each start leaves only the text after the latest start tag in the buffer,
        // which for a leaf element is its whole text.
        sb.setLength(0);
        Tag tag = Tag.getTag(localName.toUpperCase(OctopusApplication.ENGLISH_LOCALE));
        stack.push(tag);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Tag tag = stack.pop();
        if (!stack.isEmpty()) {
            final Tag PARENT = stack.peek();
            if (tag == Tag.UPDATED && PARENT == Tag.FEED) {
                String currentUpdated = sb.toString();
                // An unparseable date leaves -1 here, so any stored last-update time of -1 or more
                // stops the parse.
                long currentUpdatedDate = -1;
                try {
                    currentUpdatedDate = DATE_FORMAT.parse(currentUpdated).getTime();
                } catch (ParseException e) {
                    Utils.showDebugMsg("Unparseable date");
                }
                // Feed has not changed since the last update: abort parsing
                if (mLastUpdated >= currentUpdatedDate) {
                    throw new XMLHandlerStopException("No need to update");
                }
                ContentValues values = new ContentValues();
                values.put(Tables.Video.LASTUPDATED.fieldName, currentUpdatedDate);
                // Only queued: nothing queued is written until endDocument commits.
                mQueryGroup.appendUpdate("VIDEO", values, Tables.Video.PAGE + " = ? AND " + Tables.Video.URL + " = ?", mPage, mUrlSource);
                return;
            } else if (tag != Tag.ENTRY && !stack.contains(Tag.ENTRY)) {
                return;
            }
        }
        switch (tag) {
            case VIDEOID:
                videoId = sb.toString();
                break;
            case ID:
                id = sb.toString();
                // Keeps the text after "video:", so "tag:x:video:abc" gives "abc"; an id without
                // that marker becomes null.
                id = id.contains("video:") ? id.split("video:")[1] : null;
                break;
            case TITLE:
                title = sb.toString();
                break;
            case PUBLISHED:
                try {
                    // Stored as epoch milliseconds in text form. On a parse failure the previous
                    // value stays, which is null after each entry.
                    date = String.valueOf(DATE_FORMAT.parse(sb.toString()).getTime());
                } catch (ParseException e) {
                    Utils.showDebugMsg("Unparseable date");
                }
                break;
            case ENTRY:
                // A non-empty VIDEOID is used in place of the id taken from ID, for the row and
                // for both built links.
                id = TextUtils.isEmpty(videoId) ? id : videoId;
                ContentValues entry = new ContentValues();
                entry.put(Tables.VideoData.ID.fieldName, id);
                entry.put(Tables.VideoData.TITLE.fieldName, title);
                entry.put(Tables.VideoData.DATE.fieldName, date);
                entry.put(Tables.VideoData.THUMBNAIL.fieldName, String.format("http://img.youtube.com/vi/%s/mqdefault.jpg", id));
                entry.put(Tables.VideoData.LINK.fieldName, String.format("http://www.youtube.com/embed/%s", id));
                entry.put(Tables.VideoData.SOURCE_URL.fieldName, mUrlSource);
                mQueryGroup.appendInsert("VIDEO_DATA", null, entry, true);
                // Reset so one entry's values never carry into the next.
                title = date = id = videoId = null;
                break;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        stack.clear();
        sb.setLength(0);
        sb = null;
        title = date = id = videoId = null;
        // The single commit for everything queued during the parse.
        mQueryGroup.commit();
    }

    private enum Tag {
        DEFAULT, ENTRY, FEED, THUMBNAIL, UPDATED, ID, TITLE, PUBLISHED, VIDEOID;
        public static Tag getTag(String name) {
            for (int i = 0; i < Tag.values().length; i++) {
                // The name is already upper-cased by startElement; names matching no constant map
                // to DEFAULT, which the switch in endElement ignores.
                if (Tag.values()[i].name().equals(name.toUpperCase(OctopusApplication.SPANISH_LOCALE))) {
                    return Tag.values()[i];
                }
            }
            return Tag.DEFAULT;
        }
    }
}
