package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts of the screen that layouts adapt to.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A large or extra large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
