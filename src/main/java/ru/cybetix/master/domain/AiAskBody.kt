/*
 * Wraps one non-null question string in an immutable value; nothing here checks its contents.
 */
package ru.cybetix.master.domain

data class AiAskBody(val question: String)
