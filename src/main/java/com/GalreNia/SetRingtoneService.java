/*
 * Runs each request on the IntentService worker thread, reading the track, its asset folder and a
 * RingtoneManager type from the intent extras. store then inserts a MediaStore audio row and
 * copies the bytes into it, and the returned content URI becomes the default for that type.
 * Success or any IOException or runtime failure ends in a local broadcast whose action ends in
 * RINGTONE_SET or ERROR, and in a toast posted to the main thread.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it registers a copy of the
 * track's audio in MediaStore, in the matching public folder, and sets it as the default. The
 * screens ignore its result broadcasts, so it also tells the user itself.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.GalreNia.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.GalreNia.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.GalreNia.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than ringtone or notification, not just TYPE_ALARM, is named and filed as
        // an alarm sound.
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone :
                type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        String message;
        String result;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // At most one of the three flags is true, matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = store(item, folder, type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            message = getString(R.string.sound_set, item.title, typeName);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException ex) {
            message = getString(R.string.unable_to_set_sound, typeName);
            result = "ERROR";
        }
        Intent done = new Intent("com.GalreNia.SetRingtoneService." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        final String text = message;
        // The toast is posted to the main looper because this method runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registers the track in MediaStore, in the public folder for its sound type, and copies its
     * audio there: the asset, the cached copy of a remote file, or the remote file itself.
     */
    private Uri store(AudioItem item, String folder, String directory, ContentValues values) throws IOException {
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // From Android Q on, the row is placed by display name and relative path and written
        // through the content resolver. Earlier versions need the folder created and the absolute
        // path put in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert gives null when the provider refuses the row; this turns that into the
        // IOException path.
        if (sound == null) throw new IOException("MediaStore refused " + name);
        // May be null, in which case a remote track is read from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        InputStream in;
        // With folder "audio" and asset "bell.mp3" the asset opened is "audio/bell.mp3"; a null or
        // empty folder opens the name as is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.isCached(item.uri)) {
            in = new FileInputStream(cache.getPath(item.uri));
        } else {
            in = new URL(item.uri).openStream();
        }
        // Writes to the same place the row points at: the content URI from Q on, the file path
        // before.
        OutputStream out = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                getContentResolver().openOutputStream(sound) : new FileOutputStream(file));
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
        return sound;
    }
}
