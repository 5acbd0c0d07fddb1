package com.syrovia.Sigue_En_LineaCom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	static final String CONFIG = "{\"app\":{\"navigation\":\"nav_bottom\",\"color_background\":\"#FFFFFF\","
			+ "\"color_heading\":\"#FFFFFF\",\"color_secondary\":\"#333333\",\"color_main\":\"#1E5AA8\","
			+ "\"color_text\":\"#000000\",\"splash_image\":\"A\",\"id\":\"7\",\"name\":\"Preview App\","
			+ "\"category\":\"news\",\"clsid\":\"preview-1\",\"date_updated\":\"2026-01-01 10:00:00\"},"
			+ "\"pages\":[{\"page\":\"1\",\"name\":\"Web\",\"data_type\":\"web\",\"data_type_clsid\":\"w\","
			+ "\"data\":[{\"web_type\":\"html\",\"content\":\"<p>Hello</p>\",\"url\":\"\"}]}]}";

	/** Idles the main looper while background loaders run, until the activity starts another one. */
	static Intent waitForNextActivity(android.app.Activity a, long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void adminPreviewOpensMainScreenWithItsName() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(SplashActivity.APP_JSON_DATA_FROM_ADMIN, CONFIG);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = waitForNextActivity(splash, 10000);
		assertNotNull(next);
		OctopusActivity main = (OctopusActivity) Robolectric.buildActivity(OctopusActivity.class, next).setup().get();
		assertEquals("Preview App", ((TextView) main.findViewById(R.id.header_title)).getText().toString());
	}

	@Test
	public void mainScreenInANewProcessGoesBackToTheSplash() {
		ReflectionHelpers.setStaticField(ConfigHelper.class, "INSTANCE", null);
		OctopusActivity main = Robolectric.buildActivity(OctopusActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
