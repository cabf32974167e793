/*
 * Lists every external video that has a nonzero duration, newest first, with thumbnail, duration
 * and size, and offers play, share and delete on each row. contentViewDeclaration fills four
 * static parallel lists (al, al_uri, al_id, al_name) that share one index. It then syncs
 * VIDEO_DATA_TABLE to those ids, reports the count to the host activity and starts LoadImageTask
 * to fill in thumbnails in the background. MyAdapter reads the same lists for each row, and a
 * confirmed delete removes the same index from all four while holding a lock on al. The host must
 * implement OnVideoCountDisplayListener, which onAttach checks.
 */
package com.ats.kxvideoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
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

import com.ats.kxvideoplayer.MyVideoView;
import com.ats.kxvideoplayer.R;
import com.ats.kxvideoplayer.Utilities;
import com.ats.kxvideoplayer.data.VideoData;
import com.ats.kxvideoplayer.utils.Constants;
import com.ats.kxvideoplayer.utils.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class VideoListFragment extends Fragment implements View.OnClickListener {

	ListView video_list;
	/**
	 * Static and public, so they outlive this fragment. The four lists must keep the same length
	 * and order, with index i in each describing the same video.
	 */
	public static ArrayList<VideoData> al;
	public static ArrayList<String> al_uri;
	public static ArrayList<Long> al_id;
	public static ArrayList<String> al_name;
	/**
	 * Static and shared by the row click handlers and LoadImageTask, which all refresh the list
	 * through it.
	 */
	static ArrayAdapter<VideoData> ad;
	SQLiteDatabase db;
	DbHelper dbHelper;
	Activity mActivity;
	OnVideoCountDisplayListener mListener;
    boolean doubleBackToExitPressedOnce;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.video_list_new, container, false);
        contentViewDeclaration(v);
		return v;
	}

	private void contentViewDeclaration(View v) {
		mActivity = getActivity();
		video_list = (ListView) v.findViewById(R.id.lv_video_list);
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// The projection order fixes the indices used below: 0 name, 1 duration, 2 id, 3 path, 4
		// date added, 5 size. Rows come newest first by DATE_ADDED.
		Cursor cursor = mActivity.getContentResolver().query(contentUri, new String[] {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");


		al = new ArrayList<>();
		al_uri = new ArrayList<>();
		al_name = new ArrayList<>();
		al_id = new ArrayList<>();

		dbHelper = new DbHelper(mActivity, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
		db = dbHelper.getWritableDatabase();
        Cursor c1;
		
		while(cursor.moveToNext()) {

            if(cursor.getLong(1) != 0) { //exclude wrong duration video data

                // Only the first matching thumbnail row is read, and its width and height decide
                // the orientation.
                Cursor cr = mActivity.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH, MediaStore.Video.Thumbnails.HEIGHT}, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + cursor.getLong(2), null, null);
                // The empty Parcel only yields a blank instance, which the cursor values then
                // fill.
                Parcel parcel = Parcel.obtain();
                VideoData data = new VideoData(parcel);
                parcel.recycle();
                data.name = cursor.getString(0);
                data.duration = cursor.getLong(1);
                data.id = cursor.getLong(2);
                data.video_uri = cursor.getString(3);

                // A size of 0, or none, is replaced by the file's length on disk.
                if (cursor.getLong(5) == 0) {
                    File fls = new File(data.video_uri);
                    data.video_size = String.valueOf(fls.length());
                } else {
                    data.video_size = cursor.getString(5);
                }

                // DATE_ADDED is in seconds.
                data.video_added_date = String.valueOf(new Date(cursor.getLong(4) * 1000));

                if (cr.getCount() > 0) {
                    cr.moveToNext();
                    data.video_thumb = cr.getString(0);
                    // Landscape means the thumbnail is wider than it is tall; portrait covers
                    // taller and square.
                    if (cr.getInt(1) > cr.getInt(2)) {
                        data.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        data.orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                } else
                    data.video_thumb = "no_thumb";

                al.add(data);
                al_uri.add(data.video_uri);
                al_id.add(data.id);
                al_name.add(data.name);

                // A row with TIME 0 is inserted only for an id not yet in the table, so the stored
                // times of known videos are kept.
                c1 = db.query(Constants.VIDEO_DATA_TABLE, new String[]{Constants.VIDEO_ID}, Constants.VIDEO_ID + " = " + data.id, null, null, null, null);

                if (c1.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(Constants.VIDEO_ID, data.id);
                    cv.put(Constants.TIME, 0);
                    db.insert(Constants.VIDEO_DATA_TABLE, null, cv);
                }
                cr.close();
                c1.close();
            }
		}
		cursor.close();
		ad = new MyAdapter(mActivity, R.layout.video_list_cell, al);
		video_list.setAdapter(ad);

		// mListener is set in onAttach, which runs before onCreateView, so the count sent here is
		// the number of rows shown.
		mListener.onVideoCountDisplay(al.size());
		
		// Runs on the thread pool so it does not queue behind other AsyncTasks; rows show the
		// placeholder until their thumbnail arrives.
		new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
		
		// drop stored entries whose videos are no longer in the media store
		 c1 = (db = dbHelper.getWritableDatabase()).query(Constants.VIDEO_DATA_TABLE, new String[] {Constants.VIDEO_ID}, null, null, null, null, null);

		while(c1.moveToNext()) {

			// al_id holds only the videos kept above, so table rows for zero-duration videos are
			// removed too.
			if(al_id.indexOf(c1.getLong(0)) == -1) {
				
				db.delete(Constants.VIDEO_DATA_TABLE, Constants.VIDEO_ID + " = " + c1.getLong(0), null);
			}
		}
		c1.close();
	}
	
	private class MyAdapter extends ArrayAdapter<VideoData> {
		
		ArrayList<VideoData> al;
		
		public MyAdapter(Context context, int textViewResourceId, ArrayList<VideoData> objects) {
			
			super(context, textViewResourceId, objects);
			this.al = objects;
		}
		
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.video_list_cell, null);			
			}
			ImageView iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			
			// thumb_bitmap stays null until LoadImageTask reaches this row.
			if(al.get(pos).thumb_bitmap != null)
				iv_image.setImageBitmap(al.get(pos).thumb_bitmap);
			else
				iv_image.setImageResource(R.drawable.video_placeholder);
			
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_name.setText(al.get(pos).name);
			
			TextView tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			tv_duration.setText(Utilities.formatTimeMillis(al.get(pos).duration));

            TextView tv_size = (TextView) convertView.findViewById(R.id.tv_video_size);
            // Both ways of filling video_size give a decimal string, either the media-store size
            // or the file length, which is 0 for a missing file, so parseLong has a number to
            // read.
            tv_size.setText("" + Utilities.formatFileSize(Long.parseLong(al.get(pos).video_size)));
			
			ImageView iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
			
			iv_more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// is_selected marks the row whose edit strip (share, delete) is shown;
					// notifyDataSetChanged redraws the rows so the strip appears.
					al.get(pos).is_selected = true;
					ad.notifyDataSetChanged();
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Tapping a selected row only closes its edit strip. Otherwise the player
					// opens and receives only the row index into the shared static lists.
					if(al.get(pos).is_selected) {
						
						al.get(pos).is_selected = false;
						ad.notifyDataSetChanged();
					}else {
					
						Intent in = new Intent(mActivity, MyVideoView.class);						
						in.putExtra("uri_pos", pos);
						startActivity(in);
					}				
				}
			});
			
			LinearLayout ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
			
			if(al.get(pos).is_selected) {
				
				ll_edit.setVisibility(View.VISIBLE);
			}else {
				
				ll_edit.setVisibility(View.GONE);
			}
			
			LinearLayout ll_video_share = (LinearLayout) convertView.findViewById(R.id.ll_video_share);
			ll_video_share.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The strip is closed before the share starts.
					if(al.get(pos).is_selected) {
						
						al.get(pos).is_selected = false;
						ad.notifyDataSetChanged();
					}
					shareVideo(al.get(pos).name, al.get(pos).video_uri);
				}
			});
			
			LinearLayout ll_video_delete = (LinearLayout) convertView.findViewById(R.id.ll_video_delete);
			ll_video_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
						
						// The dialog only asks for confirmation; nothing changes until a button is
						// pressed.
						AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setTitle(getResources().getString(R.string.app_name))
						.setIcon(R.drawable.ic_launcher)
						.setMessage("Are you sure you want to delete this video?")
						.setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Declining only closes the strip and deletes nothing.
								if(al.get(pos).is_selected) {
									al.get(pos).is_selected = false;
									ad.notifyDataSetChanged();
								}
							}
						})
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Removes the media-store entry, then the table row, then the same
								// index from all four lists so they stay aligned. Where the app may
								// not delete the video, nothing is removed.
								al.get(pos).is_selected = false;
								// The item Uri is the video table's content Uri with the
								// media-store id appended.
								Uri ud = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + al.get(pos).id);
								try {
									mActivity.getContentResolver().delete(ud, null, null);
								} catch (SecurityException e) {
									ad.notifyDataSetChanged();
									Toast.makeText(mActivity, "An error occurred. Try again later.", Toast.LENGTH_LONG).show();
									return;
								}

								// A fresh helper opens its own connection here, which is closed
								// right after the delete.
								SQLiteDatabase writableDatabase = new DbHelper(mActivity, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION).getWritableDatabase();
								writableDatabase.delete(Constants.VIDEO_DATA_TABLE, Constants.VIDEO_ID + "=" + al.get(pos).id, null);
								writableDatabase.close();
								
								// pos is an int, so each remove is by index, including on the Long
								// list. The lock keeps LoadImageTask from writing between them.
								synchronized (al) {
									al.remove(pos);
									al_uri.remove(pos);
									al_id.remove(pos);
									al_name.remove(pos);
								}
								ad.notifyDataSetChanged();
								mListener.onVideoCountDisplay(al.size());
								Toast.makeText(mActivity, "Video deleted successfully!", Toast.LENGTH_SHORT).show();
							}
						})
						.create();
						dialog.show();
					} catch (SecurityException e) {
	
						Toast.makeText(mActivity, "An error occurred. Try again later.", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			return convertView;
		}
	}
	
	private class LoadImageTask extends AsyncTask<Object, Integer, Void> {
		
		@Override
		protected Void doInBackground(Object... params) {
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The thumbnail is decoded at a quarter of the width and height, which is one
			// sixteenth of the pixels.
			o.inSampleSize = 4;
			
			try {
				// al.size() is read on every pass, so a delete made in the meantime shortens the
				// loop rather than letting it run past the end.
				for(int i= 0; i< al.size(); i++) {
					
					// Held from get to set, so a delete cannot shift the index in between.
					synchronized (al) {
						VideoData data = al.get(i);
						// Fetches the media store's MINI_KIND thumbnail for this id, decoded with
						// the sampling options above.
						data.thumb_bitmap = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(), data.id, MediaStore.Video.Thumbnails.MINI_KIND, o);
						// Scales and center-crops the thumbnail to 112 by 63 pixels.
						data.thumb_bitmap = ThumbnailUtils.extractThumbnail(data.thumb_bitmap, 112, 63);
						al.set(i, data);
					}
					
					// One update is sent per thumbnail, so onProgressUpdate redraws the list on
					// the UI thread as each one arrives.
					publishProgress(1);
				}
			} catch (Exception e) {
				
				// Any failure stops the loop, and the rows not yet reached keep the placeholder.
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
			
			// One final refresh after the loop has finished or stopped.
			ad.notifyDataSetChanged();
		}
	}
	
	public void shareVideo(final String title, String uri) {

		// The file is scanned first so the callback can supply a content Uri. The callback's uri
		// parameter shadows the path argument, so EXTRA_STREAM gets the scanned Uri and not the
		// path; title is final so the callback can use it.
		MediaScannerConnection.scanFile(mActivity, new String[] { uri }, null, new MediaScannerConnection.OnScanCompletedListener() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				
				Intent in = new Intent(Intent.ACTION_SEND);
				in.setType("video/*");
				
				in.putExtra(Intent.EXTRA_SUBJECT, title);
				in.putExtra(Intent.EXTRA_TITLE, title);
				in.putExtra(Intent.EXTRA_STREAM, uri);
			    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    
			    startActivity(Intent.createChooser(in, "Share via"));
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		
			default:
				break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		try {
			// The count callback in contentViewDeclaration relies on this cast. A host that lacks
			// the interface fails here with a message that names it.
			mListener = (OnVideoCountDisplayListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoCountDisplayListener");
		}
	}
	
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		try {
			// Performs the same check through the Context overload.
			mListener = (OnVideoCountDisplayListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnVideoCountDisplayListener");
		}
	}
	
	/**
	 * Lets the host show how many videos are listed; it is called after loading and after each
	 * delete.
	 */
	public interface OnVideoCountDisplayListener {
		
		void onVideoCountDisplay(int count);
	}
	
	@Override
	public void onStop() {

		super.onStop();
		new LoadImageTask().cancel(true);
	}
}
