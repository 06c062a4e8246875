package ru.cybetix.master.domain

/** Распознанные с фото номер и модель. */
data class AiBikePhoto(val bikeNumber: String? = null, val bikeModel: String? = null)
