/*
 * Draws an outline of a chosen colour around the non-transparent shape of a bitmap and returns a
 * new bitmap with the original in the middle. When called through addOutline, the new bitmap is
 * larger by the outline width on every side. addOutline passes the whole bitmap as the outline
 * rectangle to createOutlineWithOffset, which sets the crop offsets and fill factor and hands off
 * to createOutlineBitmap. That method blurs a silhouette with createBlurLayer, hardens it into a
 * solid halo, layers the halo and then the source into the result, and draws inner-blur masks from
 * createBlurMask scaled through applyAlphaMatrix. Each helper that takes a Paint starts a fresh
 * one from the caller's flags alone, so an xfermode, colour or mask filter set in one helper never
 * carries into another.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

object BitmapEffects {

    // Adds an exterior outline around the opaque pixels of the given bitmap
    fun addOutline(bitmap: Bitmap, outlineWidth: Float, outlineColor: Int = Color.WHITE, extraFillFactor: Float = 0f): Bitmap {
        // Set up the paint
        val paint = Paint().apply {
            isDither = true
            isAntiAlias = true
            isFilterBitmap = true
        }
        return Canvas().let {
            // holeFactor 0 and overlapEnabled true mean the source area is not cut out of the
            // halo, and every hole mask has its alpha scaled to 0.
            createOutlineWithOffset(
                bitmap, paint, outlineWidth,
                RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                outlineColor, 0f, true, it, extraFillFactor
            )
        }
    }

    /**
     * Same width, height and config as base, but none of its pixels are copied.
     */
    fun createEmptyCopy(base: Bitmap): Bitmap {
        return Bitmap.createBitmap(base.width, base.height, base.config)
    }
    /**
     * Square of side size; only the config is taken from base.
     */
    fun createEmptyBitmap(size: Int, base: Bitmap): Bitmap {
        return Bitmap.createBitmap(size, size, base.config)
    }

    private fun createBlurMask(source: Bitmap, paint: Paint, blurRadius: Float): Bitmap {
        val maskBitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ALPHA_8)

        // With a radius of 0 or less nothing is drawn, and the mask is returned as first created,
        // at the source's size.
        if (blurRadius > 0) {
            // Only the flags are copied, so the CLEAR xfermode that createOutlineBitmap has set on
            // paint before calling here does not affect the first draw.
            val maskPaint = Paint(paint.flags)
            val canvas = Canvas(maskBitmap)
            val silhouette = renderSilhouette(source, maskPaint, false)

            canvas.drawBitmap(silhouette, 0f, 0f, maskPaint)
            // The second draw of the same silhouette erases instead of painting, shaped by an
            // inner blur of blurRadius.
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            maskPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.INNER)
            canvas.drawBitmap(silhouette, 0f, 0f, maskPaint)
        }

        return maskBitmap
    }

    /**
     * Works on a copy so the caller's rectangle is unchanged; negative values grow it, e.g. an
     * inset of -8 widens each side by 8.
     */
    private fun insetRect(rect: RectF, dx: Float, dy: Float): RectF {
        val result = RectF(rect)
        result.inset(dx, dy)
        return result
    }

    private fun applyAlphaMatrix(
        source: Bitmap,
        paint: Paint,
        preserveColor: Boolean,
        alphaAdjustment: Float
    ): Bitmap {
        
        val alphaPaint = Paint(paint.flags)
        // preserveColor gives an ARGB_8888 result that keeps colour; otherwise ALPHA_8 keeps only
        // the adjusted alpha.
        val config = if (preserveColor) Bitmap.Config.ARGB_8888 else Bitmap.Config.ALPHA_8
        val result = Bitmap.createBitmap(source.width, source.height, config)
        
        // Copy the source to a temporary ARGB_8888 bitmap
        val tempBitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val tempCanvas = Canvas(tempBitmap)
        // This first draw has no filter yet; it moves the source, whatever its config, into an
        // ARGB_8888 copy that the filtered draw reads from.
        tempCanvas.drawBitmap(source, 0f, 0f, alphaPaint)
        
        // Apply the alpha adjustment matrix
        alphaPaint.colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, alphaAdjustment, 0f
            )
        )
        
        // Draw the adjusted bitmap to the result
        val resultCanvas = Canvas(result)
        // The matrix keeps red, green and blue and multiplies alpha by alphaAdjustment, clamped to
        // 0..255: 0.5 turns alpha 200 into 100, and 0 turns every alpha into 0.
        resultCanvas.drawBitmap(tempBitmap, 0f, 0f, alphaPaint)
        
        return result
    }

    private fun offsetRect(rect: RectF, dx: Float, dy: Float): RectF {
        val result = RectF(rect)
        result.offset(dx, dy)
        return result
    }

    private fun renderSilhouette(source: Bitmap, paint: Paint, preserveColor: Boolean): Bitmap {
        // Scaling alpha by 255 makes every pixel with alpha 1 or more fully opaque, so the result
        // is a solid shape of the image.
        return applyAlphaMatrix(source, paint, preserveColor, 255f)
    }

    private fun createBlurLayer(
        source: Bitmap,
        paint: Paint,
        blurRadius: Float,
        outlineSize: RectF,
        cropX: Float,
        cropY: Float
    ): Bitmap {
        val blurPaint = Paint(paint.flags)
        // The layer exceeds outlineSize by blurRadius on each side, rounded up; a 100x80 rect with
        // radius 8 gives 116x96.
        val width = outlineSize.width() + 2 * blurRadius
        val height = outlineSize.height() + 2 * blurRadius
        
        val blurredBitmap = Bitmap.createBitmap(
            Math.ceil(width.toDouble()).toInt(),
            Math.ceil(height.toDouble()).toInt(),
            Bitmap.Config.ALPHA_8
        )
        
        if (blurRadius > 0) {
            blurPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
            val canvas = Canvas(blurredBitmap)
            val silhouette = renderSilhouette(source, blurPaint, false)
            // Subtracting the crop offsets moves the shape into the margin. From addOutline cropX
            // is -outlineWidth, so a rect at 0,0 lands at (8,8) for width 8, leaving room for the
            // blur to spread.
            val offsetRect = offsetRect(outlineSize, -cropX, -cropY)
            canvas.drawBitmap(silhouette, null, offsetRect, blurPaint)
        }
        
        return blurredBitmap
    }

    private fun createOutlineBitmap(
        source: Bitmap,
        paint: Paint,
        outlineWidth: Float,
        outlineSize: RectF,
        outlineColor: Int,
        fillFactor: Float,
        holeFactor: Float,
        overlapEnabled: Boolean,
        cropX: Float,
        cropY: Float
    ): Bitmap {
        val paint = Paint(paint.flags)
        val canvas = Canvas()
        
        // An ALPHA_8 bitmap drawn with this paint takes the paint's colour, so outlineColor enters
        // the result here.
        paint.color = outlineColor
        val blurLayer = createBlurLayer(source, paint, outlineWidth, outlineSize, cropX, cropY)
        
        val tempBitmap = Bitmap.createBitmap(
            blurLayer.width, blurLayer.height, Bitmap.Config.ALPHA_8
        )
        canvas.setBitmap(tempBitmap)
        
        // The soft blurred layer is hardened into a solid halo around the source shape.
        canvas.drawBitmap(renderSilhouette(blurLayer, paint, false), 0f, 0f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        
        val outlineMask = createBlurMask(blurLayer, paint, fillFactor)
        // The mask's alpha is scaled by holeFactor before this CLEAR draw; addOutline passes 0.
        canvas.drawBitmap(applyAlphaMatrix(outlineMask, paint, false, holeFactor), 0f, 0f, paint)
        paint.xfermode = null
        
        // With overlap disabled, the source's own silhouette is cut out of the halo.
        if (!overlapEnabled) {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            val offsetRect = offsetRect(outlineSize, -cropX, -cropY)
            canvas.drawBitmap(renderSilhouette(source, paint, false), null, offsetRect, paint)
            paint.xfermode = null
        }
        
        // Process additional layers
        val finalBitmap = Bitmap.createBitmap(
            tempBitmap.width, tempBitmap.height, source.config
        )
        canvas.setBitmap(finalBitmap)
        
        val croppedRect = offsetRect(outlineSize, -cropX, -cropY)
        // Growing the placed rect by outlineWidth on each side gives 0,0 to the full bitmap size
        // when called from addOutline, so the halo fills the result.
        val insetRect = insetRect(croppedRect, -outlineWidth, -outlineWidth)
        canvas.drawBitmap(tempBitmap, null, insetRect, paint)
        // The halo is drawn first and the source second, so the source covers the halo inside its
        // own shape.
        canvas.drawBitmap(source, null, croppedRect, paint)
        
        // Apply final effects
        val sourceMask = createBlurMask(source, paint, fillFactor)
        val adjustedSourceMask = applyAlphaMatrix(sourceMask, paint, false, holeFactor)
        val finalMask = createBlurMask(adjustedSourceMask, paint, fillFactor)
        // Like the earlier hole mask, this one is scaled by holeFactor and drawn with the outline
        // paint over the source's rect.
        canvas.drawBitmap(applyAlphaMatrix(finalMask, paint, false, holeFactor), null, croppedRect, paint)
        
        return finalBitmap
    }

    private fun createOutlineWithOffset(
        source: Bitmap,
        paint: Paint,
        outlineWidth: Float,
        outlineSize: RectF,
        outlineColor: Int,
        holeFactor: Float,
        overlapEnabled: Boolean,
        canvas: Canvas,
        extraFillFactor: Float
    ): Bitmap {
        // fillFactor is 170 + extraFillFactor. These offsets place outlineSize's top-left at
        // (outlineWidth, outlineWidth) inside the larger bitmap.
        return createOutlineBitmap(
            source, paint, outlineWidth, outlineSize, outlineColor,
            170f + extraFillFactor, holeFactor,
            overlapEnabled,
            outlineSize.left - outlineWidth,
            outlineSize.top - outlineWidth
        )

    }
}
