/*
 * Click handler that selects one master by writing that person's id into masterState through
 * setMaster.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.MutableState
import ru.cybetix.master.domain.MasterLite

private class SelectMasterAction(
    private val person: MasterLite,
    private val masterState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setMaster(masterState, person.id)
    }
}
