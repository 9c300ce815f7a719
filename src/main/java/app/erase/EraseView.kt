/*
 * Shows a bitmap that the user can mark with ERASE and RESTORE strokes, and builds the bitmap with
 * the erased areas cut out. Touch events build currentPath, and commitPath stores it in
 * operations. onDraw and the magnifier draw the same layers in the same order: the optional mask,
 * then savedOperations, then operations, then the live path, with the base bitmap slid beneath
 * them. getFinalBitmap replays those layers as a white removal layer and subtracts it from the
 * base. strokePaint and maskPaint are shared, so each drawing step sets the xfermode and color it
 * needs before it draws.
 */
package app.erase

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

import com.spacemushrooms.stickery.R

import app.purchase.BitmapEffects
import app.purchase.ShadowBitmapFactory

import io.dorrolor.stickery.Models.EraseOperation
import io.dorrolor.stickery.Models.EraseOperationCode



@SuppressLint("ViewConstructor")
class EraseView(context: Context, baseBitmap: Bitmap) : View(context) {
    /**
     * Receives true while an ERASE or RESTORE touch is down or moving, and false on ACTION_UP.
     */
    private var glassCallback: ((Boolean) -> Unit)? = null

    /**
     * Latest touch point in view coordinates; it ends strokes, centers the magnifier and is
     * returned from getBitmapForGlassLayout.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Alpha-only copy of the bitmap given to setMask, drawn tinted as the bottom layer under all
     * strokes; null means no mask layer.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Stroke being drawn; commitPath copies it into operations and then resets it.
     */
    private val currentPath = Path()
    private val maskPaint = Paint(Paint.DITHER_FLAG)
    private val strokePaint = Paint()
    private var currentMode: EraseMode = EraseMode.NONE
    /**
     * Magnifier diameter in pixels; onSizeChanged sets it to 40% of the scaled bitmap's width or
     * height.
     */
    private var glassSize = 100

    /**
     * Strokes drawn since the last setMask; undo removes from the end of this list only.
     */
    private var operations = arrayListOf<EraseOperation>()
    /**
     * Strokes given through restoreOperations. They are drawn beneath operations, getFinalBitmap
     * applies both lists, and getSavedPaths reads only this one.
     */
    private var savedOperations = arrayListOf<EraseOperation>()

    private var maskOffset = 1

    /**
     * After onSizeChanged this is a mutable ARGB_8888 copy scaled to the view size, so touch
     * coordinates map onto its pixels one to one.
     */
    private var baseBitmap: Bitmap?

    init {
        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        // Transparent until setUpPaintForPath picks a color for the stroke's mode.
        strokePaint.color = Color.TRANSPARENT
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
        // A width of 50 corresponds to a paintWidth of 40.
        strokePaint.strokeWidth = 50f
        this.baseBitmap = baseBitmap
        alpha = 0.98f
    }

    private fun drawOperations(operations: List<EraseOperation>, canvas: Canvas) {
        // Each operation carries its own width, so the live brush width is saved here and put back
        // after the loop.
        val originalStroke = strokePaint.strokeWidth
        operations.forEach { operation ->
            setUpPaintForPath(operation.mode)
            strokePaint.strokeWidth = operation.paintStroke
            canvas.drawPath(Path(operation.path), strokePaint)
        }
        strokePaint.strokeWidth = originalStroke
    }

    /**
     * Only a finished stroke (isActive and not isCancelled) is stored; undo passes false and true
     * just to get the redraw. The stored operation copies the path, because currentPath is reset
     * right after, and records the current mode and stroke width.
     */
    private fun commitPath(isActive: Boolean, isCancelled: Boolean) {
        if (!isCancelled && isActive) {
            operations.add(
                EraseOperation(
                    currentMode,
                    Path().apply { addPath(currentPath) },
                    EraseOperationCode.ENDING,
                    strokePaint.strokeWidth
                )
            )
            currentPath.reset()
        }
        invalidate()
    }

    private fun continueStroke(x: Float, y: Float) {
        // Quadratic smoothing: the previous touch point is the control point and the curve ends
        // halfway to the new one; e.g. last (10,10) and new (20,30) curve to (15,20).
        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
        lastX = x
        lastY = y
    }

    private fun startStroke(x: Float, y: Float) {
        currentPath.reset()
        currentPath.moveTo(x, y)
        val offsetX = x + 0.2f
        val offsetY = y + 0.2f
        // Since (x + x) / 2 is x, this is a tiny curve out toward (x+0.2, y+0.2) and back to the
        // touch point, so the path is not empty before the first ACTION_MOVE.
        currentPath.quadTo(offsetX, offsetY, (x + x) / 2, (y + y) / 2)
        currentPath.lineTo(x, y)
        currentPath.addPath(Path(currentPath))
        lastX = x
        lastY = y
    }

