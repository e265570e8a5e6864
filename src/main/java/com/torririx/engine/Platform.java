/*
 * Bridges an Android app to the native library "game", forwarding rendering, resizing, restore,
 * touch and accelerometer calls to native methods, plus static helpers for assets, paths, locale,
 * URLs, texture names, sound effects and music. Everything is static: setup must store the asset
 * manager and context before getData, getUserDataPath, createSound or startMusic are used.
 * m_isInited, set only from Init's result, gates the native Render, Resize and Restore calls.
 * render also advances the sound pool's one-shot timers each frame. onPause and onResume pause and
 * resume both the sound pool and the music player.
 */
package com.torririx.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public final class Platform
{
	static
	{
		// Runs when the class is first initialized, so the native methods are bound before any of
		// them can be called.
		System.loadLibrary("game");// Load the library
	}
	
	public static GL10 mGL;// The opengl context

	private static AssetManager m_am = null;// The asset manager
	private static Context m_ctx = null;// The real activity or service;
	private static boolean m_isInited = false;// Engine state

	/**
	 * Action codes passed to native Touch; they match MotionEvent's ACTION_DOWN, UP, MOVE and
	 * CANCEL values.
	 */
	private static final int ACTION_DOWN = 0;
	private static final int ACTION_UP = 1;
	private static final int ACTION_MOVE = 2;
	private static final int ACTION_CANCEL = 3;

	private native static boolean Init();
	private native static void Done();
	private native static void Render();
	private native static void Resize(int width, int height);
	private native static void Restore();
	private native static void Touch(int x, int y, int action, int id);
	private native static void Accel(float x, float y, float z);
	
	/**
	 * mainActivity is accepted but not stored.
	 */
	public static void setup(AssetManager am, Context ctx, Activity mainActivity) {
		m_am = am;
		m_ctx = ctx;
	}

	/**
	 * A call while already initialized only restores native state; if Init returns false, render,
	 * onResize and restore stay no-ops until a later init succeeds.
	 */
	public static synchronized void init()
	{
		if (m_isInited) {
			restore();
		} else {
			m_isInited = Init();
		}		
	}

	public static synchronized void release()
	{
		if (m_isInited)
		{
			// Clearing the flag afterwards makes the next init call Init again rather than
			// Restore.
			Done();
			stopMusic();
			m_isInited = false;
		}	
	}


	public static synchronized void render()
	{	
		if (m_isInited)
		{
			// Timers advance before each Render, so one-shot sounds are tracked in frames.
			if (mSPpool != null)
				mSPpool.update();
			Render();
		}
	}
	
	private static void restore() {
		if (m_isInited)
			Restore();
	}
	
	public static void onSettingsChanged(int q) {
		setQuality(q);
	}
	
	private static int m_texQuality = 0;
	/**
	 * Restore runs only on a real change while initialized; m_texQuality picks the suffix that
	 * resolveTextureName tries.
	 */
	public static synchronized void setQuality(int q) {
		if (m_texQuality != q) {
			m_texQuality = q;
			if (m_isInited)
				restore();
		}
	}
	
	public static synchronized void onResize(GL10 gl, int w, int h) {
		if (m_isInited)
			Resize(w, h);
	}

	public static void onTouch(int x, int y, int action, int pid) {
		// Secondary-finger down and up events become plain down and up, with pid telling the
		// fingers apart; other actions pass unchanged.
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			action = ACTION_DOWN;
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			action = ACTION_UP;
		}
		Touch(x, y, action, pid);
	}
	
	public static void onAccel(float x, float y, float z) {
		// All three axes are negated before reaching native code.
		Accel(-x, -y, -z);
	}
	
	/*
	 *  Helper routines
	 */
	
	public static AssetManager getAManager() {
		return m_am;
	}
	
	public static Context getContext() {
		return m_ctx;
	}

	/**
	 * Reads the whole asset in 1 KB chunks; returns null when there is no asset manager or the
	 * read throws.
	 */
	public static byte[] getData(String f) {
		byte[] data = null;
		if (m_am == null) {
			Log.e("PD", "Asset Manager is not accessible!");
		} else {
			try (InputStream is = m_am.open(f)) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				data = os.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public static String getUserDataPath(String f) {
		String path = null;
		if (m_ctx == null) {
			Log.e("PB", "Context is not accessible!");
		} else {
			// Only builds a path under the app's files directory; no file is created.
			File file = new File(m_ctx.getFilesDir().toString(), f);
			path = file.toString();
		}
		return path;
	}
	
	public static String getLocale() {
		return Locale.getDefault().getLanguage();
	}

	public static void openURL(String url)
	{
		// m_ctx is the application context, which starts activities only in a new task.
		m_ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static List<String> mapList = null;
	private static boolean checkIfInAssets(String fileName) {
		if (mapList == null) {
			try {
				// Top-level asset names are listed once and cached for every later lookup.
				mapList = Arrays.asList(m_am.list(""));
			} catch (IOException e) {}
		}
		return mapList.contains(fileName);
	}

	public static String resolveTextureName(String f) {
		String ph = f.replace(".png", ".webp");
		if (checkIfInAssets(ph)) {
			f = ph;
		} else {
			ph = f.replace(".png", ".jng");
			if (checkIfInAssets(ph)) {
				f = ph;
			}
		}
		switch (m_texQuality) {
		default: return f;
		case 1:
			ph = f.replace(".", "@h.");
			if (checkIfInAssets(ph)) {
				return ph;
			}
			return f;
		case 2:
			ph = f.replace(".", "@q.");
			if (checkIfInAssets(ph)) {
				return ph;
			}
			// Fall back to the "@h" variant
			ph = f.replace(".", "@h.");
			if (checkIfInAssets(ph)) {
				return ph;
			}
			return f;
		}
	}
	
	
	/*
	 * Sound routines
	 */
	
	private static class SoundPoolEx extends SoundPool {
		/**
		 * mLooped maps a sound ID to its looping stream ID; mSingle maps a sound ID to
		 * milliseconds left (from 1000) during which a one-shot counts as playing.
		 */
		private SparseIntArray mLooped = new SparseIntArray();
		private SparseIntArray mSingle = new SparseIntArray();
		
		public SoundPoolEx(int maxStreams, int streamType, int srcQuality) {
			super(maxStreams, streamType, srcQuality);
			mLastTickTime = System.currentTimeMillis();
		}
		/**
		 * Stops any earlier loop of the same sound, then retries a zero (failed) stream ID up to
		 * 10 times, 50 ms apart, blocking the caller for up to about half a second.
		 */
		public boolean play (int soundID, float volume, int priority, boolean loop) { 
			// Stop looped sound if already playing
			int id = mLooped.get(soundID);
			if (id != 0) {
				stop(id);
				mLooped.removeAt(mLooped.indexOfKey(soundID));
			}
			int delay = 0;
			int tries = 10;
			do {
				id = play(soundID, volume, volume, priority, loop ? -1 : 0, 1.0f);
				if (id != 0) {
					break;
				}
				SystemClock.sleep(50);
			} while (++delay < tries);
			if (id != 0) {
				if (loop) {
					mLooped.append(soundID, id);
				} else {
					mSingle.append(soundID, 1000);
				}
				return true;
			} else {
				return false;
			}
		}
		public void stopLooped(int soundID) {
			int id = mLooped.get(soundID);
			if (id != 0) {
				stop(id);
				mLooped.removeAt(mLooped.indexOfKey(soundID));
			}
		}
		/**
		 * Only looped sounds change volume; one-shots keep their starting volume.
		 */
		@Override
		public void setVolume(int soundID, float vol) {
			int id = mLooped.get(soundID);
			if (id != 0) {
				setVolume(id, vol, vol);
			}
		}
		public boolean isPlaying(int soundID) {
			return (mLooped.get(soundID) != 0 || mSingle.get(soundID) != 0);
		}
		void update() {
			long time = System.currentTimeMillis();
			// Limit delta to max 33 ms (~30fps)
			int delta = (time - mLastTickTime > 33) ? 33 : (int)(time - mLastTickTime);
			mLastTickTime = time;
			// The index advances only when an entry is kept, because removeAt shifts later entries
			// down.
			for (int i = 0; i != mSingle.size(); ) {
				int at = mSingle.valueAt(i);
				at -= delta;
				if (at <= 0) {
					mSingle.removeAt(i);
				} else {
					mSingle.put(mSingle.keyAt(i), at);
					++i;
				}
			}
		}
		/**
		 * Static, so shared by every instance; createSound makes only one pool.
		 */
		private static long mLastTickTime;
	};
	
	private static final int sPriority = 1;
	private static SoundPoolEx mSPpool = null;

	/**
	 * Creates the pool lazily with 32 streams; returns SoundPool's sample ID, which playSound,
	 * stopSound and the other sound calls take as their key, or -1 if the asset cannot be opened.
	 */
	public static int createSound(String f)	{
		if (mSPpool == null)
			mSPpool = new SoundPoolEx(32, AudioManager.STREAM_MUSIC, 0); 

		int id = 0;
		AssetFileDescriptor afd;
		try {
		    afd = m_am.openFd(f);
			id = mSPpool.load(afd, sPriority);
			afd.close();
		} catch (IOException e) {
			id = -1;
			e.printStackTrace();
		}
		return id;
	}

	public static void playSound(int id, boolean repeat) {
		if (mSPpool != null)
			mSPpool.play(id, mSndVol, sPriority, repeat);
	}
		
	public static void stopSound(int id)
	{
		if (mSPpool != null)
			mSPpool.stopLooped(id);	
	}
	
	public static void setVolume(int id, float volume) {
		if (mSPpool != null)
			mSPpool.setVolume(id, volume);
	}	
	
	public static boolean isPlaying(int id) {
		return (mSPpool != null && mSPpool.isPlaying(id));
	}	
	
	public static void destroySound(int id) {
		if (mSPpool != null) {
			// Stops a running loop before unloading; a one-shot's timer entry stays until it runs
			// out.
			mSPpool.stopLooped(id);
			mSPpool.unload(id);
		}
	}
	
	private static float mSndVol = 1.0f;
	public static void setSoundVolume(float nvol) {
		mSndVol = nvol;
	}
	
	/*
	 * Music routines
	 */
	
	private static float mMscVol = 1.0f;
	private static MediaPlayer mMPlayer = null;
	
	/**
	 * Reuses one MediaPlayer; stop and reset return it to idle so setDataSource is allowed.
	 * prepare runs synchronously and m sets looping; returns false on IOException.
	 */
	public static boolean startMusic(String f, boolean m) {
		if (mMPlayer == null) {
			mMPlayer = new MediaPlayer();
		}
		try {
			mMPlayer.stop();
			mMPlayer.reset();
			try (AssetFileDescriptor afd = m_am.openFd(f)) {
				mMPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mMPlayer.prepare();
				mMPlayer.setLooping(m);
				mMPlayer.setVolume(mMscVol, mMscVol);
				mMPlayer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	public static void stopMusic() {
		if (mMPlayer != null) {
			mMPlayer.stop();
		}
	}

	/**
	 * Set by onPause when music was playing, so isMusicPlaying still reports true and onResume
	 * knows to restart it.
	 */
	static boolean s_music_should_resume = false;
	public static boolean isMusicPlaying() {
		return (mMPlayer != null && (mMPlayer.isPlaying() || s_music_should_resume));
	}

	/**
	 * true pauses, false starts the current track again.
	 */
	public static void pauseMusic(boolean b) {
		if (mMPlayer != null) {
			if (b)
				mMPlayer.pause();
			else
				mMPlayer.start();
		}
	}
	
	public static void setMusicVolume(float v) {
		mMscVol = v;
		if (mMPlayer != null)
			mMPlayer.setVolume(v, v);
	}

	/**
	 * App lifecycle events
	 */
	public static void onResume() {
		if (mSPpool != null)
			mSPpool.autoResume();
		if (mMPlayer != null) {
			if (s_music_should_resume)
				mMPlayer.start();
			s_music_should_resume = false;
		}
	}
	public static void onPause() {
		// stop sound pool
		if (mSPpool != null)
			mSPpool.autoPause();
		// stop music
		if (mMPlayer != null) {
			// Cleared first so a track that was already paused is not restarted by onResume.
			s_music_should_resume = false;
			if (mMPlayer.isPlaying()) {
				s_music_should_resume = true;
				mMPlayer.pause();
			}
		}
	}
}
