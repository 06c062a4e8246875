/*
 * Wraps a repair id and a kind into one request body and returns the reply as text, defaulting to
 * empty, with an optional call id.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiClientMessage
import ru.cybetix.master.domain.AiClientMessageBody

/** Текст сообщения клиенту от AI. */
data class AiClientMessage(val callId: String? = null, val text: String = "")

/**
 * The kind is forwarded as-is and is never checked here.
 */
suspend fun RepairApi.aiClientMessage(repairId: String, kind: String): AiClientMessage =
    aiClientMessage(AiClientMessageBody(repairId, kind))
