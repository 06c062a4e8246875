/*
 * Content-type function that gives every item the same null type.
 */
package ru.cybetix.master.ui

internal object RepairsNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
