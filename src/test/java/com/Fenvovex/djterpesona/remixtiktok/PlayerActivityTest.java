/*
 * Robolectric tests for the player activity Audioplayer_1611021029_e4c4fea251 and its playlist
 * manager. start builds the activity and then plays the host for services: it records each started
 * action and runs the playlist manager's intents inline. It idles the main looper after each one
 * so results reach the activity, while the cache service is only recorded. Track taps go through
 * choose, which polls because the tag lookup runs on a real thread. The tests check first-run
 * expansion against later loading, the info dialog for each tag case, and the grid's column count.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Action the activity sends to the audio cache service when it starts; start records it but
     * does not run it.
     */
    private static final String CACHE_START =
            "com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.START";

    /** Actions of the services the last start() started, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void clearPlaylist() {
        // the manager's current playlist is static, so it would outlive a test
        Audioplayer_1611021029_e4c4fea251_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the activity as the host does and runs each playlist manager intent it starts. */
    private Audioplayer_1611021029_e4c4fea251 start() {
        Audioplayer_1611021029_e4c4fea251 activity =
                Robolectric.buildActivity(Audioplayer_1611021029_e4c4fea251.class).setup().get();
        started.clear();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            started.add(intent.getAction());
            if (intent.getComponent().getClassName().equals(
                    Audioplayer_1611021029_e4c4fea251_PlaylistManager.class.getName())) {
                Robolectric.buildService(
                        Audioplayer_1611021029_e4c4fea251_PlaylistManager.class, intent)
                        .create().get().onHandleIntent(intent);
            }
            // Idling after each intent lets the manager's posted results reach the activity and
            // start any follow-up intent, which the loop then picks up.
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private static RecyclerView list(Audioplayer_1611021029_e4c4fea251 activity) {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    /** Chooses a track and waits until the fetcher's result has removed the wait dialog (3). */
    private static Dialog choose(Audioplayer_1611021029_e4c4fea251 activity, int position)
            throws InterruptedException {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each time so the
        // fetcher's posted result is handled.
        for (int i = 0; i < 500 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // For a failed read no info dialog appears, so the latest dialog is still the wait dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String title(Audioplayer_1611021029_e4c4fea251 activity, int position) {
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView)
                .getText().toString();
    }

    @Test
    public void startExpandsAndSavesThePlaylistThenLoadsItNextTime() {
        Audioplayer_1611021029_e4c4fea251 first = start();
        // The first start loads and then expands, giving three tracks.
        assertEquals(Arrays.asList(CACHE_START,
                Audioplayer_1611021029_e4c4fea251_PlaylistManager.ACTION_LOAD,
                Audioplayer_1611021029_e4c4fea251_PlaylistManager.ACTION_EXPAND), started);
        assertEquals(3, list(first).getAdapter().getItemCount());
        assertEquals("Track 1", title(first, 0));
        // no adaptive layout on the default screen: the default column count stays
        assertEquals(2, ((GridLayoutManager) list(first).getLayoutManager()).getSpanCount());

        // Clears the static playlist, so the second start must read the file the first start
        // saved, with no expand.
        Audioplayer_1611021029_e4c4fea251_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611021029_e4c4fea251 next = start();
        assertEquals(Arrays.asList(CACHE_START,
                Audioplayer_1611021029_e4c4fea251_PlaylistManager.ACTION_LOAD), started);
        assertEquals(3, list(next).getAdapter().getItemCount());
        assertEquals("Track 3", title(next, 2));
    }

    @Test
    public void choosingATrackShowsItsTagsOrBlanksOrTheFailureToast() throws Exception {
        Audioplayer_1611021029_e4c4fea251 activity = start();
        String dir = activity.getFilesDir().getPath() + "/";
        String track1 = dir + "track1.mp3";
        // track1 gets all three tags, track2 gets none, and track3 throws when opened as a data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_ALBUM, "Album 1");
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addException(
                toDataSource(dir + "track3.mp3"), new IllegalArgumentException("not audio"));

        Dialog info = choose(activity, 0);
        // Comment stays blank in every case here, and Path shows only the file name, not the files
        // directory.
        assertEquals("Title: Track 1\nArtist: Artist 1\nAlbum: Album 1\nYear: 2020\nComment: \n"
                + "Path: track1.mp3", message(info));
        // Robolectric's showDialog calls onPrepareDialog only when it creates the dialog
        activity.removeDialog(2);
        assertEquals("Title: Track 2\nArtist: \nAlbum: \nYear: \nComment: \nPath: track2.mp3",
                message(choose(activity, 1)));
        // The fetcher's no-tags status message reaches the user as a toast naming the full path.
        assertEquals("No tags in " + dir + "track2.mp3", ShadowToast.getTextOfLatestToast());

        // The unreadable track shows no info dialog: the wait dialog is still the latest but is no
        // longer registered as dialog 3, and a fixed failure string is toasted.
        assertTrue(choose(activity, 2) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void adaptiveLayoutPicksTheColumnCountClosestToTheReferenceWidth() {
        // reference 400 and default 2 give a target of 200: at width 1200, 6 columns
        Audioplayer_1611021029_e4c4fea251 activity = start();
        // At mdpi one dp is one pixel, so w1200dp gives a list 1200 pixels wide.
        assertEquals(1200, list(activity).getWidth());
        assertEquals(6, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        // attached again, it starts once more from the default count
        RecyclerView recycler = list(activity);
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // Removing and re-adding the same view runs the attach path again, and the check shows it
        // settles on 6 columns once more.
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(6, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
