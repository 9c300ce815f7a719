/*
 * Loads an image from a content Uri, decoded at a power-of-two sample size that brings its longer
 * side toward 1200 pixels. If a file path is given, the bitmap is rotated to match that file's
 * EXIF orientation. Bitmaps can also be saved to a file as PNG.
 */
package app.purchase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object BitmapFileUtils {
    fun getCacheDirPath(context: Context) = context.cacheDir.path + File.separator

    fun loadScaledBitmap(context: Context, uri: Uri?, path: String? = null): Bitmap {
        // The Uri is opened twice because this bounds-only decode consumes the first stream. A
        // null uri or a null stream throws here.
        val boundsStream = context.contentResolver.openInputStream(uri!!)!!
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(boundsStream, null, options)
        boundsStream.close()

        val longerSide = Math.max(options.outHeight, options.outWidth)
        // Example: a 4000x3000 image gives a longerSide of 4000 and a scale of about 3.33. Images
        // of 1200 pixels or less keep a scale of 1.
        val resizeScale = if (longerSide > 1200) {
            longerSide / 1200.0
        } else {
            1.0
        }

        options = BitmapFactory.Options()
        // Continuing the example, floor gives 3 and highestOneBit gives 2, so the decode is
        // 2000x1500. The fallback keeps the sample size at least 1.
        options.inSampleSize = Integer.highestOneBit(Math.floor(resizeScale).toInt()).let { if (it != 0) it else 1 }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val imageStream = context.contentResolver.openInputStream(uri)!!
        val baseBitmap = BitmapFactory.decodeStream(imageStream, null, options)
        imageStream.close()
        // Orientation is read from the path, not the Uri, so without a path the bitmap is returned
        // exactly as decoded.
        if (path != null) {
            val exif = ExifInterface(path)
            val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            // Only the 90, 180 and 270 rotations change the bitmap. Mirrored and undefined
            // orientations keep the decoded one.
            val rotatedBitmap = when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(baseBitmap!!, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(baseBitmap!!, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(baseBitmap!!, 270f)
                ExifInterface.ORIENTATION_NORMAL -> baseBitmap
                else -> baseBitmap
            }

            if (rotatedBitmap != null) {
                return rotatedBitmap
            }
        }

        return baseBitmap!!
    }

    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Returns a new filtered bitmap, whose width and height are swapped for 90 and 270
        // degrees.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /** Save the image to that file path  */
    fun saveBitmapAsPng(context: Context, srcImage: Bitmap, file: File) {
        getCacheDirPath(context).createDirectories()
        if (!file.exists()) {
            file.createNewFile()
        }

        // Errors from opening, compressing or closing are caught and printed, so the method
        // returns normally either way.
        try {
            val fOut = FileOutputStream(file)
            srcImage.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
