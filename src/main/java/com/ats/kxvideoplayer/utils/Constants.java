/*
 * Names shared across the app for the SQLite database and its version, the video table and its
 * columns, and the tags used in fragment transactions.
 */
package com.ats.kxvideoplayer.utils;

public class Constants {

	// main database name
	public static final String DATABASE_NAME = "video_table";

	public static final int DATABASE_VERSION = 1;

	// tables
	public static final String VIDEO_DATA_TABLE = "video_data_table";

	public static final String TIME = "time";
	/**
	 * Column matched against a video's media id when a video is deleted.
	 */
	public static final String VIDEO_ID = "video_id";

	// used for frag replacement
	public static final String VIDEO_FOLDER_VIEW_FRAGMENT = "videoFolderViewFragment";

	public static final String VIDEO_LIST_WITHIN_FRAG = "videoListWithinFolderFrag";
	
	public static final String SEQUENCE = "sequence";
}
