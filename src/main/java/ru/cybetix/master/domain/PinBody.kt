/*
 * Wraps a single PIN string in its own type.
 */
package ru.cybetix.master.domain

data class PinBody(val pin: String)
