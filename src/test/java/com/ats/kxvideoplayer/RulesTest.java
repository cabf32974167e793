/*
 * Checks, under Robolectric, how play times and file sizes are formatted, how a video path splits
 * into folder path and folder name, that VideoData crosses a Parcel intact, and when AppRater asks
 * for a rating. The rating tests share the "apprater" preferences. launch seeds the earlier launch
 * count and first-launch time, runs rateApp once on a fresh activity and returns the latest
 * dialog. press clicks a button and checks that the dialog closed. Within a test, flags such as
 * dontshowagain stay set from one launch to the next.
 */
package com.ats.kxvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.widget.TextView;

import com.ats.kxvideoplayer.data.VideoData;
import com.ats.kxvideoplayer.fragment.VideoFolderViewFragment;
import com.ats.kxvideoplayer.utils.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules that the screens and players rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * One day in milliseconds, 86,400,000; the 1000L makes the product long, so days * DAY in
	 * launch stays in long arithmetic.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void timeIsMinutesAndSecondsBelowAnHourThenHoursToo() {
		// Seconds are truncated and zero-padded, minutes are not padded below an hour: 65000 ms is
		// 65 s, so "1:05"; 3599999 ms drops its fraction to "59:59"; 3725000 ms is 1 h 2 min 5 s.
		assertEquals("0:00", Utilities.formatTimeMillis(0));
		assertEquals("0:59", Utilities.formatTimeMillis(59999));
		assertEquals("1:05", Utilities.formatTimeMillis(65000));
		assertEquals("59:59", Utilities.formatTimeMillis(3599999));
		assertEquals("1:00:00", Utilities.formatTimeMillis(3600000));
		assertEquals("1:02:05", Utilities.formatTimeMillis(3725000));
	}

	@Test
	public void sizeTakesTheLargestUnitStrictlyAboveOne() {
		// Exactly 1024 stays in the smaller unit because the next unit is taken only above one of
		// it; 1025 is 1.0009 KB, shown as "1.00 KB".
		assertEquals("1024.00 Bytes", Utilities.formatFileSize(1024));
		assertEquals("1.00 KB", Utilities.formatFileSize(1025));
		assertEquals("1.50 KB", Utilities.formatFileSize(1536));
		assertEquals("1024.00 KB", Utilities.formatFileSize(1024 * 1024));
		assertEquals("1.50 MB", Utilities.formatFileSize(1536 * 1024));
		assertEquals("2.00 GB", Utilities.formatFileSize(2L << 30));
		assertEquals("3.00 TB", Utilities.formatFileSize(3L << 40));
	}

	@Test
	public void folderPathAndNameComeFromTheLastSeparators() {
		// The folder path keeps everything through the last "/"; the folder name is the segment
		// between the last two.
		assertEquals("/sdcard/Movies/", VideoFolderViewFragment.getFileUrlString("/sdcard/Movies/a.mp4"));
		assertEquals("/", VideoFolderViewFragment.getFileUrlString("/a.mp4"));
		assertEquals("a", VideoFolderViewFragment.getFileUrlString("a.mp4"));
		assertEquals("Movies", VideoFolderViewFragment.getFileNameString("/sdcard/Movies/"));
		assertEquals("sdcard", VideoFolderViewFragment.getFileNameString("/sdcard/"));
	}

	@Test
	public void videoDataSurvivesAParcel() {
		// The empty parcel only yields an instance; the fields are then set by hand.
		VideoData data = new VideoData(Parcel.obtain());
		data.id = 7;
		data.video_uri = "/sdcard/Movies/a.mp4";
		data.name = "a.mp4";
		data.video_thumb = "/thumbs/7.jpg";
		data.video_added_date = "100";
		data.duration = 65000L;
		data.is_selected = true;
		data.orientation = 2;
		data.video_size = "1536";
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		// Rewinding to the start lets CREATOR read the fields back in the order they were written.
		parcel.setDataPosition(0);
		VideoData copy = VideoData.CREATOR.createFromParcel(parcel);
		assertEquals(7, copy.id);
		assertEquals("/sdcard/Movies/a.mp4", copy.video_uri);
		assertEquals("a.mp4", copy.name);
		assertEquals("/thumbs/7.jpg", copy.video_thumb);
		assertEquals("100", copy.video_added_date);
		assertEquals(65000L, (long) copy.duration);
		assertTrue(copy.is_selected);
		// The bitmap is not written to the parcel, so it comes back null.
		assertNull(copy.thumb_bitmap);
		assertEquals(2, copy.orientation);
		assertEquals("1536", copy.video_size);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/** One launch after the given number of earlier launches, the first of them days ago. */
	static Dialog launch(long earlier, long days) {
		prefs().edit().putLong("launch_count", earlier).putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
		AppRater.rateApp(Robolectric.buildActivity(Activity.class).create().get(), "Video Player", "com.ats.kxvideoplayer");
		return ShadowDialog.getLatestDialog();
	}

	static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ratingOpensFromTheSixteenthLaunchAndSevenDays() {
		// Both thresholds must hold: 14 earlier launches make this the 15th, too few despite 8
		// days; a 16th launch after 6 days is too soon; a 16th after 7 days prompts.
		assertNull(launch(14, 8));
		assertNull(launch(15, 6));
		// The raised count is stored even when no prompt shows.
		assertEquals(16, prefs().getLong("launch_count", 0));
		Dialog dialog = launch(15, 7);
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString().startsWith("If you enjoy using Video Player,"));
	}

	@Test
	public void laterStartsTheCountAgainAndNoStopsThePrompt() {
		press(launch(15, 8), R.id.tv_rate_later);
		assertEquals(0, prefs().getLong("launch_count", -1));
		press(launch(15, 8), R.id.tv_rate_no);
		assertTrue(prefs().getBoolean("dontshowagain", false));
		// Clearing the recorded dialogs makes the null below prove that no new prompt appeared,
		// even far past both thresholds.
		ShadowDialog.reset();
		assertNull(launch(100, 100));
	}

	@Test
	public void rateOpensTheStoreAndStopsThePrompt() {
		press(launch(15, 8), R.id.tv_rate_yes);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ats.kxvideoplayer", store.getDataString());
		assertTrue(prefs().getBoolean("dontshowagain", false));

		prefs().edit().clear().commit();
		// Starting an activity now throws when nothing can handle it; the rate button must still
		// close the dialog without the failure escaping.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(launch(15, 8), R.id.tv_rate_yes);
	}

	@Test
	public void theRatingPromptOpensOverTheMainScreen() {
		// Background tasks run inline on the calling thread, so their work is done before the
		// checks below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs().edit().putLong("launch_count", 15).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
		RunApp.start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(16, prefs().getLong("launch_count", 0));
	}
}
