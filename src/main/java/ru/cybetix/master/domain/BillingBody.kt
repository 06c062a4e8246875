/*
 * Wraps a single billing string in one named field.
 */
package ru.cybetix.master.domain

data class BillingBody(val billing: String)
