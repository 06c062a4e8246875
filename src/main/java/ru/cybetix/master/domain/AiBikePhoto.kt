package ru.cybetix.master.domain

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiBikePhoto

/** Распознанные с фото номер и модель. */
data class AiBikePhoto(val bikeNumber: String? = null, val bikeModel: String? = null)

/** Uploads a JPEG of the bike as the multipart form field "file". */
suspend fun aiBikePhoto(api: RepairApi, jpeg: ByteArray): AiBikePhoto =
    api.aiBikePhoto(
        MultipartBody.Part.createFormData("file", "bike.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())),
    )
