package com.norlatia.dj.suaramu.syairku.offline;

/**
 * Told on the main thread the track info that was read for a track.
 */
interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
