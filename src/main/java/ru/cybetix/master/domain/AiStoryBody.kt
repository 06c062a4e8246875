package ru.cybetix.master.domain

/**
 * Holds just the free intake text, with no repair id.
 */
data class AiStoryBody(val text: String)
