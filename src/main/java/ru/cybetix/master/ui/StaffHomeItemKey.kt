/*
 * Turns an index into key(items[index]), so keys follow the items rather than their positions.
 */
package ru.cybetix.master.ui

private class StaffHomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
