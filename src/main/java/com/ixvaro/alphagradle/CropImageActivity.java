package com.ixvaro.alphagradle;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alivewallpaperappinfo.AppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvaro.beach.R;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Screen for cropping a bundled texture and then setting it as the wallpaper or saving it to the
 * gallery. Saving is gated behind a rewarded video ad.
 */
public class CropImageActivity extends AppCompatActivity implements
        CropImageView.OnCropImageCompleteListener {

    Context context;
    String logTag = CropImageActivity.class.getSimpleName();
    /**
     * Used as the gallery target folder by saveImage.
     */
    String saveFolder = AppInfo.getSaveFolder();
    String fileName = "";
    /**
     * The asset name is built as prefix + item id + extension, so item id 7 opens
     * "texture/a7.jpg".
     */
    String texturePrefix = "texture/a";
    String fileExtension = ".jpg";
    Point screenSize;
    Bitmap sourceBitmap;
    CropImageView cropImageView;
    int itemId;
    /**
     * Passed through to AppUtils for every asset read, so it must be set before the first
     * openAssetStream call.
     */
    int packageNameLength;

    private AdView adView = null;
    private RewardedVideoAd rewardedVideoAd = null;
    /**
     * Stays false until onRewarded fires. Once set, later saves in this activity skip the ad
     * dialog.
     */
    private boolean rewardGranted = false;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        // The action bar is used without a null check, so the theme must provide one or this
        // throws.
        ab.setDisplayHomeAsUpEnabled(true); // enable back up arrow on action bar title

        setContentView(R.layout.crop_image_activity);

        context = this;
        // Must run before the asset decode below, which passes this value to AppUtils.
        packageNameLength = getPackageName().length();

        screenSize = AppUtils.getScreenSize(this);

        // init cropImageView object
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setOnCropImageCompleteListener(this);

        // init cropImageOptions object
        CropImageOptions options = new CropImageOptions();
        options.scaleType = CropImageView.ScaleType.FIT_CENTER;
        options.cropShape = CropImageView.CropShape.RECTANGLE;
        // The crop frame uses the screen's own proportions, so a 1080x1920 screen gives a 9:16
        // frame that fills the wallpaper without stretching.
        options.aspectRatioX = screenSize.x;
        // The menu_crop toggle restores this same pair when leaving square mode.
        options.aspectRatioY = screenSize.y;
        options.autoZoomEnabled = true;

        // apply cropImageOptions to cropImageView
        cropImageView.setScaleType(options.scaleType);
        cropImageView.setCropShape(options.cropShape);
        cropImageView.setAspectRatio(options.aspectRatioX, options.aspectRatioY);
        cropImageView.setAutoZoomEnabled(options.autoZoomEnabled);

        // get wallpaper Id from intent and build the file name
        itemId = getIntent().getIntExtra("itemID", 0);

        // set fileName
        fileName = texturePrefix + itemId + fileExtension;

        // decode the source bitmap
        BufferedInputStream assetStream = AppUtils.openAssetStream(context, fileName, packageNameLength);
        sourceBitmap = BitmapFactory.decodeStream(assetStream);
        try {
            if (assetStream != null)
                assetStream.close();
        } catch (IOException e) {
        }

        // set source bitmap to cropImageView
        if (sourceBitmap != null) {
            // If the asset is missing or cannot be decoded, the view is left empty and cropping
            // yields no bitmap.
            cropImageView.setImageBitmap(sourceBitmap);
        }

        // firebase - init
        analytics = FirebaseAnalytics.getInstance(this);

        // init AdView object
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // load video ads object
        loadRewardedVideoAd();

    } // end of onCreate

    @Override
    protected void onResume() {

        // resume video ads
        if (rewardedVideoAd != null) {
            // Ads are resumed before super and paused before super in onPause, keeping them paired
            // with the activity lifecycle.
            rewardedVideoAd.resume(this);
        }

        super.onResume();

        // resume banner ads
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    protected void onPause() {

        // pause video ads
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }

        // pause banner ads
        if (adView != null) {
            adView.pause();
        }

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        // destroy video ads
        if (rewardedVideoAd != null) {
            // Ads are released before super.onDestroy so the listener, which calls saveImage,
            // cannot fire into a finished activity.
            rewardedVideoAd.destroy(this);
        }

        // destroy banner ads
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

    }

    private void logSelectEvent(String eventName, String itemId) {

        Bundle bundle = new Bundle();
        bundle.putString("name", itemId);
        // Event names are prefixed, so "save" is logged as "select_save".
        analytics.logEvent("select_" + eventName, bundle);

    }

    /**
     * single click listener to handle call to action button on a specific crop image view
     */
    public void cropWallpaper(View v) {

        if (v.getId() == R.id.wp_crop_button) {
            cropImageView.getCroppedImageAsync();

            // firebase - log select item event
            logSelectEvent("image", "a" + itemId);
        }

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

        // set wallpaper
        Bitmap croppedBitmap = result.getBitmap();
        String messageString = "";

        try {
            if (croppedBitmap != null) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setBitmap(croppedBitmap);
            }

            messageString = croppedBitmap != null ? "OK" : "Set Wallpaper error!";
        } catch (IOException e) {
            messageString = "IO Error!";
            e.printStackTrace();
        } catch (IllegalStateException e) {
            messageString = "Set Wallpaper error! Permission denied!";
            e.printStackTrace();
        } catch (SecurityException e) {
            messageString = "Set Wallpaper error! Permission denied!";
            e.printStackTrace();
        } catch (Exception e) {
            messageString = "Set Wallpaper error!";
            e.printStackTrace();
        } finally {
            // A toast is shown on every outcome; a null crop sets nothing and says so.
            AppUtils.showToast(this, messageString);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // close the crop image activity
                finish();
                return true;

            case R.id.menu_crop:
                // toggle aspect ratio between square and screen size
                if (cropImageView.getAspectRatio().first == 1
                        && cropImageView.getAspectRatio().second == 1) {
                    cropImageView.setAspectRatio(screenSize.x, screenSize.y);
                } else {
                    cropImageView.setAspectRatio(1, 1);
                }
                return true;

            case R.id.menu_save:
                // if video ads is watched, save; otherwise popup.
                if (rewardGranted) {
                    saveImage();
                } else {
                    showWatchAdsDialog();
                }

                // firebase - log select item event
                logSelectEvent("save", "a" + itemId);

                return true;

            case R.id.set_wallpaper_rotate:
                // rotate crop view, no save needed.
                cropImageView.rotateImage(90);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * handle the action bar menu, inflate the cropwp_menu.xml as options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from xml
        getMenuInflater().inflate(R.menu.cropwp_menu, menu);

        return super.onCreateOptionsMenu(menu);

    }

    /*
     * save image to gallery
     */
    public void saveImage() {

        if (checkStoragePermission()) {

            if (AppUtils.saveImageToGallery(context, saveFolder, fileName, packageNameLength)) {
                AppUtils.showToast(context, context.getString(R.string.saved));
            } else {
                AppUtils.showToast(context, context.getString(R.string.error));
            }

        }

    }

    /**
     * check write external storage permission
     */
    private boolean checkStoragePermission() {

        // Only a write-storage grant is checked; a denied result falls through to a request and
        // returns false.
        int result = getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());
        boolean isWriteAllowed = (result == PackageManager.PERMISSION_GRANTED);

        if (isWriteAllowed) {
            return true;
        }

        // Runtime requests exist only from Marshmallow on. Below that, the toast is shown and
        // false returned with no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        }

        AppUtils.showToast(context, context.getString(R.string.allow_permission));

        return false;

    }

    /**
     * handle Permission checked or granted, save wallpaper
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Tries the save again after the grant. If the grant were already present this
                // re-check succeeds; otherwise the user sees the error toast below.
                saveImage();

            } else {

                AppUtils.showToast(context, context.getString(R.string.permission_error));

            }

        }

    }

    /**
     * show watch ads dialog. If accept watch ads, then show ads. Otherwise, close the dialog.
     */
    public void showWatchAdsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.dialog_watch_ads_msg);

        builder.setPositiveButton(context.getString(R.string.dialog_watch_ads), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // if activity is gone, no need to show rewarded video ad.
                boolean gone = AppUtils.isActivityGone(CropImageActivity.this);

                // The dialog may be answered after the activity is finishing, so the ad is not
                // started then.
                if (gone) return;

                // If the ad has not finished loading or failed to load, the user gets a toast and
                // another ad is requested, so the user can retry later.
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    AppUtils.showToast(context, context.getString(R.string.no_video_ads));
                    loadRewardedVideoAd();
                }

            }

        });

        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppUtils.showToast(context, context.getString(R.string.dialog_cancel));

            }

        });

        // if activity is gone, no need to show alert dialog.
        boolean gone = AppUtils.isActivityGone(CropImageActivity.this);

        if (!gone) {
            builder.show();
        }

    }

    /**
     * load a reward based video ad
     */
    private void loadRewardedVideoAd() {

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                AppUtils.logDebug(logTag, "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                AppUtils.logDebug(logTag, "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                AppUtils.logDebug(logTag, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                AppUtils.logDebug(logTag, "onRewardedVideoAdClosed");
                // A shown ad is used up: the next one is requested now.
                loadRewardedVideoAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                AppUtils.logDebug(logTag, "onRewarded");
                // The flag is set before saving so that later taps on save go straight to
                // saveImage.
                rewardGranted = true;
                // The save may still stop at the permission check; after a grant,
                // onRequestPermissionsResult completes it.
                saveImage();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                AppUtils.logDebug(logTag, "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                AppUtils.logDebug(logTag, "onRewardedVideoAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoCompleted() {
                AppUtils.logDebug(logTag, "onRewardedVideoCompleted");
            }

        });

        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());

    }

}
