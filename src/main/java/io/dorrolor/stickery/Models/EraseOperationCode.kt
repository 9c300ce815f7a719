package io.dorrolor.stickery.Models

/**
 * Kind of an erase operation; ENDING marks a finished stroke.
 */
enum class EraseOperationCode {
    ENDING
}
