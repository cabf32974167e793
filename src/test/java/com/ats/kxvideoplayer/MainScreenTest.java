/*
 * Checks the main screen over a media store holding four videos, a, b and c plus zero, whose
 * duration is 0. Each test starts the app through RunApp.start and reads the lists as fresh rows
 * through RunApp.rows. Store lets a test make deletes fail or hold the thumbnail task at b's
 * image, so that a delete overlaps loading. Results are checked in the rows' text, the count line,
 * toasts, the media store and the app's own table.
 */
package com.ats.kxvideoplayer;

import static com.ats.kxvideoplayer.RunApp.addVideo;
import static com.ats.kxvideoplayer.RunApp.rows;
import static com.ats.kxvideoplayer.RunApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.ats.kxvideoplayer.fragment.VideoListFragment;
import com.ats.kxvideoplayer.fragment.VideoListWithinFolderFrag;
import com.ats.kxvideoplayer.stubs.MediaStoreProvider;
import com.ats.kxvideoplayer.utils.Constants;
import com.ats.kxvideoplayer.utils.DbHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The main screen over a media store with three videos in Movies (one of no duration) and one in Camera. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Holds the thumbnail images and the real video file; the folder is removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These are the media-store ids that addVideo returns.
	 */
	long a, b, c, zero;
	MainActivity main;

	/**
	 * The media store, but it refuses deletes when told to, as for another app's video, and holds
	 * the thumbnail task inside video hold's image until the main thread waits on a lock (5 s at most).
	 */
	public static class Store extends MediaStoreProvider {
		/**
		 * The fields are static because Robolectric creates the provider instance; setUp resets
		 * them before each test.
		 */
		static boolean refuse;
		/**
		 * -1 matches no inserted id, so no load is held unless a test sets hold.
		 */
		static long hold;
		/**
		 * It is counted down once the task reaches the held image, so the test thread knows the
		 * load is under way.
		 */
		static CountDownLatch held;

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// The refusal reaches the app as a SecurityException from the resolver; the tests
			// expect an error toast and no change anywhere.
			if (refuse)
				throw new SecurityException("Not this app's video");
			return super.delete(uri, selection, selectionArgs);
		}

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String type, Bundle opts) throws FileNotFoundException {
			// The last path segment of a video URI is its id, compared here as text with hold.
			if (uri.getLastPathSegment().equals(String.valueOf(hold))) {
				held.countDown();
				// 5_000_000_000 ns is 5 s. The loop spins until the main thread is BLOCKED waiting
				// on a lock, so the delete is in progress while the load is inside this call.
				for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end
						&& Looper.getMainLooper().getThread().getState() != Thread.State.BLOCKED; )
					Thread.yield();
			}
			// After any hold the image is served as usual.
			return super.openTypedAssetFile(uri, type, opts);
		}
	}

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline on the calling thread, so list loading finishes before start
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Store.refuse = false;
		Store.hold = -1;
		// The provider is registered under the authority media, which the MediaStore URIs use;
		// this must happen before any addVideo.
		Robolectric.buildContentProvider(Store.class).create("media");
		// Rows are added with dates 100 to 400, so newest first gives zero, c, b, a. zero's
		// duration of 0 keeps it off the Videos tab.
		a = addVideo("/sdcard/Movies/a.mp4", 3725000, 1572864, 100, null, 0, 0);
		// b's thumbnail is 320 by 180 and c's is 180 by 320; the tests expect orientation 2 for b
		// and 1 for c.
		b = addVideo("/sdcard/Movies/b.mp4", 65000, 1536, 200, image(), 320, 180);
		c = addVideo("/sdcard/Camera/c.mp4", 5000, 500, 300, image(), 180, 320);
		zero = addVideo("/sdcard/Movies/zero.mp4", 0, 10, 400, null, 0, 0);
	}

	/**
	 * The 40 by 30 PNG gives the thumbnail rows a real image that can be decoded.
	 */
	String image() throws Exception {
		File file = tmp.newFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	void start() {
		main = RunApp.start().get();
	}

	/**
	 * Collects one view's text from each row, in list order.
	 */
	static List<String> column(View[] rows, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows)
			texts.add(text(row, id).toString());
		return texts;
	}

	View[] videoRows() {
		return rows(main, VideoListFragment.class.getName(), R.id.lv_video_list);
	}

	String count() {
		return ((TextView) main.findViewById(R.id.tv_video_count)).getText().toString();
	}

	/** The app's own table, as the players and lists open it. */
	static SQLiteDatabase table() {
		return new DbHelper(RuntimeEnvironment.getApplication(), Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION).getWritableDatabase();
	}

	static List<Long> storedIds() {
		List<Long> ids = new ArrayList<>();
		// Only rows whose time is 0 are returned, ordered by id, so a video with a saved position
		// would not be listed.
		try (Cursor cursor = table().query(Constants.VIDEO_DATA_TABLE, new String[] {Constants.VIDEO_ID}, Constants.TIME + " = 0", null, null, null, Constants.VIDEO_ID)) {
			while (cursor.moveToNext())
				ids.add(cursor.getLong(0));
		}
		return ids;
	}

	/**
	 * Runs pending main-thread work, such as a dialog click's results or a fragment replace.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling after the click lets the dialog's action, its toast and the list updates land before
	 * the test reads them.
	 */
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void mainScreenShowsBothTabsTheCountAndCountsTheLaunch() {
		start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		PagerTabStrip strip = (PagerTabStrip) pager.getChildAt(0);
		assertEquals("Videos", ((TextView) strip.getChildAt(1)).getText().toString());
		assertEquals("Folders", ((TextView) strip.getChildAt(2)).getText().toString());
		// The count is 3, not 4, because zero is left out of the list.
		assertEquals("3 videos", count());
		assertEquals(main.getColor(R.color.statusBarColorSplash), main.getWindow().getStatusBarColor());
		assertEquals(1, main.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}

	@Test
	public void videosTabListsNewestFirstWithoutZeroDurationAndKeepsTheTable() {
		ContentValues gone = new ContentValues();
		gone.put(Constants.VIDEO_ID, 999);
		gone.put(Constants.TIME, 0);
		// Row 999 matches no video in the store; after start only a, b and c remain, so the app
		// drops it and adds no row for zero.
		table().insert(Constants.VIDEO_DATA_TABLE, null, gone);
		start();
		View[] rows = videoRows();
		assertEquals(List.of("c.mp4", "b.mp4", "a.mp4"), column(rows, R.id.tv_name));
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as "1:02:05"; 65000 ms is shown as
		// "1:05".
		assertEquals(List.of("0:05", "1:05", "1:02:05"), column(rows, R.id.tv_duration));
		// 1572864 / 1048576 = 1.5 gives "1.50 MB", 1536 / 1024 = 1.5 gives "1.50 KB", and 500 is
		// below 1024, so it stays in bytes.
		assertEquals(List.of("500.00 Bytes", "1.50 KB", "1.50 MB"), column(rows, R.id.tv_video_size));
		assertEquals(112, ((BitmapDrawable) ((ImageView) rows[0].findViewById(R.id.iv_image)).getDrawable()).getBitmap().getWidth());
		// a has no thumbnail row, so its row shows the placeholder drawable.
		assertEquals(R.drawable.video_placeholder, shadowOf(((ImageView) rows[2].findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
		assertEquals(1, VideoListFragment.al.get(0).orientation);
		assertEquals(2, VideoListFragment.al.get(1).orientation);
		assertEquals(List.of(a, b, c), storedIds());
	}

	@Test
	public void moreOpensTheRowPanelAndATapOnTheRowClosesIt() {
		start();
		videoRows()[1].findViewById(R.id.iv_more).performClick();
		// Each videoRows call builds new views, so the panel state read back comes from the
		// adapter's data, not from the clicked view.
		View row = videoRows()[1];
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_edit).getVisibility());
		assertEquals(View.GONE, videoRows()[0].findViewById(R.id.ll_edit).getVisibility());
		row.performClick();
		assertEquals(View.GONE, videoRows()[1].findViewById(R.id.ll_edit).getVisibility());
		// A tap on a row with an open panel only closes the panel and starts no player.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void shareOpensAChooserForTheScannedVideo() {
		start();
		// Row 1 is b, so the share must carry b's name and its media-store URI.
		videoRows()[1].findViewById(R.id.ll_video_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		assertEquals("b.mp4", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("b.mp4", send.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + b), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteAsksThenRemovesTheVideoEverywhere() {
		start();
		videoRows()[1].findViewById(R.id.iv_more).performClick();
		videoRows()[1].findViewById(R.id.ll_video_delete).performClick();
		assertEquals("Are you sure you want to delete this video?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, videoRows()[1].findViewById(R.id.ll_edit).getVisibility());
		assertEquals(3, videoRows().length);

		// Delete works from a row whose panel is closed, after the cancel above.
		videoRows()[1].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("c.mp4", "a.mp4"), column(videoRows(), R.id.tv_name));
		assertEquals("2 videos", count());
		assertEquals("Video deleted successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(a, c), storedIds());
		try (Cursor cursor = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// Four videos were inserted and b was removed, so three remain.
			assertEquals(3, cursor.getCount());
		}
	}

	@Test
	public void aVideoOfReportedSizeZeroShowsItsFileLengthAndItsFileStays() throws Exception {
		File file = tmp.newFile("d.mp4");
		Files.write(file.toPath(), new byte[2048]);
		// The store reports size 0 for d, so the app measures the file: 2048 / 1024 gives "2.00
		// KB". Its date is the latest, so it heads the list.
		addVideo(file.getPath(), 1000, 0, 1700000000, null, 0, 0);
		start();
		assertEquals("2.00 KB", column(videoRows(), R.id.tv_video_size).get(0));
		assertTrue(VideoListFragment.al.get(0).video_added_date.contains("2023"));
		// Folder row 1 is d's folder here, and it holds only d.
		rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list)[1].performClick();
		idle();
		assertEquals(List.of("2.00 KB"), column(folderRows(), R.id.tv_video_size));
		// Measuring the file leaves it in place.
		assertTrue(file.exists());
	}

	@Test
	public void aVideoTheAppMayNotDeleteStaysEverywhere() {
		Store.refuse = true;
		start();
		// Row 1 is b in both the Videos list and the Movies list (zero, b, a), so both deletes
		// target the same refused video.
		videoRows()[1].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("An error occurred. Try again later.", ShadowToast.getTextOfLatestToast());
		openMovies()[1].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Each refused delete shows its own toast, two in all.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(List.of("c.mp4", "b.mp4", "a.mp4"), column(videoRows(), R.id.tv_name));
		assertEquals(List.of("zero.mp4", "b.mp4", "a.mp4"), column(folderRows(), R.id.tv_name));
		assertEquals("3 videos", count());
		assertEquals(List.of(a, b, c), storedIds());
	}

	/** Deletes the first row while the thumbnail task is held inside b's image, and lets the task end. */
	void deleteFirstWhileBLoads(ExecutorService tasks, boolean inFolder) throws Exception {
		assertTrue(Store.held.await(5, TimeUnit.SECONDS));
		(inFolder ? folderRows() : videoRows())[0].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		tasks.submit(() -> {}).get();
		idle();
	}

	@Test
	public void aDeleteWhileThumbnailsLoadKeepsTheOtherVideos() throws Exception {
		// One background thread takes the AsyncTasks off the main thread, so a load can still be
		// running when the delete happens.
		ExecutorService tasks = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Store.hold = b;
		Store.held = new CountDownLatch(1);
		start();
		deleteFirstWhileBLoads(tasks, false);
		// The Videos list was c, b, a; deleting c leaves b and a, with b's load not bringing c
		// back.
		assertEquals(List.of("b.mp4", "a.mp4"), column(videoRows(), R.id.tv_name));

		// A latch opens only once, so the second load needs a fresh one.
		Store.held = new CountDownLatch(1);
		openMovies();
		deleteFirstWhileBLoads(tasks, true);
		// Movies was zero, b, a; deleting zero leaves b and a.
		assertEquals(List.of("b.mp4", "a.mp4"), column(folderRows(), R.id.tv_name));
		tasks.shutdown();
	}

	View[] openMovies() {
		// Folder row 0 is Movies; idling runs the replace that shows its videos.
		rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list)[0].performClick();
		idle();
		return folderRows();
	}

	View[] folderRows() {
		return rows(main, Constants.VIDEO_LIST_WITHIN_FRAG, R.id.lv_video_list);
	}

	VideoListWithinFolderFrag within() {
		// This is null whenever the folder's video list is not shown.
		return (VideoListWithinFolderFrag) main.getSupportFragmentManager().findFragmentByTag(Constants.VIDEO_LIST_WITHIN_FRAG);
	}

	String folderHeader(int id) {
		return ((TextView) within().getView().findViewById(id)).getText().toString();
	}

	@Test
	public void foldersTabShowsOneRowPerFolderWithItsCount() {
		start();
		View[] rows = rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list);
		assertEquals(List.of("Movies", "Camera"), column(rows, R.id.tv_folder_name));
		assertEquals(List.of("3 videos", "1 video"), column(rows, R.id.tv_count));
	}

	@Test
	public void aFolderOpensInPlaceAndBackReturnsToTheFolders() {
		start();
		View[] rows = openMovies();
		assertEquals("Movies", folderHeader(R.id.tv_folder_name));
		assertEquals("3 videos", folderHeader(R.id.tv_count));
		// zero appears inside Movies, showing "0:00", although the Videos tab leaves it out.
		assertEquals(List.of("zero.mp4", "b.mp4", "a.mp4"), column(rows, R.id.tv_name));
		assertEquals(List.of("0:00", "1:05", "1:02:05"), column(rows, R.id.tv_duration));

		within().getView().findViewById(R.id.iv_back).performClick();
		idle();
		assertNull(within());
		assertEquals(2, rows(main, Constants.VIDEO_FOLDER_VIEW_FRAGMENT, R.id.lv_folder_list).length);

		openMovies();
		// onDelete on its own also returns to the folder list.
		within().onDelete();
		idle();
		assertNull(within());
	}

	@Test
	public void shareAndDeleteInsideAFolderKeepEveryListInStep() {
		start();
		openMovies();
		// Movies lists zero, b, a, so row 2 is a.
		folderRows()[2].findViewById(R.id.ll_video_share).performClick();
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + a), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Row 1 is b; after it goes, row 1 is a, so the two deletes leave only zero.
		folderRows()[1].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2 videos", folderHeader(R.id.tv_count));
		folderRows()[1].findViewById(R.id.ll_video_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 video", folderHeader(R.id.tv_count));
		assertEquals(List.of("zero.mp4"), column(folderRows(), R.id.tv_name));
		// The main count follows deletes made inside a folder: of a, b and c only c remains in the
		// Videos tab.
		assertEquals("1 video", count());
		assertEquals("Video deleted successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(c), storedIds());
		assertEquals(List.of("c.mp4"), column(videoRows(), R.id.tv_name));
		assertEquals(1, RunApp.list(main, VideoListFragment.class.getName(), R.id.lv_video_list).getCount());

		videoRows()[0].performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(MyVideoView.class.getName(), play.getComponent().getClassName());
		// uri_pos must index both al_id and al at c.
		assertEquals(c, (long) VideoListFragment.al_id.get(play.getIntExtra("uri_pos", -1)));
		assertEquals(c, VideoListFragment.al.get(play.getIntExtra("uri_pos", -1)).id);
	}
}
