/*
 * Maps a list index to a key by applying the key function to the item at that index.
 */
package ru.cybetix.master.ui

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
