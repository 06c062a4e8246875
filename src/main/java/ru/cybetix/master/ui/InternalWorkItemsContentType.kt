/*
 * Turns a per-item contentType function into an index-based one by looking the item up in items.
 */
package ru.cybetix.master.ui

private class InternalWorkItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
