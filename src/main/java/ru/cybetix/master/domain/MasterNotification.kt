/*
 * Notification linked to a repair by repairId; readAt is its only nullable field.
 */
package ru.cybetix.master.domain

data class MasterNotification(
    val id: String,
    val repairId: String,
    val title: String,
    val body: String,
    val kind: String,
    val createdAt: String,
    val readAt: String?,
)
