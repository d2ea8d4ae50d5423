/*
 * Handles one intent at a time on the IntentService worker thread. It reads the AudioItem, its
 * asset folder and the ringtone type from the extras, copies the track's bytes into a new
 * MediaStore audio entry, then sets that entry as the default sound of that type. It always
 * answers with a local broadcast in CATEGORY_DEFAULT whose action starts as ERROR and becomes
 * RINGTONE_SET only after every step succeeded.
 */
package com.dalvitix.americangospelmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification or alarm
 * sound, on the IntentService worker thread.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the request extras; RINGTONE_SET and ERROR below are the two possible actions of the
     * reply broadcast.
     */
    public static final String AUDIO_ITEM = "com.dalvitix.americangospelmusic.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dalvitix.americangospelmusic.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dalvitix.americangospelmusic.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dalvitix.americangospelmusic.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalvitix.americangospelmusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, which also selects the Ringtones folder and
        // sets IS_RINGTONE below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built before the try so that the broadcast at the end goes out whatever happens; only
        // full success changes its action.
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Asset tracks are read relative to the playlist's asset folder, as the player does.
        try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.uri).openStream()) {
            // The copy goes into the shared folder the system lists for that kind of sound, and
            // the media store names its type from the file name.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Example: TYPE_ALARM gives DIRECTORY_ALARMS, IS_ALARM true and the other two flags
            // false. Any type other than alarm or notification lands in Ringtones.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ?
                    Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ?
                    Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The Uri of the new entry is both where the bytes are copied and the value stored as
            // the default sound.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read reports the end. The inner try-with-resources
                // closes the output before the Uri becomes the default.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // Any RuntimeException from this call, such as a refused settings write, skips the
            // action change, so the reply stays ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // The track could not be read, or the media store refused the copy.
            e.printStackTrace();
        }
        // Sent on every path, so whoever asked always gets exactly one answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
