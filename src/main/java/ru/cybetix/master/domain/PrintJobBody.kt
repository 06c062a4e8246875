/*
 * Carries a repair id, an agent id and a request key together.
 */
package ru.cybetix.master.domain

data class PrintJobBody(
    val repairId: String,
    val agentId: String,
    val requestKey: String,
)
