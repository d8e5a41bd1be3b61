package com.mivorio.dev130378.app230055;

import static com.mivorio.dev130378.app230055.StationScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The jobs every station screen of issue 13 offers, run on each screen's own code: a subclass names
 * the screen and where its kinds of track sit in its list (the rows as the screen shows them).
 */
public abstract class StationScreenCases<T extends Activity> {

    protected StationScreenHarness harness;
    protected ActivityController<T> controller;
    protected T screen;

    protected abstract Class<T> screenClass();

    protected abstract String title();

    /** Rows shown once the list is built (or expanded). */
    protected int rowCount() {
        return 5;
    }

    protected int assetRow() {
        return 0;
    }

    protected int remoteRow() {
        return 2;
    }

    protected int streamRow() {
        return 4;
    }

    protected boolean expandable() {
        return false;
    }

    /** Only expandable lists need the stand-in server to show their rows. */
    protected boolean serverAtLaunch() {
        return expandable();
    }

    /** Runs before the screen starts. */
    protected void beforeLaunch() {
    }

    @Before
    public void launch() throws Exception {
        harness = new StationScreenHarness();
        beforeLaunch();
        if (serverAtLaunch()) {
            harness.withServer();
        }
        controller = harness.launch(screenClass());
        screen = controller.get();
        harness.deliverToService();
    }

    /** The screen goes away (its receivers with it: LocalBroadcastManager outlives a test). */
    @After
    public void finish() {
        controller.pause().stop().destroy();
        harness.stop();
    }

    String rowText(int row) {
        return rowTitle(screen, row);
    }

    static Dialog trackInfoDialog() throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void launcherShowsTheStationAndTheControlsFollowATappedRow() {
        assertEquals(title(), screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        assertEquals(rowCount(), rows(screen).getAdapter().getItemCount());
        String remote = rowText(remoteRow());

        harness.tapRow(screen, remoteRow());
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getState());
        assertEquals(remote, harness.audio.getCurrentItem().title);
        assertEquals(remote, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        harness.tapControl(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, harness.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        harness.tapControl(screen, R.id.next);
        assertEquals(rowText(remoteRow() + 1), text(screen, R.id.track_title));
        harness.tapControl(screen, R.id.prev);
        assertEquals(remote, harness.audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getState());

        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(AudioService.BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play"));
        idle();
        assertEquals("Cannot play", text(screen, R.id.track_title));

        harness.tapControl(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuSetsTheModesSharesAndStops() {
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals(expandable(), option(screen, R.id.refresh) != null);
        chooseOption(screen, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        chooseOption(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        chooseOption(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        chooseOption(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        harness.tapRow(screen, remoteRow());
        chooseOption(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + rowText(remoteRow())));

        chooseOption(screen, R.id.stop);
        harness.deliverToService();
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getState());
    }

    @Test
    public void rowsContextMenuOffersTrackInfoAndShareOnly() {
        for (int group : new int[] { 1, 2, 3 }) {
            assertFalse(hasContextGroup(screen, assetRow(), group));
        }
        assertTrue(hasContextGroup(screen, assetRow(), 6));
        chooseContext(screen, remoteRow(), 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(rowText(remoteRow())));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8089/files/"));
    }

    @Test
    public void trackInfoShowsTheTagsOfRemoteTracksAndTheItemOfAssets() throws Exception {
        // Robolectric's MediaMetadataRetriever answers what a test gives it for a source.
        String remote = "http://localhost:8089/files/" + (remoteRow() == 2 ? "news.mp3" : "episode1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, rowText(remoteRow()));
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio News");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        chooseContext(screen, remoteRow(), 6);
        Dialog dialog = trackInfoDialog();
        assertEquals(rowText(remoteRow()), dialogText(dialog, R.id.title_text));
        assertEquals("Mivorio News", dialogText(dialog, R.id.artist_text));
        assertEquals("2021", dialogText(dialog, R.id.year_text));
        assertEquals("", dialogText(dialog, R.id.album_text));
        // Robolectric prepares a managed dialog only when it creates it: remove it, as a fresh one.
        screen.removeDialog(2);
        ShadowDialog.reset();

        // An asset's descriptor has no tags there: the dialog shows the item's own title and text.
        chooseContext(screen, assetRow(), 6);
        dialog = trackInfoDialog();
        assertEquals(rowText(assetRow()), dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.artist_text));
        assertEquals("A tone from the station's own library", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamsListenerStats() throws Exception {
        harness.withServer();
        chooseContext(screen, streamRow(), 6);
        Dialog dialog = trackInfoDialog();
        // The stand-in's stats page: its song title after the item's, then the stream's numbers.
        assertTrue(dialogText(dialog, R.id.title_text).startsWith(rowText(streamRow())));
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Mivorio Stand-in - Test Tone"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("32 kbps"));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheItemWithoutStats() throws Exception {
        harness.stop();
        chooseContext(screen, streamRow(), 6);
        Dialog dialog = trackInfoDialog();
        assertEquals(rowText(streamRow()), dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cachePassBringsTheRowsCacheStateInLineWithTheFiles() throws Exception {
        final String uri = ((PlaylistAdapter) rows(screen).getAdapter()).getItem(remoteRow()).uri;
        harness.cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        controller.stop();
        controller.restart();
        idleUntil(() -> harness.cache.getItem(uri).state == CacheItem.CacheState.NONE);
    }
}