    private fun endStroke() {
        // continueStroke stops at a midpoint, so this line reaches the final touch point.
        currentPath.lineTo(lastX, lastY)
        currentPath.addPath(Path(currentPath))
    }

    private fun setUpPaintForPath(mode: EraseMode) {
        // ERASE replaces pixels with the tint color; RESTORE clears them so the base drawn later
        // with DST_OVER shows through. Other modes leave xfermode and color as the previous call
        // set them.
        if (mode == EraseMode.ERASE) {
            strokePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            strokePaint.color = context.getColor(R.color.eraseBlackColor)
        } else if (mode == EraseMode.RESTORE) {
            strokePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            strokePaint.color = Color.TRANSPARENT
        }
    }


    /**
     * Replaces savedOperations and adopts the last stroke's width as the brush width; an empty
     * list leaves the width unchanged, and operations are kept.
     */
    fun restoreOperations(erasePaths: List<EraseOperation>) {
        savedOperations.clear()
        savedOperations.addAll(erasePaths)
        savedOperations.lastOrNull()?.let {
            strokePaint.strokeWidth = it.paintStroke
        }
        invalidate()
    }

    /**
     * Only strokes in operations can be undone; once it is empty, further calls just redraw and
     * savedOperations stay.
     */
    fun undo() {
        if (operations.isNotEmpty()) operations.removeLast()
        commitPath(false, true)
    }

    /**
     * Drops the mask and the saved strokes but keeps the strokes drawn since the last setMask.
     */
    fun resetMask() {
        maskBitmap = null
        savedOperations.clear()
        invalidate()
    }

    fun setMask(bitmap: Bitmap, offset:Int) {
        // extractAlpha keeps only the alpha channel, so the mask's shape is later drawn in
        // eraseBlackColor. Both stroke lists are cleared, so the new mask starts a fresh edit.
        maskBitmap = bitmap.extractAlpha()
        maskOffset = offset
        savedOperations.clear()
        operations.clear()
        invalidate()
    }

