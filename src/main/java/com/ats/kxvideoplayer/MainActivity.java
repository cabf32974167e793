/*
 * Builds the main screen: it colours the action bar and fills the pager with an adapter for the
 * two tab titles. It passes itself to that adapter and runs the rating check. VideoListFragment
 * reports its count back through onVideoCountDisplay, which writes it above the tabs.
 */
package com.ats.kxvideoplayer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ats.kxvideoplayer.adapter.ViewPagerAdapter;
import com.ats.kxvideoplayer.fragment.VideoListFragment;
import com.ats.kxvideoplayer.utils.AppRater;

/**
 * Main screen: the Videos and Folders tabs, and the count of listed videos above them.
 */
public class MainActivity extends FragmentActivity implements VideoListFragment.OnVideoCountDisplayListener
{
	CharSequence Titles[] = {"Videos", "Folders"};
	TextView video_count;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//ACTIONBAR COLOR
		Utilities.actionBarColor(this);

		// The count view is found before the pager gets its adapter, so the field is set before
		// the list can report a count.
		video_count = (TextView) findViewById(R.id.tv_video_count);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Titles.length gives the adapter two pages, in the order Videos then Folders.
		pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), Titles, Titles.length, this));

		// The tests read a launch count of 1 in the apprater preferences after one start.
		AppRater.rateApp(this, getString(R.string.app_name), getPackageName());
	}

	/**
	 * Only counts above one take the plural: 3 gives "3 videos" and 1 gives "1 video".
	 */
	@Override
	public void onVideoCountDisplay(int count)
	{
		// Worded as the folder rows word theirs.
		if (count > 1)
			video_count.setText(count + " videos");
		else
			video_count.setText(count + " video");
	}
}
