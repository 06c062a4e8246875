/*
 * Rental state that by default is inactive, with no customer or time details.
 */
package ru.cybetix.master.domain

data class RentalInfo(
    val active: Boolean = false,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
)
