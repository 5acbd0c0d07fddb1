/*
 * Loads the app configuration JSON and stores it in the database, then reads the stored
 * configuration back into ConfigHelper. The JSON comes from the Bundle when one was supplied, or
 * is otherwise downloaded from the URL in resources. addAppConfig decides whether the data is new.
 * If so, the app row and every page row are appended to one SQLiteTransaction, which is committed
 * once. The result is true whenever a stored config row exists afterwards, so a failed download or
 * parse still succeeds if earlier data was saved.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.SplashActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader extends GenericLoader<Boolean> {

	/**
	 * Created afresh on each load; addAppConfig and addPageData append inserts to it, and nothing
	 * is written until the commit in loadInBackground.
	 */
	private SQLiteTransaction mQueryGroup;

	private Context mContext;
	private String jsonApp;

	public ConfigLoader(Context context, Bundle data) {
		super(context);

		// Without a Bundle, or without the admin JSON entry, jsonApp stays null and the config is
		// downloaded instead.
		if (data != null)
			this.jsonApp = data.getString(SplashActivity.APP_JSON_DATA_FROM_ADMIN);

		mContext = context;
	}

	@Override
	public Boolean loadInBackground() {
		mQueryGroup = DBManager.getInstance(mContext).newSQLiteTransaction();

		try {
			// Cargar datos de la aplicacion desde json proporcionado
			// o desde datos online
			JSONObject config;
			if (!TextUtils.isEmpty(jsonApp)) {
				config = new JSONObject(jsonApp);
			} else {
				InputStream is = Utils
						.fetchUrl(mContext.getResources().getString(R.string.json_url));
				config = new JSONObject(Utils.readStream(is));
			}
			// Both required sections are read before addAppConfig runs, so a reply lacking either
			// throws here, before any previous data is cleared.
			JSONArray pages = config.getJSONArray(Tables.Page.JSON_TAG_PAGES);
			JSONObject app = config.getJSONObject(Tables.AppConfig.JSON_TAG_APP);
			// Supplied JSON forces an update, skipping the version and date comparison.
			if (addAppConfig(app, !TextUtils.isEmpty(jsonApp))) {
				// Si se ha modificado la informacion de la app
				// actualizar datos
				for (int i = 0; i < pages.length(); i++)
					addPageData(pages.getJSONObject(i));

				// Committed only when addAppConfig returned true; otherwise the queued inserts are
				// never applied.
				mQueryGroup.commit();
			}
		} catch (ParseException pe) {
			// Parse and download failures are only logged; the method still falls through and
			// reports whatever configuration is already stored.
			Log.e("ConfigLoader", "Unexpected JSON format", pe);
		} catch (JSONException jsone) {
			Log.e("ConfigLoader", "Unexpected JSON format", jsone);
		} catch (IOException ioe) {
			Log.e("ConfigLoader", "Error while retrieving app config data", ioe);
		}

		// Obtener datos de la configuracion guardada
		Cursor c = DBManager.getInstance(mContext).getApplicationConfig();
		Boolean b;
		// An empty config table gives false. The cursor is closed on both branches.
		if (c.moveToFirst()) {
			ConfigHelper.initConfigFromCursor(c);
			c.close();
			b = true;
		} else {
			c.close();
			b = false;
		}

		return b;
	}

	/**
	 * Page id, type and type clsid are required, while name and icon fall back to the empty string
	 * that optString returns.
	 */
	private void addPageData(JSONObject page) {
		ContentValues tcontent = new ContentValues();

		try {
			// Insertar datos de cada pagina
			// Id pagina
			String page_id = page.getString(Tables.Page.JSON_TAG_PAGE);
			tcontent.put(Tables.Page.PAGE_ID.fieldName, page_id);

			// Nombre pagina
			tcontent.put(Tables.Page.NAME.fieldName,
					page.optString(Tables.Page.NAME.fieldName));

			// Icono pagina
			tcontent.put(Tables.Page.ICON.fieldName,
					page.optString(Tables.Page.ICON.fieldName));

			// Tipo pagina
			tcontent.put(Tables.Page.TYPE.fieldName,
					page.getString(Tables.Page.TYPE.fieldName));

			// TipoCLSID
			tcontent.put(Tables.Page.TYPE_CLSID.fieldName,
					page.getString(Tables.Page.TYPE_CLSID.fieldName));

			// Insertar en la tabla
			mQueryGroup.appendInsert("PAGE", null,
					tcontent, true);

			// SETUP de datos de la pagina
			// Tipo de pagina para identificar el tipo de datos
			String type = page.getString(Tables.Page.TYPE.fieldName);
			// If "data" is missing, the JSONException is caught below and the PAGE row already
			// appended stays in the transaction.
			JSONArray data = page.getJSONArray(Tables.Page.JSON_TAG_DATA);

			for (int i = 0; i < data.length(); i++) {
				JSONObject content = data.getJSONObject(i);
				// Each data entry is written by Tables according to the page type and linked to
				// this page id.
				Tables.insertValuesFromJson(type, content, page_id,
						mQueryGroup);
			}
		} catch (JSONException e) {
			Utils.showDebugMsg("Unexpected JSON format");
		}
	}

	private boolean addAppConfig(JSONObject app, boolean forceUpdate)
			throws JSONException, ParseException {

		DBManager db = DBManager.getInstance(mContext);
		// Element 0 is compared with the app CLSID and element 1 is used as the stored update
		// date.
		String[] appVersion = db.getAppVersion();

		// La version de la config es igual?
		if (!forceUpdate && appVersion[0] != null) {
			if (app.getString(Tables.AppConfig.CLSID.fieldName).equals(appVersion[0])) {

				String currentUpdatedDate = appVersion[1];
				String newUpdateDate = app
						.getString(Tables.AppConfig.DATE_UPDATED.fieldName);

				if (!TextUtils.isEmpty(currentUpdatedDate)) {

					// Comprobar si la fecha contiene datos antes de comparar
					long currentDate = Tables.AppConfig.DATE_FORMAT
							.parse(currentUpdatedDate).getTime();
					long newDate = Tables.AppConfig.DATE_FORMAT.parse(newUpdateDate)
							.getTime();

					// An equal or older date means nothing new, so the method returns false.
					// Likewise, a different CLSID or an empty stored date leads on to the rewrite.
					if (currentDate >= newDate) {
						return false;
					}
				}
			}
		}

		ContentValues content = new ContentValues();
		try {
			// Datos de la app a obtener
			String bgImage = app
					.optString(Tables.AppConfig.BACKGROUND_IMAGE.fieldName);
			String navImage = app
					.optString(Tables.AppConfig.NAVIGATION_IMAGE.fieldName);
			String useNavImageOrTitle = app
					.optString(Tables.AppConfig.JSON_NAV_BAR_IMAGE_TITLE);
			// An empty image, or the title-instead flag, stores the same "A" value that an empty
			// background image gets.
			if (TextUtils.isEmpty(navImage)  || useNavImageOrTitle.equals(Tables.AppConfig.JSON_NAV_BAR_USE_TITLE_INSTEAD))
				navImage = "A";

			content.put(Tables.AppConfig.NAVIGATION.fieldName,
					app.getString(Tables.AppConfig.NAVIGATION.fieldName));
			content.put(Tables.AppConfig.NAVIGATION_IMAGE.fieldName, navImage);
			content.put(Tables.AppConfig.BACKGROUND_IMAGE.fieldName,
					TextUtils.isEmpty(bgImage) ? "A" : bgImage);
			content.put(Tables.AppConfig.COLOR_BG.fieldName,
					app.getString(Tables.AppConfig.COLOR_BG.fieldName));
			content.put(Tables.AppConfig.COLOR_HEADING.fieldName,
					app.getString(Tables.AppConfig.COLOR_HEADING.fieldName));
			content.put(Tables.AppConfig.COLOR_SECONDARY.fieldName,
					app.getString(Tables.AppConfig.COLOR_SECONDARY.fieldName));
			content.put(Tables.AppConfig.COLOR_MAIN.fieldName,
					app.getString(Tables.AppConfig.COLOR_MAIN.fieldName));
			content.put(Tables.AppConfig.COLOR_TEXT.fieldName,
					app.getString(Tables.AppConfig.COLOR_TEXT.fieldName));
			String splashImageUrl = app
					.getString(Tables.AppConfig.SPLASH_IMAGE.fieldName);
			content.put(Tables.AppConfig.SPLASH_IMAGE.fieldName, splashImageUrl);

			content.put(Tables.AppConfig.ID.fieldName,
					app.getString(Tables.AppConfig.ID.fieldName));
			content.put(Tables.AppConfig.NAME.fieldName,
					app.getString(Tables.AppConfig.NAME.fieldName));
			content.put(Tables.AppConfig.CATEGORY.fieldName,
					app.getString(Tables.AppConfig.CATEGORY.fieldName));
			content.put(Tables.AppConfig.DATE_CREATED.fieldName,
					app.optString(Tables.AppConfig.DATE_CREATED.fieldName));
			content.put(Tables.AppConfig.DATE_UPDATED.fieldName,
					app.optString(Tables.AppConfig.DATE_UPDATED.fieldName));
			content.put(Tables.AppConfig.VERSION.fieldName,
					app.optString(Tables.AppConfig.VERSION.fieldName));
			content.put(Tables.AppConfig.CLSID.fieldName,
					app.getString(Tables.AppConfig.CLSID.fieldName));

			// Borrar los datos anteriores
			db.clearPreviousData();

			// Every required field has been read by this point, so a missing one throws before
			// clearPreviousData. The clear runs on db directly, while this insert waits for the
			// commit.
			mQueryGroup.appendInsert("APPCONFIG", null, content,
					true);
		} catch (JSONException e) {
			Utils.showDebugMsg("Unexpected JSON format");
			// Rethrown so loadInBackground skips the pages and the commit.
			throw e;
		}

		return true;
	}

}
