/*
 * Tests the track-info dialog and the set-as-sound actions of the Audio547816 context menu. Before
 * each test a four-track playlist is saved and the screen is opened: an asset track, a remote MP3
 * with an ID3v2 tag, a missing remote file and a live stream. The loopback server also serves the
 * ID3v2 tag for the MP3 and the stream's status page. info() drives the menu, waits on the
 * screen's background read and collects what the dialog shows. The permission tests step through
 * the write-settings and storage requests via the shadow activity and app ops.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio547816TrackInfoTest extends Audio547816ScreenTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A saved playlist: an asset, a tagged track, a missing track and a live stream. */
    @Before
    public void savePlaylist() throws Exception {
        // The four parallel arrays give each track's path, title, description and type; the
        // missing track's empty description leaves its description hidden.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio547816/playlist_3", "Mix").addTracks(
                new String[]{"track_1.ogg", "http://localhost/t.mp3", "http://localhost/none.mp3", "http://localhost/live"},
                new String[]{"Tone", "Tagged", "Missing", "Live"}, new String[]{"A tone", "Has tags", "", "On air"},
                new String[]{"ASSET", "REMOTE", "REMOTE", "LIVE_STREAM"}).build()).save(app, "Audio547816_playlist.json");
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // ID3v2.3 header: "ID3", version 3.0, no flags, and a syncsafe size of 50 bytes after the
        // 10-byte header.
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 50});
        for (String[] frame : new String[][]{{"TPE1", "Singer"}, {"TALB", "Album"}, {"TYER", "1999"}}) {
            tag.write(frame[0].getBytes());
            // Each frame header is a 4-byte size, then two flag bytes; the final 0 is the text
            // encoding byte counted in the size, e.g. "Singer" gives 6 + 1 = 7.
            tag.write(new byte[]{0, 0, 0, (byte) (frame[1].length() + 1), 0, 0, 0});
            tag.write(frame[1].getBytes());
        }
        // Frames take 17 + 16 + 15 = 48 bytes after the 10-byte header, so 2 zero bytes pad the
        // tag to its declared 60.
        tag.write(new byte[50 + 10 - tag.size()]);
        served.put("/t.mp3", tag.toByteArray());
        // A mounted external storage state is what the set-as-sound paths need to write the track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stream status page whose comma fields the screen turns into the listener and bitrate
        // text asserted below.
        served.put("/7.html", "<html><body>3,1,9,100,2,128,Song</body></html>".getBytes());
        open(homeIntent());
    }

    /** Picks Track info and waits for the read; the dialog's section texts, "-" where hidden. */
    private String info(int position) throws Exception {
        // An info dialog left open by an earlier call is closed first, so the latest dialog after
        // the menu pick is the new progress dialog.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            confirm();
        }
        contextItem(position, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        if (screen.infoTask != null) {
            // Blocks until the background read is done; the idle after it delivers its result on
            // the main looper.
            screen.infoTask.get();
        }
        idle(10);
        // Android prepares a managed dialog each time it shows it, Robolectric only when it makes it
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        return sections(ShadowDialog.getLatestDialog());
    }

    private static String sections(Dialog dialog) {
        // Section texts joined by "|", with "-" for hidden views; e.g. the asset track gives
        // "Tone|-|-|-|-|A tone|".
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append("|");
        }
        return text.toString();
    }

    /** Answers OK to the dialog shown; its message. */
    private String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message view is read before the click because the click dismisses the dialog.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        return String.valueOf(message.getText());
    }

    private void assertTrackIsTheDefault(int type) throws Exception {
        // Compares the bytes behind the current default sound of that type with the asset track,
        // proving the set copied that file.
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
             InputStream track = app.getAssets().open("Audio547816/playlist_3/track_1.ogg")) {
            assertArrayEquals(track.readAllBytes(), sound.readAllBytes());
        }
    }

    private void writeSettings(int mode) {
        // Sets the app-op result for write-settings access, which the screen checks before
        // changing a system sound.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // Tags come from the served ID3v2 frames; the MP3 has no stream status, so that section is
        // hidden.
        assertEquals("Tagged|Singer|Album|1999|-|Has tags|", info(1));
        assertEquals("Tone|-|-|-|-|A tone|", info(0));
        // The fields 3,1,9,100,2,128,Song become listeners 3, peak 9, maximum 100, unique 2,
        // bitrate 128, and the song appended to the title.
        assertEquals("Live\n\nSong|-|-|-|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps|On air|", info(3));
    }

    @Test
    public void unreadableInfoStillShowsTheTitleAndABadStreamIsNotAskedAgain() throws Exception {
        // The 404 leaves only the title shown, and the empty description stays hidden.
        assertEquals("Missing|-|-|-|-|-|", info(2));
        served.put("/7.html", "<html>Welcome</html>".getBytes());
        assertEquals("Live|-|-|-|-|On air|", info(3));
        // A status page without the comma line makes the screen remember the stream's URL as bad.
        assertEquals("http://localhost/live", screen.lastBadHtml);
        served.put("/7.html", "3,1,9,100,2,128,Song".getBytes());
        // Even a valid status body is no longer used for that remembered stream.
        assertEquals("Live|-|-|-|-|On air|", info(3));
    }

    @Test
    public void cancellingTheProgressCancelsTheRead() throws Exception {
        CountDownLatch reply = new CountDownLatch(1);
        // The read of the missing track blocks until the test releases it, so the progress dialog
        // can be cancelled mid-read.
        server.createContext("/none.mp3", exchange -> {
            try {
                reply.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        contextItem(2, "Track info");
        MetadataTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle(10);
        assertTrue(task.isCancelled());
        // Cancelling also forgets the item being read.
        assertNull(screen.infoItem);
        reply.countDown();
        idle(10);
        // After the late 404 arrives no info dialog replaces the progress one, so the cancelled
        // result was dropped.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theInfoDialogSurvivesARotation() throws Exception {
        info(1);
        controller.recreate();
        screen = controller.get();
        run();
        // Android shows the restored managed dialog again; Robolectric leaves that to the test
        screen.showDialog(2);
        assertEquals("Tagged|Singer|Album|1999|-|Has tags|", sections(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void withoutWriteSettingsAccessTheSystemScreenIsAskedThenTheRequestRetried() {
        // Errored access makes the screen explain and send the user to the system screen before
        // setting an alarm sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, "Set as alarm sound");
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Once access is allowed, the returned result retries the request, which then asks for
        // storage with request code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void storagePermissionIsExplainedAndAskedThenTheSoundIsSet() throws Exception {
        // With a rationale requested, the screen explains first and only asks for the permission
        // after OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextItem(0, "Set as notification sound");
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is recorded both in the shadow and through the callback, since the screen may
        // check either.
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertTrackIsTheDefault(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void ringtoneIsOfferedAndSetOnlyWithAPhone() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        contextItem(0, "Set as ringtone");
        run();
        assertTrackIsTheDefault(RingtoneManager.TYPE_RINGTONE);
        // A device with no phone type must not offer the ringtone item.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse("Set as ringtone".equals(items.getItemAtPosition(i).toString()));
        }
    }
}
