package ru.cybetix.master.domain

import ru.cybetix.master.domain.AiRepairBody
import ru.cybetix.master.domain.AiTips

/**
 * Uses the same single-id body as work suggestions, built per call.
 */
suspend fun RepairApi.aiTips(repairId: String): AiTips =
    aiTips(AiRepairBody(repairId))
