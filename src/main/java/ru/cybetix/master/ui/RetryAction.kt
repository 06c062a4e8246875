/*
 * Wraps the view model's retry call as a no-argument function value.
 */
package ru.cybetix.master.ui

private class RetryAction(private val receiver: MasterViewModel) : () -> Unit {
    override fun invoke() {
        receiver.retry()
    }
}
