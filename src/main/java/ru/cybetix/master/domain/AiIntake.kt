package ru.cybetix.master.domain

import ru.cybetix.master.domain.AiIntake
import ru.cybetix.master.domain.AiStoryBody

/**
 * Intake takes only free text, so no repair id is sent.
 */
suspend fun RepairApi.aiIntake(text: String): AiIntake =
    aiIntake(AiStoryBody(text))
