/*
 * Shows one folder's videos, passed in through the fragment arguments, as a list whose rows show
 * thumbnail, name, duration and size, and lets the user play, share or delete each video. The
 * argument list becomes al_videos, which is the same object as the adapter's al, while
 * LoadImageTask fills in thumbnails on a background thread. Delete and the thumbnail loop both
 * lock that list, so an index cannot shift between a read and a write. A delete removes the video
 * from the media store, the app database, the parallel lists in VideoListFragment and this list,
 * then refreshes both adapters and reports the new total through mListener, which onAttach sets.
 */
package com.ats.kxvideoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ats.kxvideoplayer.R;
import com.ats.kxvideoplayer.Utilities;
import com.ats.kxvideoplayer.VideoViewForFolderVideos;
import com.ats.kxvideoplayer.data.VideoData;
import com.ats.kxvideoplayer.utils.Constants;
import com.ats.kxvideoplayer.utils.DbHelper;

import java.util.ArrayList;

public class VideoListWithinFolderFrag extends Fragment implements View.OnClickListener {

	ListView videoList;
	ArrayAdapter<VideoData> ad;
	/**
	 * Replaced on each onCreateView with the "data" argument list, and handed unchanged to
	 * MyAdapter, so it and the adapter's al are one object and one lock.
	 */
	public static ArrayList<VideoData> al_videos;
	TextView count, folder_name;
	ImageView back;
	Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_list_within_folder, container, false);
		mActivity = getActivity();

		videoList = (ListView) view.findViewById(R.id.lv_video_list);

		al_videos = getArguments().getParcelableArrayList("data");

		folder_name = (TextView) view.findViewById(R.id.tv_folder_name);
		if (getArguments() != null) {
			folder_name.setText(getArguments().getString("title"));
		}

		count = (TextView) view.findViewById(R.id.tv_count);
		if (getArguments() != null) {
			// Counts above 1 get the plural, so 3 gives "3 videos" and 1 gives "1 video"; a
			// missing "count" reads as 0.
			if (getArguments().getInt("count", 0) > 1) {
				count.setText(getArguments().getInt("count", 0) + " videos");
			}
			else {
				count.setText(getArguments().getInt("count", 0) + " video");
			}

		}

		back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);

		ad = new MyAdapter(getActivity(), R.layout.video_list_cell, al_videos);
		videoList.setAdapter(ad);

		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them on the serial default; doInBackground ignores the null parameters.
		new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing the bundle after super discards everything super stored, so no fragment state
		// is carried in it across recreation.
		outState.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Back swaps this fragment for a new folder view in the same container, under the
			// folder-view tag.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.ll_folder_container, new VideoFolderViewFragment(), Constants.VIDEO_FOLDER_VIEW_FRAGMENT).commit();
			break;
		}
	}

	public void onDelete() {
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	private class MyAdapter extends ArrayAdapter<VideoData> {

		ArrayList<VideoData> al;

		public MyAdapter(Context context, int resource, ArrayList<VideoData> objects) {
			super(context, resource, objects);

			al = objects;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are recycled, so every view and listener below is set again on each call to
			// match the current position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.video_list_cell, null);
			}

			ImageView video_img = (ImageView) convertView.findViewById(R.id.iv_image);
			// The bitmap stays null until LoadImageTask reaches this item, so the placeholder
			// shows until then.
			if (al.get(position).folder_thumb_bitmap != null) {
				video_img.setImageBitmap(al.get(position).folder_thumb_bitmap);
			}
			else {
				video_img.setImageResource(R.drawable.video_placeholder);
			}

			TextView video_name = (TextView) convertView.findViewById(R.id.tv_name);
			video_name.setText(al.get(position).name);

			TextView video_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			video_duration.setText(Utilities.formatTimeMillis(al.get(position).duration));

			TextView video_size = (TextView) convertView.findViewById(R.id.tv_video_size);
			// video_size is stored as text and parsed here; text that is not a whole number throws
			// NumberFormatException.
			video_size.setText("" + Utilities.formatFileSize(Long.parseLong(al.get(position).video_size)));

			ImageView video_more = (ImageView) convertView.findViewById(R.id.iv_more);
			video_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marking the item selected and refreshing makes its ll_edit options row
					// appear on the next getView.
					al.get(position).is_selected = true;

					ad.notifyDataSetChanged();
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on a selected row only closes its options; a tap on any other row
					// opens the player with the row's position as "uri_pos".
					if (al.get(position).is_selected == true) {
						al.get(position).is_selected = false;
						ad.notifyDataSetChanged();
					}
					else {
						Intent videoViewIntent = new Intent(mActivity, VideoViewForFolderVideos.class);
						videoViewIntent.putExtra("uri_pos",position);
						startActivity(videoViewIntent);
						
					}
				}
			});

			LinearLayout child_options = (LinearLayout) convertView.findViewById(R.id.ll_edit);
			// Both branches are needed, since a recycled row may still show the options of the
			// item it held before.
			if (al.get(position).is_selected == true) {
				child_options.setVisibility(View.VISIBLE);
			}
			else {
				child_options.setVisibility(View.GONE);
			}

			LinearLayout share = (LinearLayout) convertView.findViewById(R.id.ll_video_share);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (al.get(position).is_selected == true) {
						al.get(position).is_selected = false;
						ad.notifyDataSetChanged();
					}

					// Sharing goes ahead whether or not the row was selected; the selection is
					// only cleared first.
					shareVideo(al.get(position).name, al.get(position).video_uri);
				}
			});

			LinearLayout delete = (LinearLayout) convertView.findViewById(R.id.ll_video_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.app_name)).setIcon(R.drawable.ic_launcher).setMessage("Are you sure you want to delete this video?");
						alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (al.get(position).is_selected == true) {
									al.get(position).is_selected = false;
									ad.notifyDataSetChanged();
								}
							}
						});
						alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion order: the media store entry, then the app database row,
								// then the global id lists, then this list. Where the app may not
								// delete the video, nothing is removed.
								Uri uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + al.get(position).id);
								try {
									mActivity.getContentResolver().delete(uri, null, null);
								}
								catch (SecurityException e) {
									Toast.makeText(mActivity, "An error occurred. Try again later.", Toast.LENGTH_LONG).show();
									return;
								}

								SQLiteDatabase db = new DbHelper(mActivity, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION).getWritableDatabase();
								// The app's own row is matched on the video_id column with the
								// media id written into the where clause.
								db.delete(Constants.VIDEO_DATA_TABLE, Constants.VIDEO_ID + "=" + al.get(position).id, null);
								db.close();

								// drop the video from the global lists at the index where its id was found;
								// each lock keeps that list's LoadImageTask from writing in between
								synchronized (VideoListFragment.al) {
									for (int j = 0; j < VideoListFragment.al_id.size(); j++) {
										// Only the first matching id is taken; its index is
										// removed from all four parallel lists, so an id found at
										// j = 3 drops index 3 from each.
										if (VideoListFragment.al_id.get(j).equals(al.get(position).id)) {
											VideoListFragment.al.remove(j);
											VideoListFragment.al_uri.remove(j);
											VideoListFragment.al_id.remove(j);
											VideoListFragment.al_name.remove(j);
											break;
										}
									}
								}

								// al is al_videos, so this lock also keeps LoadImageTask from
								// being between its get and set while the row is removed.
								synchronized (al) {
									al.remove(position);
								}
								ad.notifyDataSetChanged();
								VideoListFragment.ad.notifyDataSetChanged();

								// The host is given the count left in the global id list, not the
								// count left in this folder.
								mListener.onVideoCountDisplay(VideoListFragment.al_id.size());

								// With the same rule as onCreateView, removing the last video
								// leaves "0 video".
								if (al.size() > 1) {
									count.setText(al.size() + " videos");
								}
								else {
									count.setText(al.size() + " video");
								}

								Toast.makeText(mActivity, "Video deleted successfully!", Toast.LENGTH_SHORT).show();
							}
						});
						alert.create().show();
					}
					catch (SecurityException e) {
						Toast.makeText(mActivity, "An error occurred. Try again later.", Toast.LENGTH_LONG).show();
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Fills folder_thumb_bitmap on the shared VideoData objects in the background and refreshes
	 * the list after each one.
	 */
	private class LoadImageTask extends AsyncTask<Object, Integer, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes at a quarter of the width and height, a sixteenth of the
			// pixels.
			options.inSampleSize = 4;

			try {
				// The size is read again on each pass, so a delete made meanwhile shortens the
				// loop; any exception ends it, leaving the remaining items with no thumbnail.
				for (int i = 0; i < al_videos.size(); i++) {
					// Held from get to set, so a delete cannot shift the index in between.
					synchronized (al_videos) {
						VideoData v1 = al_videos.get(i);

						v1.folder_thumb_bitmap = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(), v1.id, MediaStore.Video.Thumbnails.MINI_KIND, options);

						// Scales and center-crops the thumbnail to a 112 by 63 bitmap for the row
						// image.
						v1.folder_thumb_bitmap = ThumbnailUtils.extractThumbnail(v1.folder_thumb_bitmap, 112, 63);

						al_videos.set(i, v1);
					}

					// One progress call per item makes rows update one by one on the UI thread
					// through onProgressUpdate.
					publishProgress(1);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ad.notifyDataSetChanged();

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			ad.notifyDataSetChanged();
		}
	}

	public void shareVideo(final String title, String videoPath) {
		// The path is scanned first because the share intent needs the content Uri that the scan
		// callback returns.
		MediaScannerConnection.scanFile(mActivity, new String[] { videoPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Intent shareVideo = new Intent(Intent.ACTION_SEND);
				shareVideo.setType("video/*");
				shareVideo.putExtra(Intent.EXTRA_SUBJECT, title);
				shareVideo.putExtra(Intent.EXTRA_TITLE, title);
				shareVideo.putExtra(Intent.EXTRA_STREAM, uri);
				shareVideo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(Intent.createChooser(shareVideo, "Share via"));
			}
		});
	}

	/**
	 * Set by either onAttach overload; the delete handler calls it, so the host activity must
	 * implement the interface.
	 */
	VideoListFragment.OnVideoCountDisplayListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (VideoListFragment.OnVideoCountDisplayListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoCountDisplayListener");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		// Performs the same cast as the Activity overload, throwing with the host's name when the
		// host does not implement the listener.
		super.onAttach(context);

		try {
			mListener = (VideoListFragment.OnVideoCountDisplayListener) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnVideoCountDisplayListener");
		}
	}
}
