/*
 * Downloads the page at the video link and pulls the timestamp and signature out of its text with
 * regular expressions. It then builds the player redirect URL from the video id, signature and
 * timestamp. It returns null if either value is missing or the download fails.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VimeoStreamLoader extends GenericLoader<String> {

	private final static String VIMEO_STREAM_URL = "http://player.vimeo.com/play_redirect?clip_id=%s&sig=%s&time=%s";

	private String vimeoId, mUrl;

	public VimeoStreamLoader(Context context, Bundle data) {
		super(context);

		if (data != null) {
			mUrl = data.getString(Tables.VideoData.LINK.fieldName);
			vimeoId = data.getString(Tables.VideoData.ID.fieldName);
		}
	}

	@Override
	public String loadInBackground() {
		String url = null;
		try {
			String response = Utils.fetchUrlAsString(mUrl);
			// Lazy groups stop at the first comma or closing quote. For example, "timestamp":1234,
			// yields 1234.
			Pattern tStampReg = Pattern.compile("\"timestamp\":(.*?),");
			Pattern signatureReg = Pattern.compile("\"signature\":\"(.*?)\",");

			Matcher ts = tStampReg.matcher(response);
			Matcher sg = signatureReg.matcher(response);

			String tStamp = "";
			String signature = "";
			if (ts.find()) {
				tStamp = ts.group(1);
			}
			if (sg.find()) {
				signature = sg.group(1);
			}

			// Both values must be found, or url stays null.
			if (!TextUtils.isEmpty(tStamp) && !TextUtils.isEmpty(signature))
				url = String.format(VIMEO_STREAM_URL, vimeoId, signature, tStamp);
		} catch (IOException e) {
			Log.e("VimeoStreamLoader", "", e);
		}

		return url;
	}

	@Override
	protected boolean verifyLoad() {
		// Both the link and the video id must be non-empty for a load.
		return !TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(vimeoId);
	}
}
