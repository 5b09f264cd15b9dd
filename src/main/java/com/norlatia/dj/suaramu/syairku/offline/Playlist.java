/*
 * Holds a playlist and moves it to and from JSON in the app's private files. PlaylistCache.load
 * parses a file into a new Playlist and save writes one back in the same shape, while
 * PlaylistExpander builds a Playlist from parallel string arrays. Both pass the nine metadata
 * fields through a String array whose order is fixed by METADATA. Each keeps a volatile state that
 * another thread may read or set while the work runs.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, the metadata that its tracks share, and the tracks.
 */
public class Playlist {
    /**
     * JSON keys of the shared metadata; each key's index must match its slot in metadata(),
     * setMetadata and PlaylistExpander.build, or a value is saved or read under the wrong key.
     */
    private static final String[] METADATA = {"description", "album", "artist", "albumArtLocator",
            "genre", "type", "category", "source", "format"};

    final String id;
    final String name;
    String description;
    String album;
    String artist;
    String albumArtLocator;
    String genre;
    String type;
    String category;
    String source;
    String format;
    final List<AudioItem> tracks;

    Playlist(String id, String name) {
        this(id, name, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // The list is wrapped as a read-only view, not copied, so whoever passes it must not
        // change it later; build hands in a fresh copy, and load a list it keeps no other
        // reference to.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    private String[] metadata() {
        return new String[]{description, album, artist, albumArtLocator, genre, type, category, source, format};
    }

    /**
     * Expects at least nine values in METADATA order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setMetadata(String[] values) {
        description = values[0];
        album = values[1];
        artist = values[2];
        albumArtLocator = values[3];
        genre = values[4];
        type = values[5];
        category = values[6];
        source = values[7];
        format = values[8];
    }

    /**
     * A playlist file in the app's private files. The services read and set its state from other
     * threads, so it is volatile.
     */
    static final class PlaylistCache {
        enum CacheState { PENDING, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        volatile CacheState state = CacheState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistCache() {
        }

        PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == CacheState.LOADING;
        }

        boolean isSaving() {
            return state == CacheState.SAVING;
        }

        boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        /** An empty file holds no playlist: that is a failure, not an exception. */
        boolean hasError() {
            return state == CacheState.FAILED;
        }

        /**
         * Gives the playlist passed to the constructor or set by the last load that parsed, and
         * null before either.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a FileNotFoundException or read error propagates
            // with the state left at LOADING.
            state = CacheState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the charset that save writes with.
                text = bytes.toString("UTF-8");
            }
            // A file holding only whitespace sets FAILED and returns normally, keeping the
            // previous playlist and timestamp, so callers must check hasError.
            if (text.trim().isEmpty()) {
                state = CacheState.FAILED;
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // The file must be an object with a timestamp and a playlist object holding id,
                // name, the metadata keys and a tracks array; a missing playlist, tracks or
                // timestamp throws JSONException.
                JSONObject list = json.getJSONObject("playlist");
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = list.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // optString gives an empty string for a missing track field, so a track
                    // without a locator loads with an empty one, which ItemLoader then reports as
                    // RESULT_INVALID_LOCATOR.
                    tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("locator"), track.optString("trackType")));
                }
                Playlist loaded = new Playlist(list.optString("id"), list.optString("name"), tracks);
                String[] values = new String[METADATA.length];
                for (int i = 0; i < values.length; i++) {
                    // isNull is true for a missing key or a JSON null, so metadata that save left
                    // out because it was null reads back as null rather than as an empty string; a
                    // playlist with no genre round-trips with genre null.
                    values[i] = list.isNull(METADATA[i]) ? null : list.optString(METADATA[i]);
                }
                loaded.setMetadata(values);
                timestamp = json.getLong("timestamp");
                // The playlist field is replaced only after every field has parsed, so a
                // JSONException leaves the old playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                // Any parse error sets FAILED and becomes an IOException that carries the file
                // name.
                state = CacheState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel that came during the read stays.
            if (state == CacheState.LOADING) {
                state = CacheState.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = CacheState.SAVING;
            try {
                // Needs a playlist from the constructor or a load; with none, reading playlist.id
                // throws NullPointerException.
                JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name);
                String[] values = playlist.metadata();
                for (int i = 0; i < values.length; i++) {
                    // org.json drops a key that is put with a null value, so null metadata is
                    // simply absent from the file.
                    list.put(METADATA[i], values[i]);
                }
                JSONArray array = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    array.put(new JSONObject().put("title", track.title).put("description", track.description)
                            .put("locator", track.locator).put("trackType", track.trackType));
                }
                list.put("tracks", array);
                // The timestamp moves before the write, so it has changed even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", list).toString();
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                state = CacheState.SAVED;
            } catch (JSONException | IOException e) {
                state = CacheState.FAILED;
                // Both failures set FAILED; a JSONException is wrapped so that callers see only
                // IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with a given id and name from string arrays of track files, titles,
     * descriptions and track types, keeping the metadata set on it. It may be cancelled from
     * another thread.
     */
    static final class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        String description;
        String album;
        String artist;
        String albumArtLocator;
        String genre;
        String type;
        String category;
        String source;
        String format;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * One track for each file; a title, description or type that its array lacks is empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING: a second expand on a DONE expander appends more
            // tracks and stays DONE, and a cancelled one adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancel is checked before each track, so a cancel from another thread stops between
            // tracks, and since only RUNNING becomes DONE the state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files array decides the count: three files with one title give the titles
                // titles[0], an empty string and an empty string.
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // Pads short arrays only; a null array throws NullPointerException.
            return index < values.length ? values[index] : "";
        }

        /** The new playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Copied so that later expand calls don't change a playlist already built.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            // Values must follow METADATA order, the same order that setMetadata reads.
            playlist.setMetadata(new String[]{description, album, artist, albumArtLocator, genre, type,
                    category, source, format});
            return playlist;
        }
    }
}
