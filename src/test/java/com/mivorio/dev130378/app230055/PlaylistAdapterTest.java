/*
 * Shows a two-track playlist through PlaylistAdapter in a RecyclerView and checks what each row
 * shows and where taps and long presses go. Setup registers a cache map under the adapter's cache
 * key so rows can show cache states. It then binds the adapter with two recording listeners and
 * idles the main looper so rows exist before any test reads them. The cache registration is
 * static, so it is cleared after each test.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Positions handed to the click listener, in call order.
     */
    private final List<Integer> clicked = new ArrayList<Integer>();
    /**
     * Positions handed to the context-menu listener, in call order.
     */
    private final List<Integer> menuRequested = new ArrayList<Integer>();
    private Playlist playlist;
    private RecyclerView list;

    @Before
    public void showTwoTracks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays are parallel: index i across files, titles, descriptions and types makes
        // track i. Here track 0 is an asset and track 1 is remote.
        playlist = new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] { "a.mp3", "http://localhost:8089/files/b.mp3" },
                        new String[] { "Track A", "Track B" },
                        new String[] { "The first", "The second" },
                        new String[] { "asset", "remote" })
                .build();
        // Making track 1 current means only the second row should show the current marker.
        playlist.setCurrentIndex(1);

        // Cache entries are keyed by the track's file string. The first track is marked cached
        // ("Downloaded") and the second queued ("Queued").
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setCached("a.mp3", true);
        cache.setState("http://localhost:8089/files/b.mp3", CacheItem.CacheState.QUEUED);
        // Registered before the adapter is created, under the same key the adapter reads.
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, cache);

        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        clicked.add(position);
                    }
                },
                new PlaylistAdapter.ItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        menuRequested.add(position);
                        // The added item uses group 4 and takes the row position as its item id.
                        menu.add(4, position, Menu.NONE, "Share");
                    }
                },
                playlist, R.layout.audio_list_row_radio14906));
        activity.setContentView(list);
        // Lets the RecyclerView lay out and bind its rows. Without this, getChildAt would return
        // null in the tests.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forgetTheCache() {
        // Drops the static registration so this map does not leak into other tests.
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, null);
    }

    @Test
    public void rowsShowTheirTrackItsCacheStateAndMarkTheCurrentOne() {
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Track A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // A row that is not current keeps its marker INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_current).getVisibility());
        assertEquals("Downloaded", ((TextView) first.findViewById(R.id.row_cache_state)).getText().toString());
        assertEquals("Queued", ((TextView) second.findViewById(R.id.row_cache_state)).getText().toString());
    }

    @Test
    public void tapAndLongPressReachTheListenersWithTheRowsPosition() {
        // Tapping the second row must reach onItemClick with position 1. A long press on the first
        // must reach the context-menu listener with 0.
        list.getChildAt(1).performClick();
        assertEquals(1, (int) clicked.get(0));

        list.getChildAt(0).performLongClick();
        assertEquals(0, (int) menuRequested.get(0));
    }
}
