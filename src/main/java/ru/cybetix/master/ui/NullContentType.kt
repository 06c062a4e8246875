/*
 * Content-type function that ignores its item and returns null for every input.
 */
package ru.cybetix.master.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
