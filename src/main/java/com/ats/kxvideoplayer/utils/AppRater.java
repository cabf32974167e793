/*
 * Counts app launches in the private "apprater" preferences and, once the count and the time since
 * the first recorded launch both pass their limits, shows a rating dialog. rateApp passes its own
 * editor to showRateDialog, so the launch count and first-launch date it writes and the choices
 * made in the dialog all go to the same preferences. Later resets the count, and No or Yes stop
 * all further prompts.
 */
package com.ats.kxvideoplayer.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ats.kxvideoplayer.R;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 7;// Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 15;// Min number of launches

	public static void rateApp(Context context, String app_title, String app_pname) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once set by the No or Yes buttons, this flag ends counting and prompting for good.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count > LAUNCHES_UNTIL_PROMPT) {
			// The wait is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int, so
			// a first launch at time t allows a prompt from t + 604,800,000 on.
			if (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
				showRateDialog(context, editor, app_title, app_pname);
			}
		}

		// show() does not block, so the new count and date are committed here before any button is
		// pressed.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final String APP_TITLE, final String APP_PNAME) {
		final Dialog dialog = new Dialog(mContext);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rating);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		StringBuilder builder = new StringBuilder();
		builder.append("If you enjoy using ").append(APP_TITLE).append(", would you mind taking a moment to rate it? It won't take more than a minute. Thank you for your support!");
		tv_title.setText(builder.toString());

		RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar1);

		TextView tv_later = (TextView) dialog.findViewById(R.id.tv_rate_later);
		tv_later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// Only the count is reset; the first-launch date stays, so 15 more launches
					// bring the dialog back with no further wait.
					editor.putLong("launch_count", 0);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		TextView tv_no = (TextView) dialog.findViewById(R.id.tv_rate_no);
		tv_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) dialog.findViewById(R.id.tv_rate_yes);
		tv_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening this needs an app that handles market: links; without one, nothing opens.
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});


		// Outside touches do not close it, but back still can, and then no button writes anything,
		// so the next launch prompts again.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
}
