/*
 * Requests an ad banner description over HTTP and parses the XML reply into a BannerHolder. The
 * request URL carries the platform name, the device id from ConfigHelper, the URL-encoded WebView
 * user agent and the app id. BannerHandler keeps a stack of open tags and the text of the
 * innermost element. When each element closes, it stores the image, click or pixel URL into the
 * holder. A format element whose text is not "banner" aborts parsing, and any failure makes the
 * load return null.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.collection.LinkedStack;
import com.syrovia.Sigue_En_LineaCom.widget.handler.XMLHandlerStopException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class AdBannerLoader extends
        GenericLoader<Holder.BannerHolder> {

    private static final String OS = "android";
    private static final String APP_ID = "APP_ID_PLACEHOLDER";
    private static final String BASE_URL = "http://www.mobaloo.com/campaigns/getadv.php?os=%s&ownid=%s&ua=%s&app=%s";

    private String deviceId;
    private String userAgent;

    public AdBannerLoader(Context context) {
        super(context);
        // The user agent is read from a freshly built WebView and encoded so it can sit inside a
        // query parameter.
        userAgent = Uri.encode(new WebView(context).getSettings()
                .getUserAgentString());
        deviceId = ConfigHelper.getInstance().getDeviceId();
    }

    @Override
    protected boolean verifyLoad() {
        // False when ConfigHelper has no device id, since the request URL would otherwise carry an
        // empty ownid value.
        return !TextUtils.isEmpty(deviceId);
    }

    @Override
    public Holder.BannerHolder loadInBackground() {
        // Arguments follow the placeholder order: os, ownid, ua, app.
        String url = String.format(BASE_URL, OS, deviceId, userAgent, APP_ID);

        BannerHandler sh = null;
        // Try-with-resources closes the download stream whether parsing succeeds or throws.
        try (InputStream inputStream = Utils.fetchUrl(url)) {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            InputSource isrc = new InputSource(reader);
            isrc.setEncoding("UTF-8");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which startElement uses to pick the
            // Tag. Without it localName may be empty.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the downloaded document
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Parser does not support these features
            }
            sh = new BannerHandler();

            xr.setContentHandler(sh);
            xr.parse(isrc);
        } catch (Exception e) {
            Utils.showDebugMsg("Exception during parse! " + e);
            // Any failure, including the format check in BannerHandler, discards the partly filled
            // handler so no half-parsed banner is returned.
            sh = null;
        }

        return sh != null ? sh.getHolder() : null;
    }

    private enum Tag {
        DEFAULT, FORMAT, IMAGE, CLICK, PIXEL;
        
        /**
         * Matches the upper-cased name against the constant names. For example "image" gives
         * IMAGE, while an element such as "banner" gives DEFAULT, whose text is ignored.
         */
        public static Tag getTag(String name) {
            for (int i=0; i < values().length; i++) {
                Tag tag = values()[i];
                if (tag.name().equals(name.toUpperCase(Locale.ENGLISH))) return tag;
            }
            return DEFAULT;
        }
    }
    
    private static class BannerHandler extends DefaultHandler {

        private static final String BANNER_FORMAT = "banner";
        private static final String STD_ERROR = "Invalid format";

        /**
         * Holds the text of the element started most recently. It is cleared on every
         * startElement.
         */
        private StringBuilder sb;
        /**
         * Holds one Tag per open element, so endElement can pop the tag of the element that is
         * closing.
         */
        private LinkedStack<Tag> stack;
        private Holder.BannerHolder holder;

        public BannerHandler() {
            sb = new StringBuilder();
            stack = new LinkedStack<Tag>();
            holder = new Holder.BannerHolder();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one element's text in several chunks, so chunks are appended rather
            // than assigned.
            sb.append(ch, start, length);
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            sb.setLength(0);
            Tag tag = Tag.getTag(localName.toUpperCase(Locale.ENGLISH));
            stack.push(tag);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            Tag tag = stack.pop();

            switch (tag) {
            case FORMAT:
                // The match is exact and case-sensitive, so "Banner" or " banner" also stops the
                // parse.
                if (sb.toString().compareTo(BANNER_FORMAT) != 0) {
                    throw new XMLHandlerStopException(STD_ERROR);
                }
                break;
            case IMAGE:
                holder.banner_url = sb.toString();
                break;
            case CLICK:
                holder.click_url = sb.toString();
                break;
            case PIXEL:
                holder.pixel_url = sb.toString();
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
            // No more character events follow the document end, so the buffer is released.
            sb = null;
        }

        public Holder.BannerHolder getHolder() {
            return holder;
        }
    }
}
