package ru.cybetix.master.domain

import ru.cybetix.master.domain.AiClientMessage
import ru.cybetix.master.domain.AiClientMessageBody

/**
 * Wraps the repair id and message kind into the request body.
 */
suspend fun RepairApi.aiClientMessage(repairId: String, kind: String): AiClientMessage =
    aiClientMessage(AiClientMessageBody(repairId, kind))
