/*
 * Returns the key the given function assigns to items[index], which is never null.
 */
package ru.cybetix.master.ui

internal fun <T> internalWorkItemKey(key: (T) -> Any, items: List<T>, index: Int): Any = key(items[index])
