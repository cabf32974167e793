/*
 * Plays b, a and c through both players. Rows are opened by tapping them and building the activity
 * from the intent the tap started; rows 0, 1 and 2 of the Videos tab are c, b and a. The tests
 * check the URI each player plays, the video state, orientation, seeking and its time text, hiding
 * controls, previous and next, the resume question, and the positions stored in the app's table.
 * They also cover a video opened from another app and a folder's player.
 */
package com.ats.kxvideoplayer;

import static com.ats.kxvideoplayer.RunApp.addVideo;
import static com.ats.kxvideoplayer.RunApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ats.kxvideoplayer.fragment.VideoListFragment;
import com.ats.kxvideoplayer.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Both players over c (Camera, portrait), then b and a (Movies), the Videos tab's order. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	long a, b, c;
	MainActivity main;

	@Before
	public void setUp() {
		// AsyncTasks run inline, so the lists are loaded before RunApp.start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a = addVideo("/sdcard/Movies/a.mp4", 3725000, 1572864, 100, null, 0, 0);
		b = addVideo("/sdcard/Movies/b.mp4", 65000, 1536, 200, "/sdcard/thumbs/b.jpg", 320, 180);
		c = addVideo("/sdcard/Camera/c.mp4", 5000, 500, 300, "/sdcard/thumbs/c.jpg", 180, 320);
		main = RunApp.start().get();
	}

	/** Taps the row, as the user does, and opens the player that it starts. */
	<T extends Activity> ActivityController<T> tap(View row, Class<T> player) {
		row.performClick();
		return Robolectric.buildActivity(player, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * Row 0 is c, 1 is b and 2 is a.
	 */
	ActivityController<MyVideoView> play(int row) {
		return tap(rows(main, VideoListFragment.class.getName(), R.id.lv_video_list)[row], MyVideoView.class);
	}

	static ShadowVideoView video(Activity player) {
		return shadowOf((VideoView) player.findViewById(R.id.videoView1));
	}

	static int position(Activity player) {
		return ((VideoView) player.findViewById(R.id.videoView1)).getCurrentPosition();
	}

	/**
	 * This is the content URI the players set: the external videos URI followed by the id.
	 */
	static String uri(long id) {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id;
	}

	static void click(Activity player, int id) {
		player.findViewById(id).performClick();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The listener is called directly with fromUser set to true, as for a user's drag; the bar's
	 * own progress is not changed.
	 */
	static void drag(Activity player, int to) {
		SeekBar seek = (SeekBar) player.findViewById(R.id.seekBar1);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, to, true);
	}

	/**
	 * Returns -1 when the video has no row, otherwise its stored position in ms.
	 */
	static long stored(long id) {
		try (Cursor cursor = MainScreenTest.table().query(Constants.VIDEO_DATA_TABLE, new String[] {Constants.TIME}, Constants.VIDEO_ID + " = ?", new String[] {String.valueOf(id)}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
	}

	static int icon(Activity player) {
		return shadowOf(((ImageView) player.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each control must have a width and must end within the window's width.
	 */
	static void assertControlsFit(Activity player) {
		int width = player.getWindow().getDecorView().getWidth();
		for (int id : new int[] {R.id.iv_back, R.id.iv_rotate, R.id.iv_prev, R.id.iv_play, R.id.iv_next, R.id.iv_expand}) {
			View control = player.findViewById(id);
			int[] at = new int[2];
			control.getLocationOnScreen(at);
			assertTrue(player.getResources().getResourceEntryName(id) + " lies past the edge", control.getWidth() > 0 && at[0] + control.getWidth() <= width);
		}
	}

	@Test
	public void playsTheTappedVideoWithItsControls() throws Exception {
		MyVideoView player = play(1).get();
		assertEquals(uri(b), video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		// b is wider than it is high, so its player asks for sensor landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

		// Giving data source "b" a 65000 ms duration lets prepare() succeed, and the prepared
		// player's duration is then shown as "1:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("b"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		MediaPlayer prepared = new MediaPlayer();
		prepared.setDataSource("b");
		prepared.prepare();
		video(player).getOnPreparedListener().onPrepared(prepared);
		assertEquals("1:05", ((TextView) player.findViewById(R.id.tv_duration)).getText().toString());
		drag(player, 30000);
		idle(100);
		assertEquals(30000, position(player));
		assertEquals("0:30", ((TextView) player.findViewById(R.id.tv_start_time)).getText().toString());

		click(player, R.id.iv_play);
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		assertEquals(R.drawable.play1, icon(player));
		assertEquals(View.VISIBLE, player.findViewById(R.id.iv_screen_play).getVisibility());
		click(player, R.id.iv_screen_play);
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		assertEquals(R.drawable.pause1, icon(player));
		assertEquals(View.GONE, player.findViewById(R.id.iv_screen_play).getVisibility());

		// After 5 s the controls are hidden and the back tap is ignored. After the taps on
		// fl_parent and iv_expand, back still does not finish; only after a tap on the video does
		// it end the activity.
		idle(5000);
		click(player, R.id.iv_back);
		assertFalse("hidden controls take no taps", player.isFinishing());
		click(player, R.id.fl_parent);
		click(player, R.id.iv_expand);
		click(player, R.id.iv_back);
		assertFalse(player.isFinishing());
		click(player, R.id.videoView1);
		click(player, R.id.iv_back);
		assertTrue(player.isFinishing());
	}

	@Test
	public void everyControlFitsOnAPhoneInPortraitAndLandscape() {
		assertControlsFit(play(1).get());
		// The same row is opened again once the qualifiers say landscape.
		RuntimeEnvironment.setQualifiers("+land");
		assertControlsFit(play(1).get());
	}

	@Test
	public void rotateFlipsAndNextWrapsButPreviousStopsAtTheFirst() {
		MyVideoView player = play(0).get();
		// c is higher than it is wide, so it opens in portrait until rotate is tapped.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
		click(player, R.id.iv_rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
		// Previous at the first video stays on c. Next then moves from c to b, back returns to c,
		// and three nexts go b, a and wrap round to c.
		click(player, R.id.iv_prev);
		assertEquals(uri(c), video(player).getVideoURIString());
		click(player, R.id.iv_next);
		assertEquals(uri(b), video(player).getVideoURIString());
		click(player, R.id.iv_prev);
		assertEquals(uri(c), video(player).getVideoURIString());
		click(player, R.id.iv_next);
		click(player, R.id.iv_next);
		click(player, R.id.iv_next);
		assertEquals(uri(c), video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
	}

	@Test
	public void leavingStoresThePositionAndReopeningOffersToResume() {
		ActivityController<MyVideoView> first = play(1);
		drag(first.get(), 30000);
		// Leaving the player stores the dragged 30000 ms for b.
		first.pause().stop().destroy();
		assertEquals(30000, stored(b));

		MyVideoView resumed = play(1).get();
		assertEquals("Do you wish to resume from where you stopped?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("b.mp4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The reopened player waits for the answer without playing.
		assertFalse(((VideoView) resumed.findViewById(R.id.videoView1)).isPlaying());
		MainScreenTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(30000, position(resumed));
		assertEquals(ShadowVideoView.START, video(resumed).getCurrentVideoState());

		MyVideoView over = play(1).get();
		MainScreenTest.answer(DialogInterface.BUTTON_NEGATIVE);
		// Answering no starts from 0.
		assertEquals(0, position(over));
		assertEquals(ShadowVideoView.START, video(over).getCurrentVideoState());
	}

	@Test
	public void theEndResetsTheTimeAndPlaysOnUntilTheFirstIsLeftPaused() {
		ActivityController<MyVideoView> controller = play(1);
		MyVideoView player = controller.get();
		drag(player, 30000);
		// Pausing alone stores the position.
		controller.pause().resume();
		assertEquals(30000, stored(b));
		// Completion sets b's stored time back to 0 and moves on to a.
		video(player).getOnCompletionListener().onCompletion(null);
		assertEquals(0, stored(b));
		assertEquals(uri(a), video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

		// Completion at a wraps to c, which after 500 ms is paused with the play icon showing.
		video(player).getOnCompletionListener().onCompletion(null);
		assertEquals(uri(c), video(player).getVideoURIString());
		idle(500);
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		assertEquals(R.drawable.play1, icon(player));
	}

	@Test
	public void aVideoFromAnotherAppPlaysAtOnceAndAloneAndIsNotStored() {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/x.mp4"), "video/*");
		ActivityController<MyVideoView> controller = Robolectric.buildActivity(MyVideoView.class, view).setup();
		MyVideoView player = controller.get();
		assertEquals("file:///sdcard/Download/x.mp4", video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		// A URI from outside the store starts at once and asks no resume question.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(player, R.id.iv_next);
		click(player, R.id.iv_prev);
		video(player).getOnCompletionListener().onCompletion(null);
		assertEquals("file:///sdcard/Download/x.mp4", video(player).getVideoURIString());
		drag(player, 30000);
		controller.pause();
		// b and a keep the 0 that the list load gave them; the outside video is not stored.
		assertEquals(0, stored(b));
		assertEquals(0, stored(a));
	}

	@Test
	public void aFoldersVideosPlayInTheFolderPlayer() {
		// Folder row 1 here lists b then a.
		rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list)[1].performClick();
		MainScreenTest.idle();
		View row = rows(main, Constants.VIDEO_LIST_WITHIN_FRAG, R.id.lv_video_list)[0];
		ActivityController<VideoViewForFolderVideos> controller = tap(row, VideoViewForFolderVideos.class);
		VideoViewForFolderVideos player = controller.get();
		assertEquals(uri(b), video(player).getVideoURIString());
		// Previous at b stays on b; completion at a wraps to b, which is paused 500 ms later.
		click(player, R.id.iv_prev);
		assertEquals(uri(b), video(player).getVideoURIString());
		click(player, R.id.iv_next);
		assertEquals(uri(a), video(player).getVideoURIString());
		video(player).getOnCompletionListener().onCompletion(null);
		assertEquals(uri(b), video(player).getVideoURIString());
		idle(500);
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());

		drag(player, 30000);
		controller.pause().stop().destroy();
		assertEquals(30000, stored(b));
		// The folder player stores its position too, so reopening b asks to resume.
		tap(rows(main, Constants.VIDEO_LIST_WITHIN_FRAG, R.id.lv_video_list)[0], VideoViewForFolderVideos.class);
		assertEquals("b.mp4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
