package ru.cybetix.master.data

/** Список фото ремонта. */
internal suspend fun RepairApi.fetchPhotos(id: String) = photos(id)
