/*
 * Stand-in application for Robolectric runs (robolectric.properties names it): the app itself has
 * no Application class. It registers MediaStoreProvider under the "media" authority, where the
 * device has its media store.
 */
package com.ats.kxvideoplayer.stubs;

import android.app.Application;

import org.robolectric.Robolectric;

public class StandInApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
	}
}
