/*
 * Unit tests for Playlist navigation, shuffling and identity, run under Robolectric so the last
 * test can read the app's resource arrays. Every playlist comes from the tracks helper, whose
 * content depends only on the id and the count. Two calls with the same arguments therefore give
 * playlists that differ only in state changed afterwards.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of n asset tracks named track_0.ogg, track_1.ogg and so on, with the
     * titles array filling both middle arguments of addTracks. With n = 3 the indexes run from 0
     * to 2.
     */
    static Playlist tracks(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track_" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander(id, "Tones").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist p = tracks("a", 3);
        p.setCurrentIndex(2);
        // At index 2 of 3, with the playlist's initial repeat mode, a manual next has no track to
        // go to, so it returns false and leaves the index alone.
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance replay the same track, so next succeeds but the
        // index stays 2.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from the last index goes to 0, and previous from 0 goes
        // back to 2.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingFromTheCurrentOne() {
        Playlist p = tracks("a", 5);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        int moves = 0;
        // Counts successful moves until next returns false. With shuffle on, 5 tracks give 4
        // moves, and every index appears once, the starting 3 included.
        for (; p.next(Playlist.AdvanceMode.MANUAL); moves++) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, moves);
        assertEquals(5, played.size());
        Playlist q = tracks("a", 5);
        // q has the same id and tracks but was never shuffled, so its order and its full identity
        // differ from p's.
        assertFalse(p.hasSameOrder(q));
        assertFalse(p.isIdentical(q));
        assertTrue(p.isIdentical(p));
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist p = tracks("Audio547816/playlist_3", 2);
        // Only the id decides: a playlist with the same id and four tracks still matches, while
        // another id or null does not.
        assertTrue(p.isSamePlaylist(tracks("Audio547816/playlist_3", 4)));
        assertFalse(p.isSamePlaylist(tracks("Audio547958/playlist_6", 2)));
        assertFalse(p.isSamePlaylist(null));
        // The folder is taken from the id, not from the second constructor argument.
        assertEquals("Audio547816/playlist_3", p.folder);
    }

    @Test
    public void aScreenWithAFeedEntryIsExpandable() {
        // The outcome rests on what the Audio547816 type and file arrays hold in the app's
        // resources.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio547816_track_types, R.array.Audio547816_track_files));
    }
}
