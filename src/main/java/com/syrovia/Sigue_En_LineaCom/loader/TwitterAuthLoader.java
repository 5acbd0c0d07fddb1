/*
 * Sends a POST with the given header and body parameters, and returns the access_token string from
 * the JSON reply. It returns null when there is no reply or no token.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAuthLoader extends GenericLoader<String> {

	private static String TOKEN_TAG = "access_token";
	private static String ERROR_TAG = "errors";
	private static String CODE_TAG = "code";

	private String mUrl;
	private Bundle mHeaderParams, mPostParams;

	public TwitterAuthLoader(Context context, String url, Bundle headerParams,
			Bundle postParams) {
		super(context);

		mUrl = url;
		mPostParams = postParams;
		mHeaderParams = headerParams;
	}

	@Override
	public String loadInBackground() {
		String token = null;

		String response = Utils.doPost(mUrl,
				mHeaderParams,
				mPostParams);

		if (response != null) {
			try {
				JSONObject res = new JSONObject(response);

				JSONArray errors = res.optJSONArray(ERROR_TAG);

				// Only the first error's code is logged. The token is still read, and since
				// getString throws when the token is absent, the result becomes null.
				if (errors != null) {
					Log.e("TwitterAuthLoader",
							errors.getJSONObject(0).optString(CODE_TAG));
				}

				token = res.getString(TOKEN_TAG);
			} catch (JSONException e) {
				Log.e("TwitterAuthLoader", "", e);
			}

		}

		return token;
	}

}
