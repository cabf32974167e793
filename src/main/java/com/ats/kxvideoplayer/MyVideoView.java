/*
 * Plays a video full screen, either from the URI in the launching intent or from position pos in
 * VideoListFragment's static lists, with a sliding controller strip, a seek bar and resume
 * support. onCreate wires views and listeners and, for list videos, reads a saved time from the
 * database, then offers to resume or starts playback directly. onPrepared sizes the seek bar and
 * starts a 100 ms progress loop. onPause writes the current time back, while completion resets it
 * to 0 and moves to the next list entry. The flags is_fullscreen and isControllerHidden are set
 * and cleared together and gate the rotate, back, previous, next and play buttons.
 */
package com.ats.kxvideoplayer;

import android.annotation.SuppressLint;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ats.kxvideoplayer.fragment.VideoListFragment;
import com.ats.kxvideoplayer.utils.Constants;
import com.ats.kxvideoplayer.utils.DbHelper;

public class MyVideoView extends Activity implements View.OnClickListener
{
	VideoView mVideo;
	ImageView play_pause,screenPlayPauseBtn,expand,next,prev,back,rotate;
	/**
	 * is_running tracks whether playback was last started or paused, and picks the action of the
	 * play button. isSeekBarClicked is true only while the user drags the seek bar, which holds
	 * off auto-hide.
	 */
	boolean is_running=false,is_fullscreen,isSeekBarClicked=false,isControllerHidden=false;
	DbHelper dbHelper;
	SQLiteDatabase db;
	TextView start_time,duration;
	SeekBar seek;
	Handler progressHandler;
	Handler hideHandler;
	/**
	 * Self-reposting progress task, kept in a field so onPause and onStop can cancel it.
	 */
	Runnable notification;
	LinearLayout animation_block;
	/**
	 * pos indexes the VideoListFragment lists. savedTime is the resume offset in ms, and 0 means
	 * there is nothing to resume.
	 */
	int pos,savedTime=0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_video_view);

		//SCREEN ALWAYS ON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//FIND DB
		dbHelper=new DbHelper(MyVideoView.this,Constants.DATABASE_NAME,null,Constants.DATABASE_VERSION);

		//FIND TEXTVIEW
		duration=(TextView)findViewById(R.id.tv_duration);
		start_time=(TextView)findViewById(R.id.tv_start_time);

		//LINEAR LAYOUT
		animation_block=(LinearLayout)findViewById(R.id.ll_animation_block);

		//FRAME LAYOUT
		FrameLayout fl_parent=(FrameLayout)findViewById(R.id.fl_parent);
		// Taps on the container or the video toggle the controller strip through the fl_parent and
		// videoView1 case in onClick.
		fl_parent.setOnClickListener(this);

		//FIND BUTTONS
		prev=(ImageView)findViewById(R.id.iv_prev);prev.setOnClickListener(this);
		next=(ImageView)findViewById(R.id.iv_next);next.setOnClickListener(this);
		expand=(ImageView)findViewById(R.id.iv_expand);expand.setOnClickListener(this);
		back=(ImageView)findViewById(R.id.iv_back);back.setOnClickListener(this);
		rotate=(ImageView)findViewById(R.id.iv_rotate);rotate.setOnClickListener(this);
		screenPlayPauseBtn=(ImageView)findViewById(R.id.iv_screen_play);screenPlayPauseBtn.setOnClickListener(this);
		screenPlayPauseBtn.setVisibility(View.GONE);
		// Setting a listener, even null, makes the block clickable, so taps on the strip are
		// consumed there instead of reaching the parent's toggle.
		animation_block.setOnClickListener(null);

		//FIND SEEKBAR
		seek=(SeekBar)findViewById(R.id.seekBar1);

		//IMMERSIVE MODE
		toggleHideyBar();

		//READ VIDEO POSITION
		if(getIntent().getExtras()!=null)
		{
			Bundle extras=getIntent().getExtras();
			// pos stays 0 when the extra or the extras bundle is missing.
			pos=extras.getInt("uri_pos",0);
		}

		//FOR VIDEOVIEW
		mVideo = (VideoView) findViewById(R.id.videoView1);
		mVideo.setOnClickListener(this);

		//SET DATA IN VIDEOVIEW
		if(getIntent().getData()!=null)
		{
			mVideo.setVideoURI(getIntent().getData());
		}
		else
		{
			// List playback builds the content URI by appending the id at pos to the external
			// video URI.
			mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));

			// A portrait video plays in portrait; any other plays in sensor landscape.
			if(VideoListFragment.al.get(pos).orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			//Check for saved video time
			db=dbHelper.getReadableDatabase();
			// Only the first row's time is used. With no row, savedTime stays 0 and playback
			// starts from the beginning.
			Cursor c=db.query(Constants.VIDEO_DATA_TABLE,new String[]{Constants.TIME},Constants.VIDEO_ID+" = "+String.valueOf(VideoListFragment.al_id.get(pos)), null, null, null, null);
			if(c.getCount() > 0)
			{
				c.moveToNext();
				savedTime=c.getInt(0);
			}
			c.close();
			db.close();
		}

		// savedTime is read only in the list branch, so intent-URI videos never see this dialog.
		// For list videos, playback waits for the user's choice.
		if(savedTime>0)
			new AlertDialog.Builder(MyVideoView.this).setTitle(VideoListFragment.al_name.get(pos)).setMessage("Do you wish to resume from where you stopped?")
					.setPositiveButton("Resume", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							is_running=true;
							// Seeking before start makes playback begin at the stored offset in
							// ms.
							mVideo.seekTo(savedTime);
							mVideo.requestFocus();
							mVideo.start();
						}
					}).setNegativeButton("Start Over", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					is_running=true;
					mVideo.requestFocus();
					mVideo.start();
				}
			}).show();
		else
		{
			is_running=true;
			mVideo.requestFocus();
			mVideo.start();
		}

		play_pause=(ImageView)findViewById(R.id.iv_play);
		play_pause.setOnClickListener(this);

		//PREPARE VIDEOVIEW
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				duration.setText(Utilities.formatTimeMillis(mp.getDuration()));
				// Setting the maximum to the duration in ms makes seek bar progress equal to a
				// playback position, so onProgressChanged can pass it straight to seekTo.
				seek.setMax(mVideo.getDuration());
				startPlayProgressUpdater();
			}
		});

		//SET SEEKBAR CHANGE LISTENER
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				isSeekBarClicked=false;
				hideHandler.removeCallbacks(hideRunnable);
				hideHandler.postDelayed(hideRunnable,6000);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				isSeekBarClicked=true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek the video. The updater's own setProgress calls arrive with
				// fromUser false and do not loop back into seekTo.
				if(fromUser)
				{
					seekBar.setProgress(progress);
					mVideo.seekTo(progress);
					hideHandler.removeCallbacks(hideRunnable);
					hideHandler.postDelayed(hideRunnable,6000);
				}
			}
		});

		//ON COMPLETION
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// A video opened by URI simply stops at its end, with no database write and no
				// advance.
				if(getIntent().getData()==null)
				{
					//SET 0 TIME IN DB
					db=dbHelper.getWritableDatabase();
					ContentValues values=new ContentValues();
					values.put(Constants.TIME,0);
					// Resetting the stored time to 0 stops a finished video from being offered for
					// resume.
					db.update(Constants.VIDEO_DATA_TABLE, values,Constants.VIDEO_ID+" = "+String.valueOf(VideoListFragment.al_id.get(pos)), null);
					db.close();

					pos++;

					// Past the last entry, playback wraps to 0. For example, with 3 entries,
					// finishing pos 2 gives pos 3, which is not less than 3, so pos becomes 0.
					if(pos< VideoListFragment.al_uri.size())
					{
						//SET DATA FOR NEXT POSITION
						mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));
						mVideo.start();
					}
					else
					{
						//SET DATA FOR 0 POSITION
						pos=0;
						mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));

						//play pause update
						mVideo.requestFocus();
						is_running=false;
						play_pause.setImageResource(R.drawable.play1);
						//start briefly, then pause after 500 ms
						mVideo.start();
						// The first video is started and then paused after 500 ms, leaving it
						// loaded but stopped with the play icon showing.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mVideo.pause();
							}
						},500);
					}
				}
			}
		});

		//HIDE
		hideHandler=new Handler();
		// The first auto-hide fires 5 s after launch, and any click reschedules it.
		hideHandler.postDelayed(hideRunnable,5000);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the progress loop that onPause cancels.
		startPlayProgressUpdater();
	}

	//IMMERSIVE MODE ON/OFF
	@SuppressLint("InlinedApi")
	public void toggleHideyBar()
	{
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		// The sticky flag being present is taken to mean immersive mode is currently on.
		boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
		if (isImmersiveModeEnabled)
			Log.i("BR", "Turning immersive mode mode off. ");
		else
			Log.i("BR", "Turning immersive mode mode on.");

		// Each flag is XOR-toggled, so a second call restores the bars. On SDK 19 and above, the
		// sticky flag makes the bars hide again after a swipe reveals them.
		if (Build.VERSION.SDK_INT >= 14)
			uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= 16)
			uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT > 18)
			uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

	// A handler that refreshes the play progress every 100ms
	public void startPlayProgressUpdater()
	{
		// Each call replaces progressHandler and notification, so removeCallbacks in onPause and
		// onStop cancels the runnable now held in these fields.
		seek.setProgress(mVideo.getCurrentPosition());
		progressHandler = new Handler();
		notification=new Runnable() {
			@Override
			public void run()
			{
				start_time.setText(Utilities.formatTimeMillis(mVideo.getCurrentPosition()));
				seek.setProgress(mVideo.getCurrentPosition());
				progressHandler.postDelayed(notification,100);
			}
		};
		progressHandler.postDelayed(notification,100);
	}

	@Override
	public void onClick(View v)
	{
		// Every click, handled or not, pushes the auto-hide back to 5 s from now.
		hideHandler.removeCallbacks(hideRunnable);
		hideHandler.postDelayed(hideRunnable,5000);
		switch(v.getId())
		{
			case R.id.iv_rotate:
				int orientation=getResources().getConfiguration().orientation;
				// Rotate flips between portrait and sensor landscape based on the current
				// configuration, and does nothing while the controller is hidden.
				if(!isControllerHidden)
					if(orientation==Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case R.id.iv_back:
				if(!isControllerHidden)
					finish();
				break;

			case R.id.iv_prev:
				// Previous and next work only for list playback with the controller visible.
				// Previous at pos 0 does nothing.
				if(getIntent().getData()==null && !isControllerHidden)
				{
					if(pos>0)
					{
						pos--;
						mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));
						mVideo.start();
						is_running=true;
						play_pause.setImageResource(R.drawable.pause1);
						screenPlayPauseBtn.setVisibility(View.GONE);
					}
				}
				break;

			case R.id.iv_next:
				if(getIntent().getData()==null && !isControllerHidden)
				{
					pos++;
					// Unlike completion, going next past the end wraps to 0 and keeps playing.
					if(pos< VideoListFragment.al_uri.size())
					{
						mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));
						mVideo.start();
						is_running=true;
						play_pause.setImageResource(R.drawable.pause1);
						screenPlayPauseBtn.setVisibility(View.GONE);
					}
					else
					{
						pos=0;
						mVideo.setVideoURI(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+VideoListFragment.al_id.get(pos)));
						mVideo.requestFocus();
						mVideo.start();
						is_running=true;
						play_pause.setImageResource(R.drawable.pause1);
						screenPlayPauseBtn.setVisibility(View.GONE);
					}
				}
				break;

			case R.id.iv_expand:
				hideController();
				break;

			case R.id.fl_parent:
			case R.id.videoView1:
				// A tap shows a hidden controller by sliding the strip up from two of its own
				// heights below into place. Otherwise the tap hides it.
				if(is_fullscreen)
				{
					is_fullscreen=false;
					isControllerHidden=false;
					animation_block.setVisibility(View.VISIBLE);
					TranslateAnimation animation= new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,2.0f,Animation.RELATIVE_TO_SELF,0);
					animation.setDuration(1000);
					animation.setFillAfter( true );
					animation.setInterpolator(new DecelerateInterpolator());
					animation_block.startAnimation(animation);
				}
				else
					hideController();
				break;

			case R.id.iv_screen_play:
				playVideo();
				break;

			case R.id.iv_play:
				// While hidden, the play button is ignored, and only the centre button can resume.
				if(isControllerHidden)
					break;
				if(is_running)
					pauseVideo();
				else
					playVideo();

				break;
		}
	}

	Runnable hideRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Does nothing if the controller is already hidden or the seek bar is being dragged.
			if(!is_fullscreen && !isSeekBarClicked)
				hideController();
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();

		//Stop video
		is_running=false;
		play_pause.setImageResource(R.drawable.play1);
		// The position is read before pausing and stored only for list videos. onCreate reads it
		// back to offer a resume.
		int time=mVideo.getCurrentPosition();

		//SAVE TIME IN DB
		if(getIntent().getData()==null)
		{
			db=dbHelper.getWritableDatabase();
			ContentValues values=new ContentValues();
			values.put(Constants.TIME,time);
			db.update(Constants.VIDEO_DATA_TABLE, values,Constants.VIDEO_ID+" = "+String.valueOf(VideoListFragment.al_id.get(pos)), null);
			db.close();
		}

		mVideo.pause();
		// Stops the progress loop while the activity is not in the foreground.
		progressHandler.removeCallbacks(notification);
	}

	@Override
	protected void onStop() {
		super.onStop();

		//Stop video
		is_running=false;
		play_pause.setImageResource(R.drawable.play1);
		mVideo.pause();
		progressHandler.removeCallbacks(notification);
		// Also cancels any pending auto-hide, which onPause leaves scheduled.
		hideHandler.removeCallbacks(hideRunnable);
	}

	private void hideController()
	{
		is_fullscreen=true;
		isControllerHidden=true;
		// Slides the strip down by twice its height. fillAfter keeps it there, since its
		// visibility is not changed.
		TranslateAnimation animation= new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,2.0f);
		animation.setDuration(1000);
		animation.setFillAfter( true );
		animation.setInterpolator(new DecelerateInterpolator());
		animation_block.startAnimation(animation);
	}

	public void playVideo()
	{
		play_pause.setImageResource(R.drawable.pause1);
		screenPlayPauseBtn.setVisibility(View.GONE);
		is_running=true;
		mVideo.start();
	}

	public void pauseVideo()
	{
		play_pause.setImageResource(R.drawable.play1);
		is_running=false;
		// The centre play button shows only while paused, and playVideo hides it again.
		screenPlayPauseBtn.setVisibility(View.VISIBLE);
		mVideo.pause();
	}
}
