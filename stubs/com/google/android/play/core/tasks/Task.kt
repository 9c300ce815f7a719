// Stand-in for Play Core's task (com.google.android.play.core.tasks), which is not served here:
// a task that is already complete when it is made, so its listeners run at once.
package com.google.android.play.core.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val value: Any?) {
    val isSuccessful = true

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = value as T

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
