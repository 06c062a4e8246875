/*
 * A key function that ignores its item and always returns null.
 */
package ru.cybetix.master.ui

private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
