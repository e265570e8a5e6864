/*
 * A full-screen activity that hosts an OpenGL surface and hands input to the static Platform calls
 * on the GL thread. Touches, accelerometer readings and posted Runnables are queued in one locked
 * list by the UI-side callbacks. Each onDrawFrame drains that list in arrival order, then calls
 * Platform.render. Activity lifecycle calls flow through the view to the renderer, which registers
 * the sensor and calls Platform.onResume or onPause. onCreate must run first: it wires IAP,
 * Extensions and Platform to this activity and creates mGLView, which postRunnable uses.
 */
package com.torririx.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.norverel.home.R;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineView extends Activity {
	/* Engine data */
	class DAMNGLSurfaceView extends GLSurfaceView {
		public DAMNGLSurfaceView(Context context) {
			super(context);
			// Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			mRenderer = new DAMNRenderer(context);
			setRenderer(mRenderer);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Masking strips the pointer-index bits, so a second finger's down or up compares
			// equal to the ACTION_POINTER_* constants.
			int action = event.getActionMasked();
			// For secondary pointers, the action index picks the finger that changed. Its pointer
			// id is passed so the handler can follow that finger across later events.
			if (MotionEvent.ACTION_POINTER_DOWN == action || MotionEvent.ACTION_POINTER_UP == action) {
				int index = event.getActionIndex();
				mRenderer.onTouch((int)event.getX(index), (int)event.getY(index), action, event.getPointerId(index));
			}
			else if (action == MotionEvent.ACTION_DOWN ||
				action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_CANCEL)  {
				// A primary down, up or cancel always concerns pointer 0.
				mRenderer.onTouch((int)event.getX(0), (int)event.getY(0), action, event.getPointerId(0));
			} else if( MotionEvent.ACTION_MOVE == event.getActionMasked() ) {
				// One ACTION_MOVE carries every active pointer, so each one is queued with the
				// same move action.
				for( int index = 0; event.getPointerCount() != index; ++index ) {
					mRenderer.onTouch((int)event.getX(index), (int)event.getY(index), action, event.getPointerId(index));
				}
			}
			// Every event is consumed, even unmatched ones, so the rest of the gesture keeps being
			// delivered to this view.
			return true;
		}

		@Override
		public void onPause() {
			super.onPause();
			// The renderer's pause locks the renderer itself, so on the UI thread it waits for any
			// frame in progress to finish.
			mRenderer.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			mRenderer.onResume();
		}

		/**
		 * Queued, not run, so the Runnable executes on the GL thread at the start of the next
		 * frame.
		 */
		public void onRunnable(Runnable _cmd) {
			mRenderer.onRunnable(_cmd);
		}

		private DAMNRenderer mRenderer;
	}

	/**
	 * Implements the GLSurfaceView.Renderer interface to render the scene and draw the
	 * object using OPENGL 1.0
	 */
	static class DAMNRenderer implements GLSurfaceView.Renderer, SensorEventListener {
		public DAMNRenderer(Context _ctx) {
			// May be null; onResume and onPause check it before registering or unregistering.
			mSensorManager = (SensorManager) _ctx.getSystemService(Context.SENSOR_SERVICE);
		}

		public void onTouch(int _ix, int _iy, int _ac, int _id) {
			// UI-thread producers and the GL-thread drain in onDrawFrame share mEvents, so every
			// add holds its lock.
			synchronized(mEvents) {
				mEvents.add(new InputEvent(InputEvent.Type.touch, _ix, _iy, _ac, _id));
			}
		}

		/**
		 * Called from the view on each activity resume, and again from onSurfaceCreated once
		 * Platform.init has run.
		 */
		public void onResume() {
			synchronized(this) {
				// android specific
				if(null != mSensorManager) {
					mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
				}
				// cross platform
				Platform.onResume();
			}
		}

		public void onPause() {
			synchronized(this) {
				// android specific
				if(null != mSensorManager) {
					mSensorManager.unregisterListener(this);
				}
				// cross platform
				Platform.onPause();
			}
		}

		// SensorEventListener
		@Override
		public void onAccuracyChanged(Sensor r, int a) {}

		// SensorEventListener
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Guards against events from any other sensor type before reading three values.
			if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
				synchronized (mEvents) {
					// Copies the three axis values now instead of keeping the SensorEvent object.
					mEvents.add(new InputEvent(InputEvent.Type.accel,
							event.values[SensorManager.DATA_X],
							event.values[SensorManager.DATA_Y],
							event.values[SensorManager.DATA_Z]));
				}
			}
		}

		public void onRunnable(Runnable _cmd) {
			synchronized (mEvents) {
				mEvents.add(new InputEvent(_cmd));
			}
		}

		// GLSurfaceView.Renderer
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			synchronized(this) {
				// The GL handle is stored before init, because the Platform calls that follow run
				// against the new surface.
				Platform.mGL = gl;
				Platform.init();
				onResume();
			}
		}

		// GLSurfaceView.Renderer
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			// The viewport is set outside the lock. Only the Platform resize call needs to be
			// serialised with pause, resume and drawing.
			gl.glViewport(0, 0, w, h);
			synchronized (this) {
				Platform.onResize(gl, w, h);
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Holding the renderer lock through the drain and render keeps UI-thread onPause or
			// onResume from running in the middle of a frame.
			synchronized(this) {
				// Lock order is always renderer first, then mEvents. The producers take only
				// mEvents, so they block until the drain ends but never deadlock.
				synchronized (mEvents) {
					for(InputEvent e : mEvents) {
						if (InputEvent.Type.accel == e.type) {
							Platform.onAccel(e.fx, e.fy, e.fz);
						}
						else if (InputEvent.Type.touch == e.type) {
							Platform.onTouch(e.ix, e.iy, e.ac, e.id);
						}
						else if (InputEvent.Type.runnable == e.type) {
							e.cmd.run();
						}
					}
					// Cleared while still locked, so exactly the events just replayed are dropped
					// and none arriving meanwhile are lost.
					mEvents.clear();
				}
				Platform.render();
			}
		}

		private SensorManager mSensorManager;
		private LinkedList<InputEvent> mEvents = new LinkedList<InputEvent>();
		/**
		 * One tagged record for all three event kinds. Each constructor zeroes or nulls the fields
		 * its type does not use.
		 */
		private static class InputEvent {
			enum Type { touch, accel, runnable };
			public final Type type;

			public final int ix;
			public final int iy;
			public final int ac;
			public final int id;

			public final float fx;
			public final float fy;
			public final float fz;

			public final Runnable cmd;

			InputEvent(Type _type, float _fx, float _fy, float _fz) {
				type = _type;
				fx = _fx;
				fy = _fy;
				fz = _fz;
				ix = 0;
				iy = 0;
				ac = 0;
				id = 0;
				cmd = null;
			}

			InputEvent(Type _type, int _ix, int _iy, int _ac, int _id) {
				type = _type;
				ix = _ix;
				iy = _iy;
				ac = _ac;
				id = _id;
				fx = 0;
				fy = 0;
				fz = 0;
				cmd = null;
			}

			InputEvent(Runnable _cmd) {
				type = Type.runnable;
				ix = 0;
				iy = 0;
				ac = 0;
				id = 0;
				fx = 0;
				fy = 0;
				fz = 0;
				cmd = _cmd;
			}
		}
	}

	/* Activity data */
	private DAMNGLSurfaceView mGLView;

	// App Global methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// requestFeature has to come before setContentView, which is why the window is configured
		// first.
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		// Both helpers keep this activity in static fields. IAP also loads the saved purchase flag
		// here.
		IAP.setActivity(this);
		Extensions.setActivity(this);
		Platform.setup(getAssets(), getApplicationContext(), this);
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The shorter screen side picks the quality level. For example 1080 gives 0, 720 gives
			// 1, and 480 or exactly 500 gives 2, because the middle test is strictly greater than
			// 500.
			int min = Math.min(dm.heightPixels, dm.widthPixels);
			Platform.setQuality(min >= 800 ? 0 : (min > 500 ? 1 : 2));
		}
		mGLView = new DAMNGLSurfaceView(this);
		mGLView.setKeepScreenOn(true);
		setContentView(mGLView);
		// Lets the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the GL thread and renderer after the activity itself has paused.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Platform is released only when the activity is destroyed, not on pause.
		Platform.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Keep the screen in landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public void onBackPressed() {
		// Back opens a confirmation dialog. Only the positive button finishes the activity; cancel
		// just dismisses the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.dlg_leave_title)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at the result. Only results it does not consume
		// reach the superclass.
		if (!IAP.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Android -> NDK
	public void postRunnable(Runnable _cmd) {
		// The Runnable runs on the GL thread before the next Platform.render. This requires
		// mGLView, which onCreate creates.
		mGLView.onRunnable(_cmd);
	}
}