    // Builds the magnifier bitmap showing the area around the last touch point.
    fun getBitmapForGlassLayout(): Pair<Bitmap?, Float> {
        if (baseBitmap != null) {
            val bitmaps = arrayListOf<Bitmap>()
            // Half the magnifier size, used to center the sample window on the touch point.
            val xOffset = glassSize / 2f
            val yOffset = glassSize / 2f
            val glassPaint = Paint()
            val ringOffset = glassSize / 4f

            // Clamps the window's left edge: with glassSize 100 on a 400-wide bitmap, lastX 30
            // gives 0, lastX 380 gives 300 and lastX 200 gives 150.
            var startPointX = if (lastX - xOffset <= 0) 0f else {
                if (lastX + xOffset > baseBitmap!!.width) baseBitmap!!.width - xOffset * 2
                else lastX - xOffset
            }
            var startPointY = if (lastY - yOffset <= 0) 0f else {
                if (lastY + yOffset > baseBitmap!!.height) baseBitmap!!.height - yOffset * 2
                else lastY - yOffset
            }
            // Window width is glassSize unless the window would reach the right edge, then the
            // remainder; e.g. start 300 on width 400 gives 400 - 300 = 100.
            val width = if (startPointX + glassSize < baseBitmap!!.width) glassSize
            else baseBitmap!!.width - startPointX
            val height = if (startPointY + glassSize < baseBitmap!!.height) glassSize
            else baseBitmap!!.height - startPointY
            if (startPointX < 0) startPointX = 0f
            if (startPointY < 0) startPointY = 0f



            // baseCopy is rendered in the same layer order as onDraw.
            val baseCopy = BitmapEffects.createEmptyCopy(baseBitmap!!)
            bitmaps.add(baseCopy)
            val tempCanvas = Canvas(baseCopy)

            if (maskBitmap != null) {
                maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                maskPaint.color = context.getColor(R.color.eraseBlackColor)
                tempCanvas.drawBitmap(maskBitmap!!, 0f, 0f, maskPaint)
                maskPaint.reset()
            } else {
                maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                tempCanvas.drawBitmap(baseBitmap!!, 0f, 0f, maskPaint)
            }
            drawOperations(savedOperations, tempCanvas)
            drawOperations(operations, tempCanvas)
            setUpPaintForPath(currentMode)
            tempCanvas.drawPath(currentPath, strokePaint)
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            tempCanvas.drawBitmap(baseBitmap!!, 0f, 0f, maskPaint)
            maskPaint.reset()
            maskPaint.isDither = true
            glassPaint.color = context.getColor(R.color.colorAccent)
            // Accent-colored dot with the brush's diameter marks where the stroke lands.
            tempCanvas.drawCircle(lastX, lastY, strokePaint.strokeWidth / 2, glassPaint)

            val circle = BitmapEffects.createEmptyBitmap(glassSize, baseBitmap!!)
            bitmaps.add(circle)

            // The same window is cut from the plain base and from the rendered copy.
            val sampleSubSection =
                Bitmap.createBitmap(baseBitmap!!, startPointX.toInt(), startPointY.toInt(), width.toInt(), height.toInt())
            bitmaps.add(sampleSubSection)

            val overlaySubSection = Bitmap.createBitmap(
                baseCopy,
                startPointX.toInt(),
                startPointY.toInt(),
                width.toInt(),
                height.toInt()
            )
            bitmaps.add(overlaySubSection)

            val onlyRingBitmap = BitmapEffects.createEmptyBitmap(
                glassSize,
                baseBitmap!!
            )
            bitmaps.add(onlyRingBitmap)
            val ringCanvas = Canvas(onlyRingBitmap)
            // A window clamped to the left or top edge shifts its content by +ringOffset, and one
            // clamped to the right or bottom by -ringOffset; glassSize 100 gives 25.
            val ringOffsetX =
                if (startPointX == 0f) ringOffset
                else if (startPointX == baseBitmap!!.width - xOffset * 2) -ringOffset
                else 0f
            val ringOffsetY =
                if (startPointY == 0f) ringOffset
                else if (startPointY == baseBitmap!!.height - yOffset * 2) -ringOffset
                else 0f
            // Plain base first, then the rendered overlay on top of it.
            ringCanvas.drawBitmap(
                sampleSubSection, ringOffsetX, ringOffsetY, maskPaint
            )
            ringCanvas.drawBitmap(
                overlaySubSection, ringOffsetX, ringOffsetY, maskPaint
            )

            val finalCanvas = Canvas(circle)
            glassPaint.reset()
            ShadowBitmapFactory.drawCenteredCircle(finalCanvas, glassSize, glassPaint)
            // SRC_IN keeps the ring content only where the circle drawn just before is opaque.
            glassPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            finalCanvas.drawBitmap(onlyRingBitmap, 0f, 0f, glassPaint)

            val shadowBitmap = BitmapEffects.createEmptyBitmap(glassSize, baseBitmap!!)
            val shadowCanvas = Canvas(shadowBitmap)
            glassPaint.reset()
            glassPaint.color = Color.WHITE
            // White circle of size glassSize + 10 behind the magnifier, which is drawn offset by 5
            // pixels.
            ShadowBitmapFactory.drawCenteredCircle(shadowCanvas, glassSize + 10, glassPaint)
            ShadowBitmapFactory.drawCenteredCircle(shadowCanvas, glassSize + 10, glassPaint)
            shadowCanvas.drawBitmap(circle, 5f, 5f, maskPaint)
            // Intermediates are recycled; only shadowBitmap is returned, together with lastX.
            bitmaps.forEach { it.recycle() }
            return Pair(shadowBitmap, lastX)
        } else return Pair(null, lastX)
    }

