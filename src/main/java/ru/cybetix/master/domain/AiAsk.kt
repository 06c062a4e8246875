/*
 * Unlike the calls above, this returns the AiAnswer from aiAsk instead of closing a response body.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiAnswer
import ru.cybetix.master.domain.AiAskBody

suspend fun aiAsk(api: RepairApi, question: String): AiAnswer =
    api.aiAsk(AiAskBody(question))
