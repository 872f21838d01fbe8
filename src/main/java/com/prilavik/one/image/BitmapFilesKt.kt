/*
 * Stores a bitmap as a full-quality JPEG in a private app directory and returns its path; the
 * companion function decodes a bitmap back from such a path.
 */
package com.prilavik.one.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.prilavik.one.utils.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Every call overwrites the same fixed file, and the path is returned even when writing failed.
 */
fun saveBitmapToTempFile(bitmap: Bitmap, context: Context): String {
    val imageDirectory = context.getDir("image_transport", Context.MODE_PRIVATE)
    val imagePath = File(imageDirectory, "temp_img")

    try {
        FileOutputStream(imagePath).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
    } catch (e: IOException) {
        AppLog.error("There was an error accessing the temp file.")
    }
    return imagePath.toString()
}

fun loadBitmapFromFile(path: String): Bitmap? {
    try {
        return BitmapFactory.decodeFile(path)
    } catch (e: IOException) {
        AppLog.error("There was an error loading the file from: $path")
        return null
    }
}
