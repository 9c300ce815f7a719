/*
 * Loads an image from a file path into a preview, runs segmentation on it to build a "magic"
 * bitmap, and turns that bitmap into an outlined border mask. Results reach observers through
 * LiveData fields, posted from background coroutines. initFromFile sets imagePath, which
 * launchMagicSelection reloads from later. The processing flag blocks a second selection and any
 * mode change until a result or failure clears it. Every coroutine is a child of one Job, which
 * onCleared cancels.
 */
package removebackground

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.SeekBar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.erase.EraseMode
import app.purchase.BitmapEffects
import app.purchase.BitmapResizer
import app.purchase.BitmapFileUtils
import app.purchase.DebugLog
import app.purchase.ImageLimits
import app.purchase.ShadowBitmapFactory
import app.purchase.toFileUri
import io.dorrolor.stickery.Models.EraseOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import processing.ImageProcessingContext
import segmentation.ImageSegmenter
import segmentation.SegmentationCallback

class RemoveBackgroundViewModel(application: Application) : AndroidViewModel(application) {

    val previewBitmap by lazy { MutableLiveData<Bitmap>() }
    val mode by lazy { MutableLiveData(EraseMode.NONE) }
    val processing by lazy { MutableLiveData(false) }

    private val magicBorderSetting by lazy { MutableLiveData(0 to true) }

    val loading by lazy { MutableLiveData(false) }
    /**
     * Holds the alpha mask of the outlined bitmap paired with the border width that made it; null
     * means no border is shown.
     */
    val magicBorder by lazy { MutableLiveData<Pair<Bitmap?, Int?>?>(null) }
    val eraseOperations = arrayListOf<EraseOperation>()

    /**
     * Set only by initFromFile; launchMagicSelection reads it when its coroutine runs, not when it
     * is called.
     */
    var imagePath = ""
        private set
    val magicBitmap by lazy { MutableLiveData<Bitmap?>(null) }

    /**
     * Reads mode.value, which lags behind a postValue from onModeClicked until the main thread
     * delivers it.
     */
    val isMagicMode get() = mode.value == EraseMode.MAGIC

    private val job = Job()
    /**
     * The scope has no dispatcher of its own, so a launch without one runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(job)

    fun initFromFile(context: Context, path: String) {
        imagePath = path
        scope.launch(Dispatchers.Default) {
            previewBitmap.postValue(BitmapFileUtils.loadScaledBitmap(context, imagePath.toFileUri()))
        }
    }

    fun launchMagicSelection(context: Context, processImageContext: ImageProcessingContext?, inferenceThread: ExecutorCoroutineDispatcher) {

        // The flag is read and set on the calling thread (the main thread), so a second call made
        // before the first selection finishes sees it.
        if (processing.value == true) {
            DebugLog.logFrom(this, "NOT running magic selection, already in progress...")
            return
        }

        DebugLog.logFrom(this, "Launching magic selection")
        processing.value = true
        this.scope.launch(inferenceThread) {
            try {
                val inBitmap = BitmapFileUtils.loadScaledBitmap(context, imagePath.toFileUri())
                val targetSize = BitmapResizer.calculateResizedSize(inBitmap, ImageLimits.maxSize(context))
                val scaledInBitmap = Bitmap.createScaledBitmap(inBitmap, targetSize.width, targetSize.height, true)
                val segmentationCallback = object : SegmentationCallback {
                    override fun onSuccess(result: Bitmap) {
                        // Composes the shadow in a new coroutine so the callback's thread returns
                        // at once. Both input bitmaps are recycled only after createShadowBitmap
                        // has read scaledInBitmap, and processing is cleared last.
                        this@RemoveBackgroundViewModel.scope.launch {
                            magicBitmap.postValue(ShadowBitmapFactory.createShadowBitmap(result, scaledInBitmap))
                            inBitmap.recycle()
                            scaledInBitmap.recycle()
                            processing.postValue(false)
                        }
                    }

                    override fun onFailure(e: Exception) {
                        magicBitmap.postValue(null)
                        processing.postValue(false)
                        inBitmap.recycle()
                        scaledInBitmap.recycle()
                    }
                }
                ImageSegmenter
                    .process(
                        scaledInBitmap,
                        false,
                        segmentationCallback
                    )
            } catch (e: Exception) {
                e.printStackTrace()
                magicBitmap.postValue(null)
                processing.postValue(false)
            }
        }
    }

    fun magicSizeChanged(seekBar: SeekBar, progress: Int) {
        // Maps seek bar progress to an even outline width: progress 0 gives 4, and progress 5
        // gives 14.
        val border = (progress + 2) * 2
        DebugLog.logFrom(this, "magic border : $border")
        scope.launch(Dispatchers.Default) {
            // Reads the current magic bitmap off the main thread; if there is none yet, nothing is
            // posted.
            magicBitmap.value?.let { magic ->
                val out = BitmapEffects.createEmptyCopy(magic)
                val canvas = Canvas(out)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                val magicAlpha = magic.extractAlpha()
                val magicWithBorder = BitmapEffects.addOutline(magicAlpha, border.toFloat())
                // The outlined bitmap is border larger on each side, so it is drawn border up and to
                // the left to stay in register: border 4 lands at (-4, -4).
                canvas.drawBitmap(magicWithBorder, -border.toFloat(), -border.toFloat(), paint)
                magicBorder.postValue(out.extractAlpha() to border)
            }
        }
    }

    fun clearMagicBorder() {
        // Uses postValue so it can be called from any thread.
        magicBorder.postValue(null)
    }

    override fun onCleared() {
        job.cancel()
    }

    fun onModeClicked(clickedMode: EraseMode) {
        DebugLog.logFrom(this, "${clickedMode.name} onClick")
        // Mode clicks are ignored while a selection is running.
        if (processing.value != true) {
            mode.postValue(clickedMode)
        }
    }
}
