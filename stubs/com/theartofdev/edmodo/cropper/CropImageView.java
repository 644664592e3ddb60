// Stand-in for the Android Image Cropper library (not served by Maven Central): a working
// cropper that shows the image with a centred crop frame of the set aspect ratio, rotates it,
// and crops the largest centred rectangle of that ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    public enum ScaleType { FIT_CENTER }

    public enum CropShape { RECTANGLE }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    private OnCropImageCompleteListener listener;
    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private final Paint framePaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ImageView.ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Ignored here, as is setAutoZoomEnabled below, while the library applies both.
     */
    public void setCropShape(CropShape cropShape) {
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return new Pair<>(aspectRatioX, aspectRatioY);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * Decodes the URI's stream on a worker thread and shows the image on the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                }
                final Bitmap result = decoded;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(result);
                    }
                });
            }
        }).start();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * Crops now and hands the result to the listener on the main thread.
     */
    public void getCroppedImageAsync() {
        // Crops on the calling thread and only posts the result, while the library crops in a
        // background task.
        final Bitmap cropped;
        if (bitmap == null) {
            cropped = null;
        } else {
            // The frame is fixed to the largest centred rectangle of the set ratio, whereas the
            // library lets the user move and resize the crop window.
            Rect frame = cropFrame(bitmap.getWidth(), bitmap.getHeight());
            cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The error is always null in this stub.
                    listener.onCropImageComplete(CropImageView.this, new CropResult(cropped, null));
                }
            }
        });
    }

    /**
     * The largest rectangle of the set ratio centred in a width x height area.
     */
    private Rect cropFrame(int width, int height) {
        int frameWidth = width;
        int frameHeight = (int) ((long) width * aspectRatioY / aspectRatioX);
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = (int) ((long) height * aspectRatioX / aspectRatioY);
        }
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF frame = new RectF(cropFrame(bitmap.getWidth(), bitmap.getHeight()));
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }
}
