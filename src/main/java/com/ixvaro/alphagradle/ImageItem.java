/*
 * Pairs a drawable resource id, read by ImageAdapter when binding, with an index.
 */
package com.ixvaro.alphagradle;

class ImageItem {
  private int index;
  private int resId;

  ImageItem(int resId, int index) {
    this.resId = resId;
    this.index = index;
  }

  int getResId() {
    return resId;
  }

}
