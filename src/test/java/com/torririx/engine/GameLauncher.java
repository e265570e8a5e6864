package com.torririx.engine;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs EngineView as Android would, plays the GL thread's part for a few frames, then
 * pauses and destroys it, printing what reached the engine stand-in. It only does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void start() {
		// In the first frame drawn, the lines from the surface calls come before Render.
		ActivityController<EngineView> controller = Robolectric.buildActivity(EngineView.class).setup();
		EngineView activity = controller.get();
		View view = Host.glView(activity);
		GLSurfaceView.Renderer renderer = Host.renderer(activity);
		renderer.onSurfaceCreated(Host.GL, null);
		renderer.onSurfaceChanged(Host.GL, view.getWidth(), view.getHeight());
		for (int frame = 0; frame < 3; ++frame) {
			renderer.onDrawFrame(Host.GL);
		}
		controller.pause().stop().destroy();
		// Prints every engine line since launch: Init, Resize with the view's size, three Render,
		// then Done.
		for (String line : Host.engine()) {
			System.out.println(line);
		}
	}
}
