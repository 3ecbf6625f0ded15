/*
 * Playlists move between JSON files and objects through PlaylistLoader, whose open must succeed
 * before read, since read parses the object that open stored; save writes the same keys.
 * PlaylistExpander instead builds the track list from parallel arrays, and build copies the result
 * into a plain Playlist. Both keep a volatile LoaderState that another thread may set to
 * CANCELLED; read and expand check it at set points and never replace CANCELLED with DONE.
 */
package com.zenleren.classic_country_music_app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. Playlist files are JSON in the app's files folder.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public boolean shuffle;
    public String pathnames;
    public String types;
    public boolean subfolders;
    public boolean includeTypes;
    /**
     * The reference is final but the list is mutable: tracks are appended in place, and build
     * copies the elements into the new playlist's own list.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file ({@link #PlaylistLoader()}: open, then read) or writes one
     * ({@link #PlaylistLoader(Playlist)}: save). state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Moves from PENDING to RUNNING and then to DONE or FAILED. CANCELLED is set from outside
         * by writing this field, and volatile makes that write visible to the worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the opened file was written
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by open and used by read; it stays null until an open succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            // A cancel before open leaves state CANCELLED and json null, so the caller must check
            // isCancelled before calling read.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try {
                if (!file.exists())
                    throw new FileNotFoundException(file.getPath());
                timestamp = file.lastModified();
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // Both failures reach the caller as an IOException: a JSON parse error is wrapped,
                // and a missing file keeps its FileNotFoundException with the path.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // id, tracks and each track's path are required: getString or getJSONArray throws
                // and the whole read fails. All other keys default to null or false.
                Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.shuffle = json.optBoolean("shuffle");
                playlist.pathnames = json.optString("pathnames", null);
                playlist.types = json.optString("types", null);
                playlist.subfolders = json.optBoolean("subfolders");
                playlist.includeTypes = json.optBoolean("includeTypes");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("title", null), track.getString("path"),
                            track.optString("description", null), track.optString("type", null)));
                }
                // A cancel during parsing is kept: the state stays CANCELLED, yet the parsed
                // playlist is still returned.
                if (!isCancelled())
                    state = LoaderState.DONE;
                return playlist;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Sets RUNNING even when the state is CANCELLED, so an earlier cancel does not stop a
            // save.
            state = LoaderState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json's put with a null value leaves the key out, so a null field is simply
                // absent from the file and read's optString turns it back into null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("shuffle", playlist.shuffle).put("pathnames", playlist.pathnames)
                        .put("types", playlist.types).put("subfolders", playlist.subfolders)
                        .put("includeTypes", playlist.includeTypes).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from its header fields and string arrays of track files, titles,
     * descriptions and types. cancel() may be called from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * This state is separate from any PlaylistLoader's; cancel is its only writer of
         * CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds one track per entry of files; stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that lands before the call keeps its CANCELLED state and adds no tracks.
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes are read at the same index as files, so each
            // must be at least as long, or ArrayIndexOutOfBoundsException is thrown. Tracks are
            // appended, so a second call adds to the first.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            // If the loop was cancelled midway, the tracks added so far stay in the list and the
            // state stays CANCELLED.
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /**
         * Copies the header fields and the track references into a new Playlist. Later changes to
         * this expander's list do not reach the copy, but the AudioItem objects are shared.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffle = shuffle;
            playlist.pathnames = pathnames;
            playlist.types = types;
            playlist.subfolders = subfolders;
            playlist.includeTypes = includeTypes;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
