/*
 * Stand-in for the device's media scanner, as a Robolectric shadow of MediaScannerConnection
 * (robolectric.properties puts it in force in every run). scanFile looks each path up in the
 * media store (MediaStoreProvider here) and calls back with that video's content URI, or with null
 * for a path that the media store does not hold, as the scanner does for a file it cannot scan.
 */
package com.ats.kxvideoplayer.stubs;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		for (String path : paths) {
			Uri uri = null;
			try (Cursor c = context.getContentResolver().query(videos, new String[] {MediaStore.Video.Media._ID},
					MediaStore.Video.Media.DATA + " = ?", new String[] {path}, null)) {
				if (c.moveToFirst())
					uri = ContentUris.withAppendedId(videos, c.getLong(0));
			}
			if (callback != null)
				callback.onScanCompleted(path, uri);
		}
	}
}
