/*
 * Records a previous repair by number, with a nullable issue time and a warranty flag that
 * defaults to false.
 */
package ru.cybetix.master.domain

data class InsightPrevious(
  val id: String,
  val repairNumber: Int,
  val issuedAt: String? = null,
  val underWarranty: Boolean = false,
)
