/*
 * Encodes a bitmap as a JPEG at quality 95, either into a Pictures subfolder named after the app
 * and then queued for the media scanner, or into one cache file behind a FileProvider URI.
 * Failures come back as false or null rather than as exceptions.
 */
package com.welnotec.magnifier.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.welnotec.magnifier.R
import java.io.File
import java.io.FileOutputStream

// Display size and writing the captured still to the gallery or to a shareable file
object ImageUtils {
    fun getDisplaySize(activity: Activity): Point = activity.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    fun saveToGallery(context: Context, bitmap: Bitmap): Boolean = try {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        // Names stamped with the time in milliseconds keep successive saves from overwriting each
        // other.
        val file = writeJpeg(bitmap, File(folder, "IMG_${System.currentTimeMillis()}.jpg"))
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/jpeg"), null)
        true
    } catch (e: Exception) {
        false
    }

    // The file lies in cacheDir/images, the folder res/xml/file_paths.xml shares
    fun createShareUri(context: Context, bitmap: Bitmap): Uri? = try {
        // Every share rewrites the same file.
        FileProvider.getUriForFile(context, "com.welnotec.magnifier.provider", writeJpeg(bitmap, File(context.cacheDir, "images/share.jpg")))
    } catch (e: Exception) {
        null
    }

    private fun writeJpeg(bitmap: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        // check turns a false from compress into an exception, which the callers' catch reports
        // like an I/O failure.
        FileOutputStream(file).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        return file
    }
}
