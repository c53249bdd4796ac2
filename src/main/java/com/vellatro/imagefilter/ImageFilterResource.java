package com.vellatro.imagefilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Each resource-backed filter type's data: a 512x512 RGB image, filter_TYPE.png beside this class.
 */
class ImageFilterResource {
    private static final String TAG = "ImageFilterResource";

    /**
     * Fills buffer with the type's image as RGB bytes, row by row from the top.
     */
    static void getResource(int filterType, byte[] buffer) {
        Bitmap bitmap = BitmapFactory.decodeStream(
                ImageFilterResource.class.getResourceAsStream("filter_" + filterType + ".png"));
        if (bitmap == null) {
            Log.e(TAG, "no resource for filter type " + filterType);
            return;
        }
        int[] pixels = new int[buffer.length / 3];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        for (int i = 0; i < pixels.length; i++) {
            buffer[3 * i] = (byte) (pixels[i] >> 16);
            buffer[3 * i + 1] = (byte) (pixels[i] >> 8);
            buffer[3 * i + 2] = (byte) pixels[i];
        }
    }
}
