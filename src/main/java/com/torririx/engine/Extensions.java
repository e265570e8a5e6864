/*
 * Shows an about dialog holding a WebView that loads a bundled raw HTML resource. It uses the
 * activity stored by setActivity and does nothing before that call.
 */
package com.torririx.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.norverel.home.R;

public class Extensions {
	private static Activity sActivity = null;

	public static void setActivity(Activity _activity) {
		sActivity = _activity;
	}

	public static void showAbout() {
		if (null != sActivity) {
			// The WebView and dialog are built on the UI thread, because showAbout may be called
			// from the GL thread.
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wv = new WebView(sActivity);
					wv.loadUrl("file:///android_res/raw/about.html");
					AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
					builder.setTitle(R.string.app_name);
					builder.setView(wv);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				}
			});
		}
	}
}
