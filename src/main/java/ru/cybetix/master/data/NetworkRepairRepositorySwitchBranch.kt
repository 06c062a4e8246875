/*
 * Requests a branch switch, sending the id in a one-entry map under branchId.
 */
package ru.cybetix.master.data

suspend fun RepairApi.switchBranch(id: String) {
    branch(mapOf("branchId" to id)).close()
}
