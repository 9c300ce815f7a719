/*
 * Logs text at debug level, tagged with the caller's runtime simple class name.
 */
package app.purchase

import android.annotation.SuppressLint
import android.util.Log

object DebugLog{

    @SuppressLint("LogNotTimber")
    fun logFrom(caller: Any, text: String){
        Log.d(caller::class.java.simpleName, text)
    }
}
