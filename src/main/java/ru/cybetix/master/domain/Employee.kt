/*
 * Describes an employee with one main Branch and a branch list, empty by default.
 */
package ru.cybetix.master.domain

data class Employee(
  val id: String,
  val fullName: String,
  val role: String,
  val specialization: String,
  val branch: Branch,
  val branches: List<Branch> = emptyList(),
)
