package io.dorrolor.stickery.Views.ClayView.view

/**
 * Told by ClayView when its outline becomes a closed shape and when that shape goes away.
 */
interface ClayListener {
    fun onShapeReady()
    fun onShapeCleared()
}
