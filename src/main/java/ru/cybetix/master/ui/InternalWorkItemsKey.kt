/*
 * Turns a per-item key function into an index-based lookup into items.
 */
package ru.cybetix.master.ui

private class InternalWorkItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
