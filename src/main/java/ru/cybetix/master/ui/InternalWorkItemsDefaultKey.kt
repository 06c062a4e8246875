/*
 * Key function that gives null for any item it is passed.
 */
package ru.cybetix.master.ui

private object InternalWorkItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
