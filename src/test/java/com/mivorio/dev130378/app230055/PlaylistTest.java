/*
 * Checks Playlist's own rules on Radio16239's five tracks: track kinds, the expandability test,
 * advancing under repeat and shuffle modes, item sameness across a Parcel, lookup, and saving and
 * loading through PlaylistLoader. Each test builds a fresh playlist with station(), so modes and
 * position never carry over between tests. Tracks 0, 2, 3 and 4 are the ones these checks rely on.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The playlist's own rules, on a station that needs no expansion (Radio16239). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context context = RuntimeEnvironment.getApplication();

    Playlist station() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Radio16239_track_files, R.array.Radio16239_track_titles,
                R.array.Radio16239_track_descriptions, R.array.Radio16239_track_types);
        // The path becomes the playlist's folder, which is used below to open track 0's file from
        // the assets.
        builder.path = "Radio16239/radio_playlist_230055_130378_16239";
        return builder.build();
    }

    @Test
    public void entriesBecomeTracksOfTheirKind() throws Exception {
        Playlist playlist = station();
        assertEquals(5, playlist.size());
        AudioItem asset = playlist.getItem(0), remote = playlist.getItem(2), stream = playlist.getItem(4);
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.isRemote());
        assertTrue(remote.isDownloadable() && remote.isRemote() && !remote.type.isLiveStream());
        assertTrue(stream.isDownloadable() && stream.type.isLiveStream());
        // open throws if the asset is missing, so this proves the asset track resolves under the
        // folder.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        // Radio14906's arrays count as expandable and Radio16239's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio14906_track_types, R.array.Radio14906_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio16239_track_types, R.array.Radio16239_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = station();
        // The first manual advance on a fresh playlist lands on track 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
        playlist.setCurrentIndex(4);
        // With the default repeat mode, an automatic advance past the last track returns -1 and
        // leaves track 4 current.
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.isCurrentIndex(4));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing from 4 gives 0, and going back from 0 gives 4.
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(4, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats track 4 on an automatic advance, but a manual advance from the last
        // track returns -1.
        assertEquals(4, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.MANUAL));
        playlist.setCurrentIndex(0);
        // Going back from track 0 returns -1 and keeps track 0 current.
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceARound() {
        Playlist playlist = station();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> seen = new HashSet<Integer>();
        // In shuffle with ALL_TRACKS, five more manual advances must visit five different tracks
        // and end on the first one picked.
        int first = playlist.advance(Playlist.AdvanceMode.MANUAL);
        for (int i = 0; i < 5; i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        }
        assertEquals(5, seen.size());
        assertEquals(first, playlist.getCurrentIndex());
        // Stepping back then forward returns to the same shuffled track.
        playlist.previous();
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(first, playlist.getCurrentIndex());
    }

    @Test
    public void samenessSurvivesAParcelAndFindsTracks() {
        Playlist playlist = station();
        AudioItem item = playlist.getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(item, playlist.getItem(3)));
        // areSame treats one null as different and two nulls as the same.
        assertFalse(AudioItem.areSame(null, item));
        assertTrue(AudioItem.areSame(null, null));
        assertEquals(2, playlist.indexOf(copy));
        // Lookup by URI string finds track 3.
        assertEquals(3, playlist.indexOf("http://localhost:8089/files/interview.mp3"));
        // An empty item matches no track and gives -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(playlist.matches(station()));
        // A playlist built under another id does not match.
        assertFalse(playlist.matches(new Playlist.PlaylistBuilder("other", null).build()));
    }

    @Test
    public void storeRoundTripKeepsTracksModesAndPosition() throws Exception {
        Playlist playlist = station();
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Taken before saving, so the loader's timestamp must be at or after it.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertTrue(loader.timestamp >= before && !loader.isFailed());
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(playlist.folder, loaded.folder);
        assertTrue(AudioItem.areSame(playlist.getItem(4), loaded.getItem(4)));

        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
        // Truncated JSON, so the load must mark the loader failed.
        out.write("{\"items\":".getBytes());
        out.close();
        Playlist.PlaylistLoader failing = new Playlist.PlaylistLoader();
        failing.load(context, "bad.json");
        assertTrue(failing.isFailed());
        // A failed loader hands back no playlist.
        assertNull(failing.getPlaylist(context));
        try {
            // A missing file throws FileNotFoundException instead of marking the loader failed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
    }
}
