/*
 * Plays a video with a sliding overlay controller, either from a URI in the launching intent or
 * from the shared list al_videos at the index given by the "uri_pos" extra. For list videos,
 * onCreate reads a stored resume time from the database and asks whether to resume; once the
 * player is prepared, a 100 ms loop keeps the seek bar and elapsed time in step. A single
 * hideHandler timer slides the controller off screen after inactivity, and each click or seek
 * restarts it. onPause writes the current position for list videos, and completion resets it to
 * zero and moves to the next list entry, wrapping to the first one and pausing there.
 */
package com.ats.kxvideoplayer;

import static com.ats.kxvideoplayer.fragment.VideoListWithinFolderFrag.al_videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video.Media;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ats.kxvideoplayer.utils.Constants;
import com.ats.kxvideoplayer.utils.DbHelper;

public class VideoViewForFolderVideos extends Activity implements View.OnClickListener {

	VideoView mVideo;
	TextView duration, start_time;
	ImageView play_pause;
	/**
	 * Tracks whether playback was last started or paused; it drives the toggle in the iv_play
	 * click and the play/pause icon.
	 */
	boolean is_running = false;
	SeekBar seek;
	Handler handler, hideHandler;
	Runnable notification;
	/**
	 * Index into al_videos; it is only used for playback when the intent carries no data URI.
	 */
	int pos;
	LinearLayout animation_block;
	ImageView prev, next, expand, back, rotate,screenPlayPauseBtn;
	/**
	 * hideController sets is_fullscreen and isControllerHidden together and a tap clears them
	 * together; while they are set, the rotate, next, prev, iv_play and back clicks do nothing.
	 */
	boolean is_fullscreen, isSeekBarClicked = false, isControllerHidden = false;
	DbHelper dbHelper;
	SQLiteDatabase db;
	/**
	 * Stored position in milliseconds; it stays 0 for intent URIs, so no resume dialog appears for
	 * them.
	 */
	int savedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_video_view);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dbHelper = new DbHelper(this, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
		duration = (TextView) findViewById(R.id.tv_duration);
		start_time = (TextView) findViewById(R.id.tv_start_time);
		animation_block = (LinearLayout) findViewById(R.id.ll_animation_block);
		FrameLayout fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
		fl_parent.setOnClickListener(this);
		prev = (ImageView) findViewById(R.id.iv_prev);
		prev.setOnClickListener(this);
		next = (ImageView) findViewById(R.id.iv_next);
		next.setOnClickListener(this);
		expand = (ImageView) findViewById(R.id.iv_expand);
		expand.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		rotate = (ImageView) findViewById(R.id.iv_rotate);
		rotate.setOnClickListener(this);
		screenPlayPauseBtn = (ImageView) findViewById(R.id.iv_screen_play);
		screenPlayPauseBtn.setOnClickListener(this);
		screenPlayPauseBtn.setVisibility(View.GONE);
		animation_block.setOnClickListener(null);
		seek = (SeekBar) findViewById(R.id.seekBar1);

		// make fullscreen start
		toggleHideBar();
		// make fullscreen end

		if (getIntent().getExtras() != null)
			pos = getIntent().getExtras().getInt("uri_pos", 0);
		mVideo = (VideoView) findViewById(R.id.videoView1);
        mVideo.setOnClickListener(this);
		// An intent data URI takes precedence over the folder list.
		if (getIntent().getData() != null)
			mVideo.setVideoURI(getIntent().getData());
		else {
			mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/"
					+ al_videos.get(pos).id));

			// The requested orientation follows the orientation stored with the list entry, not
			// the device.
			if (al_videos.get(pos).orientation == Configuration.ORIENTATION_PORTRAIT) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			db = dbHelper.getReadableDatabase();
			// Selects the stored time for this video id; the id is concatenated into the selection
			// string.
			Cursor cursor = db.query(Constants.VIDEO_DATA_TABLE, new String[] { Constants.TIME },
					Constants.VIDEO_ID + " = " + al_videos.get(pos).id, null, null, null,
					null);
			// Only the first row is read; with no row, savedTime stays 0 and playback starts at
			// once.
			if(cursor.getCount() > 0)
			{
				cursor.moveToNext();
				savedTime = cursor.getInt(0);
			}
			db.close();
			cursor.close();
		}
		// With a saved time, playback waits until the user picks Resume (seek to savedTime first)
		// or Start Over.
		if(savedTime > 0){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
			.setTitle(al_videos.get(pos).name)
			.setMessage("Do you wish to resume from where you stopped?")
			.setPositiveButton("Resume",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							is_running = true;
							mVideo.seekTo(savedTime);
							mVideo.requestFocus();
							mVideo.start();
						}
					});
			
			alertDialog.setNegativeButton("Start Over",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							is_running = true;
							mVideo.requestFocus();
							mVideo.start();
							
						}
					}).show();
		}
		else {
			is_running = true;
			mVideo.requestFocus();
			mVideo.start();
		}

		play_pause = (ImageView) findViewById(R.id.iv_play);
		play_pause.setOnClickListener(this);

		// Duration is only known after preparation, so the seek bar range is set here in
		// milliseconds to match getCurrentPosition.
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				duration.setText(Utilities.formatTimeMillis(mp.getDuration()));
				seek.setMax(mVideo.getDuration());
				startPlayProgressUpdater();

			}
		});

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing the seek bar re-arms the hide timer with 6 seconds, one more than the
				// 5 used after clicks.
				isSeekBarClicked = false;
				hideHandler.removeCallbacks(hideControllerRunnable);
				hideHandler.postDelayed(hideControllerRunnable, 6000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				// While this flag is set, hideControllerRunnable leaves the controller visible.
				isSeekBarClicked = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek the player; updates from the progress loop arrive with
				// fromUser false, so they do not trigger a seek back.
				if (fromUser) {
					seekBar.setProgress(progress);
					mVideo.seekTo(progress);
					hideHandler.removeCallbacks(hideControllerRunnable);
					hideHandler.postDelayed(hideControllerRunnable, 6000);
				}

			}
		});
		
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Auto-advance applies only to list playback; an intent URI just stops at its end.
				if(getIntent().getData() == null)
				{
					db = dbHelper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					// The stored time is reset to 0 so a finished video does not offer to resume.
					cv.put(Constants.TIME, 0);
					db.update(Constants.VIDEO_DATA_TABLE, cv, Constants.VIDEO_ID + " = " + al_videos.get(pos).id, null);
					db.close();
					
					pos++;

					if (pos < al_videos.size()) {

						mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI
								+ "/" + al_videos.get(pos).id));
						mVideo.start();
					} else {
						// After the last entry it loads the first one, starts it, and pauses it
						// 500 ms later, leaving it loaded but stopped with the play icon shown.
						pos = 0;

						mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI
								+ "/" + al_videos.get(pos).id));
						mVideo.requestFocus();
						is_running = false;
						play_pause.setImageResource(R.drawable.play1);
						mVideo.start();
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mVideo.pause();							
							}
						}, 500);
						
						
					}
				}
				
			}
		});
		// Created after the listeners above, which use hideHandler only once they fire later.
		hideHandler = new Handler();
		hideHandler.postDelayed(hideControllerRunnable, 5000);
	}

	/**
	 * Does nothing when the controller is already hidden or the seek bar is being dragged.
	 */
	Runnable hideControllerRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(!is_fullscreen && !isSeekBarClicked){
				hideController();
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Clearing the bundle after super drops the saved state, so a recreated activity starts
		// again from its intent.
		b.clear();
	}

	@Override		
	protected void onResume() {
		super.onResume();
		// Restarts the progress loop that onPause removed.
		startPlayProgressUpdater();
	}

	public void toggleHideBar() {
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		// Immersive mode counts as on when the IMMERSIVE_STICKY bit is already set in the current
		// flags.
		boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
		if (isImmersiveModeEnabled) {
			Log.i("BR", "Turning immersive mode mode off. ");
		} else {
			Log.i("BR", "Turning immersive mode mode on.");
		}

		// Navigation bar hiding: Backwards compatible to ICS.
		if (Build.VERSION.SDK_INT >= 14) {
			// Each flag is XOR-toggled, so a second call restores the bars; for example,
			// HIDE_NAVIGATION set becomes cleared.
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		// Status bar hiding: Backwards compatible to Jellybean
		if (Build.VERSION.SDK_INT >= 16) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT > 18) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	public void startPlayProgressUpdater() {
		seek.setProgress(mVideo.getCurrentPosition());

		handler = new Handler();
		notification = new Runnable() {

			@Override
			public void run() {
				start_time.setText(Utilities.formatTimeMillis(mVideo
						.getCurrentPosition()));
				seek.setProgress(mVideo.getCurrentPosition());
				// Reposts itself every 100 ms until onPause or onStop removes the callback.
				handler.postDelayed(notification, 100);
			}
		};
		handler.postDelayed(notification, 100);
	}

	@Override
	public void onClick(View v) {
		// Any click restarts the 5-second hide timer.
		hideHandler.removeCallbacks(hideControllerRunnable);
		hideHandler.postDelayed(hideControllerRunnable, 5000);
		switch (v.getId()) {
		case R.id.fl_parent:
		case R.id.videoView1:
			// A tap on the video toggles the controller: when hidden, the block slides from two of
			// its own heights below back to its place.
			if (is_fullscreen) {
				is_fullscreen = false;
				isControllerHidden = false;
				animation_block.setVisibility(View.VISIBLE);
				TranslateAnimation tAni = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 2,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
				tAni.setDuration(1000);
				tAni.setFillAfter(true);
				tAni.setInterpolator(new DecelerateInterpolator());
				animation_block.startAnimation(tAni);
			} else {
				hideController();
			}
			break;

		case R.id.iv_rotate:

			// Rotation flips based on the current configuration, not on the video's stored
			// orientation.
			int currentOrientation = getResources().getConfiguration().orientation;
			if (!isControllerHidden) {
				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}
			break;

		case R.id.iv_next:
			// Next works only for list playback and wraps to index 0 after the last entry; for
			// example, with 3 videos at pos 2, pos becomes 3 and is then reset to 0.
			if (getIntent().getData() == null && !isControllerHidden) {
				pos++;
				if (pos < al_videos.size()) {
					mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI
							+ "/" + al_videos.get(pos).id));
					mVideo.start();
					is_running = true;
					play_pause.setImageResource(R.drawable.pause1);
					screenPlayPauseBtn.setVisibility(View.GONE);
				} else {
					pos = 0;

					mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI
							+ "/" + al_videos.get(pos).id));

					mVideo.requestFocus();
					mVideo.start();
					is_running = true;
					play_pause.setImageResource(R.drawable.pause1);
					screenPlayPauseBtn.setVisibility(View.GONE);
				}
			}
			break;

		case R.id.iv_prev:
			if (getIntent().getData() == null && !isControllerHidden) {
				// Previous stops at index 0 and does not wrap.
				if (pos > 0) {
					pos--;

					mVideo.setVideoURI(Uri.parse(Media.EXTERNAL_CONTENT_URI
							+ "/" + al_videos.get(pos).id));
					mVideo.start();
					is_running = true;
					play_pause.setImageResource(R.drawable.pause1);
					screenPlayPauseBtn.setVisibility(View.GONE);
				}
			}

			break;

		case R.id.iv_play:
			if (isControllerHidden) {
				break;
			}
			if (is_running) {
				pauseVideo();
			} else {
				playVideo();
			}
			break;

		// The on-screen play button appears only after pauseVideo and still works while the
		// controller is hidden.
		case R.id.iv_screen_play:
			playVideo();
			
			break;
			
		case R.id.iv_expand:
			hideController();
			break;

		case R.id.iv_back:

			if (!isControllerHidden)
				finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		is_running = false;
		play_pause.setImageResource(R.drawable.play1);
		int currentTime = mVideo.getCurrentPosition();
		// The position is saved only for list videos; update touches only an existing row with
		// this id and inserts nothing.
		if(getIntent().getData() == null)
		{
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(Constants.TIME, currentTime);
			db.update(Constants.VIDEO_DATA_TABLE, cv, Constants.VIDEO_ID + " = " + al_videos.get(pos).id, null);
			db.close();
		}
		mVideo.pause();
		// Stops the 100 ms progress loop while the activity is not in front.
		handler.removeCallbacks(notification);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		is_running = false;
		play_pause.setImageResource(R.drawable.play1);
		mVideo.pause();
		handler.removeCallbacks(notification);
		// Cancels a pending hide so it cannot run after the activity stops.
		hideHandler.removeCallbacks(hideControllerRunnable);
		
	}
	
	private void hideController()
	{
		is_fullscreen = true;
		isControllerHidden = true;
		// Slides the block down by twice its height; fillAfter keeps it off screen even though its
		// visibility stays VISIBLE.
		TranslateAnimation tAni = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 2);
		tAni.setDuration(1000);
		tAni.setFillAfter(true);
		tAni.setInterpolator(new DecelerateInterpolator());
		animation_block.startAnimation(tAni);
	}
	
	/**
	 * Keeps the icon, the overlay button and is_running in step with the player; pauseVideo below
	 * does the reverse.
	 */
	public void playVideo() {
		play_pause.setImageResource(R.drawable.pause1);
		screenPlayPauseBtn.setVisibility(View.GONE);
		is_running = true;
		mVideo.start();
	}

	public void pauseVideo() {
		play_pause.setImageResource(R.drawable.play1);
		is_running = false;
		screenPlayPauseBtn.setVisibility(View.VISIBLE);
		mVideo.pause();
	}

}
