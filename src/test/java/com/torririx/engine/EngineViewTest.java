/*
 * Runs EngineView through Robolectric's activity lifecycle while the test itself calls the
 * renderer's callbacks in place of a GL thread, then reads what reached the engine from the "game"
 * log through Host. Setup registers an accelerometer with the shadow SensorManager and gives every
 * media source a duration before the activity is built. Host.frame and Host.engine both clear the
 * log, so each assertion sees only the lines written since the previous read. Touches, tilt and
 * posted commands are queued and reach the engine only when a frame is drawn.
 */
package com.torririx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norverel.home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** EngineView as Android starts it, with the test playing the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class EngineViewTest {
	private ActivityController<EngineView> controller;
	private EngineView activity;
	/**
	 * The renderer the GL view holds, read by reflection; every callback on it runs on the test
	 * thread.
	 */
	private GLSurfaceView.Renderer renderer;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void launch() {
		// The sensor is added before the activity is built, so the lifecycle that setup runs can
		// find an accelerometer to listen to.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		// Each media source reports a 1000 ms duration and no preparation delay, so the shadow
		// MediaPlayer has data for "m.ogg".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() runs create, start, postCreate, resume and visible in order, as Android would.
		controller = Robolectric.buildActivity(EngineView.class).setup();
		activity = controller.get();
		renderer = Host.renderer(activity);
	}

	@After
	public void end() {
		// Tests that already destroyed the activity are skipped here so it is not torn down twice.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Creates a 470 by 320 surface and draws one frame, which also drains the start-up lines so
	 * the log is empty afterwards.
	 */
	private void surface() {
		renderer.onSurfaceCreated(Host.GL, null);
		renderer.onSurfaceChanged(Host.GL, 470, 320);
		Host.frame(activity);
	}

	@Test
	public void launchInitialisesResizesAndRenders() {
		Window window = activity.getWindow();
		// FLAG_FULLSCREEN is one bit of the flags mask, so any nonzero AND means it is set.
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(Host.glView(activity).getKeepScreenOn());
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		// Platform holds the application context, not the activity itself.
		assertEquals(activity.getApplicationContext(), Platform.getContext());

		renderer.onSurfaceCreated(Host.GL, null);
		renderer.onSurfaceChanged(Host.GL, 470, 320);
		// Lines written during the surface callbacks stay in the log until the frame is read, so
		// all three arrive together in this order.
		assertEquals(Arrays.asList("Init", "Resize 470 320", "Render"), Host.frame(activity));
		controller.pause().stop().destroy();
		// Destroying the activity releases the engine, which logs "Done".
		assertEquals(Arrays.asList("Done"), Host.engine());
	}

	/**
	 * pointers is a flat list of triples (id, x, y); six ints give two pointers, and any leftover
	 * ints beyond a whole triple are ignored.
	 */
	private static MotionEvent touch(int action, int... pointers) {
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; ++i) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = pointers[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineAtTheNextFrameInOrder() {
		surface();
		View view = Host.glView(activity);
		// The pointer index sits above the action bits, so this marks the pointer at index 1 (id 5
		// below) as the one going down or up.
		int secondIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondIndex, 0, 10, 20, 5, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 5, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondIndex, 0, 11, 21, 5, 32, 42));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 13, 23));
		// Nothing reaches the engine before a frame is drawn.
		assertEquals(Arrays.asList(), Host.engine());
		// Each line is "Touch x y action id" with DOWN 0, UP 1, MOVE 2 and CANCEL 3; a pointer
		// down or up reports only the acting pointer as 0 or 1, while a move reports every
		// pointer.
		assertEquals(Arrays.asList("Touch 10 20 0 0", "Touch 30 40 0 5", "Touch 11 21 2 0", "Touch 31 41 2 5",
				"Touch 32 42 1 5", "Touch 12 22 1 0", "Touch 13 23 3 0", "Render"), Host.frame(activity));
	}

	@Test
	public void tiltReachesTheEngineNegatedAtTheNextFrame() {
		surface();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, 9.81f, -0.1f }).build());
		assertEquals(Arrays.asList(), Host.engine());
		// Each axis is negated and printed with two decimals: 0.5 becomes -0.50 and -0.1 becomes
		// 0.10.
		assertEquals(Arrays.asList("Accel -0.50 -9.81 0.10", "Render"), Host.frame(activity));
	}

	@Test
	public void postedCommandsRunInOrderOnTheDrawingThread() throws Exception {
		surface();
		List<String> ran = new ArrayList<String>();
		// Commands are posted from a second thread; join() makes sure both posts have finished
		// before the log is checked.
		Thread poster = new Thread(() -> {
			activity.postRunnable(() -> ran.add("first on " + Thread.currentThread().getName()));
			activity.postRunnable(() -> ran.add("second on " + Thread.currentThread().getName()));
		});
		poster.start();
		poster.join();
		// Posting alone runs nothing.
		assertEquals(Arrays.asList(), ran);

		// The commands run in posting order on whichever thread draws the frame, here the test
		// thread.
		renderer.onDrawFrame(Host.GL);
		String drawing = Thread.currentThread().getName();
		assertEquals(Arrays.asList("first on " + drawing, "second on " + drawing), ran);
	}

	@Test
	public void pauseAndResumeStopAndRestartSensorAndMusicAndSurfaceRestores() {
		surface();
		assertTrue(Platform.startMusic("m.ogg", true));
		// Platform's player is a private static field, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getStaticField(Platform.class, "mMPlayer");

		controller.pause();
		// The renderer is also the sensor listener, so pausing must unregister it.
		assertFalse(shadowOf(sensors).hasListener((android.hardware.SensorEventListener) renderer));
		assertFalse(player.isPlaying());
		// The lifecycle pause stops the player while Platform still reports music as playing, so
		// resuming starts it again.
		assertTrue(Platform.isMusicPlaying());

		controller.resume();
		assertTrue(shadowOf(sensors).hasListener((android.hardware.SensorEventListener) renderer));
		assertTrue(player.isPlaying());

		renderer.onSurfaceCreated(Host.GL, null);
		// Recreating the surface after the first one logs "Restore" instead of "Init".
		assertEquals(Arrays.asList("Restore"), Host.engine());
		// Two calls with the same setting give a single "Restore" line.
		Platform.onSettingsChanged(1);
		Platform.onSettingsChanged(1);
		assertEquals(Arrays.asList("Restore"), Host.engine());
	}

	@Test
	public void backAsksBeforeLeaving() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dlg_leave_title), shadowOf(dialog).getTitle().toString());
		// Dialog clicks post work to the main looper, so it is idled before checking the result.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configurationChangeKeepsLandscapeAndDestroyReleasesTheEngine() {
		surface();
		assertTrue(Platform.startMusic("m.ogg", true));
		MediaPlayer player = ReflectionHelpers.getStaticField(Platform.class, "mMPlayer");
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		// Turning the device to portrait still leaves landscape as the requested orientation.
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("Done"), Host.engine());
		// Destroy also stops the music player.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void qualityFollowsTheScreensShorterSide() {
		// Each screen pairs with the texture name expected for it: a shorter side of 800 dp keeps
		// the plain name, 501 dp gives "@h" and 500 dp gives "@q".
		String[] screens = { "w1280dp-h800dp", "w800dp-h501dp", "w800dp-h500dp" };
		String[] textures = { "a.webp", "a@h.webp", "a@q.webp" };
		for (int i = 0; i < screens.length; ++i) {
			RuntimeEnvironment.setQualifiers(screens[i] + "-mdpi");
			// A fresh activity is created after each qualifier change so it reads the new screen
			// size.
			Robolectric.buildActivity(EngineView.class).create();
			assertEquals(screens[i], textures[i], Platform.resolveTextureName("a.png"));
		}
	}
}
