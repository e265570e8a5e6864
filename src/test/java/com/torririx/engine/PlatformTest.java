package com.torririx.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import com.norverel.home.R;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 and 10: the About dialog and the services the engine calls on Platform. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private EngineView activity;

	@Before
	public void launch() {
		activity = Host.launch().get();
	}

	@Test
	public void aboutShowsTheRawAboutPageUnderTheAppName() {
		Extensions.showAbout();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		WebView page = (WebView) shadowOf(dialog).getView();
		assertEquals("file:///android_res/raw/about.html", shadowOf(page).getLastLoadedUrl());
		String about = new Scanner(activity.getResources().openRawResource(R.raw.about)).useDelimiter("\\A").next();
		assertTrue(about.contains(activity.getString(R.string.app_name)));
	}

	@Test
	public void dataUserPathLocaleAndUrls() {
		assertArrayEquals("hello".getBytes(), Platform.getData("data.txt"));
		assertNull(Platform.getData("missing.txt"));
		assertEquals(new File(activity.getFilesDir(), "save.dat").toString(), Platform.getUserDataPath("save.dat"));
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", Platform.getLocale());

		Platform.openURL("https://example.org/home");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/home"), view.getData());
	}

	@Test
	public void texturesPreferWebpThenJngAndFallBackFromQuarterToHalf() {
		Platform.onSettingsChanged(0);
		assertEquals("a.webp", Platform.resolveTextureName("a.png"));
		assertEquals("b.jng", Platform.resolveTextureName("b.png"));
		assertEquals("c.png", Platform.resolveTextureName("c.png"));
		Platform.onSettingsChanged(2);
		assertEquals("b@h.jng", Platform.resolveTextureName("b.png"));
	}

	@Test
	public void soundsLoopStopCountDownOneShotsAndDestroy() throws Exception {
		assertEquals(-1, Platform.createSound("missing.ogg"));
		int id = Platform.createSound("s.ogg");
		Platform.playSound(id, true);
		assertTrue(Platform.isPlaying(id));
		Platform.stopSound(id);
		assertFalse(Platform.isPlaying(id));

		Platform.playSound(id, false);
		int frames = 0;
		while (Platform.isPlaying(id) && frames < 60) {
			Thread.sleep(40);
			Host.frame(activity);
			++frames;
		}
		assertFalse(Platform.isPlaying(id));
		assertTrue("counted down in frames of at most 33 ms: " + frames, frames >= 30);

		Platform.playSound(id, true);
		Platform.destroySound(id);
		assertFalse(Platform.isPlaying(id));
	}

	@Test
	public void musicStartsPausesResumesAndStops() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertFalse(Platform.startMusic("missing.ogg", true));
		assertTrue(Platform.startMusic("m.ogg", true));
		MediaPlayer player = ReflectionHelpers.getStaticField(Platform.class, "mMPlayer");
		assertTrue(player.isLooping());
		Platform.setMusicVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		Platform.pauseMusic(true);
		assertFalse(Platform.isMusicPlaying());
		Platform.pauseMusic(false);
		assertTrue(Platform.isMusicPlaying());
		Platform.stopMusic();
		assertFalse(Platform.isMusicPlaying());
	}
}
