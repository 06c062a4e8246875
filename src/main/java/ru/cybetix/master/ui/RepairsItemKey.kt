/*
 * Turns an index into a key by applying key to that whole pair.
 */
package ru.cybetix.master.ui

internal class RepairsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Pair<String, Any>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
