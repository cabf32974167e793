/*
 * Stand-in for the device's thumbnail loader, as a Robolectric shadow of
 * MediaStore.Video.Thumbnails (robolectric.properties puts it in force in every run): Robolectric's
 * image decoder cannot read the file that the media store hands over. getThumbnail asks the media
 * store (MediaStoreProvider here) for the video's thumbnail image and decodes it with the given
 * options; null where the video has none, as on the device.
 */
package com.ats.kxvideoplayer.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Video.Thumbnails.class)
public class ShadowVideoThumbnails {

	@Implementation
	protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
		try (AssetFileDescriptor image = cr.openTypedAssetFileDescriptor(
				ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId), "image/*", null);
				InputStream in = image.createInputStream()) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
