// Stand-in for OpenCV's Android-only org.opencv.android.Utils (not in the desktop package): it moves
// pixels between an android.graphics.Bitmap and a Mat of org.openpnp:opencv, as OpenCV's Android
// build does.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat with the bitmap as CV_8UC4 RGBA, colours premultiplied by alpha as the bitmap keeps them. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            rgba[i * 4] = (byte) ((((pixels[i] >> 16) & 0xff) * a + 127) / 255);
            rgba[i * 4 + 1] = (byte) ((((pixels[i] >> 8) & 0xff) * a + 127) / 255);
            rgba[i * 4 + 2] = (byte) (((pixels[i] & 0xff) * a + 127) / 255);
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes a CV_8UC4 RGBA mat of the bitmap's size into the bitmap. With premultiplyAlpha the mat
     * holds plain colours; without it, colours already multiplied by alpha.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("matToBitmap needs a CV_8UC4 mat of the bitmap's size");
        }
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[rgba.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            int r = rgba[i * 4] & 0xff, g = rgba[i * 4 + 1] & 0xff, b = rgba[i * 4 + 2] & 0xff, a = rgba[i * 4 + 3] & 0xff;
            if (!premultiplyAlpha && a > 0) {
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
