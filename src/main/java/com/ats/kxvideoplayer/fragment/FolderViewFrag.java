/*
 * Gives the Folders tab an empty container and, once its view exists, puts the folder list into it
 * under the tag Constants.VIDEO_FOLDER_VIEW_FRAGMENT, by which other code finds it.
 */
package com.ats.kxvideoplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ats.kxvideoplayer.R;
import com.ats.kxvideoplayer.utils.Constants;

/**
 * The Folders tab: a container in which VideoFolderViewFragment and VideoListWithinFolderFrag
 * replace each other.
 */
public class FolderViewFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_folder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The replace runs here rather than in onCreateView because the container must already be
		// in the view. It goes through the activity's fragment manager, so the folder list is
		// listed among the activity's own fragments.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.ll_folder_container, new VideoFolderViewFragment(), Constants.VIDEO_FOLDER_VIEW_FRAGMENT).commit();
	}
}
