/*
 * Drives the player screen from playlist broadcasts and item loads. onCreate registers for the
 * three playlist broadcasts and starts the load; a NOT_LOADED answer triggers expandPlaylist, and
 * any other answer shows the current playlist. A tapped track goes through ItemLoader to
 * audioLoaded, which plays it, shows dialog 3 and runs a TrackInfo.Reader against a timeout. The
 * listener or the timeout fills the m-fields and shows dialog 2, while the error Runnable shows a
 * toast. The broadcast, load, expand and track-info hooks are package methods that a subclass
 * replaces.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.util.List;

/**
 * The player screen: lists the playlist that PlaylistManager loads (or, on the first start,
 * builds from the arrays in res and saves), plays a tapped track and shows its track info.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Used both to load and to save, so a playlist saved after expanding is the one the next start
     * loads.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_playlist.json";
    /** How long dialog 3 waits for the track info before dialog 2 shows the track alone. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by audioLoaded when playing fails and by the item load listener; checkForInitErrors
     * shows it once and clears it.
     */
    String invalidLocator;
    /**
     * These track fields are written by the track-info listener and timeout and shown by
     * fillTrackInfo; empty strings hide their views.
     */
    String mTrackTitle = "";
    String mArtistName = "";
    String mAlbumName = "";
    String mAlbumArtLocator = "";
    String mAlbumArtist = "";
    String mTrackDescription = "";
    /**
     * False from playTrack until the listener or timeout fills the fields; while false,
     * fillTrackInfo leaves the text views as they were.
     */
    boolean mTrackInfoValid;
    Bitmap mAlbumArt;

    private DetachingRecyclerView trackList;
    private View trackInfoView;
    /**
     * Posts to the main thread, so the timeout runs on the UI thread like the dialogs it touches.
     */
    private final Handler trackInfoListenerCheckTimer = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout, or null when none is pending.
     */
    private Runnable trackInfoCheck;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Index 1 is NOT_LOADED, so an override must keep that order; LOADED and EXPANDED both
            // show whatever playlist is current.
            if (playlistBroadcasts()[1].equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        IntentFilter filter = new IntentFilter();
        for (String action : playlistBroadcasts()) {
            filter.addAction(action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels a pending timeout so it does not show dialogs on a destroyed activity; then the
        // player is released.
        cancelTrackInfoListenerCheckTimer();
        AudioService.stop();
        super.onDestroy();
    }

    /** The playlist service's LOADED, NOT_LOADED and EXPANDED broadcasts, in that order. */
    String[] playlistBroadcasts() {
        return new String[]{PlaylistManager.ACTION_PLAYLIST_LOADED, PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                PlaylistManager.ACTION_PLAYLIST_EXPANDED};
    }

    Intent createLoadIntent() {
        return PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
    }

    Playlist currentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    /** Builds the playlist from the arrays in res and saves it, for the next start to load. */
    void expandPlaylist() {
        // The empty playlist is made current first; the service then gets the ids of the four
        // arrays, the file name and the flag to save once done.
        PlaylistManager.setCurrentPlaylist(newPlaylist("audioplayer", R.string.playlist_name));
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(PlaylistManager.EXTRA_FILENAME_TO_SAVE_AFTER_EXPANDING, true));
    }

    /** A playlist with no tracks yet and the metadata in res; its art is the app's own. */
    final Playlist newPlaylist(String id, int nameResId) {
        Playlist playlist = new Playlist(id, getString(nameResId));
        playlist.description = getString(R.string.playlist_description);
        playlist.artist = getString(R.string.playlist_artist);
        playlist.album = getString(R.string.playlist_album);
        playlist.genre = getString(R.string.playlist_genre);
        playlist.albumArtLocator = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName()
                + "/drawable/album_art";
        return playlist;
    }

    final void showPlaylist(Playlist playlist) {
        // Until a playlist is current, the screen stays as it is.
        if (playlist != null) {
            setTitle(playlist.name);
            trackList.setAdapter(new TrackAdapter(playlist.tracks));
        }
    }

    void playTrack(AudioItem item) {
        mTrackInfoValid = false;
        ItemLoader.load(this, item, new AudioplayerActivityItemLoadListener(this, item));
        // Reports a bad locator recorded earlier, for instance by a play that failed on a previous
        // tap.
        checkForInitErrors();
    }

    /** Plays the loaded track and reads its track info, waiting in dialog 3. */
    final void audioLoaded(AudioItem item, LoadedItem loadedItem) {
        try {
            AudioService.play(this, loadedItem);
        } catch (IOException e) {
            e.printStackTrace();
            // No dialog is shown; the next checkForInitErrors reports the locator.
            invalidLocator = item.locator;
            return;
        }
        showDialog(3);
        // Drops a previous track's timeout, so at most one is pending; after
        // TRACK_INFO_TIMEOUT_MILLIS (10 s) it runs unless the listener cancels it first.
        cancelTrackInfoListenerCheckTimer();
        trackInfoCheck = noTrackInfo(item);
        trackInfoListenerCheckTimer.postDelayed(trackInfoCheck, TRACK_INFO_TIMEOUT_MILLIS);
        // The listener and error Runnable come from the hooks below, so a subclass swaps them
        // without changing this flow.
        new TrackInfo.Reader(getApplicationContext(), loadedItem, trackInfoListener(item), trackInfoError()).execute();
    }

    TrackInfoListener trackInfoListener(AudioItem item) {
        return new AudioplayerActivityTrackInfoListener(this, item);
    }

    Runnable noTrackInfo(AudioItem item) {
        return new AudioplayerActivityTrackInfoTimeout(this, item);
    }

    Runnable trackInfoError() {
        return new AudioplayerActivityTrackInfoError(this);
    }

    final void cancelTrackInfoListenerCheckTimer() {
        if (trackInfoCheck != null) {
            trackInfoListenerCheckTimer.removeCallbacks(trackInfoCheck);
            trackInfoCheck = null;
        }
    }

    /** Reports, once, a track whose locator was bad. */
    void checkForInitErrors() {
        if (invalidLocator != null) {
            Toast.makeText(this, getString(R.string.unable_to_load_track, invalidLocator), Toast.LENGTH_LONG).show();
            invalidLocator = null;
        }
    }

    /** Refills a shown dialog 2, then loads its album art; a track with no art locator has none. */
    final void fetchArtAsync() {
        // Drops the previous track's art before refilling, so dialog 2 hides the image until new
        // art arrives.
        mAlbumArt = null;
        if (trackInfoView != null) {
            fillTrackInfo(trackInfoView);
        }
        // A null or empty locator skips Glide; the art stays null and hidden.
        if (mAlbumArtLocator != null && mAlbumArtLocator.length() > 0) {
            Glide.with(this).load(Uri.parse(mAlbumArtLocator)).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                    // Glide delivers here on the main thread; the dialog is refilled only once its
                    // view exists.
                    mAlbumArt = bitmap;
                    if (trackInfoView != null) {
                        fillTrackInfo(trackInfoView);
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 3 is the indeterminate wait and 2 the track info; other ids fall to Activity's default.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.dialog_loading_track_info));
            return dialog;
        } else if (id == 2) {
            // Kept in a field so fetchArtAsync can refill the dialog after its view exists.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.ok, null).create();
            dialog.setOnShowListener(shown -> fillTrackInfo(trackInfoView));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog reuses a created dialog, so this refills it on every show.
        if (id == 2) {
            fillTrackInfo(trackInfoView);
        }
    }

    /** Dialog 2: the track's fields once its info is valid, and the album art once loaded. */
    void fillTrackInfo(View view) {
        if (mTrackInfoValid) {
            setText(view, R.id.info_title, mTrackTitle);
            setText(view, R.id.info_artist, mArtistName);
            setText(view, R.id.info_album, mAlbumName);
            // The year is always blank here, so its row is hidden.
            setText(view, R.id.info_year, "");
            setText(view, R.id.info_description, mTrackDescription);
        }
        ImageView art = view.findViewById(R.id.album_art);
        art.setImageBitmap(mAlbumArt);
        art.setVisibility(mAlbumArt != null ? View.VISIBLE : View.GONE);
    }

    static void setText(View view, int id, String text) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        // Null or empty text hides the view, so absent fields take no space.
        textView.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            setText(holder.itemView, R.id.track_title, item.title);
            setText(holder.itemView, R.id.track_description, item.description);
            // Each bind replaces the click listener with one for the item now at this position.
            holder.itemView.setOnClickListener(view -> playTrack(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
