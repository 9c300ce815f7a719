package app.purchase

import android.graphics.Bitmap
import android.util.Log
import android.util.Size

class BitmapResizer{

    companion object {
        /**
         * Keeps the aspect ratio. Wide images fill 98% of the screen width, tall ones 50% of the
         * screen height, and square ones 85% of the screen width.
         */
        fun calculateResizedSize(imageChosen: Bitmap, screenDimens: Size): Size {
            val screenWidth = screenDimens.width
            Log.d("BITMAP_RESIZER", "Original -> ${imageChosen.width}x${imageChosen.height}")

            return if (imageChosen.width > imageChosen.height) { // if the width of the Bitmap is bigger, make it 98% of the screen's width
                val newWidth = (screenWidth * 0.98).toInt()
                // For example, a 2000x1000 image on a 1080-wide screen gets width 1058 and height
                // 1000 * 1058 / 2000 = 529.
                val newHeight = (imageChosen.height * newWidth) / imageChosen.width
                Log.d("BITMAP_RESIZER", "W>H $newWidth x $newHeight")
                Size(newWidth, newHeight)

            } else if (imageChosen.width < imageChosen.height) { // if the height of the Bitmap is bigger, make it 50% of the screen's height
                val newHeight = (screenDimens.height * 0.5).toInt()
                // The multiplication happens before the integer division, so precision is lost
                // only once.
                val newWidth = (imageChosen.width * newHeight) / imageChosen.height
                Log.d("BITMAP_RESIZER", "W<H $newWidth x $newHeight")
                Size(newWidth, newHeight)

            } else if (imageChosen.width == imageChosen.height) {
                val newSize = (screenDimens.width * 0.85f).toInt()
                Log.d("BITMAP_RESIZER", "W==H $newSize x $newSize")
                Size(newSize, newSize)
            } else {
                Size(0, 0)
            }
        }

    }


}
