/*
 * Runs the player screen. onCreate registers for the playlist manager's local broadcasts, then
 * starts AudioCacheService and asks the manager to load the saved playlist. If loading fails, the
 * manager is asked to expand the playlist from resource arrays and save it. A loaded or expanded
 * playlist fills the grid, and tapping a track reads its tags on a TrackInfoFetcher thread while
 * dialog 3 shows. The result is routed back to the main thread, where the info fields are set,
 * buildInfoText builds the text and onPrepareDialog puts it into dialog 2.
 */
package com.Fenvovex.djterpesona.remixtiktok;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start. It loads the saved playlist through the playlist
 * manager, or expands it from the arrays in res/values and saves it when none loads, lists its
 * tracks in a grid, and shows the tags of a chosen track in dialog 2 (dialog 3 while they are
 * read).
 */
public class Audioplayer_1611021029_e4c4fea251 extends Activity {

	/**
	 * File the playlist is saved to after expanding and loaded from on the next start.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * The playlist's id, kept separate from the file name even though the text is the same.
	 */
	static final String PLAYLIST_ID = "playlist";

	/**
	 * Set by the track info helpers on the main thread; infoMessage is set on the fetcher's thread.
	 */
	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoYear;

	String infoComment;

	String infoPath;

	/**
	 * Volatile because the fetcher's thread writes it and the main thread reads it.
	 */
	volatile String infoMessage;

	/**
	 * True when the info fields changed since dialog 2 last showed them.
	 */
	boolean infoChanged;

	/**
	 * Text of dialog 2, built from the info fields by buildInfoText.
	 */
	private String infoText;

	private Dialog infoDialog;

	private final List<AudioItem> tracks = new ArrayList<>();

	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED starts an expansion; LOADED and EXPANDED both show the current playlist.
			if (Audioplayer_1611021029_e4c4fea251_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
					.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks(Audioplayer_1611021029_e4c4fea251_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		trackList = findViewById(R.id.track_list);
		// The column count starts from the default_columns resource.
		trackList.setLayoutManager(new ColumnGridLayoutManager(this,
				getResources().getInteger(R.integer.default_columns)));
		trackList.setAdapter(new TrackAdapter());
		IntentFilter filter = new IntentFilter();
		// The manager's broadcasts carry CATEGORY_DEFAULT, which a filter must name to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(Audioplayer_1611021029_e4c4fea251_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1611021029_e4c4fea251_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1611021029_e4c4fea251_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// Registering before the services start means the receiver is already in place when the
		// manager answers.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(new Intent("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.START", null,
				this, AudioCacheService.class));
		startService(Audioplayer_1611021029_e4c4fea251_PlaylistManager.createLoadIntent(this,
				PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops broadcasts from reaching a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * No saved playlist loaded: sets a new current playlist and has the manager expand it from
	 * the arrays and save it, so the next start loads it.
	 */
	private void expandPlaylist() {
		// The current playlist is set before the request goes out, so the manager has a playlist
		// when the expand request arrives.
		Audioplayer_1611021029_e4c4fea251_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1611021029_e4c4fea251_PlaylistManager.ACTION_EXPAND,
				null, this, Audioplayer_1611021029_e4c4fea251_PlaylistManager.class);
		intent.putExtra(Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_FILES_RES_ID,
				R.array.playlist_files);
		intent.putExtra(Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_TITLES_RES_ID,
				R.array.playlist_titles);
		intent.putExtra(Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
				R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_FILENAME,
				PLAYLIST_FILE);
		// With this flag set, the expanded playlist is saved to PLAYLIST_FILE, and the next start
		// loads it instead of expanding again.
		intent.putExtra(
				Audioplayer_1611021029_e4c4fea251_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks(Playlist playlist) {
		// The adapter reads this same list, so it is refilled in place and the adapter is told
		// that the data changed.
		tracks.clear();
		tracks.addAll(playlist.tracks);
		trackList.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Shows the wait dialog and reads the chosen track's tags on the fetcher's thread. A track's
	 * path is a file name in the app's files directory.
	 */
	private void chooseTrack(AudioItem item) {
		// Clearing the message stops a message left from an earlier track from being shown for
		// this one.
		infoMessage = null;
		showDialog(3);
		new TrackInfoFetcher(new File(getFilesDir(), item.path).getPath(),
				new TrackInfoListener(this, item)).start();
	}

	/**
	 * Called on the fetcher's thread: runs the task for the result on the main thread, the
	 * details when tags were found, the item alone when none were, the failure otherwise.
	 */
	void onTrackInfoResult(final AudioItem item, final TrackInfoResult result) {
		Runnable task;
		// Unreadable comes first; a readable track with null details had no tags, and only
		// otherwise are the details handed on.
		if (!result.readable) {
			task = new TrackInfoFailureTask(this);
		} else if (result.details == null) {
			task = new TrackInfoRefreshTask(this, item);
		} else {
			task = new Runnable() {

				@Override
				public void run() {
					new TrackInfoResultListener(Audioplayer_1611021029_e4c4fea251.this, item)
							.onTrackDetails(result.details);
				}
			};
		}
		// Each outcome's task touches views and dialogs, so it must run on the main thread.
		runOnUiThread(task);
	}

	/**
	 * Closes dialog 2 if it still shows an earlier track, so the new info opens it afresh.
	 */
	void dismissInfoDialog() {
		if (infoDialog != null && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
	}

	/**
	 * Shows, then drops, the message the fetcher kept (a track without tags says so).
	 */
	void showInfoMessage() {
		if (infoMessage != null) {
			Toast.makeText(this, infoMessage, Toast.LENGTH_SHORT).show();
			infoMessage = null;
		}
	}

	/**
	 * Builds the text of dialog 2 from the info fields; a missing tag shows blank.
	 */
	void buildInfoText() {
		infoText = getString(R.string.track_info_text, blank(infoTitle), blank(infoArtist),
				blank(infoAlbum), blank(infoYear), blank(infoComment), blank(infoPath));
	}

	private static String blank(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity creates dialog 2 once and reuses it, so later texts reach it only through
		// onPrepareDialog.
		if (id == 2) {
			infoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return infoDialog;
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The message is replaced only when the info changed, and the flag is then cleared until
		// new info arrives.
		if (id == 2 && infoChanged) {
			((AlertDialog) dialog).setMessage(infoText);
			infoChanged = false;
		}
	}

	/**
	 * One text view a track; choosing it asks for the track's info.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_item, parent, false);
			// RecyclerView.ViewHolder is abstract, hence the empty subclass.
			return new RecyclerView.ViewHolder(view) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The item is captured per bind, so a recycled view always opens the track it
			// currently shows.
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					chooseTrack(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
