/*
 * Runs the app inside Robolectric and prints what a user would see, choosing the flow from the
 * start system property. The launcher flow resolves the launcher activity, lets it work for 5 s,
 * prints its title, its texture list and any dialog's texts, and saves a screenshot of the screen
 * with the dialog drawn centred on top. The other flows load Muzei artwork, place a clock widget,
 * or share a file for SetWallpaperActivity to set. The static run helper, which the other tests
 * also use, drives the main looper while background threads finish.
 */
package com.ixvaro.beach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvaro.alphagradle.WidgetClock;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in its host, Robolectric, as a user would (see README): -Dstart=muzei, widget or
 * image (with -Dfile=FILE); none launches the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // An empty or unknown mode runs the launcher flow.
        String mode = System.getProperty("start", "");
        if (mode.equals("muzei")) {
            muzei();
        } else if (mode.equals("widget")) {
            widget();
        } else if (mode.equals("image")) {
            image(new File(System.getProperty("file")));
        } else {
            launcher();
        }
    }

    /** Runs the main looper while other threads work, until done or the time is up. */
    public static void run(long millis, BooleanSupplier done) throws InterruptedException {
        // Checks done before each 20 ms step and returns quietly when time runs out, so callers
        // check the result themselves.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            // Idling the main looper runs callbacks posted by background threads; otherwise those
            // results would never arrive in the test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Activity launch(Intent intent) {
        // The activity is found by resolving the intent through the package manager, as the system
        // would; an intent that matches nothing fails here.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        try {
            // The resolved class name is loaded by reflection so the activity is built with the
            // resolved intent.
            return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launcher() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Activity activity = launch(intent);
        // Runs the full 5 s so the popup has time to load or fail before the state is printed.
        run(5000, () -> false);
        System.out.println("title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.texture_list);
        System.out.println("textures: " + list.getAdapter().getItemCount() + ", shown: " + list.getChildCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints none, closed, or showing followed by the dialog's texts.
        System.out.println("dialog: " + (dialog == null ? "none" : dialog.isShowing() ? "showing " + texts(dialog.getWindow().getDecorView()) : "closed"));
        View root = activity.getWindow().getDecorView();
        // The dialog's window is not part of the activity's decor view, so the activity is drawn
        // first and the dialog separately.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        if (dialog != null && dialog.isShowing()) {
            View popup = dialog.getWindow().getDecorView();
            // The dialog is measured without limits and laid out at its natural size, then drawn
            // centred on the same bitmap.
            popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
            Canvas canvas = new Canvas(shot);
            canvas.translate((shot.getWidth() - popup.getWidth()) / 2f, (shot.getHeight() - popup.getHeight()) / 2f);
            popup.draw(canvas);
        }
        // The path can be set with the screenshot property; it defaults to target/screenshot.png.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Collects texts depth first: a TextView, which includes buttons, gives its text in brackets,
     * a ViewGroup joins its children's texts, and any other view gives nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private void muzei() throws Exception {
        Uri provider = Uri.parse("content://com.ixvaro.beach.muzei");
        // A single load request, then each row's id, columns 1 to 4 and image size are printed.
        context.getContentResolver().call(provider, "request_load", null, null);
        try (Cursor cursor = context.getContentResolver().query(provider, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Uri artwork = Uri.withAppendedPath(provider, cursor.getString(0));
                Bitmap image;
                try (InputStream in = context.getContentResolver().openInputStream(artwork)) {
                    image = BitmapFactory.decodeStream(in);
                }
                System.out.println("artwork " + cursor.getString(0) + ": " + cursor.getString(1) + " / " + cursor.getString(2)
                        + " / " + cursor.getString(3) + " / " + cursor.getString(4) + " image " + image.getWidth() + "x" + image.getHeight());
            }
        }
    }

    private void widget() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetClock.class, R.layout.widget_digitalclock);
        // Runs 200 ms so the widget's first update and alarm are processed.
        run(200, () -> false);
        TextView time = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.Time);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        System.out.println("widget " + id + " shows " + time.getText() + ", next alarm at " + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
    }

    /**
     * Shares the file the same way SetWallpaperActivityTest does, waits up to 2 s for it to load,
     * taps the same view those tests tap, and prints the toast and the wallpaper size, or none.
     */
    private void image(File file) throws Exception {
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        Uri uri = SharedFileProvider.uriFor(file);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, context.getContentResolver().getType(uri));
        Activity activity = launch(intent);
        CropImageView cropImageView = activity.findViewById(R.id.set_wallpaper_cropImageView);
        run(2000, () -> cropImageView.getDrawable() != null);
        System.out.println("loaded: " + (cropImageView.getDrawable() != null));
        ((ViewGroup) cropImageView.getParent()).getChildAt(1).performClick();
        // Gives the wallpaper step 200 ms before the result is read.
        run(200, () -> false);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("wallpaper: " + (wallpaper == null ? "none" : wallpaper.getWidth() + "x" + wallpaper.getHeight()));
    }
}
