package com.velriro.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The longest side a picked image is decoded at for cropping: enough for a full-screen background. */
private const val CROP_MAX_SIDE = 2048

/**
 * Decodes the picked image at [uri] for the crop dialog, scaled down by a power of two so its longest side is at
 * most [CROP_MAX_SIDE]; null when it cannot be read.
 */
suspend fun loadBitmapForCrop(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > CROP_MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
}

/**
 * Writes [bitmap] as JPEG to filesDir/[fileName], replacing an earlier file, and returns its absolute path; null
 * when writing fails. The caller still owns (and recycles) the bitmap.
 */
fun saveBitmapAsJpeg(context: Context, bitmap: Bitmap, fileName: String): String? = runCatching {
    val file = File(context.filesDir, fileName)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    file.absolutePath
}.getOrNull()
