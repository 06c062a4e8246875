/*
 * Returns the content type the given function assigns to items[index], which must be in range.
 */
package ru.cybetix.master.ui

internal fun <T> internalWorkItemContentType(contentType: (T) -> Any?, items: List<T>, index: Int): Any? =
    contentType(items[index])
