/*
 * Reuses the whole play and track-info flow of AudioplayerActivity and replaces only its hooks.
 * The playlist broadcasts, load and expand calls go to the caption playlist manager, and the
 * item-load, track-info, timeout and error handlers are the caption variants. It adds caption
 * fields that fillTrackInfo shows while showingCaption is set. It also adds a lastLoadMessage that
 * checkForInitErrors reports through the base toast.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Intent;
import android.view.View;

/**
 * The caption player screen: the player of AudioplayerActivity with its own playlist, from
 * Audioplayer_1610666502_b87713ee0d_PlaylistManager, and a caption (year included) as its
 * track info.
 */
public class Audioplayer_1610666502_b87713ee0d extends AudioplayerActivity {
    static final String CAPTION_PLAYLIST_FILENAME = "caption_playlist.json";

    /**
     * Moved into invalidLocator by checkForInitErrors, then cleared.
     */
    String lastLoadMessage;
    String captionTitle = "";
    String captionArtist = "";
    String captionAlbum = "";
    String captionYear = "";
    String captionComment = "";
    String captionDescription = "";
    /**
     * Cleared by playTrack; while true, fillTrackInfo writes the caption fields.
     */
    boolean showingCaption;

    @Override
    String[] playlistBroadcasts() {
        // Same order as the base, since its receiver takes index 1 as NOT_LOADED.
        return new String[]{Audioplayer_1610666502_b87713ee0d_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1610666502_b87713ee0d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1610666502_b87713ee0d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1610666502_b87713ee0d_PlaylistManager.createLoadIntent(this, CAPTION_PLAYLIST_FILENAME);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1610666502_b87713ee0d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandPlaylist() {
        Playlist playlist = newPlaylist("caption", R.string.caption_playlist_name);
        // Replaces the description that newPlaylist set from res.
        playlist.description = getString(R.string.caption_playlist_description);
        Audioplayer_1610666502_b87713ee0d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Audioplayer_1610666502_b87713ee0d_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1610666502_b87713ee0d_PlaylistManager.class)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.caption_files)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.caption_titles)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.caption_descriptions)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.caption_track_types)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_FILENAME, CAPTION_PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1610666502_b87713ee0d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    void playTrack(AudioItem item) {
        // Unlike the base, this leaves mTrackInfoValid as it is and resets only showingCaption.
        showingCaption = false;
        ItemLoader.load(this, item, new Audioplayer_1610666502_b87713ee0d_ItemLoadListener(this, item));
        checkForInitErrors();
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1610666502_b87713ee0d_TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1610666502_b87713ee0d_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1610666502_b87713ee0d_TrackInfoError(this);
    }

    /** The load message of a track whose locator was bad is reported once. */
    @Override
    void checkForInitErrors() {
        // A pending load message takes the place of any invalidLocator, so the base toast shows it
        // and both end up null.
        if (lastLoadMessage != null) {
            invalidLocator = lastLoadMessage;
            lastLoadMessage = null;
        }
        super.checkForInitErrors();
    }

    @Override
    void fillTrackInfo(View view) {
        if (showingCaption) {
            setText(view, R.id.info_title, captionTitle);
            setText(view, R.id.info_artist, captionArtist);
            setText(view, R.id.info_album, captionAlbum);
            setText(view, R.id.info_year, captionYear);
            // The comment is used when non-empty; for example, comment "" and description "Live"
            // show "Live".
            setText(view, R.id.info_description, captionComment.length() > 0 ? captionComment : captionDescription);
        }
        // Runs after the caption text, so when mTrackInfoValid is also true the base fields
        // overwrite title, artist, album, year and description; the album art is always set there.
        super.fillTrackInfo(view);
    }
}
