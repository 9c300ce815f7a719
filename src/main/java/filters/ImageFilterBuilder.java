/*
 * Holds a bitmap and a filter set through chained setters. build draws the bitmap through a
 * colour-matrix paint into a new ARGB_8888 bitmap of the same size. Both setters must run before
 * build, since a null bitmap or filter throws there.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/** Applies an ImageFilter to a bitmap: build() returns a filtered copy and leaves the source as it is. */
public class ImageFilterBuilder {
    private Bitmap bitmap;
    private ImageFilter filter;

    public ImageFilterBuilder(Context context) {
    }

    public ImageFilterBuilder setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public ImageFilterBuilder setFilter(ImageFilter filter) {
        this.filter = filter;
        return this;
    }

    public Bitmap build() {
        // The new bitmap starts fully transparent, so source pixels with zero alpha stay
        // transparent.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A fresh ColorMatrix is made from the filter on each call.
        paint.setColorFilter(new ColorMatrixColorFilter(filter.getColorMatrix()));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
