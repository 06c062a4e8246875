/*
 * Pairs a repair id with free text; both are non-null strings, and an empty text is accepted.
 */
package ru.cybetix.master.domain

data class AiDictationBody(val repairId: String, val text: String)
