package io.dorrolor.stickery.Models

import android.graphics.Path

import app.erase.EraseMode

/**
 * One committed stroke of the erase view: its mode, path, kind and brush width.
 */
class EraseOperation(val mode: EraseMode, val path: Path, val code: EraseOperationCode, val paintStroke: Float)
