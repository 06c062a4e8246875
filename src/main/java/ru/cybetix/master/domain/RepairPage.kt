/*
 * Pairs one page of repairs with the pagination data describing it.
 */
package ru.cybetix.master.domain

data class RepairPage(
    val items: List<Repair>,
    val pagination: Pagination,
)
