/*
 * Holds a bike's number, model and serial number, each optional and null by default.
 */
package ru.cybetix.master.domain

data class BikeInfo(
    val bikeNumber: String? = null,
    val bikeModel: String? = null,
    val serialNumber: String? = null,
)
