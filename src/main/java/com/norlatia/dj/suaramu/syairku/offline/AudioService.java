package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The app's player: it plays one loaded track at a time through a MediaPlayer and knows the
 * playlist that the tracks come from, which the playlist services hand it.
 */
final class AudioService {
    private static volatile Playlist playlist;
    private static MediaPlayer player;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /** Stops what plays and starts the loaded track. */
    static synchronized void play(Context context, LoadedItem item) throws IOException {
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context.getApplicationContext(), item.uri);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        mediaPlayer.start();
        player = mediaPlayer;
    }

    static synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    static synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
