/*
 * Turns the picture behind a content Uri into JPEG bytes of at most 1.5 MiB. It reads the
 * dimensions, decodes a bitmap downscaled by a power of two, rotates or mirrors it to match the
 * EXIF orientation, then compresses it again at falling quality. The Uri is opened three times
 * because each read consumes its stream. All of this runs on the IO dispatcher, and both bitmaps
 * are recycled even when a step throws.
 */
package ru.cybetix.master.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoEncoder {
    private const val MaxBytes = 1_572_864
    private const val MaxSide = 1_600

    suspend fun encode(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. A missing
        // stream or an unreadable image leaves them non-positive, which the require below rejects.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Не удалось прочитать изображение" }
        // Downscale by powers of two until the longest side fits.
        var sample = 1
        // With integer division, a 4000x3000 image gives 4000 and then 2000, both above 1600, and
        // then 1000, which fits, so sample ends at 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MaxSide) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Не удалось обработать фото")
        val orientation = resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.setRotate(180f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
        }
        // With no orientation the matrix stays identity, and createBitmap may hand back decoded
        // itself, which is why the cleanup compares references before recycling.
        val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        try {
            // Lower the JPEG quality step by step until the result fits the size limit.
            var quality = 85
            var bytes: ByteArray
            do {
                val output = ByteArrayOutputStream()
                rotated.compress(Bitmap.CompressFormat.JPEG, quality, output)
                bytes = output.toByteArray()
                quality -= 10
            } while (bytes.size > MaxBytes && quality >= 35)
            require(bytes.size <= MaxBytes) { "Фото слишком большое. Выберите другое изображение." }
            bytes
        } finally {
            if (rotated !== decoded) rotated.recycle()
            decoded.recycle()
        }
    }
}
