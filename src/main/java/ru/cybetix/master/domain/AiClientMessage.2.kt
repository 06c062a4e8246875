package ru.cybetix.master.domain

/** Текст сообщения клиенту от AI. */
data class AiClientMessage(val callId: String? = null, val text: String = "")
