/*
 * Small record of a master; role and specialization use fixed default strings when they are not
 * passed.
 */
package ru.cybetix.master.domain

data class MasterLite(
    val id: String,
    val fullName: String,
    val role: String = "MASTER",
    val specialization: String = "UNIVERSAL",
)
