/*
 * Groups every external video in the media store by the folder that holds it, and lists those
 * folders with a video count. onCreateView scans the media store once through scanSdcard, collects
 * the distinct folder paths in the order first seen, builds one map per folder and hands the maps
 * to MyAdapter. Tapping a folder stores that folder's videos in the static al_selected and swaps
 * in VideoListWithinFolderFrag with them as arguments. The two path helpers split a file path into
 * its folder path and the folder's own name.
 */
package com.ats.kxvideoplayer.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ats.kxvideoplayer.R;
import com.ats.kxvideoplayer.data.VideoData;
import com.ats.kxvideoplayer.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class VideoFolderViewFragment extends Fragment {
	
	ListView folder_list;
	ArrayList<VideoData> al;
	/**
	 * Static, so it outlives this instance. Each map holds txt1 (folder name), txt2 (folder path
	 * with its trailing separator) and list (the VideoData of that folder).
	 */
	public static ArrayList<Map<String, Object>> fileVideoMap;
	ArrayAdapter<Map<String, Object>> ad;
	JSONArray video_ids;
	private File file;
	/**
	 * Holds the videos of the last tapped folder. It is reset to an empty list on every resume
	 * and, on a tap, replaced by a reference to that folder's list rather than a copy.
	 */
	public static ArrayList<VideoData> al_selected;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_folder_view, container, false);
		folder_list = (ListView) v.findViewById(R.id.lv_folder_list);
		al = scanSdcard();
		fileVideoMap = new ArrayList<>();
		ArrayList<CharSequence> al_filename = new ArrayList<>();
		ArrayList<String> al_file = new ArrayList<>();
	
		for(VideoData data: al) {
			// First pass: builds the distinct folder paths in scan order, which is by title
			// descending. contains walks the list each time, so the work grows with folders times
			// videos.
			if(!al_file.contains(getFileUrlString(data.video_uri)))
				al_file.add(getFileUrlString(data.video_uri));
		}
		
		for(String filename: al_file) {
			
			ArrayList<VideoData> av = new ArrayList<>();
			
			// Second pass: collects every video whose folder path equals this one, so no folder's
			// list is ever empty.
			for(VideoData data: al) {
				
				if(filename.equals(getFileUrlString(data.video_uri))) {
					av.add(data);
				}
			}
			
			Map<String, Object> map = new HashMap<>();
			al_filename.add(getFileNameString(filename));
			map.put("txt1", getFileNameString(filename));
			map.put("txt2", filename);
			map.put("list", av);
			fileVideoMap.add(map);
		}
		
		implementListView(fileVideoMap);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		al_selected = new ArrayList<>();
	}
	
	private void implementListView(ArrayList<Map<String, Object>> fileVideoMap2) {
		ad = new MyAdapter(getActivity(), R.layout.folder_cell, fileVideoMap2);
		folder_list.setAdapter(ad);
		ad.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private class MyAdapter extends ArrayAdapter<Map<String, Object>> {
		
		ArrayList<Map<String, Object>> my_al;

		public MyAdapter(Context context, int textViewResourceId, ArrayList<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			this.my_al = objects;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.folder_cell, null);
			}
		


			TextView tv_folder_name = (TextView) convertView.findViewById(R.id.tv_folder_name);
			tv_folder_name.setText(my_al.get(position).get("txt1").toString());
			TextView tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			// The count is at least one because every folder comes from a video: 1 shows "1 video"
			// and 3 shows "3 videos".
			int count = ((ArrayList<VideoData>) my_al.get(position).get("list")).size();
			if(count > 1) {
				tv_count.setText(count + " videos");
			}else {
				tv_count.setText(count + " video");
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// position is final and captured per getView call, so a recycled row always
					// opens the folder it currently shows.
					al_selected = ((ArrayList<VideoData>) my_al.get(position).get("list"));
					
					VideoListWithinFolderFrag frag = new VideoListWithinFolderFrag();
					Bundle br = new Bundle();
					br.putString("title", my_al.get(position).get("txt1").toString());
					br.putInt("count", al_selected.size());
					br.putParcelableArrayList("data", al_selected);
					frag.setArguments(br);
					// Replaces whatever is in ll_folder_container and tags it
					// VIDEO_LIST_WITHIN_FRAG so it can be found by tag; no back-stack entry is
					// added.
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.ll_folder_container, frag, Constants.VIDEO_LIST_WITHIN_FRAG).commit();
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Returns the path up to and including its last separator, so "/sdcard/Movies/a.mp4" gives
	 * "/sdcard/Movies/". The trailing separator is kept because getFileNameString needs it.
	 */
	public static String getFileUrlString(String filePath) {
    	char charArray[] = filePath.toCharArray();
    	int pos = 0;
    	for(int i=charArray.length-1;i>=0;i--){
    		if(charArray[i]==File.separatorChar){
                pos=i;
                break;
            }
    	}
    	return filePath.substring(0, pos+1);
    }
    
    /**
     * Returns the text between the last two separators and expects a folder path that ends in one.
     * For "/sdcard/Movies/", lastPos is 14 and previousPos is 7, so substring(8, 14) is "Movies".
     * With only one separator, previousPos stays 0 and the result starts at index 1.
     */
    public static String getFileNameString(String filePath) {
    	char charArray[] = filePath.toCharArray();
    	int lastPos = 0;
        int previousPos = 0;
    	for(int i=charArray.length-1;i>=0;i--){
    		if(charArray[i]==File.separatorChar){
                if (lastPos != 0) {
                    previousPos = i;
                    break;
                }else
                    lastPos = i;
            }
    	}
    	return filePath.substring(previousPos+1, lastPos);
    }
    
    /**
     * Counts media-store videos whose DATA path contains parentDir anywhere, so videos in its
     * subfolders match as well.
     */
    @SuppressWarnings("deprecation")
	private int getVideoFileCount( String parentDir ) {
	    Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	    String[] projection = { MediaStore.Video.Media.DATA }; 

	    Cursor cursor = getActivity().managedQuery( videoUri , projection, MediaStore.Video.Media.DATA +  " like ?" , new String[] {"%"+parentDir+"%"}, null);
	    return cursor.getCount();
	}
	
	/**
	 * Reads id, path, display name, date added, duration and size for every external video. The
	 * indices used with getLong and getString follow the projection order, 0 to 5.
	 */
	private ArrayList<VideoData> scanSdcard() {
    	String[] projection = new String[] {
             MediaStore.Video.Media._ID,
             MediaStore.Video.Media.DATA,
             MediaStore.Video.Media.DISPLAY_NAME,
             MediaStore.Video.Media.DATE_ADDED,
             MediaStore.Video.Media.DURATION,
             MediaStore.Video.Media.SIZE
    	};
    	
     	final ArrayList<VideoData> files = new ArrayList<>();
     	
     	video_ids = new JSONArray();
     	  
     	Cursor cursor = null;
     	try{
     		
     		Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
     		cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, MediaStore.Video.Media.TITLE + " COLLATE LOCALIZED DESC");
     		if(cursor != null){

     			while(cursor.moveToNext()){
     		      
     				// The empty Parcel only yields a blank instance; the fields that matter are
     				// then set from the cursor.
     				Parcel parcel = Parcel.obtain();
     				VideoData file = new VideoData(parcel);
     				parcel.recycle();
     				file.id = cursor.getLong(0);
     				file.video_uri = cursor.getString(1);
     				file.name = cursor.getString(2);
                    // Stored as the raw column text, without formatting.
                    file.video_added_date = cursor.getString(3);
     				// A missing duration reads as 0.
     				file.duration = cursor.getLong(4);

                    // A reported size of "0", or none, is replaced by the file's length on disk.
                    if(cursor.getLong(5) == 0) {
                        File fls = new File(file.video_uri);
                        file.video_size = String.valueOf(fls.length());
                    }else {
                        file.video_size = cursor.getString(5);
                    }

                    // video_ids stays in the same order as files.
                    video_ids.put(file.id);
     				files.add(file);
     		          
     			}
     		} 
     	}catch(Exception e){
     		// Any failure ends the scan and returns the videos read so far; the finally block
     		// still closes the cursor.
     		e.printStackTrace();
     	}finally{
     		if(cursor != null){
     		    cursor.close();
     		}
     	}
     	return files;
    }
}
