/*
 * Shows a splash screen with coloured status and navigation bars, then opens MainActivity after a
 * 1 s delay. On SDK 23 and above, it first needs the write-external-storage permission. If the
 * permission is already held, the delayed start runs at once. Otherwise it is requested, and
 * onRequestPermissionsResult starts the delay only on a grant. On denial, a toast is shown and the
 * splash screen stays open.
 */
package com.ats.kxvideoplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Splash extends Activity
{
	ProgressBar progressBar;

    //PERMISSION WRITE EXTERNAL GALLERY
    Activity mActivity;
    /**
     * Matches the permission request to its result in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_WRITE_PERMISSIONS_GALLERY = 125;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

        //PERMISSION WRITE EXTERNAL GALLERY
        mActivity = this;

		//FIND VIEWS
		progressBar=(ProgressBar)findViewById(R.id.pb1);

		//ACTIONBAR COLOR
		Window window = this.getWindow();
	    // draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
		if(Build.VERSION.SDK_INT>=19)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		   window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	    // finally change the color
	   if(Build.VERSION.SDK_INT>=21)
	    window.setStatusBarColor(getResources().getColor(R.color.statusBarColorSplash));

        //NAVIGATION BAR COLOR
        if(Build.VERSION.SDK_INT>=21)
        {
            int color=getResources().getColor(R.color.ColorPrimaryDark);
            getWindow().setNavigationBarColor(color);
        }

        //PERMISSION WRITE EXTERNAL GALLERY
        if(Build.VERSION.SDK_INT>=23)
            checkWriteExternalStoragePermissionGallery();
        else
            startMethod();
	}

    //PERMISSION WRITE EXTERNAL GALLERY
    private void checkWriteExternalStoragePermissionGallery()
    {
        // If the permission is already granted, navigation goes ahead at once. Otherwise it waits
        // for the result callback.
        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_PERMISSIONS_GALLERY);
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_PERMISSIONS_GALLERY);
            }
        } else
            startMethod();
    }

    private void startMethod()
    {
		// After 1000 ms, starts MainActivity and finishes the splash so back does not return to
		// it, then cross-fades between the two.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(Splash.this, MainActivity.class));
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}, 1000);
    }

    //PERMISSION RESULT FOR GALLERY
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_ASK_WRITE_PERMISSIONS_GALLERY: {
                // An empty result array, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMethod();
                } else {
                    Toast.makeText(mActivity,getString(R.string.external_storage_permission_denial_msg),Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default:
			{
				// Request codes other than this one go to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
        }
    }
}
