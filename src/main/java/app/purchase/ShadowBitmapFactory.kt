package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode

object ShadowBitmapFactory {

    // Draws a circle centred in a square of the given size, inset by 10 pixels
    fun drawCenteredCircle(canvas: Canvas, size: Int, paint: Paint) {
        val centerX = size / 2f
        val centerY = size / 2f
        // Leaves a 10 px gap to the square's edge. size must exceed 20 for the radius to be
        // positive.
        val radius = centerX - 10

        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    fun createShadowBitmap(result: Bitmap, original: Bitmap): Bitmap {
        // The result has the original's size and starts as a copy of it. The DST_OUT passes below
        // then erase from it.
        val shadowBitmap = BitmapEffects.createEmptyCopy(original)
        val canvas = Canvas(shadowBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
        }
        canvas.drawBitmap(original, 0f, 0f, paint)

        // Set up the Paint to apply the Porter-Duff mode to make the shadow outside the image be behind.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

        // extractAlpha keeps only coverage, so the outlines are built from shape alone and drawn
        // in black.
        val alpha = result.extractAlpha()
        val outline = BitmapEffects.addOutline(
            bitmap = alpha,
            outlineWidth = 8f,
            outlineColor = Color.BLACK,
            extraFillFactor = 2000f
        )
        // Runs 255 DST_OUT passes, each erasing the image where the outline is covered. Repeated
        // draws compound the erase where the outline is partly transparent. Every 50th pass (i =
        // 0, 50, ... 250, six in all) uses a copy outlined again.
        for (i in 0..254){
            var passOutline = outline
            if (i % 50 == 0) {
                passOutline = BitmapEffects.addOutline(
                    bitmap = outline,
                    outlineWidth = 5f,
                    outlineColor = Color.BLACK,
                    extraFillFactor = (i*1500f)
                )
            }
            canvas.drawBitmap(passOutline, (original.width - passOutline.width) / 2f, (original.height - passOutline.height) / 2f, paint)
        }
        return shadowBitmap
    }

    // Create base paint for image drawing with white tint
    fun createWhiteTintPaint(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // SRC_IN with white keeps each pixel's alpha and replaces its colour with white.
            colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            isFilterBitmap = true
        }
    }
}
