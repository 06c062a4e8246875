/*
 * Uploads a repair's JPEG as multipart form data, optionally with a plain-text kind part.
 */
package ru.cybetix.master.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun RepairApi.upload(
    id: String,
    jpeg: ByteArray,
    kind: String?,
) {
    // The bytes go in form field file, named repair.jpg and typed image/jpeg.
    val part = MultipartBody.Part.createFormData(
        "file",
        "repair.jpg",
        jpeg.toRequestBody("image/jpeg".toMediaType()),
    )
    // When kind is null, upload receives null instead of a text part.
    val kindPart: RequestBody? = kind?.toRequestBody("text/plain".toMediaType())
    upload(id, part, kindPart).close()
}
