/*
 * Holds a single accepted flag as an immutable value with generated equals and copy.
 */
package ru.cybetix.master.domain

data class AiAcceptedBody(val accepted: Boolean)
