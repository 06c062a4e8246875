/*
 * Posts comment text against a repair's id and version.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.CommentBody
import ru.cybetix.master.domain.Repair

/** Добавляет комментарий к ремонту. */
suspend fun RepairApi.comment(repair: Repair, text: String) {
    // The response is closed at once because nothing is read from it.
    comment(repair.id, CommentBody(comment = text, expectedVersion = repair.version)).close()
}
