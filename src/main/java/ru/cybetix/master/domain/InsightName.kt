/*
 * Pairs a name with a count that starts at zero when omitted.
 */
package ru.cybetix.master.domain

data class InsightName(val name: String, val count: Int = 0)
