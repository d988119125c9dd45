// Stand-in for Google Play services' Task: it holds a result that is already there.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    val isSuccessful = true

    /**
     * Calls the listener at once; Play services posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = also { listener.onComplete(it) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
