/*
 * Adapts a per-item content-type function to an index-based (Int) -> Any? form.
 */
package ru.cybetix.master.ui

internal class RepairsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<String, Any>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
