/*
 * Wraps the view model's acceptSelected call as a no-argument function value.
 */
package ru.cybetix.master.ui

internal class AcceptSelectedRef(private val receiver: MasterViewModel) : () -> Unit {
    override fun invoke() = receiver.acceptSelected()
}
