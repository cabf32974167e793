/*
 * Reads a list of videos from a file and puts each one into the media store. It then starts the
 * app through Splash with storage access granted and prints the tabs, the count, the video rows
 * and the folder rows. The static helpers addVideo, start, list, rows and text are shared with the
 * tests, which use the same path into the app.
 */
package com.ats.kxvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ats.kxvideoplayer.fragment.VideoListFragment;
import com.ats.kxvideoplayer.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric the way Android does, over the videos listed in the
 * file that -Dvideos names, and prints what its screens show. Each line of that file:
 * path, duration in ms, size in bytes, date added[, thumbnail file, its width, its height]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The system property videos must name a readable file, or readAllLines throws before
		// anything is added.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("videos")))) {
			// Whitespace around each comma is dropped, so "a.mp4 , 5000,500,300" gives four
			// fields.
			String[] f = line.trim().split("\\s*,\\s*");
			// Lines with fewer than four fields, blank lines among them, are skipped.
			if (f.length < 4)
				continue;
			// A thumbnail is added only when all three extra fields are present; a line with five
			// or six fields is treated as having none.
			boolean thumb = f.length >= 7;
			// A field that is not a number makes parseLong or parseInt throw, which ends the run.
			addVideo(f[0], Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]),
					thumb ? f[4] : null, thumb ? Integer.parseInt(f[5]) : 0, thumb ? Integer.parseInt(f[6]) : 0);
		}
		// Videos are inserted before the app starts so the lists find them when they load.
		MainActivity main = start().get();

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		System.out.println("Tabs: " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1));
		System.out.println("Count: " + ((TextView) main.findViewById(R.id.tv_video_count)).getText());
		System.out.println("Videos:");
		// The video list is found by its fragment's class name, while the folder list below is
		// found by its tag.
		for (View row : rows(main, VideoListFragment.class.getName(), R.id.lv_video_list))
			System.out.println("  " + text(row, R.id.tv_name) + "  " + text(row, R.id.tv_duration) + "  " + text(row, R.id.tv_video_size));
		System.out.println("Folders:");
		for (View row : rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list))
			System.out.println("  " + text(row, R.id.tv_folder_name) + "  " + text(row, R.id.tv_count));
	}

	/** Puts a video, and its thumbnail row when thumb is not null, into the media store. */
	public static long addVideo(String path, long duration, long size, long dateAdded, String thumb, int width, int height) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The display name is the last path segment, e.g. "a.mp4" for "/sdcard/Movies/a.mp4".
		String name = new File(path).getName();
		ContentValues video = new ContentValues();
		video.put(MediaStore.Video.Media.DATA, path);
		video.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		// The title drops everything from the last dot: "a.mp4" gives "a", "x.tar.mp4" gives
		// "x.tar", and "clip" stays "clip".
		video.put(MediaStore.Video.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		video.put(MediaStore.Video.Media.DURATION, duration);
		video.put(MediaStore.Video.Media.SIZE, size);
		video.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
		// The new row's id is parsed from the URI that insert returns; the thumbnail row points
		// back to the video through it.
		long id = ContentUris.parseId(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));
		if (thumb != null) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Video.Thumbnails.DATA, thumb);
			row.put(MediaStore.Video.Thumbnails.VIDEO_ID, id);
			row.put(MediaStore.Video.Thumbnails.WIDTH, width);
			row.put(MediaStore.Video.Thumbnails.HEIGHT, height);
			resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, row);
		}
		// Callers compare this id with share URIs, player URIs and the app's stored rows.
		return id;
	}

	/** Starts Splash, answers its storage request with Allow and follows it into MainActivity. */
	public static ActivityController<MainActivity> start() {
		// setup() takes Splash through create, start and resume, so it has already asked for
		// storage access.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The first activity started is the permission dialog; it is taken off the queue so the
		// next read returns the activity that Splash starts itself.
		shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		// The grant is recorded before the result is delivered, so a permission check made while
		// handling the result finds it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result reuses the request's own code and permissions, as the system would return
		// them.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Advancing the main looper a second lets work that Splash posted or delayed run before
		// its next activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Building MainActivity from Splash's own intent keeps any extras Splash put on it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// Idling runs pending main-thread work, such as the folder fragment's commit, so both
		// lists exist on return.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The list that the fragment under tag (or of that class) shows. */
	public static ListView list(MainActivity main, String tag, int listId) {
		// Stays null when no fragment matches, and then callers fail on first use.
		ListView list = null;
		// A fragment matches by tag or by class name; if more than one matches, the last one
		// listed wins, and its view must already exist.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (tag.equals(f.getTag()) || f.getClass().getName().equals(tag))
				list = (ListView) f.getView().findViewById(listId);
		return list;
	}

	/** That list's rows, as it draws them. */
	public static View[] rows(MainActivity main, String tag, int listId) {
		ListView list = list(main, tag, listId);
		ListAdapter adapter = list.getAdapter();
		// There is one row per adapter entry, so an empty list gives an empty array.
		View[] rows = new View[adapter.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = adapter.getView(i, null, list);
		return rows;
	}

	public static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
