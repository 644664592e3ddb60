/*
 * Lets the user crop an incoming JPEG or PNG image and set the result as the device wallpaper.
 * onCreate locks the crop frame to the screen's proportions and reads the image URI from the
 * launching intent. If the image cannot be opened without READ_EXTERNAL_STORAGE, onCreate asks for
 * that permission and onRequestPermissionsResult loads the image once it is granted; otherwise the
 * image loads right away. setWallpaperWithCrop starts an asynchronous crop, and
 * onCropImageComplete passes the bitmap to WallpaperManager and shows a toast with the outcome.
 * The options menu rotates the image or switches the frame between square and screen shape.
 */
package com.calbetor.intent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvaro.alphagradle.AppUtils;
import com.ixvaro.beach.R;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.io.InputStream;

public class SetWallpaperActivity extends AppCompatActivity implements CropImageView.OnCropImageCompleteListener {

    String tag = "SetWallpaperActivity";
    private Point screenSize;
    private CropImageView cropImageView;

    /**
     * Kept from the launching intent so the permission callback can load the same image later;
     * stays null when the intent carries no data.
     */
    private Uri imageUri;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.external_set_wallpaper);

        setTitle("Set Wallpaper");

        screenSize = AppUtils.getScreenSize(SetWallpaperActivity.this);

        cropImageView = findViewById(R.id.set_wallpaper_cropImageView);
        cropImageView.setOnCropImageCompleteListener(this);

        final CropImageOptions options = new CropImageOptions();

        options.scaleType = CropImageView.ScaleType.FIT_CENTER;
        options.cropShape = CropImageView.CropShape.RECTANGLE;

        // The frame keeps the screen's proportions; for example, a 1080x1920 screen gives a
        // 1080:1920 (9:16) crop frame.
        options.aspectRatioX = screenSize.x;
        options.aspectRatioY = screenSize.y;

        options.autoZoomEnabled = true;

        // The options object only gathers the values, and each one has to be applied to the view
        // here.
        cropImageView.setScaleType(options.scaleType);
        cropImageView.setCropShape(options.cropShape);
        cropImageView.setAspectRatio(options.aspectRatioX, options.aspectRatioY);
        cropImageView.setAutoZoomEnabled(options.autoZoomEnabled);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        if (intent != null) {
            imageUri = intent.getData();

            // Only JPEG or PNG content is loaded; any other or unknown MIME type leaves the crop
            // view empty.
            if (isImageUri(SetWallpaperActivity.this, imageUri)) {
                if (needsStoragePermission(SetWallpaperActivity.this, imageUri)) {
                    // Request code 201 must match the check in onRequestPermissionsResult, which
                    // loads imageUri once the permission is granted.
                    requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    cropImageView.setImageUriAsync(imageUri);
                }
            }
        }

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // Nothing is set and no toast is shown unless result.getError() is null.
        if (result.getError() == null) {
            final Bitmap bitmap = result.getBitmap();

            String messageString = "";

            try {
                if (bitmap != null) {
                    WallpaperManager.getInstance(SetWallpaperActivity.this).setBitmap(bitmap);
                }

                // A null bitmap sets no wallpaper, so it is not reported as "OK".
                messageString = bitmap != null ? "OK" : "Set Wallpaper error!";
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
                AppUtils.showToast(SetWallpaperActivity.this, messageString);
            }
        }
    }

    /**
     * Starts an asynchronous crop of the current frame; the result arrives in onCropImageComplete,
     * which sets the wallpaper.
     */
    public void setWallpaperWithCrop(View v) {
        cropImageView.getCroppedImageAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set_wallpaper_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            case R.id.set_wallpaper_rotate:
                cropImageView.rotateImage(90);

                return true;
            case R.id.set_wallpaper_aspect:
                // Works as a toggle: a 1:1 frame goes back to the screen ratio, and any other
                // ratio becomes square. For example, at 1080:1920 one tap gives 1:1 and a second
                // tap gives 1080:1920 again.
                if (cropImageView.getAspectRatio().first == 1
                        && cropImageView.getAspectRatio().second == 1) {
                    cropImageView.setAspectRatio(screenSize.x, screenSize.y);
                } else {
                    cropImageView.setAspectRatio(1, 1);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a denial, or an empty result from a cancelled dialog, the view stays empty and no
        // message is shown.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cropImageView.setImageUriAsync(imageUri);
        }
    }

    private static String[] imageMimeTypes = {
            "image/jpeg",
            "image/png"
    };

    private boolean isImageUri(Context context, Uri uri) {
        boolean isImageUri = false;

        // A null URI returns false without querying the content resolver.
        if (uri != null) {
            String mimeType = getMimeType(context, uri);
            isImageUri = matchesMimeType(mimeType, imageMimeTypes);
        }

        return isImageUri;
    }

    private boolean matchesMimeType(String mimeType, String[] testTypes) {
        boolean isMatch = false;

        if (mimeType == null) {
            return false;
        }

        for (String testType : testTypes) {
            // Matching uses endsWith on the lowercased type, so "IMAGE/PNG" matches, but
            // "image/jpg" and "image/webp" do not.
            if (mimeType.toLowerCase().endsWith(testType)) {
                isMatch = true;
                break;
            }
        }

        return isMatch;
    }

    private String getMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    private boolean needsStoragePermission(Context context, Uri uri) {
        boolean needsPermission = false;

        // Permission is needed only when all three conditions hold: API level M or later,
        // READ_EXTERNAL_STORAGE not yet granted, and a stream that cannot be opened. A URI that is
        // already readable skips the prompt.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                isUnreadable(context, uri)) {
            needsPermission = true;
        }

        return needsPermission;
    }

    private boolean isUnreadable(Context context, Uri uri) {
        boolean isUnreadable;
        try {
            // The stream is opened and closed only as a probe, and any exception, including one
            // from close, counts as unreadable.
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if(stream != null) {
                stream.close();
            }
            isUnreadable = false;
        } catch (Exception e) {
            isUnreadable = true;
        }
        return isUnreadable;
    }
}
