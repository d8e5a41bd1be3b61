/*
 * Calls the completion helpers of six station screens directly on a live Robolectric activity and
 * checks the dialogs and toasts that result. Each of the three checkers takes a screen class and a
 * factory that builds the helper from that activity. Each test method runs its checker once per
 * screen, and every run gets a fresh activity. The tags and error checkers open progress dialog 3
 * first, so they can prove the helper removed it. The stats checker skips that step and looks only
 * at dialog 2. All helpers share one stream item, so its title and description are the expected
 * dialog texts.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Function;

/**
 * The partly present screens: their helper files fill the screen's track info and show
 * it in dialog 2, or drop the progress dialog 3 and say the info could not be had.
 */
@RunWith(RobolectricTestRunner.class)
public class PartialScreensTest {

    /**
     * The title "Tone" and the description "A test tone" are the values the dialog checks expect
     * to see in the title and description fields.
     */
    private final AudioItem item = new AudioItem("http://localhost:8089/stream", "Tone", "A test tone", AudioItem.Type.STREAM);

    /**
     * setup() takes the activity through create, start and resume, so showDialog works on it
     * straight away.
     */
    private static <A extends Activity> A screen(Class<A> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, yields null. So assertNull
        // means the field is hidden, not that it is blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static TrackInfo tags() {
        // Only artist and year are registered for this data source. The album field must therefore
        // stay hidden, which is why the album check expects null.
        ShadowMediaMetadataRetriever.addMetadata("tags.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("tags.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("tags.mp3");
        return new TrackInfo(retriever);
    }

    /**
     * The tags helper replaces dialog 3 with dialog 2, showing the item and the file's tags. (Under
     * Robolectric removeDialog only forgets the dialog, so "removed" is getDialogById() == null.)
     */
    private <A extends Activity> void tagsShown(Class<A> type, Function<A, TrackInfoCallback> helper) {
        A activity = screen(type);
        // This stands in for the progress dialog the screen would show while it waits for the
        // tags.
        activity.showDialog(3);

        // The helper is invoked directly as the finished callback, with no retrieval running.
        helper.apply(activity).onTrackInfo(tags());

        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Dialog 2 is only read here. Dialog 3 must be gone.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(dialog.isShowing());
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A test tone", text(dialog, R.id.description_text));
    }

    @Test
    public void tagsHelpersShowTheTrackInfoDialog() {
        tagsShown(Radio153685.class, a -> new Radio153685TrackInfoListener(a, item));
        tagsShown(Radio19117.class, a -> new Radio19117TrackInfoListener(a, item));
        tagsShown(Radio19120.class, a -> new Radio19120TrackInfoListener(a, item));
        tagsShown(Radio38709.class, a -> new Radio38709TrackInfoListener(a, item));
        tagsShown(Radio72641.class, a -> new TrackInfoLoadCallback(a, item));
        tagsShown(Radio72643.class, a -> new TrackInfoLoadedListener(a, item));
    }

    /** The stats listener shows the song on the air and the stream's stats. */
    private <A extends Activity> void statsShown(Class<A> type, Function<A, ShoutcastInfoTask.ResolveListener> helper) {
        A activity = screen(type);
        // The expected lines below use 3 and 4 for current listeners, 5 for peak, 32 for max, 128
        // for bitrate and "Song" as the song on the air. The value 1 appears in none of the
        // checked text.
        helper.apply(activity).onResolved(new ListenerStats(3, 1, 5, 32, 4, 128, "Song"));

        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        // The dialog text is joined with the platform line separator, so the expected strings are
        // built with it too.
        String newline = System.getProperty("line.separator");
        // The item's title, a blank line, then the song, for example "Tone\n\nSong" on a "\n"
        // platform.
        assertEquals("Tone" + newline + newline + "Song", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + newline
                + activity.getString(R.string.metadata_current_listeners, 3, 4) + newline
                + activity.getString(R.string.metadata_peak_listeners, 5) + newline
                + activity.getString(R.string.metadata_max_listeners, 32) + newline
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        // Stats carry no tags, so the artist field stays hidden.
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void statsListenersShowTheStreamStats() {
        statsShown(Radio153685.class, a -> new Radio153685ResolveListener(a, item));
        statsShown(Radio19117.class, a -> new Radio19117ResolveListener(a, item));
        statsShown(Radio19120.class, a -> new Radio19120ResolveListener(a, item));
        statsShown(Radio38709.class, a -> new Radio38709ResolveListener(a, item));
        statsShown(Radio72641.class, a -> new MetadataResultListener(a, item));
        statsShown(Radio72643.class, a -> new Radio72643MetadataListener(a, item));
    }

    /** The error helper drops dialog 3 and shows the failure. */
    private <A extends Activity> void errorShown(Class<A> type, Function<A, Runnable> helper) {
        A activity = screen(type);
        activity.showDialog(3);
        // Asserting that dialog 3 is up first means the null check after the run proves the helper
        // itself dropped it.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());

        helper.apply(activity).run();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts. Otherwise a later helper that shows no toast would still
        // pass on this call's message.
        ShadowToast.reset();
    }

    @Test
    public void errorHelpersDropTheProgressDialog() {
        errorShown(Radio153685.class, a -> new Radio153685ErrorToast(a));
        errorShown(Radio19117.class, a -> new Radio19117ErrorToast(a));
        errorShown(Radio19120.class, a -> new Radio19120ErrorRunnable(a));
        errorShown(Radio38709.class, a -> new Radio38709ErrorToast(a));
        errorShown(Radio72641.class, a -> new Radio72641ErrorToast(a));
        errorShown(Radio72643.class, a -> new Radio72643ErrorToast(a));
    }
}
