/*
 * Requests work suggestions for one repair, identified only by its id.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiRepairBody
import ru.cybetix.master.domain.AiWorkSuggestion

/**
 * AiRepairBody carries just the id.
 */
suspend fun RepairApi.aiSuggestWork(repairId: String): AiWorkSuggestion =
    aiSuggestWork(AiRepairBody(repairId))
