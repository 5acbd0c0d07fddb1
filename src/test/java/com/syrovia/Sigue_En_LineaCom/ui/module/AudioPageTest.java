package com.syrovia.Sigue_En_LineaCom.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The audio page against the stand-in iTunes and SoundCloud, on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPageTest {

	static final String S = "http://localhost:18089/";
	static final String CHARROS = row("Charros", "itunes:artist", "audio1", S + "itunes/lookup?id=909253&entity=song");
	static final String CARTAS = row("Cartas", "itunes:album", "audio3", S + "itunes/lookup?id=1101&entity=song");
	static final String RADIO = row("Radio", "soundcloud:artist", "audio2", S + "soundcloud/users/3207/tracks.json?client_id=k");
	static final String PREVIEW = "http://localhost:18089/itunes/preview/";

	static String row(String name, String source, String theme, String url) {
		return "{\"name\":\"" + name + "\",\"source\":\"" + source + "\",\"theme\":\"" + theme + "\",\"url\":\"" + url + "\"}";
	}

	/** An app with one audio page holding the given source rows. */
	static String config(String... rows) {
		return "{\"app\":{\"navigation\":\"nav_bottom\",\"color_background\":\"#FFFFFF\",\"color_heading\":\"#FFFFFF\","
				+ "\"color_secondary\":\"#333333\",\"color_main\":\"#1E5AA8\",\"color_text\":\"#000000\",\"splash_image\":\"A\","
				+ "\"id\":\"7\",\"name\":\"Preview App\",\"category\":\"news\",\"clsid\":\"preview-1\","
				+ "\"date_updated\":\"2026-01-01 10:00:00\"},\"pages\":[{\"page\":\"1\",\"name\":\"Music\",\"data_type\":\"audio\","
				+ "\"data_type_clsid\":\"a\",\"data\":[" + String.join(",", rows) + "]}]}";
	}

	/** The driver, and every event it reported so far. */
	AppDriver d;
	final List<String> seen = new ArrayList<String>();

	void launch(String... rows) {
		d = AppDriver.launch(config(rows));
	}

	View waitFor(String text) {
		long end = System.currentTimeMillis() + 30000;
		while (d.find(text) == null && System.currentTimeMillis() < end)
			d.waitMs(200);
		assertNotNull("shown: " + text + "\n" + d.dump(), d.find(text));
		return d.find(text);
	}

	/** Waits until an event starting with the prefix has been reported. */
	void waitEvent(String prefix) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			seen.addAll(d.events());
			for (String e : seen)
				if (e.startsWith(prefix))
					return;
			d.waitMs(100);
		}
		throw new AssertionError("no event " + prefix + " in " + seen);
	}

	void tapAndWait(String view, String eventPrefix) {
		seen.addAll(d.events());
		seen.clear();
		d.tap(view);
		waitEvent(eventPrefix);
	}

	/** The list row (or detail) holding the shown text. */
	View rowOf(String text) {
		View v = waitFor(text);
		while (!(v.getParent() instanceof android.widget.AdapterView))
			v = (View) v.getParent();
		return v;
	}

	/** Whether the play button (or the one inside the row) shows the pause image. */
	static boolean showsPause(View v) {
		ImageView play = (ImageView) (v instanceof ImageView ? v : v.findViewById(R.id.audio_control_play));
		return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.audio_pause;
	}

	static boolean imageLoaded(View row) {
		return row.findViewById(R.id.row_camera).getVisibility() != View.VISIBLE;
	}

	/* The notification shade */

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The texts of the one notification shown, or null when none is. */
	static String notificationText() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		if (all.isEmpty())
			return null;
		assertEquals(1, all.size());
		View v = all.get(0).contentView.apply(RuntimeEnvironment.getApplication(), null);
		return ((TextView) v.findViewById(R.id.notification_title)).getText() + " / "
				+ ((TextView) v.findViewById(R.id.notification_message)).getText();
	}

	String text(String id) {
		return ((TextView) d.find(id)).getText().toString();
	}

	/* Jobs */

	@Test
	public void listShowsNumberTitleTextAndArtworkWithTheAvatarForTracksWithout() {
		launch(CARTAS, RADIO);
		rowOf("#01 Cartas al Viento");
		assertNotNull(d.find("#03 Despacio"));
		d.tap("Radio");
		View noArtwork = rowOf("Entrevista: el mercado");
		assertNotNull(d.find("Hablamos con los comerciantes del mercado central."));
		assertNull("audio2 rows carry no number", d.find("#01"));
		long end = System.currentTimeMillis() + 15000;
		while (!(imageLoaded(noArtwork) && imageLoaded(rowOf("Boletín de la mañana"))) && System.currentTimeMillis() < end)
			d.waitMs(200);
		assertTrue("the artist's avatar stands in for a track without artwork", imageLoaded(noArtwork));
		assertTrue(imageLoaded(rowOf("Boletín de la mañana")));
	}

	@Test
	public void playFromARowThenPauseOnTheSameRowThenStop() {
		launch(CHARROS);
		View row = rowOf("#01 Camino Real");
		assertNotNull(d.find("Camino Real by Los Charros"));
		tapAndWait("audio_control_play", "media STARTED: " + PREVIEW + "100101.wav");
		assertTrue(showsPause(row));
		assertEquals("Camino Real / Playing", notificationText());
		tapAndWait("audio_control_play", "media PAUSED: " + PREVIEW + "100101.wav");
		assertFalse(showsPause(row));
		tapAndWait("audio_control_play", "media STARTED");
		assertTrue(showsPause(row));
		tapAndWait("audio_control_stop", "media END: " + PREVIEW + "100101.wav");
		assertFalse(showsPause(row));
		assertNull(notificationText());
	}

	@Test
	public void notificationTogglesAndItsDismissalOrARingingPhoneStops() {
		launch(CHARROS);
		View row = rowOf("#01 Camino Real");
		tapAndWait("audio_control_play", "media STARTED");
		assertEquals("Camino Real / Playing", notificationText());
		d.notification(true);
		waitEvent("media PAUSED");
		assertEquals("Camino Real / Paused", notificationText());
		assertFalse(showsPause(row));
		d.notification(true);
		assertEquals("Camino Real / Playing", notificationText());
		assertTrue(showsPause(row));
		seen.clear();
		d.notification(false);
		waitEvent("media STOPPED: " + PREVIEW + "100101.wav");
		assertFalse(showsPause(row));

		View second = rowOf("#02 Luna de Salamanca");
		((View) second.findViewById(R.id.audio_control_play)).performClick();
		waitEvent("media STARTED: " + PREVIEW + "100102.wav");
		seen.clear();
		d.ring();
		waitEvent("media STOPPED: " + PREVIEW + "100102.wav");
		assertEquals("Luna de Salamanca / Paused", notificationText());
		assertFalse(showsPause(second));
	}

	@Test
	public void notificationTapAfterARingPlaysTheTrackAgain() {
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE"); // as a device's player
		try {
			launch(CHARROS);
			View row = rowOf("#01 Camino Real");
			tapAndWait("audio_control_play", "media STARTED");
			d.ring();
			d.events();
			seen.clear();
			d.notification(true);
			waitEvent("media STARTED: " + PREVIEW + "100101.wav");
			assertTrue(showsPause(row));
			assertEquals("Camino Real / Playing", notificationText());
			tapAndWait("audio_control_stop", "media END");
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	@Test
	public void rowOpensTheDetailWithCoverFlowControlsBuyLinkAndCoverPictures() {
		launch(RADIO);
		waitFor("Resumen semanal");
		d.row(2);
		waitFor("track_title");
		assertEquals("Resumen semanal", text("track_title"));
		assertEquals("Lo más leído de la semana.", text("track_text"));
		assertEquals("#03", text("track_number"));
		assertEquals("10:42", text("audio_duration"));
		tapAndWait("itunes_available", "view http://www.sigueenlinea.com/tienda/resumen-semanal");
		String stream = "http://localhost:18089/soundcloud/tracks/5003/stream?client_id=";
		tapAndWait("audio_control_play", "media STARTED: " + stream);
		assertTrue(showsPause(d.find("audio_control_play")));
		tapAndWait("audio_control_play", "media PAUSED: " + stream);
		tapAndWait("audio_control_stop", "media END: " + stream);

		d.swipe(false, "audio_coverflow");
		assertEquals("Entrevista: el mercado", text("track_title"));
		assertEquals("#02", text("track_number"));
		assertEquals("22:05", text("audio_duration"));
		assertNull("no purchase link", d.find("itunes_available"));

		d.row(1);
		waitFor("Entrevista: el mercado");
		assertEquals(1, ((android.support.v4.view.ViewPager) d.find("photoGallery")).getCurrentItem());
		d.back();
		assertEquals("#02", text("track_number"));
	}

	@Test
	public void detailDurationIsTheSameInAHalfHourTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			launch(RADIO);
			waitFor("Resumen semanal");
			d.row(2);
			waitFor("track_title");
			assertEquals("10:42", text("audio_duration"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land-mdpi")
	public void onATabletARefreshKeepsTheTrackTheUserOpened() {
		launch(RADIO);
		waitFor("track_title");
		d.row(2);
		assertEquals("#03", text("track_number"));
		RssPageTest.pull(d, true);
		assertEquals("#03", text("track_number"));
	}

	@Test
	public void shareSendsTheAlbumName() {
		launch(CARTAS);
		waitFor("#01 Cartas al Viento");
		d.share();
		String share = d.events().toString();
		assertTrue(share, share.contains("subject=\"Album: Cartas\" text=\"Listen to the album Cartas in the Sigue En Linea app: "));
	}

	@Test
	public void shareSendsTheAlbumNameWhileAnArtistPageIsBuiltBesideIt() {
		d = AppDriver.launch(config(CARTAS, CHARROS).replace("nav_bottom", "nav_lateral"));
		waitFor("#01 Cartas al Viento");
		d.share();
		String share = d.events().toString();
		assertTrue(share, share.contains("subject=\"Album: Cartas\""));
	}

	/* Rules */

	@Test
	public void sourceNamesTheServiceAndTypeAndArtistUrlsGetSongs() {
		launch(row("Spot", "spotify:artist", "audio1", S + "itunes/lookup?id=909253&entity=song"),
				row("Vidal", "itunes:artist", "audio1", S + "itunes/lookup?id=909300"),
				row("Coro", "soundcloud", "audio2", S + "soundcloud/playlists/7701/tracks.json?client_id=k"));
		d.waitMs(1500);
		assertNull("an unknown service leaves the tab empty", d.find("row_title"));
		d.tap("Vidal");
		waitFor("#03 Despacio");
		d.share();
		assertTrue(d.events().toString().contains("subject=\"Music by Marta Vidal\""));
		d.tap("Coro");
		waitFor("Noche de Paz");
		d.share();
		assertTrue("one part falls back to SoundCloud artist", d.events().toString().contains("subject=\"Music by Coro Universitario\""));
	}

	@Test
	public void itunesDetailHasNoDurationBuysTheAlbumAndStreamsThePreview() {
		launch(row("Cartas", "itunes:album", "audio2", S + "itunes/lookup?id=1101&entity=song"));
		waitFor("Cartas al Viento");
		d.row(0);
		waitFor("track_title");
		assertEquals(View.INVISIBLE, ((View) d.find("track_title").getRootView().findViewById(R.id.audio_duration)).getVisibility());
		tapAndWait("itunes_available", "view https://itunes.apple.com/us/album/cartas/id1101?uo=4");
		tapAndWait("audio_control_play", "media STARTED: " + PREVIEW + "110101.wav");
	}

	@Test
	public void playingAnotherRowSwitchesTheStreamAndResetsTheFirstRow() {
		launch(CHARROS);
		View first = rowOf("#01 Camino Real"), second = rowOf("#02 Luna de Salamanca");
		tapAndWait("audio_control_play", "media STARTED: " + PREVIEW + "100101.wav");
		seen.clear();
		((View) second.findViewById(R.id.audio_control_play)).performClick();
		waitEvent("media STARTED: " + PREVIEW + "100102.wav");
		assertTrue(showsPause(second));
		assertFalse(showsPause(first));
		assertEquals("Luna de Salamanca / Playing", notificationText());
	}
}
