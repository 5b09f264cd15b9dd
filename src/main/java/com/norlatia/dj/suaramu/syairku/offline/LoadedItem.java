package com.norlatia.dj.suaramu.syairku.offline;

import android.net.Uri;

/**
 * A track that ItemLoader found, with the address that the player and the track info read it
 * from.
 */
final class LoadedItem {
    final Uri uri;

    LoadedItem(Uri uri) {
        this.uri = uri;
    }
}
