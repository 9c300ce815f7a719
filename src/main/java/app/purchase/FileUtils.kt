/*
 * Extensions turning a path string into a file Uri or created directories.
 */
package app.purchase

import android.net.Uri

import java.io.File

fun String.toFileUri(): Uri{
    return Uri.fromFile(File(this))
}

fun String.createDirectories(): Boolean{
    return File(this).mkdirs()
}
