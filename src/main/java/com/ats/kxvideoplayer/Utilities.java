/*
 * Static helpers that turn durations and byte counts into display strings and colour an activity's
 * status bar. None of them keep state, so they can be called in any order.
 */
package com.ats.kxvideoplayer;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utilities
{
    public static String formatTimeMillis(long timeInMilliSec)
    {
        String time;
        // Under one hour the format is minutes:seconds, and from one hour it is
        // hours:minutes:seconds. Each field subtracts the whole larger units, so 125000 ms gives
        // "2:05" and 3725000 ms gives "1:02:05".
        if(timeInMilliSec < 3600000)
        {
            time = String.format
            (
                    Locale.getDefault(),
                    "%01d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSec)),
                    TimeUnit.MILLISECONDS.toSeconds(timeInMilliSec) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec))
            );
        }
        else
        {
            time=String.format
            (
                    Locale.getDefault(),
                    "%01d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeInMilliSec),
                    TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSec)),
                    TimeUnit.MILLISECONDS.toSeconds(timeInMilliSec) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSec))
            );
        }
        return time;
    }

    /**
     * Applies the same status bar setup and colour that Splash uses, on SDK 19 and 21 and above
     * respectively.
     */
    public static void actionBarColor(Activity activity)
    {
        //ACTIONBAR COLOR
        Window window = activity.getWindow();
        // draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
        if(Build.VERSION.SDK_INT>=19)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // finally change the color
        if(Build.VERSION.SDK_INT>=21)
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusBarColorSplash));
    }

    public  static String formatFileSize(long file_size)
    {
        double bytes=file_size;
        // Each unit divides the previous one by 1024. The largest unit strictly above 1 is chosen,
        // so 1536 gives "1.50 KB" while exactly 1024 gives "1024.00 Bytes".
        double kilobytes = (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        double gigabytes = (megabytes / 1024);
        double terabytes = (gigabytes / 1024);

        String result=" Bytes";

        // Always prints two decimals, using the default locale's decimal separator.
        DecimalFormat dec = new DecimalFormat("0.00");

        if ( terabytes > 1 )
            result = dec.format(terabytes).concat(" TB");
        else if ( gigabytes > 1 )
            result = dec.format(gigabytes).concat(" GB");
        else if ( megabytes > 1 )
            result = dec.format(megabytes).concat(" MB");
        else if ( kilobytes > 1 )
            result = dec.format(kilobytes).concat(" KB");
        else
            result=dec.format(bytes).concat(result);

        return result;
    }
}
