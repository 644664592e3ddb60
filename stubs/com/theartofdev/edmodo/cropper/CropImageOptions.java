// Stand-in for the Android Image Cropper library (not served by Maven Central): the options the
// app sets before applying them to CropImageView.
package com.theartofdev.edmodo.cropper;

public class CropImageOptions {
    public CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;
    public CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    public boolean autoZoomEnabled = true;
}
