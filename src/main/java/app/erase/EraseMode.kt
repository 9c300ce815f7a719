/*
 * Drawing modes for EraseView; only ERASE and RESTORE accept strokes.
 */
package app.erase

enum class EraseMode {
    NONE, ERASE, RESTORE, MAGIC, SELECT_ALL
}
