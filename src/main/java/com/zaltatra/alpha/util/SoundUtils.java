/*
 * Static helpers around Android audio: they play the default alarm ringtone at full alarm volume,
 * play a notification sound through MediaPlayer, vibrate, and push stored volume levels onto the
 * four audio streams. Two paths make an audio file a system default: handleBytes writes downloaded
 * bytes as an .mp3 in the public Ringtones directory, and setRingtone copies an existing file
 * there. Both remove an existing MediaStore row with the same title when the target file already
 * exists, insert a row built by getContentValues and write the new content URI into
 * Settings.System. Failures are logged and reported as null or false returns rather than thrown.
 */
package com.zaltatra.alpha.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zaltatra.alpha.settings.SoundSettings;
import com.zaltatra.alpha.settings.Volume;
import com.zaltatra.alpha.view.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundUtils
{
    private static final String TAG = SoundUtils.class.toString();

    /**
     * The first four ordinals match the order of streams, so ordinal i names streams[i];
     * NUMBER_OF_VOLUMES has ordinal 4, the length of streams, and names no stream.
     */
    public static enum VolumeType
    {
        ALARM, MUSIC, RING, VOICE_CALL, NUMBER_OF_VOLUMES
    }

    private static final long VIBRATION_INTERVAL = 200L;

    private static final long VIBRATION_GAP = 500L;

    /**
     * Pattern for Vibrator.vibrate(long[], int): no initial delay, vibrate 200 ms, pause 500 ms;
     * with repeat index 0 the pattern loops until the vibrator is cancelled.
     */
    private static final long[] CONTINUOUS_VIBRATION_PATTERN =
            { 0L, VIBRATION_INTERVAL, VIBRATION_GAP };

    /**
     * Entry i is the stream for Volume i in applyChanges, in the order alarm, music, ring, voice
     * call.
     */
    public static final int[] streams = new int[] { AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_VOICE_CALL };

    /**
     * The alarm stream is raised to its maximum before playing and is not restored afterwards.
     * Returns null if anything throws before the Ringtone is created; the caller holds the
     * returned Ringtone and must stop it.
     */
    public static Ringtone playAlarmRingtone(Context context)
    {
        Ringtone ringtone = null;
        try
        {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flags 0 changes the level without showing the system volume UI or playing a sound.
            audio.setStreamVolume(AudioManager.STREAM_ALARM,
                    audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            Uri alarmUri = RingtoneManager
                    .getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            ringtone = RingtoneManager.getRingtone(context, alarmUri);
            ringtone.setStreamType(AudioManager.STREAM_ALARM);
            ringtone.play();
        }
        catch (Exception e)
        {
            Log.e(TAG, "playAlarmRingtone", e);
        }
        return ringtone;
    }

    /**
     * type is a RingtoneManager TYPE_* constant; -1 selects the app's bundled raw notification
     * sound instead of a system default. The ringtone is only created, not played, and null is
     * returned on failure.
     */
    public static Ringtone getRingtone(Context context, int type)
    {
        Ringtone ringtone = null;
        try
        {
            Uri ringtoneUri = null;
            if (type != -1)
            {
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            }
            else
            {
                ringtoneUri = Uri.parse("android.resource://com.zaltatra.alpha/raw/notification");
            }
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getRingtone", e);
        }
        return ringtone;
    }

    public static void setVolume(AudioManager audioManager, int streamType, int value)
    {
        audioManager.setStreamVolume(streamType, value, 0);
    }

    /**
     * Returns true only when the file exists, the MediaStore row is inserted and the default phone
     * ringtone points at it; false on null bytes, an unknown MIME type, a write error or any
     * exception.
     */
    public static boolean handleBytes(Context context, byte[] bytes, String title)
    {
        boolean result = false;
        // A failed download gives no bytes: no empty file is left for a later ringtone of that title.
        if (bytes == null)
        {
            return result;
        }
        try
        {
            // title is used unchanged as the file name, so it must be a valid file name: "Song"
            // gives Ringtones/Song.mp3.
            String fileName = title + ".mp3";
            File file = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES) + "/"
                    + fileName);
            ContentResolver resolver = context.getContentResolver();
            int type = RingtoneManager.TYPE_RINGTONE;
            String path = file.getAbsolutePath();
            // Null here means MimeTypeMap knows no MIME type for "mp3"; nothing has been written
            // yet at that point.
            ContentValues values = getContentValues(path, title, type);
            if (values == null)
            {
                return result;
            }

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An existing file keeps its content and these bytes are not written; only its
            // MediaStore row with this title is removed before the new row is inserted.
            if (file.exists())
            {
                // Single quotes are doubled for the SQL string literal: a title O'Neil becomes
                // TITLE='O''Neil'.
                String where = MediaStore.MediaColumns.TITLE + "='" + title.replaceAll("'", "''")
                        + "'";
                resolver.delete(uri, where, null);
            }
            else
            {
                BufferedOutputStream stream = null;
                try
                {
                    stream = new BufferedOutputStream(new FileOutputStream(file));
                    stream.write(bytes);
                    stream.flush();
                    stream.close();
                    stream = null;
                }
                catch (IOException e)
                {
                    Log.e(TAG, "handleBytes: IOException caught", e);
                    // No ringtone is set from a partial file, and none is left for a later
                    // ringtone of that title.
                    file.delete();
                    if (stream != null)
                    {
                        stream.close();
                    }
                    return result;
                }

            }
            // If insert returns null, newUri.toString() throws and the outer catch makes the
            // result false, after the file has already been written.
            Uri newUri = resolver.insert(uri, values);
            Settings.System.putString(resolver, Settings.System.RINGTONE, newUri.toString());
            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "handleBytes", e);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "handleBytes: OutOfMemoryError", e);
        }
        return result;
    }

    /**
     * Copies file, under its own name, into the public Ringtones directory, registers it under
     * title with the flags for defaultRingtoneType and sets the matching system default. Returns
     * false when external storage is not mounted, on IOException, or when getContentValues returns
     * null; the source is deleted only after success and only when a separate copy was made.
     */
    public static boolean setRingtone(Context context, File file, String title,
            int defaultRingtoneType)
    {
        boolean result = false;
        boolean deleteFile = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            InputStream input = null;
            FileOutputStream output = null;
            ContentResolver resolver = context.getContentResolver();
            try
            {
                input = new FileInputStream(file);
                File newFile = null;
                // The mount state is read again; if it changed since the first check, the source
                // itself is registered and deleteFile stays false.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                    newFile = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                            file.getName());
                    // Marks that a separate copy exists, so the source may be deleted once
                    // everything succeeds. A source already in that directory is its own copy.
                    deleteFile = !newFile.getCanonicalPath().equals(file.getCanonicalPath());
                }
                else
                {
                    newFile = file;
                }

                String path = newFile.getAbsolutePath();
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                if (newFile.exists())
                {
                    String where = MediaStore.MediaColumns.TITLE + "='"
                            + title.replaceAll("'", "''") + "'";
                    resolver.delete(uri, where, null);
                }

                // Without a separate copy, the source is opened for appending, so it is not
                // emptied, and nothing is copied onto it.
                output = new FileOutputStream(newFile, !deleteFile);
                byte[] buffer = new byte[1024];
                int read = 0;

                // deleteFile is tested first, so without a separate copy no byte is read and the
                // append stream writes nothing.
                while (deleteFile && (read = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, read);
                }
                ContentValues values = getContentValues(path, title, defaultRingtoneType);
                if (values != null)
                {
                    Uri newUri = resolver.insert(uri, values);
                    if (newUri != null)
                    {
                        // TYPE_ALL and any other type still keep the inserted row but set no
                        // system default.
                        switch (defaultRingtoneType)
                        {
                            case RingtoneManager.TYPE_ALARM:
                                Settings.System.putString(resolver, Settings.System.ALARM_ALERT,
                                        newUri.toString());
                                break;
                            case RingtoneManager.TYPE_NOTIFICATION:
                                Settings.System.putString(resolver,
                                        Settings.System.NOTIFICATION_SOUND, newUri.toString());
                                break;
                            case RingtoneManager.TYPE_RINGTONE:
                                Settings.System.putString(resolver, Settings.System.RINGTONE,
                                        newUri.toString());
                                break;
                        }
                    }
                    // Set once values exist, even when insert returned null and no default was
                    // written.
                    result = true;
                }
                // Streams are closed and nulled on success so the finally block closes them only
                // after an IOException.
                output.flush();
                output.close();
                output = null;
                input.close();
                input = null;
            }
            catch (IOException e)
            {
                Log.e(TAG, "setRingtone", e);
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        // Runs outside the storage block, so it needs both success and a distinct copy; a failed
        // delete is only logged.
        if (result && deleteFile)
        {
            try
            {
                file.delete();
            }
            catch (Exception e)
            {
                Log.e(TAG, "setRingtone", e);
            }
        }
        return result;
    }

    /**
     * Returns null when path is null, the file name has no dot, or MimeTypeMap knows no MIME type
     * for the extension. One category flag is set for alarm, notification or ringtone; TYPE_ALL
     * sets all three, and any other value, -1 included, marks the file as music.
     */
    public static ContentValues getContentValues(String path, String title, int defaultRingtoneType)
    {
        ContentValues values = null;
        if (path != null)
        {
            String name = FileUtils.getFileName(path);
            // The last dot is used, so "a.b.mp3" gives extension "mp3".
            int index = name.lastIndexOf(".");
            if (index >= 0)
            {
                String extension = name.substring(index + 1);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null)
                {
                    boolean isRingtone = false;
                    boolean isNotification = false;
                    boolean isAlarm = false;
                    boolean isMusic = false;
                    switch (defaultRingtoneType)
                    {
                        case RingtoneManager.TYPE_ALARM:
                            isAlarm = true;
                            break;
                        case RingtoneManager.TYPE_ALL:
                            isRingtone = true;
                            isNotification = true;
                            isAlarm = true;
                            break;
                        case RingtoneManager.TYPE_NOTIFICATION:
                            isNotification = true;
                            break;
                        case RingtoneManager.TYPE_RINGTONE:
                            isRingtone = true;
                            break;
                        default:
                            isMusic = true;
                            break;
                    }
                    values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    values.put(MediaStore.MediaColumns.TITLE, title);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
                    values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
                }
            }
        }
        return values;
    }

    /**
     * Compares element i of the new Volume array with the device's current levels and writes only
     * the streams that differ, to streams[i]. The loop runs over newVolumes, so that array must
     * have no more entries than oldVolumes and streams.
     */
    public static void applyChanges(AudioManager audioManager, SoundSettings newSoundSettings)
    {
        Volume[] newVolumes = newSoundSettings.getVolumes();
        Volume[] oldVolumes = SoundSettings.getLocalSoundSettings(audioManager).getVolumes();
        for (int i = 0; i < newVolumes.length; i++)
        {
            int newValue = newVolumes[i].getCurrentValue();
            if (oldVolumes[i].getCurrentValue() != newValue)
            {
                setVolume(audioManager, streams[i], newValue);
            }
        }
    }

    /**
     * isContinuous picks the app's bundled raw sound; otherwise the user's default notification
     * URI is used. The started MediaPlayer, or null if creation failed, goes back to the caller,
     * who must stop and release it.
     */
    public static MediaPlayer playNotification(Context context, boolean isContinuous)
    {
        Uri notification = null;
        if (isContinuous)
        {
            notification = Uri.parse("android.resource://com.zaltatra.alpha/raw/notification");
        }
        else
        {
            notification = RingtoneManager
                    .getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        }

        MediaPlayer player = getMediaPlayer(context, notification);
        if (player != null)
        {
            player.start();
        }

        return player;
    }

    /**
     * MediaPlayer.create can return null as well as throw; both cases end in a null return.
     */
    public static MediaPlayer getMediaPlayer(Context appContext, Uri notification)
    {
        MediaPlayer player = null;
        try
        {
            player = MediaPlayer.create(appContext, notification);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getMediaPlayer", e);
        }
        return player;
    }

    /**
     * Continuous mode repeats the pattern until the caller cancels the returned Vibrator;
     * otherwise a single 200 ms pulse is given.
     */
    public static Vibrator vibrate(Context context, boolean isContinuous)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (isContinuous)
        {
            vibrator.vibrate(CONTINUOUS_VIBRATION_PATTERN, 0);
        }
        else
        {
            vibrator.vibrate(VIBRATION_INTERVAL);
        }
        return vibrator;
    }

    /**
     * Returns one of the AudioManager.RINGER_MODE_* values.
     */
    public static int getRingerMode(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * Intent for picking any audio content; the caller must start it, for example for a result.
     */
    public static Intent getAudioContentIntent()
    {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }
}
