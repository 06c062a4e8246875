/*
 * A content-type function that returns null for any input.
 */
package ru.cybetix.master.ui

object DashboardItemsNoContentType : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
