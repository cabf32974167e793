/*
 * Stand-in for the device's media store: the "media" content provider, which Robolectric (the host
 * here) does not have. StandInApplication registers it in every Robolectric run. It keeps what is
 * inserted in an in-memory SQLite database and answers from it: the videos under
 * content://media/external/video/media (and .../media/<id>), their thumbnail rows under
 * content://media/external/video/thumbnails, and a video's thumbnail image, opened from the file
 * that its thumbnail row names.
 */
package com.ats.kxvideoplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

	private static final int VIDEOS = 1, VIDEO = 2, THUMBNAILS = 3;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI("media", "external/video/media", VIDEOS);
		URIS.addURI("media", "external/video/media/#", VIDEO);
		URIS.addURI("media", "external/video/thumbnails", THUMBNAILS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, "
						+ "date_added INTEGER, duration INTEGER, _size INTEGER)");
				db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, width INTEGER, height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		switch (URIS.match(uri)) {
			case VIDEOS:
			case VIDEO:
				return "video";
			case THUMBNAILS:
				return "thumbnails";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** .../media/<id> narrows the selection to that video. */
	private static String where(Uri uri, String selection) {
		return URIS.match(uri) == VIDEO ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return URIS.match(uri) == VIDEO
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app never updates the media store");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A video's thumbnail image, as MediaStore.Video.Thumbnails.getThumbnail asks for it. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		if (URIS.match(uri) != VIDEO)
			throw new FileNotFoundException("No image for " + uri);
		try (Cursor c = db.query("thumbnails", new String[] {"_data"}, "video_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
			if (!c.moveToFirst())
				throw new FileNotFoundException("No thumbnail for " + uri);
			ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(file, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
	}
}
