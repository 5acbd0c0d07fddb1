package com.syrovia.Sigue_En_LineaCom.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity.MainTab;
import com.syrovia.Sigue_En_LineaCom.ui.SplashActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper.Navigation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The rules the launch rests on: config freshness, navigation per device, page types. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

	static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app.json")), StandardCharsets.UTF_8));
	}

	/** Runs the splash's loader: with a JSON as the admin extra, else from json_url. */
	static boolean load(JSONObject admin) {
		Bundle b = null;
		if (admin != null) {
			b = new Bundle();
			b.putString(SplashActivity.APP_JSON_DATA_FROM_ADMIN, admin.toString());
		}
		return new ConfigLoader(RuntimeEnvironment.getApplication(), b).loadInBackground();
	}

	static JSONObject cached(JSONObject config, String clsid, String date, String name) throws Exception {
		JSONObject app = config.getJSONObject("app");
		app.put("clsid", clsid).put("date_updated", date).put("name", name);
		return config;
	}

	@Test
	public void storedConfigIsReplacedOnlyByAnotherClsidOrANewerDate() throws Exception {
		StubServer.start();
		String served = sample().getJSONObject("app").getString("name");
		String clsid = sample().getJSONObject("app").getString("clsid");

		load(cached(sample(), clsid, "2000-01-01 00:00:00", "Older"));
		assertTrue(load(null));
		assertEquals("newer date replaces", served, ConfigHelper.getInstance().getApplicationName());

		load(cached(sample(), clsid, "2099-01-01 00:00:00", "Newer"));
		assertTrue(load(null));
		assertEquals("same clsid, not newer: cache kept", "Newer", ConfigHelper.getInstance().getApplicationName());

		load(cached(sample(), "OTHER", "2099-01-01 00:00:00", "Other app"));
		load(null);
		assertEquals("other clsid replaces", served, ConfigHelper.getInstance().getApplicationName());

		JSONObject lacking = cached(sample(), "THIRD", "2099-01-01 00:00:00", "Lacking");
		lacking.getJSONObject("app").remove("color_main");
		assertTrue("a config lacking a colour keeps the cache", load(lacking));
		assertEquals(served, ConfigHelper.getInstance().getApplicationName());
	}

	@Test
	public void anEmptyColourFallsBackToWhite() throws Exception {
		JSONObject config = sample();
		config.getJSONObject("app").put("color_main", "");
		assertTrue(load(config));
		assertEquals(Color.WHITE, ConfigHelper.getInstance().getMainColor());
	}

	@Test
	public void phoneKeepsItsStylesAndFallsBackToTheBottomStrip() throws Exception {
		String[][] cases = { { "nav_top", "NAV_BOTTOM" }, { "NAV_MENU", "NAV_MENU" }, { "nav_lateral", "NAV_LATERAL" },
				{ "nav_bhop", "NAV_BOTTOM" }, { "nav_madonna", "NAV_BOTTOM" }, { "sideways", "NAV_BOTTOM" } };
		for (String[] c : cases) {
			JSONObject config = sample();
			config.getJSONObject("app").put("navigation", c[0]);
			load(config);
			assertEquals(c[0], Navigation.valueOf(c[1]), ConfigHelper.getInstance().getNavigation());
		}
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletAlwaysGetsTheLateralStyle() throws Exception {
		JSONObject config = sample();
		config.getJSONObject("app").put("navigation", "nav_menu");
		load(config);
		assertEquals(Navigation.NAV_LATERAL, ConfigHelper.getInstance().getNavigation());
	}

	@Test
	public void pageTypesMatchWhateverTheCaseAndUnknownOnesOpenNothing() {
		assertEquals(MainTab.GOOGLE_PLUS, MainTab.byName("google_plus"));
		assertEquals(MainTab.MYFAVORITETOPIC, MainTab.byName("MyFavoriteTopic"));
		assertEquals(MainTab.UNKNOW, MainTab.byName("shop"));
	}
}
