/*
 * Stores one track as a system sound on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the track, the playlist's asset folder and a RingtoneManager type from the
 * extras, and gets the public folder from getDirectoryType. It writes the file there with copy,
 * straight from an asset or through download, which checks the HTTP status first. It then replaces
 * the media-store row for that path and makes the new content URI the default for the type. Any
 * IOException or RuntimeException on the way ends in the ERROR broadcast; otherwise RINGTONE_SET
 * is sent.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stores one track as ringtone, notification sound or alarm: copies the asset or downloads the
 * remote file into the public folder for that type, registers it with the media store and makes it
 * the default. Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER");
        // -1 when the extra is absent; getDirectoryType then throws IllegalArgumentException,
        // which the catch turns into an ERROR reply.
        int ringtoneType = intent.getIntExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", -1);

        // Built before the try so that both the success and the error path send it, each echoing
        // the requested type.
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
            // mkdirs also returns false for a folder that already exists, so isDirectory is
            // checked first; only a folder that is absent and cannot be made fails, with its path
            // as the message.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(directory.getPath());
            }
            // Named after the last segment of the track URI, e.g. "files/chime.ogg" gives
            // chime.ogg in the type's folder; setting the same track again overwrites that file.
            File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
            if (audioItem.isAsset()) {
                // Assets live under the playlist's folder, or at the root when it has none
                String assetPath = audioFolder == null || audioFolder.isEmpty() ?
                        audioItem.uri : audioFolder + "/" + audioItem.uri;
                // open throws IOException for a name not in the assets; copy closes the stream
                // whether or not the copy succeeds.
                copy(getAssets().open(assetPath), file);
            } else {
                download(audioItem.uri, file);
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // Guessed from the file extension alone; null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
            // getDirectoryType has already rejected other types, so exactly one of these three
            // flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            // A file set before keeps its path, so its old row is replaced
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any row with the same DATA path first means repeated sets of one file leave
            // a single row, not one per set.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri ringtoneUri = getContentResolver().insert(contentUri, values);
            // insert returns null when the provider added no row; treated as an I/O failure so the
            // reply is ERROR and no default is changed.
            if (ringtoneUri == null) {
                throw new IOException(path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
            resultIntent.setAction("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing inside the error path.
            resultIntent.setAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            resultIntent.putExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE",
                    getString(R.string.set_ringtone_service_error, String.valueOf(e.getMessage())));
        }
        // A local broadcast, so only receivers registered in this process get the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Maps the RingtoneManager type to its public Environment folder; any other value, including
     * the -1 default, throws.
     */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only a 200 response is copied; any other status becomes an IOException naming the URL and
     * the code, and disconnect runs in both cases.
     */
    private static void download(String fromUri, File toFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            copy(connection.getInputStream(), toFile);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams in into toFile, replacing any existing content; the nested finally blocks close out
     * and then in even when a read or write throws, and in is closed even if the file cannot be
     * opened.
     */
    private static void copy(InputStream in, File toFile) throws IOException {
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream and may fill less than the
                // 8192-byte buffer, so only count bytes are written each pass.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