    /**
     * Returns a new copy of the base with the erased areas removed, or null when there is no base.
     */
    fun getFinalBitmap(): Bitmap? {
        baseBitmap?.let { base ->
            val bitmap = BitmapEffects.createEmptyCopy(base)
            val bitmapCanvas = Canvas(bitmap)
            val removalPaint = ShadowBitmapFactory.createWhiteTintPaint()

            bitmapCanvas.drawBitmap(bitmap, 0f, 0f, removalPaint)

            // The mask becomes white in the removal layer, so its shape is cut out like an ERASE
            // stroke.
            if (maskBitmap != null) {
                removalPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                removalPaint.color = Color.WHITE
                bitmapCanvas.drawBitmap(maskBitmap!!, 0f, 0f, removalPaint)
            }

            // Saved strokes are replayed first, then session strokes. ERASE adds white to the
            // removal layer and RESTORE clears it, so where strokes overlap, the later one wins.
            removalPaint.reset()
            (savedOperations + operations).forEach { operation ->
                removalPaint.strokeWidth = operation.paintStroke
                removalPaint.style = Paint.Style.STROKE
                removalPaint.strokeJoin = Paint.Join.ROUND
                removalPaint.strokeCap = Paint.Cap.ROUND
                if (operation.mode == EraseMode.ERASE) {
                    removalPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                    removalPaint.color = Color.WHITE
                } else if (operation.mode == EraseMode.RESTORE) {
                    removalPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    removalPaint.color = Color.TRANSPARENT
                }
                bitmapCanvas.drawPath(Path(operation.path), removalPaint)
            }

            bitmapCanvas.drawBitmap(bitmap, 0f, 0f, ShadowBitmapFactory.createWhiteTintPaint())

            val resultBitmap = BitmapEffects.createEmptyCopy(bitmap)
            val resultBitmapCanvas = Canvas(resultBitmap)
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // DST_OUT removes base pixels wherever the removal layer is opaque, in proportion to
            // its alpha.
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            maskPaint.isFilterBitmap = true
            // Base first, then the removal layer punches holes into it.
            resultBitmapCanvas.drawBitmap(base, 0f, 0f, null)
            resultBitmapCanvas.drawBitmap(bitmap, 0f, 0f, maskPaint)
            // The removal layer is recycled; only resultBitmap is returned.
            bitmap.recycle()
            return resultBitmap
        }
        return null
    }

    /**
     * The exposed width is 10 pixels less than the stroke width: setting 40 gives a 50-pixel
     * stroke, and the getter truncates back to 40.
     */
    var paintWidth: Int
        get() = (strokePaint.strokeWidth - 10f).toInt()
        set(value) {
            strokePaint.strokeWidth = value + 10f
        }

    fun getSavedPaths(): List<EraseOperation> = savedOperations.toList()

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // Layers are the mask, the saved strokes, the session strokes and then the live stroke;
        // last, the base is slid under them all, so erase marks show in eraseBlackColor over the
        // picture.
        baseBitmap?.let { bitmap ->
            if (maskBitmap != null) {
                maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                maskPaint.color = context.getColor(R.color.eraseBlackColor)
                canvas.drawBitmap(maskBitmap!!, 0f, 0f, maskPaint)
                maskPaint.reset()
            } else {
                // Without a mask, CLEAR wipes the canvas to transparent before the strokes.
                maskPaint.reset()
                maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                canvas.drawBitmap(bitmap, 0f, 0f, maskPaint)
            }

            drawOperations(savedOperations, canvas)
            drawOperations(operations, canvas)

            setUpPaintForPath(currentMode)
            canvas.drawPath(currentPath, strokePaint)

            maskPaint.reset()
            // DST_OVER puts the base beneath the pixels already drawn, so cleared areas show the
            // picture unchanged.
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            canvas.drawBitmap(bitmap, 0f, 0f, maskPaint)
            maskPaint.reset()
            maskPaint.isDither = true
        }
        super.onDraw(canvas)
    }

    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        super.onSizeChanged(width, height, oldwidth, oldheight)
        baseBitmap?.let {
            // Scales the base to the view size; the next line turns it into a mutable ARGB_8888
            // copy.
            baseBitmap = Bitmap.createScaledBitmap(it, width, height, true)
            baseBitmap = Bitmap.createBitmap(baseBitmap!!).copy(Bitmap.Config.ARGB_8888, true)
            // The magnifier is 40% of the width, switched to 40% of the height when the height can
            // hold the width-based size; e.g. 1000x800 gives 400, then 320.
            glassSize =
                if (baseBitmap != null) (baseBitmap!!.width * 0.4).toInt() else 100
            if (baseBitmap != null && baseBitmap!!.height >= glassSize)
                glassSize = (baseBitmap!!.height * 0.4).toInt()
            invalidate()
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        // Only ERASE and RESTORE consume touches; other modes fall back to the default View
        // handling.
        when (currentMode) {
            EraseMode.ERASE, EraseMode.RESTORE -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startStroke(x, y)
                        invalidate()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        continueStroke(x, y)
                        invalidate()
                    }

                    MotionEvent.ACTION_UP -> {
                        endStroke()
                        commitPath(true, false)
                    }
                }
                // Reports true for every action except ACTION_UP.
                glassCallback?.invoke(event.action != MotionEvent.ACTION_UP)
                return true
            }
            else -> return super.onTouchEvent(event)
        }
    }

    fun setCurrentMode(mode: EraseMode) {
        // Affects only new strokes and the live stroke; stored operations keep the mode they were
        // recorded with.
        currentMode = mode
    }

    fun setShowGlassCallback(callback: (Boolean) -> Unit) {
        glassCallback = callback
    }

    companion object
}
