/*
 * Pairs a repair id with a kind string; neither value is checked or restricted here.
 */
package ru.cybetix.master.domain

data class AiClientMessageBody(val repairId: String, val kind: String)
