/*
 * Converts between dip, px and sp using the display metrics, rounding by adding 0.5 before the
 * cast. It also reads the screen width and the navigation bar height.
 */
package com.example.txtreader.data;

import android.app.Activity;
import android.content.Context;

public class DisplayUtil {

    public static int dipToPx(Context context, float dip) {
        // For example, 3 dip at density 1.5 is 4.5, and adding 0.5 gives 5; for positive values
        // this rounds to the nearest integer.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToSp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 0 when the platform has no navigation bar dimension.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
