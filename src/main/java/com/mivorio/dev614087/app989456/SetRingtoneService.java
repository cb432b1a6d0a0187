/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the track, asset
 * folder and sound type from extras, builds the media store row, copies the bytes into the new
 * file and sets that file as the system default. Before Android Q it writes the file itself under
 * the public folder and inserts a row that points at it. From Q on, the media store creates the
 * file and hands back a stream to write. The outcome is sent as a local broadcast whose action is
 * the prefix plus RINGTONE_SET or ERROR.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from the assets or
 * its URL) to the shared folder of that sound type, adds the copy to the media store and sets it
 * as the default. Broadcasts (locally) RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is named with this prefix, so senders and receivers must
     * build the names the same way.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app989456.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone; any type that is neither alarm nor
        // notification also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default has been read back equal to the new
        // URI, so every early failure reports ERROR.
        String result = "ERROR";
        try {
            ContentResolver resolver = getContentResolver();
            // The file name is the URI's last path segment, e.g. "sounds/bell.mp3" gives
            // "bell.mp3". A missing item or URI throws inside the try and ends as ERROR.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An unknown extension gives a null MIME type, and audio/mpeg is stored instead.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each flag is true only for its own type, and the copy is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Assets are looked up under the folder extra when it is non-empty, e.g. folder
            // "tones" with uri "bell.mp3" opens "tones/bell.mp3"; other items are read from their
            // URL. The source opens before any row is inserted, so a missing source fails before
            // the media store is touched.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands it out to write
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(sound);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; a folder that cannot be made shows up as a
                // FileNotFoundException from the next line, which is an IOException.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                // Before Q the row points at the file through its path in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A copy set before has its row already: it is replaced
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = resolver.insert(table, values);
            }
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy throws partway.
                in.close();
                out.close();
            }
            // The default is set only after all bytes are written, so the system is never pointed
            // at a file that is still being filled.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // The setting is left as it was (with only a log line) when the sound is not audio
            if (sound != null && sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent in every case, so a receiver waiting for one of the two actions always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}
