/*
 * Returns null for every item, so all items share one content type.
 */
package ru.cybetix.master.ui

private object StaffHomeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
