/*
 * Sends the accepted flag in an AiAcceptedBody for callId and closes the response unread.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiAcceptedBody

suspend fun aiAccepted(api: RepairApi, callId: String, accepted: Boolean) =
    api.aiAccepted(callId, AiAcceptedBody(accepted)).close()
