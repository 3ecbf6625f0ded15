/*
 * Base of the player screens. On create it binds an AudioResolver to this screen's own cache file,
 * listens for the PlaylistManager's broadcasts and asks the manager to load the screen's playlist
 * file. A loaded or expanded playlist replaces the grid's tracks, while a failed load with status
 * NOT_FOUND starts expanding the bundled playlist instead. A tap plays a track and a long press
 * shows its info, both through the subclass. Subclasses supply only the manager's class, prefix,
 * load intent and playlist accessors.
 */
package com.zenleren.classic_country_music_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: the track grid, getting the playlist through the version's
 * PlaylistManager (LOAD of the playlist file; where there is none yet, EXPAND of the bundled first
 * playlist, saved after expanding), and the loading (3) and track info (2) dialogs.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * Created in onCreate and released in onDestroy; subclasses use it to play tracks and to find
     * cached paths.
     */
    protected AudioResolver resolver;
    /**
     * A copy of the current playlist's tracks, replaced on each load or expand broadcast; the
     * adapter reads only this list.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private TextView titleView;
    /**
     * Both start empty, so dialog 2 and the title view show nothing until setTrackDetails is
     * called.
     */
    private String detailsTitle = "";
    private String details = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches by suffix, since the filter lets in only this manager's three actions.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // Only a missing playlist file leads to expanding; any other status leaves the
                // grid as it is.
                if (playlistStatus() == PlaylistStatus.NOT_FOUND)
                    expandBundledPlaylist();
            }
            else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both land here and replace the whole list.
                tracks.clear();
                tracks.addAll(currentPlaylist().tracks);
                trackAdapter.notifyDataSetChanged();
            }
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root view of simple_list_item_1 is a TextView, which onBindViewHolder relies on
            // when it casts itemView.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set on every bind because a recycled view may have shown another
            // track.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /** The playlist file in the app's files folder. */
    String playlistFilename() {
        // Example: a subclass named Foo uses "Foo.playlist" and "Foo.cache", so each screen keeps
        // its own playlist and cache files.
        return getClass().getSimpleName() + ".playlist";
    }

    /** The audio cache file that this screen makes current. */
    String cacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    /** The prefix of the PlaylistManager's actions and broadcasts. */
    abstract String managerPrefix();

    abstract Class<?> managerClass();

    abstract Intent loadIntent();

    abstract PlaylistStatus playlistStatus();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Resolves the track and plays it. */
    abstract void play(AudioItem item);

    /** Shows dialog 3, then the track's info in dialog 2. */
    abstract void showTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = findViewById(R.id.track_title);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(trackAdapter);
        // Binding starts here; the resolver queues any resolve calls made before the service
        // connects.
        resolver = new AudioResolver(this, cacheFilename());

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's answer cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unregisters and unbinds the resolver; downloads not yet answered are dropped.
        resolver.release();
        super.onDestroy();
    }

    private void expandBundledPlaylist() {
        // The manager's extras are named "<package>.PlaylistManager.extra.<NAME>".
        String prefix = managerPrefix();
        // Precondition: the manager prefix contains "Audioplayer_", or indexOf gives -1 and
        // substring throws. Everything before it, plus "PlaylistManager.extra.", makes the extras'
        // prefix.
        String extra = prefix.substring(0, prefix.indexOf("Audioplayer_")) + "PlaylistManager.extra.";
        // A new playlist is made current before the expand request is sent.
        setCurrentPlaylist(new Playlist("classic_country", getString(R.string.app_name)));
        // SAVE_AFTER_EXPANDING writes the result to playlistFilename(), the same file that
        // loadIntent asks for on the next start.
        startService(new Intent(prefix + "action.EXPAND", null, this, managerClass())
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", playlistFilename())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    /** Sets what dialog 2 shows: the title, and the non-empty lines below it. */
    void setTrackDetails(String title, String... lines) {
        detailsTitle = title;
        List<String> shown = new ArrayList<String>();
        for (String line : lines) {
            // TextUtils.isEmpty also drops nulls; example: the lines "Artist", "", null, "Note"
            // give "Artist\nNote".
            if (!TextUtils.isEmpty(line))
                shown.add(line);
        }
        details = TextUtils.join("\n", shown);
    }

    /** Shows the track title on the screen, or clears it. */
    void showTrackTitle(boolean shown) {
        // Shows the title last given to setTrackDetails, so that call must come first.
        titleView.setText(shown ? detailsTitle : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each dialog once per id and keeps it; onPrepareDialog updates it
        // before each showing.
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setIndeterminate(true);
            return loading;
        }
        if (id == 2) {
            // Created with an empty title and message, so the dialog has both views for
            // onPrepareDialog to fill in later.
            return new AlertDialog.Builder(this).setTitle("").setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            // Runs before every showing, so dialog 2 always reflects the last setTrackDetails
            // call.
            dialog.setTitle(detailsTitle);
            ((AlertDialog) dialog).setMessage(details);
        }
    }
}
