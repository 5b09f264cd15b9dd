package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * What a track tells of itself. What its file doesn't carry (album art locator, artist, album)
 * comes from the playlist that the player plays from.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String albumArtLocator;
    final String year;

    private TrackInfo(String artist, String album, String albumArtLocator, String year) {
        this.artist = artist;
        this.album = album;
        this.albumArtLocator = albumArtLocator;
        this.year = year;
    }

    /**
     * Reads the track's metadata; slow, so not on the main thread.
     *
     * @throws RuntimeException when the track can't be read
     */
    static TrackInfo read(Context context, LoadedItem loadedItem) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, loadedItem.uri);
            Playlist playlist = AudioService.getPlaylist();
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return new TrackInfo(
                    artist != null ? artist : playlist != null ? playlist.artist : "",
                    album != null ? album : playlist != null ? playlist.album : "",
                    playlist != null ? playlist.albumArtLocator : "",
                    year != null ? year : "");
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a track's info off the main thread, then tells the listener, or runs onError when the
     * track can't be read.
     */
    static final class Reader extends AsyncTask<Void, Void, TrackInfo> {
        private final Context context;
        private final LoadedItem loadedItem;
        private final TrackInfoListener listener;
        private final Runnable onError;

        Reader(Context context, LoadedItem loadedItem, TrackInfoListener listener, Runnable onError) {
            this.context = context;
            this.loadedItem = loadedItem;
            this.listener = listener;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(Void... nothing) {
            try {
                return read(context, loadedItem);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (trackInfo != null) {
                listener.onTrackInfoReceived(trackInfo);
            } else {
                onError.run();
            }
        }
    }
}
