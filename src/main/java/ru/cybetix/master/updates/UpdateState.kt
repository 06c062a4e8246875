package ru.cybetix.master.updates

/**
 * What the update card shows: the phase, the release it concerns, download progress in percent and
 * an optional message that replaces the phase's own hint. showPrompt is cleared by "later".
 */
data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: AppRelease? = null,
    val progress: Int = 0,
    val message: String? = null,
    val showPrompt: Boolean = true,
)
