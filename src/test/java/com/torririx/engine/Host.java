package com.torririx.engine;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part that Robolectric lacks: the GL thread with a do-nothing GL10, and reading
 * the engine stand-in's "game" log.
 */
final class Host {
	private Host() {}

	/**
	 * Every call returns null. A GL10 method that returns a primitive would throw a
	 * NullPointerException, because null cannot be unboxed.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	static View glView(EngineView activity) {
		// Expects the GL view to be the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The renderer that the GL view handed to its GL thread. */
	static GLSurfaceView.Renderer renderer(EngineView activity) {
		// Reads GLSurfaceView's private field by reflection, so it relies on that field's name.
		return ReflectionHelpers.getField(glView(activity), "mRenderer");
	}

	/** Starts EngineView as Android does, with its GL surface created, and clears the log. */
	static ActivityController<EngineView> launch() {
		ActivityController<EngineView> controller = Robolectric.buildActivity(EngineView.class).setup();
		renderer(controller.get()).onSurfaceCreated(GL, null);
		// Drops the lines of the surface creation, so each test starts from an empty log.
		engine();
		return controller;
	}

	/** Draws one frame and returns what reached the engine since the last call. */
	static List<String> frame(EngineView activity) {
		renderer(activity).onDrawFrame(GL);
		return engine();
	}

	/** The engine stand-in's lines so far, and clears them. */
	static List<String> engine() {
		List<String> lines = new ArrayList<String>();
		// Only the "game" tag is returned, but clear() drops the logs of every tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			lines.add(item.msg);
		}
		ShadowLog.clear();
		return lines;
	}
}
