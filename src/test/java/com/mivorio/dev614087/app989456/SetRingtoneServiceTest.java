/*
 * Runs SetRingtoneService against a local HTTP server and checks what it broadcasts and which
 * default sound it leaves. setUp starts a server that answers /tone.mp3 with four bytes, creates
 * the service and records the action of every local broadcast, stripped of its prefix, into
 * actions. setSound hands the service a remote track, then drains the main looper so the
 * broadcasts arrive before the assertions. A served track must end up as the default sound with
 * its bytes intact, while a path the server does not know must produce an error and no default.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev614087.app989456.SetRingtoneService.";
    private HttpServer server;
    private SetRingtoneService service;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which setSound reads back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The declared length of 4 matches the bytes written, so the response ends exactly
            // after them.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, such as RINGTONE_SET, so the tests compare short names.
                actions.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setSound(String path, int type) {
        AudioItem item = new AudioItem(AudioItem.TrackType.REMOTE,
                "http://127.0.0.1:" + server.getAddress().getPort() + path, "Tone", "");
        // onHandleIntent is called directly rather than through startService, so the call runs
        // here on the test thread.
        service.onHandleIntent(new Intent().putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type));
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // sees the broadcasts only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedTrackBecomesTheDefaultSound() throws Exception {
        setSound("/tone.mp3", RingtoneManager.TYPE_NOTIFICATION);
        // Exactly one broadcast arrives, the success one, with no ERROR beside it.
        assertEquals(Collections.singletonList("RINGTONE_SET"), actions);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI must open to the same four bytes the server sent.
        try (InputStream in = service.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test
    public void missingTrackBroadcastsError() {
        // No server context matches /missing.mp3, so the JDK server answers with 404.
        setSound("/missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(Collections.singletonList("ERROR"), actions);
        // The failed copy leaves no default alarm set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
