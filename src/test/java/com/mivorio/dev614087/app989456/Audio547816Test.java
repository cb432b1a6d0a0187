/*
 * Checks the Audio547816 screen's behaviour through the shared harness: which list it shows, how
 * playback controls and row taps reach the AudioService, and that shuffle/repeat, refresh, share,
 * notification, rotation and auto-play extras work. Each test opens the screen from the home
 * intent, acts on it, drains started services with run(), and asserts on the bound service or on
 * views. Feed contents are changed through the served map or a replacement server context before a
 * refresh.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio547816Test extends Audio547816ScreenTest {

    private int count() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String title(int position) {
        // The position is resolved through the adapter's own item, not the visible row, so it
        // works for rows not yet laid out.
        return ((AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position)).title;
    }

    private int shade(int position) {
        // A row without a ColorDrawable background counts as 0, so a nonzero value marks a
        // highlighted row.
        return row(position).getBackground() instanceof ColorDrawable ? ((ColorDrawable) row(position).getBackground()).getColor() : 0;
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A feed item titled i, whose track the player can play. */
    private static String episode(int i) {
        // Registering media info first, with a 3000 ms duration and no prepare delay, is what lets
        // the player prepare this episode's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/" + i + ".ogg"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return "<item><title>" + i + "</title><enclosure url=\"http://localhost/" + i + ".ogg\"/></item>";
    }

    private void close() {
        controller.pause().stop().destroy();
        // Clearing the controller stops tearDownScreen from destroying the activity a second time;
        // run() then handles services started during teardown.
        controller = null;
        run();
    }

    @Test
    public void listsTheExpandedFeedElseTheSavedPlaylist() throws Exception {
        open(homeIntent());
        // Four rows: the folder's Track 1, Track 2 and Remote track, then feed item One at
        // position 3.
        assertEquals(4, count());
        assertEquals("Track 1", title(0));
        assertEquals("One", title(3));
        close();
        // Once a two-track playlist is saved under the screen's file name, reopening lists it
        // ("Track 0" first) instead of expanding the feed.
        new Playlist.PlaylistLoader(PlaylistTest.tracks("Audio547816/playlist_3", 2)).save(app, "Audio547816_playlist.json");
        open(homeIntent());
        assertEquals(2, count());
        assertEquals("Track 0", title(0));
    }

    @Test
    public void rowTapAndButtonsCommandTheServiceAndFollowIt() {
        open(homeIntent());
        row(1).performClick();
        run();
        assertEquals("Track 2", text(R.id.track_title));
        // The registered 3000 ms duration is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        int playing = shade(1);
        assertNotEquals(0, playing);
        assertEquals(0, shade(0));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Pausing drops the highlight colour that playback gave the row.
        assertNotEquals(playing, shade(1));
        Set<Integer> blink = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            idle(500);
            blink.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // Across three 500 ms steps while paused, the elapsed-time view toggles visibility, so
        // exactly two distinct values appear.
        assertEquals(2, blink.size());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        // Next from Track 2 (index 1) moves to index 2, the remote track.
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 1500 ms; the fromUser flag is true so the screen seeks the
        // service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle(0);
        assertEquals(1500, service.getCurrentPosition());
        // 1500 ms is shown in whole seconds, 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKept() {
        open(homeIntent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        close();
        // Reopening reads the modes back, so the menu's checked items must match the last choices.
        open(homeIntent());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilItEndsOrFails() {
        open(homeIntent());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The next fetch returns the feed with a second item, Two, so the list grows from 4 to 5
        // rows.
        served.put("/Audio547816/feed.xml", FEED.replace("</channel>", "<item><title>Two</title><enclosure url=\"http://localhost/2.ogg\"/></item></channel>").getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is expanded as soon as refresh is picked and collapses only after run()
        // finishes the reload.
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, count());
        // With no served paths the feed fetch gets a 404; the spinner must still collapse on that
        // failure.
        served.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theNotificationOpensThisScreen() {
        open(homeIntent());
        row(0).performClick();
        run();
        // The foreground notification's PendingIntent holds the intent that reopens this screen,
        // flagged fromNotification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio547816.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shuffleStaysInForceAfterARefresh() {
        String items = "";
        // Thirty extra episodes make 34 entries, so a shuffled order matching the list order is
        // very unlikely.
        for (int i = 0; i < 30; i++) {
            items += episode(i);
        }
        open(homeIntent());
        click(R.id.indicator_shuffle);
        served.put("/Audio547816/feed.xml", FEED.replace("</channel>", items + "</channel>").getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        row(0).performClick();
        run();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            played.add(service.getCurrentItem().title);
            click(R.id.next);
        }
        // This is the order sequential play would give from row 0; under shuffle the six tracks
        // played differ from it.
        assertNotEquals(Arrays.asList("Track 1", "Track 2", "Remote track", "One", "0", "1"), played);
    }

    @Test
    public void afterARefreshThatMovesThePlayingEpisodeNextPlaysTheOneAfterIt() {
        served.put("/Audio547816/feed.xml", ("<rss><channel><title>Radio</title>" + episode(0) + episode(1) + "</channel></rss>").getBytes());
        open(homeIntent());
        // Row 4 is episode 1: three folder tracks, then episodes 0 and 1.
        row(4).performClick();
        run();
        // The refreshed feed drops episode 0, so episode 1 moves from index 4 to 3, followed by
        // episodes 2 and 3.
        served.put("/Audio547816/feed.xml", ("<rss><channel><title>Radio</title>" + episode(1) + episode(2) + episode(3) + "</channel></rss>").getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        // Next continues from the moved episode's new place rather than its old index.
        assertEquals("2", service.getCurrentItem().title);
    }

    @Test
    public void leavingDuringARefreshKeepsThePlayerOnItsTracks() throws Exception {
        open(homeIntent());
        row(0).performClick();
        run();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        byte[] feed = FEED.replace("</channel>", "<item><title>Two</title><enclosure url=\"http://localhost/2.ogg\"/></item></channel>").getBytes();
        // A context for the exact feed path wins over the root one; it blocks the fetch until the
        // screen has been closed.
        server.createContext("/Audio547816/feed.xml", exchange -> {
            asked.countDown();
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh's intent is taken here rather than by run(), so it can run on its own thread
        // while the test thread closes the screen.
        Intent expand = shadowOf(app).getNextStartedService();
        Audio547816_PlaylistManager manager = Robolectric.buildService(Audio547816_PlaylistManager.class, expand).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        asked.await();
        close();
        left.countDown();
        worker.join();
        // 3100 ms is past Track 1's 3000 ms length, so playback has moved on to the next track.
        idle(3100);
        assertEquals("Track 2", service.getCurrentItem().title);
        // The service's playlist gained the refreshed episode at index 4 even though the screen
        // left during the fetch.
        assertEquals("http://localhost/2.ogg", service.getPlaylist().getItemUri(4));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheTrack() {
        open(homeIntent());
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The row's context share sends that row's track, not the one playing.
        contextItem(2, "Share track");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote track", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRotationKeepsTheStateAndUpReturnsHome() {
        open(homeIntent());
        row(1).performClick();
        run();
        controller.recreate();
        screen = controller.get();
        // The recreated activity binds and starts services again; run() lets it rebuild its state
        // from the service.
        run();
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(4, count());
        assertTrue(shown(R.id.pause));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The index counts from 0, so 2 is the remote track.
        open(homeIntent().putExtra("AutoPlayTrack", 2));
        assertEquals("Remote track", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void withoutAPlaylistOrWithTheServiceOnAnotherTheScreenKeepsToItself() {
        Playlist other = PlaylistTest.tracks("Other", 1);
        service.setPlaylist(other);
        // Built without open(), so the services the screen started are not run until the first
        // click.
        controller = Robolectric.buildActivity(Audio547816.class, homeIntent()).setup();
        screen = controller.get();
        click(R.id.next);
        // Before run(), the screen has no playlist of its own and reports it instead of commanding
        // the service.
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        // The later click still leaves the service on its other playlist, with nothing current.
        assertSame(other, service.getPlaylist());
        assertNull(service.getCurrentItem());
        assertNotEquals(0, shade(0));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev614087.app989456.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev614087.app989456.extra.NOW_PLAYING_TEXT", "Elsewhere"));
        idle(10);
        // Now-playing text broadcast for the other playlist does not replace this screen's title.
        assertEquals("No track", text(R.id.track_title));
    }
}
