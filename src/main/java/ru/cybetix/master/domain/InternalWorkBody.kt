/*
 * Links a bike number and chosen price item IDs to one employee, with no defaults.
 */
package ru.cybetix.master.domain

data class InternalWorkBody(
  val bikeNumber: String,
  val priceItemIds: List<String>,
  val employeeId: String,
)
