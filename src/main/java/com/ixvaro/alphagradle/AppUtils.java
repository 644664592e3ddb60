/*
 * Static helpers shared by the app's screens. They check whether an activity is still alive before
 * UI work, show toasts, measure the display, and read or write SharedPreferences with a null store
 * tolerated. They also copy a bundled asset image into a public folder and register it with the
 * media scanner, and open an asset stream starting at a byte offset.
 */
package com.ixvaro.alphagradle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppUtils {
    public static String TAG = "Util";

    /**
     * The activity must not be null. isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so
     * older versions rely on isFinishing alone.
     */
    public static boolean isActivityGone(Activity activity) {
        if (activity.isFinishing())
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return true;
        return false;
    }

    /**
     * The context must be an Activity, because it is cast here.
     */
    public static void showToast(Context context, String text) {
        if (isActivityGone((Activity)context))
            return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static Point getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics;
        // Before API 17 the app resources' metrics are used. From API 17 getRealMetrics reports
        // the full display size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        } else {
            displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        int x;
        int y;
        // Missing or non-positive metrics fall back to 1080 × 1920.
        if (displayMetrics == null || displayMetrics.heightPixels <= 0 || displayMetrics.widthPixels <= 0) {
            x = 1080;
            y = 1920;
        } else {
            x = displayMetrics.widthPixels;
            y = displayMetrics.heightPixels;
        }
        return new Point(x, y);
    }

    /**
     * A null store returns the given default, and the same rule holds for getLongPref.
     */
    public static int getIntPref(SharedPreferences prefs, String key, int val) {
        return prefs != null ? prefs.getInt(key, val) : val;
    }

    public static long getLongPref(SharedPreferences prefs, String key, long val) {
        return prefs != null ? prefs.getLong(key, val) : val;
    }

    /**
     * A null store makes this a no-op. Boolean, Integer, Long and String values keep their type,
     * and any other value is stored as its toString(). commit writes synchronously.
     */
    public static void putPref(SharedPreferences prefs, String key, Object val) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (val instanceof Boolean) {
                editor.putBoolean(key, (boolean)val);
            } else if (val instanceof Integer) {
                editor.putInt(key, (int)val);
            } else if (val instanceof Long) {
                editor.putLong(key, (long)val);
            } else if (val instanceof String) {
                editor.putString(key, (String)val);
            } else {
                editor.putString(key, val.toString());
            }
            editor.commit();
        }
    }

    /**
     * The body is empty, so debug calls anywhere in the app produce no output.
     */
    public static void logDebug(String tag, String msg) {
    }

    /**
     * The folder sits under the external storage root; mkdir creates only its last level. The file
     * is named by the current time in milliseconds, so a name like "1700.jpg" is new on each call.
     */
    public static boolean saveImageToGallery(final Context context, final String folderName, final String imageFileName, final int offset) {
        final String sdCardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName;
        final File sdCardDirFile = new File(sdCardDirectory);
        if (!sdCardDirFile.exists()) {
            sdCardDirFile.mkdir();
        }

        final String filename = System.currentTimeMillis() + ".jpg";
        final File savedFile = new File(sdCardDirFile, filename);
        FileOutputStream fos;
        boolean done = false;
        try {
            fos = new FileOutputStream(savedFile);
            // The asset is decoded after skipping offset bytes from its start.
            BufferedInputStream assetStream = openAssetStream(context, imageFileName, offset);
            Bitmap bm = BitmapFactory.decodeStream(assetStream);
            if (assetStream != null)
                assetStream.close();

            // Returns true only if JPEG compression at quality 90 succeeded. If decoding gave no
            // bitmap, the file is left empty and the result is false.
            if (bm != null) {
                done = bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }

            fos.flush();
            fos.close();
            Uri path = Uri.fromFile(savedFile);
            // The broadcast asks the media scanner to index the file so gallery apps list it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, path));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return done;
    }

    /**
     * Skips start_offset bytes and wraps the stream in a buffer. Any IOException yields null.
     */
    public static BufferedInputStream openAssetStream(Context context, String wpFile, int start_offset) {
        try {
            AssetManager mngr = context.getAssets();
            InputStream in_s = mngr.open(wpFile);
            in_s.skip(start_offset);
            return new BufferedInputStream(in_s);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
