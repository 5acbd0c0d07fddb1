/*
 * Robolectric tests for the web, PDF, biography and contacts pages. Each test launches the app
 * through AppDriver with a config built by RssPageTest's helpers, inspects the views, then calls
 * share and matches the recorded events through RssPageTest.event. No real page ever loads, so the
 * WebView is read through its Robolectric shadow (last loaded URL or data), and the WebViewClient
 * callbacks are called by hand. The contacts test switches the telephony feature on the shadow
 * PackageManager to check that a phone tap depends on it.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.config;
import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.event;
import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.page;
import static com.syrovia.Sigue_En_LineaCom.ui.module.RssPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.Sigue_En_LineaCom.R;

import host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web, PDF, biography and contacts pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class InfoPagesTest {

	/**
	 * Used twice: as the url page's target and inside the expected share text, which quotes the
	 * configured address unchanged.
	 */
	static final String WEB = "http://localhost:18089/web/quienes-somos.html";

	/**
	 * Looked up again on every call, so that after a tab change the assertion reads the WebView
	 * shown now rather than one captured earlier.
	 */
	static WebView webView(AppDriver d) {
		return (WebView) d.activity().findViewById(R.id.fragmentWebView);
	}

	@Test
	public void webShowsTheUrlOrTheContentKeepsLinksAndSharesIt() {
		// The first page is of web_type url with empty content, and the second is html with an
		// empty url. Launching shows the first page, so the url case is checked before tapping
		// "Html".
		AppDriver d = AppDriver.launch(config(page("1", "Web", "web", "{\"web_type\":\"url\",\"url\":\"" + WEB + "\",\"content\":\"\"}"),
				page("2", "Html", "web", "{\"web_type\":\"html\",\"url\":\"\",\"content\":\"<h1>Hola</h1>\"}")));
		WebView w = webView(d);
		// The url type goes through loadUrl, so the shadow records the address as the last loaded
		// URL.
		assertEquals(WEB, shadowOf(w).getLastLoadedUrl());
		// what the WebView does while it loads the page and when a link in it is followed
		WebViewClient client = shadowOf(w).getWebViewClient();
		View loading = d.activity().findViewById(R.id.loadingLayout);
		// The loading layout must be visible between onPageStarted and onPageFinished, and gone
		// after the finish.
		client.onPageStarted(w, WEB, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		client.onPageFinished(w, WEB);
		assertEquals(View.GONE, loading.getVisibility());
		String link = "http://localhost:18089/web/historia.html";
		// A true return means the client handles the link itself. The shadow then shows that link
		// loaded into the same WebView, so followed links stay inside the page.
		assertTrue(client.shouldOverrideUrlLoading(w, link));
		assertEquals(link, shadowOf(w).getLastLoadedUrl());
		// The share still names WEB, not the link followed just before, so the text comes from the
		// page config rather than the current URL.
		d.share();
		event(d.events(), "text=\"Have a look at this page: " + WEB + "\"");

		d.tap("Html");
		// The html type uses loadDataWithBaseURL with the content as data, and its share text is
		// that raw HTML.
		assertEquals("<h1>Hola</h1>", shadowOf(webView(d)).getLastLoadDataWithBaseURL().data);
		d.share();
		event(d.events(), "text=\"<h1>Hola</h1>\"");
	}

	@Test
	public void pdfLoadsTheViewerForTheFileAndSharesIt() {
		String pdf = "http://localhost:18089/pdf/revista-marzo.pdf";
		AppDriver d = AppDriver.launch(config(page("1", "Revista", "pdf", "{\"name\":\"Revista de marzo\",\"url\":\"" + pdf + "\"}")));
		// The file URL is percent-encoded into the viewer's url parameter, for example ':' becomes
		// %3A and '/' becomes %2F.
		String viewer = "https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Flocalhost%3A18089%2Fpdf%2Frevista-marzo.pdf";
		assertEquals(viewer, shadowOf(webView(d)).getLastLoadedUrl());
		d.share();
		// The share quotes the document name and links the viewer address, not the bare PDF URL.
		event(d.events(), "subject=\"A document from Sigue En Linea\" text=\"Read \"Revista de marzo\": " + viewer + "\"");
	}

	@Test
	public void biographyShowsOneRowPerFilledFieldAndSharesIt() {
		AppDriver d = AppDriver.launch(config(page("1", "Bio", "biography", "{\"name\":\"Lucía Ortega\",\"image\":\"http://localhost:18089/img/bio.png\","
				+ "\"birthday\":\"\",\"prof\":\"Periodista\",\"collaborations\":\"Radio Norte\",\"like\":\"La radio\",\"phrases\":\"\"}")));
		// The name goes to its own view rather than to a data row.
		assertEquals("Lucía Ortega", text(d.activity().getWindow().getDecorView(), R.id.biography_name));
		ViewGroup rows = (ViewGroup) d.activity().findViewById(R.id.biography_data);
		// birthday and phrases are empty, and name and image are not rows, so only prof,
		// collaborations and like give rows: three.
		assertEquals(3, rows.getChildCount());
		// Pairs of title then content; row i is checked against want[2i] and want[2i+1].
		String[] want = { "Career", "Periodista", "Collaborations", "Radio Norte", "Likes", "La radio" };
		for (int i = 0; i < 3; i++) {
			assertEquals(want[2 * i], text(rows.getChildAt(i), R.id.biography_row_title));
			assertEquals(want[2 * i + 1], text(rows.getChildAt(i), R.id.biography_row_content));
		}
		d.share();
		event(d.events(), "subject=\"Biography of Lucía Ortega\" text=\"Read the biography of Lucía Ortega in the Sigue En Linea app: https://app.example/d/7\"");
	}

	@Test
	public void contactsListTheFilledFieldsAndEachTapOpensItsApp() {
		AppDriver d = AppDriver.launch(config(page("1", "Contacto", "contacts",
				"{\"name\":\"Redacción\",\"info\":\"De 9 a 18\",\"address\":\"Calle Mayor 12\",\"cp\":\"37002\",\"city\":\"Salamanca\","
						+ "\"state\":\"CyL\",\"mobile\":\"+34923000000\",\"mail\":\"r@sel.example\",\"twitter\":\"sigueenlinea\","
						+ "\"facebook\":\"sigueenlinea\",\"theme\":\"contact1\"},"
						+ "{\"name\":\"Publicidad\",\"mail\":\"p@sel.example\",\"twitter\":\"http://twitter.com/sel_pub\","
						+ "\"facebook\":\"https://www.facebook.com/sel\",\"theme\":\"contact2\"}")));
		ViewGroup rows = (ViewGroup) d.activity().findViewById(R.id.contact_data);
		// The first contact fills address, mobile, mail, twitter and facebook, giving five rows;
		// info and theme add none here.
		assertEquals(5, rows.getChildCount());
		// The address row joins the street with a second line of postcode, city and state.
		assertEquals("Calle Mayor 12\n37002 Salamanca CyL", text(rows.getChildAt(0), R.id.contact_row_content));
		// Reading the events empties the list, so the next check sees only what the tap caused.
		d.events();
		d.tap("Calle Mayor 12");
		// The maps query joins address, city and state with '+', leaving out the postcode.
		event(d.events(), "view https://maps.google.es/maps?q=Calle+Mayor+12+Salamanca+CyL");
		// With telephony off, tapping the number records no event at all.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		d.tap("+34923000000");
		assertEquals(0, d.events().size());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		d.tap("+34923000000");
		event(d.events(), "dial tel:+34923000000");
		d.tap("r@sel.example");
		event(d.events(), "send type=plain/text to=[r@sel.example]");
		// The bare twitter handle is shown with '@' and opened as a profile URL. The bare facebook
		// handle is shown as is and expanded the same way.
		d.tap("@sigueenlinea");
		event(d.events(), "view http://twitter.com/sigueenlinea");
		d.tap("sigueenlinea");
		event(d.events(), "view http://facebook.com/sigueenlinea");
		d.share();
		event(d.events(), "subject=\"Contact Redacción\"");

		// The second contact's rows are split across two containers: one row in contact_data and
		// two in contact_data_2.
		d.tap("Publicidad");
		assertEquals(1, ((ViewGroup) d.activity().findViewById(R.id.contact_data)).getChildCount());
		assertEquals(2, ((ViewGroup) d.activity().findViewById(R.id.contact_data_2)).getChildCount());
		// Values that are already full URLs are opened unchanged, without the handle expansion.
		d.tap("http://twitter.com/sel_pub");
		event(d.events(), "view http://twitter.com/sel_pub");
		d.tap("https://www.facebook.com/sel");
		event(d.events(), "view https://www.facebook.com/sel");
	}
}
