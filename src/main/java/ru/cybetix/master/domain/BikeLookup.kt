/*
 * Result of a bike lookup that, by default, is configured but not found, with no message, bike or
 * rental details.
 */
package ru.cybetix.master.domain

data class BikeLookup(
    val configured: Boolean = true,
    val found: Boolean = false,
    val message: String? = null,
    val bike: BikeInfo? = null,
    val rental: RentalInfo? = null,
)
