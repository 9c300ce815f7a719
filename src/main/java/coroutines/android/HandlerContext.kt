/*
 * A coroutine dispatcher backed by an Android Handler. Dispatch posts blocks to the handler's
 * queue, and delays post a resume runnable that is withdrawn on cancellation. The immediate
 * instance shares the same handler.
 */
package coroutines.android

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Runs coroutines on the thread of [handler]'s looper. The immediate variant skips the post when
 * the caller is already on that thread.
 */
@OptIn(InternalCoroutinesApi::class)
internal class HandlerContext(private val handler: Handler, private val invokeImmediately: Boolean = false) : AndroidDispatcherBase() {
    /**
     * Lazy, so the immediate twin is built once, on first use; an instance that is already
     * immediate returns itself instead of nesting another.
     */
    override val immediate: MainCoroutineDispatcher by lazy { if (invokeImmediately) this else HandlerContext(handler, true) }

    /**
     * A non-immediate context always dispatches; the immediate one runs in place when the caller's
     * looper is the handler's looper.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit) }
        handler.postDelayed(block, timeMillis)
        // Removing the same runnable keeps a cancelled delay from resuming its continuation later.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
