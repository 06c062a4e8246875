package ru.cybetix.master.data

/** Сырые байты фото; тело ответа закрывается после чтения. */
internal suspend fun RepairApi.fetchPhoto(id: String, photoId: String): ByteArray =
    photo(id, photoId).use { it.bytes() }
