/*
 * Robolectric tests for the map page. Each marker shows up in the driver's text dump as a findable
 * view, and the camera position appears as a "Camera:" line. CONFIG gives three map tabs: one with
 * two valid places and an invalid one, one with another place, and one with no usable position.
 * The tests check which markers appear, the camera centre, the info window and its geo intent, and
 * the share text, and they also call CustomInfoWindowAdapter directly. Waiting reuses
 * PhotosPageTest.waitFor's polling.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.CustomInfoWindowAdapter;

import java.util.List;

import host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map page: markers per page, the info window and its geo intent, share. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

	/** Three map tabs: "Mapa" (two places and one without a position), "Otro", "Vacío" (no valid position). */
	static final String CONFIG = RssPageTest.config(
			page("1", "Mapa", place("Oficina, Centro", "40.1", "-3.5", "Calle 1") + "," + place("Sin sitio", "x", "-3.5", "Nada")
					+ "," + place("Sur", "40.3", "-4.0", "Calle 2")),
			page("2", "Otro", place("Almacen", "41", "-4", "Poligono")),
			page("3", "Vacío", "{\"name\":\"Sin latitud\",\"longitude\":\"-3\"}," + place("Sin numeros", "", "", "Nada")));

	/**
	 * Fixes the data type to "map" for RssPageTest.page.
	 */
	static String page(String id, String name, String rows) {
		return RssPageTest.page(id, name, "map", rows);
	}

	/**
	 * Latitude and longitude are passed as strings, so values such as "x" or "" make a row with no
	 * usable position.
	 */
	static String place(String name, String lat, String lng, String desc) {
		return "{\"name\":\"" + name + "\",\"latitude\":\"" + lat + "\",\"longitude\":\"" + lng + "\",\"description\":\"" + desc + "\"}";
	}

	/** Launches with CONFIG and waits until the first map page shows its first marker row. */
	static AppDriver openFirstMap() {
		AppDriver d = AppDriver.launch(CONFIG);
		waitFor(d, "Oficina, Centro");
		return d;
	}

	/**
	 * Polls every 200 ms for up to 30 seconds, and fails with the dump if the text never appears.
	 */
	static View waitFor(AppDriver d, String text) {
		return PhotosPageTest.waitFor(d, text);
	}

	/**
	 * d.find accepts either shown text or a view id name, for example "map_marker_title".
	 */
	static String text(AppDriver d, String textOrId) {
		return ((TextView) d.find(textOrId)).getText().toString();
	}

	/** Whether an event holds wanted (the driver may print line breaks as \n). */
	static boolean hasEvent(List<String> events, String wanted) {
		for (String e : events)
			if (e.replace("\\n", "\n").contains(wanted))
				return true;
		return false;
	}

	@Test
	public void mapPageShowsOneMarkerPerPlaceOfThatPageAndFitsTheCamera() {
		AppDriver d = openFirstMap();
		// "Sin sitio" is dropped because its latitude "x" is not a number. "Almacen" belongs to
		// the "Otro" tab, so it is not shown either.
		assertNotNull(d.find("Sur"));
		assertNull("row without a position", d.find("Sin sitio"));
		assertNull("marker of another map page", d.find("Almacen"));
		// centre of the two places' bounds
		assertTrue(text(d, "Camera:"), text(d, "Camera:").startsWith("Camera: 40.2000, -3.7500, zoom"));
	}

	@Test
	public void tapOnMarkerShowsInfoWindowAndItsTapOpensThePlace() {
		AppDriver d = openFirstMap();
		d.tap("Oficina, Centro");
		// The comma in the marker title splits it into two lines.
		assertEquals("Oficina\nCentro", text(d, "map_marker_title"));
		assertEquals("Calle 1", text(d, "map_marker_snippet"));
		d.events();
		// The geo intent carries lat,lng plus the percent-encoded name: ", " becomes %2C%20.
		d.tap("map_marker_title");
		List<String> events = d.events();
		assertTrue(events.toString(), events.contains("view geo:40.1,-3.5?q=Oficina%2C%20Centro"));
	}

	@Test
	public void shareSendsThePlacesWithTheirMapLinks() {
		AppDriver d = openFirstMap();
		d.events();
		d.share();
		String subject = d.activity().getString(R.string.share_subject_map);
		List<String> events = d.events();
		// Each valid place is its name, a newline, a space and a maps link (spaces become '+', the
		// comma stays), then a blank line. "Sin sitio" is left out.
		assertTrue(events.toString(), hasEvent(events, "subject=\"" + subject + "\" text=\""
				+ "Oficina, Centro\n https://maps.google.es/maps?q=Oficina,+Centro&ll=40.1,-3.5\n\n"
				+ "Sur\n https://maps.google.es/maps?q=Sur&ll=40.3,-4.0\n\n\""));
	}

	@Test
	public void pageWithoutAnyValidPositionShowsNoMarkerAndKeepsTheCamera() {
		AppDriver d = openFirstMap();
		// Captured before switching tabs, so the test can later check that this fragment was
		// removed.
		Fragment map = ((FragmentActivity) d.activity()).getSupportFragmentManager().findFragmentById(R.id.mapfragment_container);
		d.tap("Vacío");
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 seconds until the first tab's markers are gone and the map container is
		// back, then 500 ms more for late updates.
		while ((d.find("Oficina, Centro") != null || d.find("mapfragment_container") == null) && System.currentTimeMillis() < end)
			d.waitMs(200);
		d.waitMs(500);
		String shown = d.dump();
		assertTrue(shown, shown.contains("mapfragment_container"));
		// Neither row of "Vacío" has both coordinates as numbers, so no marker and no camera line
		// appear.
		assertFalse(shown, shown.contains("Sin latitud") || shown.contains("Sin numeros") || shown.contains("Camera:"));
		assertFalse(d.activity().isFinishing());
		assertFalse("the last page's map leaves with it", map.isAdded());
	}

	@Test
	public void infoWindowPutsEachCommaPartOfTheTitleOnItsOwnLine() {
		// Called directly, without a map, to check the title splitting.
		CustomInfoWindowAdapter adapter = new CustomInfoWindowAdapter(RuntimeEnvironment.getApplication());
		// Spaces around each comma part are trimmed: " Plaza Mayor , 4,Salamanca" gives three
		// clean lines.
		View v = adapter.getInfoWindow(new Marker(new MarkerOptions().title(" Plaza Mayor , 4,Salamanca").snippet("Centro")));
		assertEquals("Plaza Mayor\n4\nSalamanca", ((TextView) v.findViewById(R.id.map_marker_title)).getText().toString());
		assertEquals("Centro", ((TextView) v.findViewById(R.id.map_marker_snippet)).getText().toString());
		// the same view shows the next marker; missing parts are blank
		v = adapter.getInfoWindow(new Marker(new MarkerOptions().title("Almacen")));
		assertEquals("Almacen", ((TextView) v.findViewById(R.id.map_marker_title)).getText().toString());
		assertEquals("", ((TextView) v.findViewById(R.id.map_marker_snippet)).getText().toString());
		// A marker with no title gives an empty title text.
		v = adapter.getInfoWindow(new Marker(new MarkerOptions()));
		assertEquals("", ((TextView) v.findViewById(R.id.map_marker_title)).getText().toString());
	}
}
