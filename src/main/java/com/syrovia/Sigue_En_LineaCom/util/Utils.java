package com.syrovia.Sigue_En_LineaCom.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Static helpers shared by the whole app: HTTP, streams, XML, cursors, sharing, colours, units
 * and dates.
 */
public final class Utils {

	private static final String TAG = "Octopus";
	private static final int TIMEOUT = 20000;
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private Utils() {
	}

	private static HttpURLConnection open(String url, Bundle headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setInstanceFollowRedirects(true);
		if (headers != null)
			for (String key : headers.keySet())
				con.setRequestProperty(key, headers.getString(key));
		return con;
	}

	/**
	 * GETs the url and returns its body, which the caller closes. An HTTP error throws.
	 */
	public static InputStream fetchUrl(String url) throws IOException {
		return fetchUrl(url, null);
	}

	private static InputStream fetchUrl(String url, Bundle headers) throws IOException {
		HttpURLConnection con = open(url, headers);
		if (con.getResponseCode() >= 400)
			throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
		return con.getInputStream();
	}

	public static String fetchUrlAsString(String url) throws IOException {
		return fetchUrlAsString(url, null);
	}

	public static String fetchUrlAsString(String url, Bundle headers) throws IOException {
		return readStream(fetchUrl(url, headers));
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(is, out);
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/**
	 * POSTs the form, url-encoded, and returns the body, an error body included; null when the
	 * request fails.
	 */
	public static String doPost(String url, Bundle headers, Bundle form) {
		try {
			StringBuilder body = new StringBuilder();
			if (form != null)
				for (String key : form.keySet()) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(form.getString(key), "UTF-8"));
				}
			HttpURLConnection con = open(url, headers);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			return is == null ? null : readStream(is);
		} catch (IOException e) {
			showDebugMsg("POST failed: " + e);
			return null;
		}
	}

	/**
	 * Fetches the url and runs a namespace-aware SAX parse of it with the handler, external
	 * entities off.
	 */
	public static void parseXml(String url, DefaultHandler handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(handler);
		InputStream is = fetchUrl(url);
		try {
			xr.parse(new InputSource(is));
		} finally {
			is.close();
		}
	}

	public static void saveFileToDisk(File file, InputStream is) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			copy(is, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Downloads a bitmap; null for no url, the "A" placeholder, or any failure.
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		if (TextUtils.isEmpty(url) || "A".equals(url))
			return null;
		try {
			InputStream is = fetchUrl(url);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			showDebugMsg("Image not loaded: " + url);
			return null;
		}
	}

	/**
	 * The cursor's current row, each column as a string (null for NULL) under its column name.
	 */
	public static Bundle getBundleFromCursor(Cursor cursor) {
		Bundle b = new Bundle();
		for (int i = 0; i < cursor.getColumnCount(); i++)
			b.putString(cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
		return b;
	}

	public static void showDebugMsg(String msg) {
		if (OctopusApplication.isDebug())
			Log.d(TAG, msg);
	}

	/**
	 * Offers the text to the apps that share plain text.
	 */
	public static void shareData(Context context, String text, String subject) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(send, subject));
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
	}

	public static float dpToPx(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float pxToDp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The colour with its opacity set to alpha percent (0-100).
	 */
	public static int applyAlphaToColor(int color, int alpha) {
		return (color & 0xFFFFFF) | (Math.round(alpha * 2.55f) << 24);
	}

	/**
	 * Formats epoch milliseconds as a date (long: date and time); text that is no number is
	 * returned as it is.
	 */
	public static String getDateFromTimestamp(String millis, boolean longFormat) {
		try {
			Date date = new Date(Long.parseLong(millis));
			DateFormat f = longFormat ? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
					: DateFormat.getDateInstance(DateFormat.SHORT);
			return f.format(date);
		} catch (NumberFormatException e) {
			return millis;
		}
	}

	/**
	 * Replaces the English month name of an RFC 822 date ("Sun, 06 Jun 2013 ...") with its number
	 * ("Sun, 06 6 2013 ..."), leaving the day prefix in place.
	 */
	public static String translateDate(String date) {
		String head = date.substring(0, Math.min(5, date.length()));
		String rest = date.substring(head.length());
		for (int i = 0; i < MONTHS.length; i++)
			rest = rest.replace(MONTHS[i], String.valueOf(i + 1));
		return head + rest;
	}

	public static String unescapeHTML(String s) {
		return Html.fromHtml(s).toString();
	}

	/**
	 * Fires one GET at the url given to execute() and ignores the answer.
	 */
	public static class AsyncHttpGetRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urls) {
			try {
				fetchUrl(urls[0]).close();
			} catch (IOException e) {
				showDebugMsg("GET failed: " + urls[0]);
			}
			return null;
		}
	}
}
