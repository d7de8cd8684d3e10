package com.zaltatra.alpha.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for picking, previewing, storing and setting wallpaper images.
 */
public class WallpaperUtils
{
    private static final String TAG = WallpaperUtils.class.toString();

    public static Intent getImageContentIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    /**
     * Decodes the image subsampled by the largest power of two that keeps it at least width x
     * height. Returns null if the file cannot be decoded.
     */
    public static Bitmap getBitmap(String path, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
        {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void setImageAsWallpaper(Context context, InputStream inputStream) throws IOException
    {
        WallpaperManager.getInstance(context).setStream(inputStream);
    }

    public static void setImageAsWallpaper(Context context, String path) throws IOException
    {
        InputStream inputStream = new FileInputStream(path);
        try
        {
            setImageAsWallpaper(context, inputStream);
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Saves the downloaded wallpaper in the app's files directory under a name made from the title
     * and returns its path, or null when there are no bytes or writing fails.
     */
    public static String handleBytes(Context context, byte[] bytes, String title)
    {
        if (bytes == null)
        {
            return null;
        }
        // Only letters, digits, '-' and '_' are kept, so the title cannot leave the files directory.
        String name = (title == null) ? "" : title.replaceAll("[^A-Za-z0-9_-]", "_");
        if (name.length() == 0)
        {
            name = "wallpaper";
        }
        File file = new File(context.getFilesDir(), name);
        try
        {
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
                stream.write(bytes);
            }
            finally
            {
                stream.close();
            }
            return file.getAbsolutePath();
        }
        catch (IOException e)
        {
            Log.e(TAG, "handleBytes", e);
            return null;
        }
    }
}
