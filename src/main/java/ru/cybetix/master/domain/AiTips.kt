/*
 * Fetches hints for a repair: checks to run and common faults, each an empty list by default.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiRepairBody
import ru.cybetix.master.domain.AiTips

/**
 * Подсказки мастеру: проверки и типичные неисправности.
 */
data class AiTips(
    val callId: String? = null,
    val checks: List<String> = emptyList(),
    val commonFaults: List<String> = emptyList(),
)

/**
 * Uses the same id-only AiRepairBody as aiSuggestWork.
 */
suspend fun RepairApi.aiTips(repairId: String): AiTips =
    aiTips(AiRepairBody(repairId))
