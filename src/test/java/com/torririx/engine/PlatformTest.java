/*
 * Exercises Platform's services on a launched EngineView with its surface created and the log
 * cleared: asset data, user paths, locale, URL opening, texture names chosen by quality, the sound
 * pool and the music player. Sound and music state is checked through Platform's private static
 * fields mSPpool and mMPlayer, read by reflection. Each test starts from a fresh launch made in
 * the set-up method.
 */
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
import android.media.SoundPool;
import android.net.Uri;
import android.webkit.WebView;

import com.norverel.home.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The About dialog and the services the engine calls on Platform. */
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
		assertEquals(activity.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		WebView page = (WebView) shadowOf(dialog).getView();
		// The dialog's page is loaded from the raw about resource by URL.
		assertEquals("file:///android_res/raw/about.html", shadowOf(page).getLastLoadedUrl());
		// The "\\A" delimiter makes the whole stream a single token.
		String about = new Scanner(activity.getResources().openRawResource(R.raw.about)).useDelimiter("\\A").next();
		assertTrue(about.contains(activity.getString(R.string.app_name)));
	}

	@Test
	public void dataUserPathLocaleAndUrls() {
		// Asset data comes back as raw bytes, or null for a missing file.
		assertArrayEquals("hello".getBytes(), Platform.getData("data.txt"));
		assertNull(Platform.getData("missing.txt"));
		assertEquals(new File(activity.getFilesDir(), "save.dat").toString(), Platform.getUserDataPath("save.dat"));
		// Only the language part of the default locale is returned.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", Platform.getLocale());

		Platform.openURL("https://example.org/home");
		// The view intent is started from the application context, so it is recorded there.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/home"), view.getData());
	}

	@Test
	public void texturesPreferWebpThenJngAndFallBackFromQuarterToHalf() {
		// At quality 0 a name becomes .webp if that file exists, else .jng, else stays .png.
		Platform.onSettingsChanged(0);
		assertEquals("a.webp", Platform.resolveTextureName("a.png"));
		assertEquals("b.jng", Platform.resolveTextureName("b.png"));
		assertEquals("c.png", Platform.resolveTextureName("c.png"));
		// At quality 2 "b" has no quarter file and falls back to its "@h" version; "c" has no
		// variant and keeps its name.
		Platform.onSettingsChanged(2);
		assertEquals("b@h.jng", Platform.resolveTextureName("b.png"));
		assertEquals("c.png", Platform.resolveTextureName("c.png"));
	}

	@Test
	public void soundsLoopStopCountDownOneShotsAndDestroy() throws Exception {
		// A missing sound file gives -1 as its id.
		assertEquals(-1, Platform.createSound("missing.ogg"));
		int id = Platform.createSound("s.ogg");
		Platform.setSoundVolume(0.5f);
		Platform.playSound(id, true);
		assertTrue(Platform.isPlaying(id));
		SoundPool pool = ReflectionHelpers.getStaticField(Platform.class, "mSPpool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		// Playback lists sound id, left and right volume, priority, loop count and rate; a loop
		// count of -1 repeats forever, and the 0.5 sound volume goes to both channels.
		assertEquals(new ShadowSoundPool.Playback(id, 0.5f, 0.5f, 1, -1, 1.0f), played.get(0));
		Platform.setVolume(id, 0.25f);
		Platform.stopSound(id);
		assertFalse(Platform.isPlaying(id));

		Platform.playSound(id, false);
		int frames = 0;
		// Each pass sleeps 40 ms, yet at least 30 frames are needed, so each frame counts at most
		// about 33 ms off the one-shot; the cap of 60 frames ends the loop if it never stops.
		while (Platform.isPlaying(id) && frames < 60) {
			Thread.sleep(40);
			Host.frame(activity);
			++frames;
		}
		assertFalse(Platform.isPlaying(id));
		assertTrue("counted down in frames of at most 33 ms: " + frames, frames >= 30);

		Platform.playSound(id, true);
		// Destroying a looping sound also stops it.
		Platform.destroySound(id);
		assertFalse(Platform.isPlaying(id));
	}

	@Test
	public void musicStartsPausesResumesAndStops() {
		// Gives the shadow player data for every source, as the launch does not.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertFalse(Platform.startMusic("missing.ogg", true));
		Platform.setMusicVolume(0.5f);
		// The music volume set beforehand is applied to the new player.
		assertTrue(Platform.startMusic("m.ogg", false));
		MediaPlayer player = ReflectionHelpers.getStaticField(Platform.class, "mMPlayer");
		assertFalse(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		// Starting again reuses the same player object, which now loops.
		assertTrue(Platform.startMusic("m.ogg", true));
		assertTrue(player.isLooping());
		Platform.setMusicVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		// pauseMusic(true) pauses the music and pauseMusic(false) resumes it.
		Platform.pauseMusic(true);
		assertFalse(Platform.isMusicPlaying());
		Platform.pauseMusic(false);
		assertTrue(Platform.isMusicPlaying());
		Platform.stopMusic();
		assertFalse(Platform.isMusicPlaying());
	}
}
