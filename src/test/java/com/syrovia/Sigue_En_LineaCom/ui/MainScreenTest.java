package com.syrovia.Sigue_En_LineaCom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.widget.view.HorizontialListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The launch, navigation, ad banner and share jobs, from the launcher intent on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class MainScreenTest {

	static String sample(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data/" + name + ".json")), StandardCharsets.UTF_8);
	}

	static String text(AppDriver d, int id) {
		return ((TextView) d.activity().findViewById(id)).getText().toString();
	}

	static boolean shown(AppDriver d, String textOrId) {
		return d.find(textOrId) != null;
	}

	static boolean any(List<String> events, String start) {
		for (String e : events)
			if (e.startsWith(start))
				return true;
		return false;
	}

	/** A new process: the app's database singleton of an earlier test in this sandbox is dropped. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(DBManager.class, "INSTANCE", null);
	}

	@After
	public void serverUp() {
		System.clearProperty("stub.config.down");
	}

	@Test
	public void launchShowsTheServedConfigThenStartsFromItsCacheWhenTheServerIsDown() throws Exception {
		AppDriver d = AppDriver.launch(null);
		assertTrue(d.activity() instanceof OctopusActivity);
		assertEquals("Sigue En Linea", text(d, R.id.header_title));
		assertNotNull(((ImageView) d.activity().findViewById(R.id.master_bg)).getDrawable());
		assertNotNull(((ImageView) d.activity().findViewById(R.id.share_button)).getDrawable());
		assertNotNull("a disk-cached tab icon", ((ImageView) d.activity().findViewById(R.id.tabIconImageView)).getDrawable());
		assertTrue(d.activity().findViewById(R.id.static_list) instanceof HorizontialListView);
		assertTrue(shown(d, "Portada"));

		System.setProperty("stub.config.down", "true");
		d = AppDriver.launch(null);
		assertTrue("cached config", d.activity() instanceof OctopusActivity);
		assertEquals("Sigue En Linea", text(d, R.id.header_title));
	}

	@Test
	public void withTheServerDownAndNothingCachedTheSplashSaysSoAndCloses() {
		System.setProperty("stub.config.down", "true");
		AppDriver d = AppDriver.launch(null);
		List<String> events = d.events();
		assertTrue(events.toString(), events.contains("toast: \"" + d.activity().getString(R.string.error_msg_load_config) + "\""));
		d.waitMs(4000);
		assertTrue(d.activity().isFinishing());
	}

	@Test
	public void adminPreviewAlwaysReplacesTheStoredConfig() throws Exception {
		AppDriver.launch(null);
		String older = sample("app").replace("\"Sigue En Linea\"", "\"Preview\"").replace("\"date_updated\": \"2014-03-14 12:30:00\"",
				"\"date_updated\": \"2000-01-01 00:00:00\"");
		AppDriver d = AppDriver.launch(older);
		assertEquals("Preview", text(d, R.id.header_title));
	}

	@Test
	public void bottomStripOpensThePageTappedEvenOffScreenAndBackPopsADetail() {
		AppDriver d = AppDriver.launch(null);
		assertTrue(d.tap("Biografía"));
		assertEquals("Lucía Ortega", text(d, R.id.biography_name));
		assertTrue(d.tap("Noticias"));
		d.row(0);
		assertNotNull(d.activity().findViewById(R.id.row_more));
		d.back();
		assertNull(d.find("row_more"));
		assertTrue(shown(d, "Portada"));
		assertFalse(d.activity().isFinishing());
	}

	@Test
	public void centralMenuOpensAPageAndBackClosesIt() throws Exception {
		AppDriver d = AppDriver.launch(sample("app_menu"));
		d.menu();
		assertNotNull(d.find("menu_central_list"));
		d.tap("Contacto");
		assertNull(d.find("menu_central_list"));
		assertEquals("Redacción Sigue En Linea", text(d, R.id.contact_name));
		d.menu();
		d.back();
		assertNull(d.find("menu_central_list"));
		assertFalse(d.activity().isFinishing());
	}

	@Test
	public void centralMenuPageAfterACoverPictureOverAnAudioDetailShowsThePage() throws Exception {
		AppDriver d = AppDriver.launch(sample("app_menu"));
		d.menu();
		d.tap("Música");
		for (int i = 0; i < 150 && d.find("#01 Camino Real") == null; i++)
			d.waitMs(200);
		d.row(0);
		d.waitMs(1000);
		d.row(0);
		assertNotNull("the cover's picture over the audio detail", d.find("photoGallery"));
		d.menu();
		d.tap("Noticias");
		assertTrue(shown(d, "Portada"));
	}

	@Test
	public void lateralMenuOpensASourceInThePagerAndBackClosesIt() throws Exception {
		AppDriver d = AppDriver.launch(sample("app_lateral"));
		assertNotNull(d.find("page_indicator"));
		d.swipe(true); // the next source's icon, new to the cache, is read at the bar's size
		assertEquals("Tecnología", text(d, R.id.page_bar_source_title));
		ImageView icon = (ImageView) d.activity().findViewById(R.id.pager_bar_image);
		assertEquals(icon.getWidth(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		d.swipe(false);
		d.menu();
		assertNotNull(d.find("menu_fb_list"));
		d.back();
		assertNull(d.find("menu_fb_list"));
		d.menu();
		d.tap("Tecnología");
		assertNull(d.find("menu_fb_list"));
		assertEquals("Tecnología", text(d, R.id.page_bar_source_title));
	}

	@Test
	public void lateralMenuOpensTheFifthSourceWithItsTitle() throws Exception {
		String more = "\"name\": \"S2\", \"url\": \"http://localhost:18089/rss/tecnologia.xml\"}, {";
		AppDriver d = AppDriver.launch(sample("app_lateral").replace("\"name\": \"Tecnología\"", more + more.replace("S2", "S3") + more.replace("S2", "S4") + "\"name\": \"Tecnología\""));
		d.menu();
		d.tap("Tecnología");
		assertEquals("Tecnología", text(d, R.id.page_bar_source_title));
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void tabletShowsTheLeftListAndAListPageInTwoColumns() {
		AppDriver d = AppDriver.launch(null);
		assertTrue(d.activity().findViewById(R.id.static_list) instanceof ListView);
		assertNotNull(d.find("app_icon"));
		assertNotNull("detail pane", d.find("row_more"));
		assertTrue(shown(d, "Portada"));
	}

	@Test
	public void adBannerShowsOpensItsClickAndComesBackOnItsTimers() {
		AppDriver d = AppDriver.launch(null);
		WebView banner = (WebView) d.activity().findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getUrl(), banner.getUrl().startsWith(StubServer.BASE + "ads/banner.png"));
		d.events();
		StubServer.clearRequests();
		d.tap("banner");
		assertTrue(any(d.events(), "view " + StubServer.BASE + "ads/click"));
		d.waitMs(500);
		assertFalse(StubServer.requests("localhost", "/ads/pixel").isEmpty());
		d.waitMs(10000);
		assertEquals(View.GONE, banner.getVisibility());
		d.waitMs(20000);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void shareGivesTheDetailOrThePageAndPagesWithoutAModuleOpenNothingOrTheEmptyPage() {
		AppDriver d = AppDriver.launch(null);
		d.row(0);
		d.events();
		d.share();
		assertTrue(any(d.events(), "chooser"));
		d.tap("Quiénes somos");
		d.share();
		assertTrue(d.events().toString().contains("quienes-somos.html"));
		d.tap("Agenda");
		assertNotNull("events open nothing", d.activity().findViewById(R.id.fragmentWebView));
		d.tap("En directo");
		assertNull(d.activity().findViewById(R.id.fragmentWebView));
		d.share();
		assertFalse(any(d.events(), "chooser"));
	}
}
