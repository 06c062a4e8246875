/*
 * Phases of an app update, from idle and checking to ready or error.
 */
package ru.cybetix.master.updates

enum class UpdatePhase {
    IDLE,
    CHECKING,
    CURRENT,
    DOWNLOADING,
    PAUSED,
    VERIFYING,
    READY,
    ERROR,
}
