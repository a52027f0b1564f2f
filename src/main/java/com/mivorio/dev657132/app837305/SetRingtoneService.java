/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the intent extras, inserts a media store row flagged for that
 * type, copies the track's bytes into that row's file, and then makes the new uri the default
 * sound for the type. The result goes out as a local broadcast whose action is the prefix plus
 * RINGTONE_SET or ERROR.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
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
 * Makes a track the default ringtone, notification or alarm sound: adds it to the media store,
 * copies it into the external storage folder of that kind of sound and sets it as the default.
 * Broadcasts RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and broadcast action, so senders and receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev657132.app837305.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so an IOException at any
        // earlier step broadcasts ERROR.
        String event = PREFIX + "ERROR";
        try {
            // Alarm and notification types get their own folders; every other type value, ringtone
            // included, goes to the ringtones folder.
            final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment; for example, tones/bell.mp3 gives
            // bell.mp3, which is used as the display name and gives the MIME type through its
            // extension.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three known types exactly one flag is true; any other type sets
            // none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store writes the file into the folder itself; before, the
            // app writes it and gives the media store its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The row is inserted before any bytes are written; on Android 10 and later, its uri
            // is where the copy writes.
            final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // An asset track is opened under the folder extra when that extra is non-empty; for
            // example, folder sounds and uri bell.mp3 open sounds/bell.mp3. Other tracks are read
            // through URL.openStream.
            final String assetPath = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                 OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                         ? getContentResolver().openOutputStream(soundUri) : new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the copy has finished, so a copy that throws IOException leaves the
            // current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            event = PREFIX + "RINGTONE_SET";
        } catch (IOException e) {
            // the track could not be copied: ERROR
        }
        // Every intent that reaches this line sends one broadcast in the default category; only
        // the action differs.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(event).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
