/*
 * Builds the main-thread dispatcher once, when the object initialises, from a Handler on the main
 * Looper. createMainHandler tries to produce an asynchronous Handler, whose messages are not held
 * back by sync barriers. It picks a reflective route by API level and falls back to a plain
 * Handler.
 */
package coroutines.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

internal object MainDispatcherLoader {
    @JvmField
    val mainDispatcher: AndroidDispatcherBase? =
        try {
            // Any Throwable raised while building the handler or the context leaves mainDispatcher
            // null instead of failing class initialisation.
            HandlerContext(createMainHandler(Looper.getMainLooper(), true))
        }
        catch (e: Throwable) {
            null
        }

    @JvmStatic
    @Suppress("deprecation")
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28+ the static Handler.createAsync is called reflectively with a null
                // receiver.
                val createMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return createMethod(null, looper) as Handler
            }
            else {
                try {
                    // On API 16–27 the hidden three-argument constructor is used with async =
                    // true. If it is missing, the NoSuchMethodException is swallowed and execution
                    // falls through to the plain Handler; other exceptions propagate.
                    val constructor: Constructor<Handler> = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType!!)
                    return constructor.newInstance(looper, null, true)
                }
                catch (e: NoSuchMethodException) {
                }
            }
        }
        // This synchronous Handler is returned when async is false, when the API is below 16, or
        // when the async constructor is missing.
        return Handler(looper)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
