/*
 * Sets a playlist track as the ringtone, the notification sound or the alarm sound: copies the track
 * (from the app's assets, or downloaded from its URL) into the shared Ringtones, Notifications or
 * Alarms folder as a media store entry of that kind of sound, and makes it the default through
 * RingtoneManager. Then local-broadcasts RINGTONE_SET, or ERROR with a message. The screens start it
 * once they hold the write-settings and storage permissions.
 */
package com.mivorio.dev661033.app734710;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev661033.app734710.SetRingtoneService.";
    /** The AudioItem to set. */
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for an asset track. */
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Broadcast when the sound is set; carries RINGTONE_TYPE. */
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Broadcast when it could not be set; carries ERROR_MESSAGE. */
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String ERROR_MESSAGE = "com.mivorio.dev661033.app734710.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;
        try {
            if (item == null || item.uri == null || item.type == AudioItem.TrackType.STREAM) {
                throw new IOException("No track file to set: " + (item != null ? item.uri : null));
            }
            Uri sound = addToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
            if (sound == null) {
                throw new IOException("The media store did not take " + item.uri);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(ACTION_ERROR).putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Adds the track to the media store as a sound of the type, in the shared folder for that type,
     * and returns its content URI. Before Android 10 the file is written into the folder and the
     * entry names it; from Android 10 on the entry is made first and the track written into it.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String soundsFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "track";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(soundsFolder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            copyTrack(item, folder, file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        File file = new File(getCacheDir(), name);
        try {
            copyTrack(item, folder, file);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundsFolder);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound != null) {
                OutputStream out = getContentResolver().openOutputStream(sound);
                if (out == null) {
                    throw new IOException("Unable to write " + sound);
                }
                copy(new FileInputStream(file), out);
            }
            return sound;
        } finally {
            file.delete();
        }
    }

    /**
     * Writes the track into the file: an asset from the playlist's folder, any other track
     * downloaded from its URL.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            InputStream in = getAssets().open(path);
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            copy(in, out);
        } else {
            DownloadHelper.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
