/*
 * Bundles one notification page with its unread count and push flag.
 */
package ru.cybetix.master.domain

data class NotificationPage(
    val items: List<MasterNotification>,
    val unread: Int,
    val pushEnabled: Boolean,
    val pagination: Pagination,
)
