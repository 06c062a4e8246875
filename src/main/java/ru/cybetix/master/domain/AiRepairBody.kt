/*
 * Wraps a single repair id as a one-field value object.
 */
package ru.cybetix.master.domain

data class AiRepairBody(val repairId: String)
