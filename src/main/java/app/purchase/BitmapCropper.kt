package app.purchase

import android.graphics.Bitmap

object BitmapCropper {

    /**
     * Finds the margins around an image that contain only fully transparent pixels and crops them
     * away, so the resulting image has no extra transparent space.
     *
     * @param picToCrop Image to crop.
     * @return a new bitmap without the transparent margins.
     */
    fun cropTransparentMargins(picToCrop: Bitmap): Bitmap {
        // First we'll use an array to hold the pixel data of our image
        val pixelCount = picToCrop.height * picToCrop.width
        val pixels = IntArray(pixelCount)
        // Pixels are copied row by row with a stride equal to the width, so index i is row i /
        // width and column i % width.
        picToCrop.getPixels(
            pixels,
            0,
            picToCrop.width,
            0,
            0,
            picToCrop.width,
            picToCrop.height
        )

        // Prepare variables that we'll change to characterize our crop points
        var marginRight = 0
        var marginLeft = 0
        var marginTop = 0
        var marginBottom = 0

        // Scan the pixels until one with a non-zero alpha value is found. Its position tells
        // where the visible content begins on that side of the image.

        // Scan from top to bottom.
        for (i in 0 until pixelCount) {
            // Alpha is the top byte of an ARGB int. ushr keeps it unsigned, so any pixel that is
            // not fully transparent gives a positive value.
            if (pixels[i].ushr(24) and 0xFF > 0) {
                // Top margin found
                marginTop = i / picToCrop.width
                break
            }
        }

        // Scan from left to right.
        left@ for (j in 0 until picToCrop.width) {
            // Walks column j from top to bottom by stepping one row width. Columns are tried from
            // left to right.
            for (i in j until pixelCount step picToCrop.width) {
                if (pixels[i].ushr(24) and 0xFF > 0) {
                    // Left margin found
                    marginLeft = i % picToCrop.width
                    break@left
                }
            }
        }

        // Scan from bottom to top
        for (i in pixelCount - 1 downTo 0) {
            if (pixels[i].ushr(24) and 0xFF > 0) {
                // Bottom margin found
                marginBottom = (pixelCount - i) / picToCrop.width
                break
            }
        }

        // Scan from right to left
        right@ for (j in pixelCount - 1 downTo 0) {
            // j starts in the last row and walks its column upward. As j moves left, columns are
            // checked from right to left.
            var i = j
            while (i >= 0) {
                if (pixels[i].ushr(24) and 0xFF > 0) {
                    // Right margin found
                    marginRight = picToCrop.width - i % picToCrop.width
                    break@right
                }
                i -= picToCrop.width
            }
        }

        // Shrink each non-zero margin by one pixel to leave some overlap
        marginBottom = if (marginBottom > 0) marginBottom - 1 else marginBottom
        marginTop = if (marginTop > 0) marginTop - 1 else marginTop
        marginLeft = if (marginLeft > 0) marginLeft - 1 else marginLeft
        marginRight = if (marginRight > 0) marginRight - 1 else marginRight

        // A fully transparent bitmap finds no visible pixel. All margins then stay zero and the
        // crop covers the whole bitmap.
        val croppedWidth = picToCrop.width - marginLeft - marginRight
        val croppedHeight = picToCrop.height - marginTop - marginBottom
        DebugLog.logFrom(this, "original dims ${picToCrop.width} x ${picToCrop.height}")
        DebugLog.logFrom(this, "cropped dims $croppedWidth x $croppedHeight")
        DebugLog.logFrom(this, "cropped margins $marginLeft - $marginTop - $marginRight - $marginBottom")

        //crop here
        return Bitmap.createBitmap(picToCrop, marginLeft, marginTop,
            picToCrop.width - marginLeft - marginRight,
            picToCrop.height - marginTop - marginBottom)
    }
}
