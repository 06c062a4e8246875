/*
 * Immutable state snapshot where every field defaults to false, null or empty, so SecurityState()
 * gives an all-off state.
 */
package ru.cybetix.master.security

data class SecurityState(
    val enabled: Boolean = false,
    val locked: Boolean = false,
    val pin: Boolean = false,
    val busy: Boolean = false,
    val offer: Boolean = false,
    val message: String? = null,
    val deviceName: String? = null,
    val devices: List<TrustedDevice> = emptyList(),
    val managing: Boolean = false,
)
