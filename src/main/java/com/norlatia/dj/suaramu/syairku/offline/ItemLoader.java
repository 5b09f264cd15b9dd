package com.norlatia.dj.suaramu.syairku.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Finds a track's file from its locator and track type: "raw" names a track bundled in res/raw.
 */
final class ItemLoader {
    /** The locator is empty. */
    static final int RESULT_INVALID_LOCATOR = -1;
    /** The track type is none that this loader knows. */
    static final int RESULT_UNKNOWN_TRACK_TYPE = -2;
    /** Nothing is found at the locator. */
    static final int RESULT_NOT_FOUND = -3;

    interface ItemLoadListener {
        void onItemLoaded(LoadedItem loadedItem);

        void onItemError(String locator, int code);
    }

    private ItemLoader() {
    }

    static void load(Context context, AudioItem item, ItemLoadListener listener) {
        String locator = item.locator;
        if (locator == null || locator.length() == 0) {
            listener.onItemError(locator, RESULT_INVALID_LOCATOR);
        } else if ("raw".equals(item.trackType)) {
            int id = context.getResources().getIdentifier(locator, "raw", context.getPackageName());
            if (id == 0) {
                listener.onItemError(locator, RESULT_NOT_FOUND);
            } else {
                listener.onItemLoaded(new LoadedItem(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getPackageName() + "/" + id)));
            }
        } else {
            listener.onItemError(locator, RESULT_UNKNOWN_TRACK_TYPE);
        }
    }
}
