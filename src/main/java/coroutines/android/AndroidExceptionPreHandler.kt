/*
 * Forwards coroutine exceptions to the thread's uncaught-exception pre-handler, but only on
 * Android 8.0 and 8.1. The pre-handler is obtained through a static Thread method that is found by
 * reflection. The lookup result is cached in a volatile field, so later exceptions skip
 * reflection.
 */
package coroutines.android

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class AndroidExceptionPreHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    // Holds `this` until the lookup has run, then the found method or null
    @Volatile
    private var _preHandler: Any? = this

    /**
     * Returns the cached result once the `this` sentinel has been replaced. Otherwise it looks up
     * getUncaughtExceptionPreHandler and stores the Method, or null when the method is absent or
     * not public static, so a failed lookup is not retried.
     */
    private fun getPreHandlerMethod(): Method? {
        val preHandler = _preHandler
        if (preHandler !== this) {
            return preHandler as Method?
        }
        val method: Method? = try {
            val declaredMethod = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            if (!(Modifier.isPublic(declaredMethod.modifiers) && Modifier.isStatic(declaredMethod.modifiers))) {
                null
            }
            else {
                declaredMethod
            }
        }
        catch (e: Throwable) {
            null
        }
        _preHandler = method
        return method
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only API 26 and 27 take this path; O is inclusive and P is exclusive.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val method = getPreHandlerMethod()
            // The method is static, so it is invoked with a null receiver. Nothing happens when
            // the method or the returned object is null, or when the object is not an
            // UncaughtExceptionHandler.
            val preHandler: Any? = method?.invoke(null)
            if (preHandler is Thread.UncaughtExceptionHandler) {
                preHandler.uncaughtException(Thread.currentThread(), exception)
            }
        }
    }
}
