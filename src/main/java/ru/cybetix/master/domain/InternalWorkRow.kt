/*
 * Lists one internal work entry: quantity defaults to 1.0, total price to 0.0, and the MasterLite
 * to null.
 */
package ru.cybetix.master.domain

data class InternalWorkRow(
  val id: String,
  val bikeNumber: String,
  val name: String,
  val quantity: Double = 1.0,
  val totalPrice: Double = 0.0,
  val createdAt: String,
  val master: MasterLite? = null,
)
