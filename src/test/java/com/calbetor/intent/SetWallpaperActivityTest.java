/*
 * Checks the share-to-set-wallpaper flow end to end: a file is exposed through SharedFileProvider,
 * SetWallpaperActivity is started with ACTION_ATTACH_DATA and the provider's MIME type, and the
 * test waits for the crop view to load before tapping and checking the stored wallpaper. It covers
 * a PNG that loads and is set, a file whose type is not an image, and a missing file that triggers
 * a storage permission request and then loads once permission is granted.
 */
package com.calbetor.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.ixvaro.beach.R;
import com.ixvaro.beach.SharedFileProvider;
import com.ixvaro.beach.StartApp;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SetWallpaperActivity share(File file) {
        // Registers the provider in Robolectric so the content URI can be resolved and opened.
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        Uri uri = SharedFileProvider.uriFor(file);
        // The type comes from the provider's getType, so it depends only on the file name's
        // extension.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA)
                .setDataAndType(uri, RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
        return Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
    }

    /**
     * Waits up to 2 s for a drawable and returns the view either way, so callers can also assert
     * that nothing loaded.
     */
    private static CropImageView loaded(SetWallpaperActivity activity) throws InterruptedException {
        CropImageView view = activity.findViewById(R.id.set_wallpaper_cropImageView);
        StartApp.run(2000, () -> view.getDrawable() != null);
        return view;
    }

    private static void writePng(File file) throws IOException {
        // A solid red 300x200 image, so any pixel inside the crop is red.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void sharedPngIsCroppedAndSetAsWallpaper() throws Exception {
        File png = folder.newFile("shared.png");
        writePng(png);
        SetWallpaperActivity activity = share(png);
        CropImageView view = loaded(activity);
        ((ViewGroup) view.getParent()).getChildAt(1).performClick();
        // Runs the looper for the full 100 ms so the wallpaper step and its toast can finish.
        StartApp.run(100, () -> false);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        // The crop keeps the 200 px height and narrows the width to 200 × 320 / 470 ≈ 136.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // 300x200 cut to the 320x470 screen's ratio
        assertEquals(136, wallpaper.getWidth());
        assertEquals(200, wallpaper.getHeight());
        // Point (60, 100) lies inside the 136x200 result.
        assertEquals(Color.RED, wallpaper.getPixel(60, 100));
    }

    @Test
    public void otherTypesAreNotLoaded() throws Exception {
        File text = folder.newFile("notes.txt");
        // The file holds real PNG bytes, but its .txt name makes the type text/plain, so the view
        // stays empty; only the MIME type is tested.
        writePng(text);
        assertNull(loaded(share(text)).getDrawable());
    }

    @Test
    public void unreadableImageAsksForStorageThenLoads() throws Exception {
        // The file does not exist yet, so opening it fails and the activity asks for storage
        // permission with request code 201.
        File png = new File(folder.getRoot(), "later.png");
        SetWallpaperActivity activity = share(png);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(loaded(activity).getDrawable());

        // The file is written only after the request, so the grant must cause a fresh load
        // attempt.
        writePng(png);
        activity.onRequestPermissionsResult(201, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(loaded(activity).getDrawable());
    }
}
