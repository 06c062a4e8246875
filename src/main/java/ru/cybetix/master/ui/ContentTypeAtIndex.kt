/*
 * Turns an item-to-content-type function into one that takes a list index.
 */
package ru.cybetix.master.ui

internal class ContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
