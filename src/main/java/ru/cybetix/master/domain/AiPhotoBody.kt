/*
 * Pairs a repair id with a photo id, naming one photo of one repair.
 */
package ru.cybetix.master.domain

data class AiPhotoBody(val repairId: String, val photoId: String)
