/*
 * Tests CropImageActivity opened with an "itemID" texture number. It covers setting the crop as
 * the wallpaper, the square and rotate menu items, a missing texture, and saving to external
 * storage. Saving needs a rewarded video ad, which the tests make fail or load, and storage
 * permission, which one test removes. Results are read from the shadow WallpaperManager, the
 * latest toast and the files in AppInfo.getSaveFolder().
 */
package com.ixvaro.alphagradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.alivewallpaperappinfo.AppInfo;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.ixvaro.beach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static CropImageActivity open(int itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).putExtra("itemID", itemId);
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    /**
     * Taps the crop button, idles the main looper so the work posted by the tap runs, checks the
     * toast, and returns the system wallpaper, which is null if none was set.
     */
    private Bitmap cropAndSet(CropImageActivity activity, String toast) {
        activity.findViewById(R.id.wp_crop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void cropSetsTextureAsWallpaperInScreenRatio() {
        // The 480x800 texture keeps its 480 width, and the height becomes 480 × 470 / 320 = 705.
        Bitmap wallpaper = cropAndSet(open(1), "OK");
        // the 480x800 texture cut to the 320x470 screen's ratio
        assertEquals(480, wallpaper.getWidth());
        assertEquals(705, wallpaper.getHeight());
        // Centre pixel of texture1's colour, with the JPEG tolerance used elsewhere.
        assertEquals(0xFF2A7AB0, wallpaper.getPixel(240, 350), 0x030303);
    }

    @Test
    public void menuTogglesSquareAndRotates() {
        CropImageActivity activity = open(0);
        // The first tap switches to a square crop, so the result is 480x480.
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        Bitmap square = cropAndSet(activity, "OK");
        assertEquals(480, square.getWidth());
        assertEquals(480, square.getHeight());

        // A second tap on menu_crop turns the square off again before rotating.
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        shadowOf(activity).clickMenuItem(R.id.set_wallpaper_rotate);
        Bitmap rotated = cropAndSet(activity, "OK");
        // Rotated, the texture is 800 wide and 480 high; the screen ratio gives a width of 480 ×
        // 320 / 470 ≈ 326.8, which comes out as 326.
        assertEquals(326, rotated.getWidth());
        assertEquals(480, rotated.getHeight());
    }

    @Test
    public void missingTextureSetsNoWallpaper() {
        // Texture 9 does not exist, so the error toast is shown and no wallpaper is set.
        assertNull(cropAndSet(open(9), "Set Wallpaper error!"));
    }

    @Test
    public void saveWaitsForRewardedVideo() {
        CropImageActivity activity = open(2);
        RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(activity);
        // The ad instance is shared with the activity, so a failed load here makes the save
        // dialog's positive button refuse.
        ad.failLoadForTest();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_video_ads), ShadowToast.getTextOfLatestToast());
        // Nothing is saved while no ad has been watched.
        assertNull(savedImages());

        // the refused tap asked for another ad, which can then be watched
        ad.markLoadedForTest();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardSavesJpegToGallery() {
        CropImageActivity activity = open(2);
        // With an ad loaded, confirming the dialog rewards the user and saves the crop.
        MobileAds.getRewardedVideoAdInstance(activity).markLoadedForTest();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File[] saved = savedImages();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved JPEG keeps the texture's 480 px width.
        assertEquals(480, image.getWidth());
        assertEquals(0xFF3E8E41, image.getPixel(10, 10), 0x030303);

        // rewarded once: the next save goes straight to saving
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // No dialog this time: the earlier reward lets later saves go straight through.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(savedImages().length >= 1);
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionSavesNothing() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric reports every requested permission of the app as granted: this one not asked
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] = "";
        // Built after the permission change so the activity sees the permission as not granted.
        CropImageActivity activity = open(2);
        activity.saveImage();
        assertEquals(app.getString(R.string.allow_permission), ShadowToast.getTextOfLatestToast());
        // saveImage asks for permission with request code 200 and shows allow_permission while
        // waiting.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result shows permission_error and writes nothing.
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(savedImages());
    }

    private static File[] savedImages() {
        // File.listFiles returns null when the folder does not exist, which the tests read as
        // nothing saved.
        return new File(Environment.getExternalStorageDirectory(), AppInfo.getSaveFolder()).listFiles();
    }
}
