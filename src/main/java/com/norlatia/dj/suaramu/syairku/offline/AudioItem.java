package com.norlatia.dj.suaramu.syairku.offline;

/**
 * One track of a playlist. The locator names the track's file; the track type says how
 * ItemLoader finds it.
 */
public class AudioItem {
    final String title;
    final String description;
    final String locator;
    final String trackType;

    AudioItem(String title, String description, String locator, String trackType) {
        this.title = title;
        this.description = description;
        this.locator = locator;
        this.trackType = trackType;
    }
}
