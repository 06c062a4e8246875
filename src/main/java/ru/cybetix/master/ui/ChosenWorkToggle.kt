/*
 * Click handler that toggles one price item in the chosen-work selection: it removes the item's id
 * when on is true and otherwise appends it.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.MutableState
import ru.cybetix.master.domain.PriceItem

private class ChosenWorkToggle(
    private val on: Boolean,
    private val ids: List<String>,
    private val work: PriceItem,
    private val chosenState: MutableState<String>,
) : (Boolean) -> Unit {
    /**
     * The checked argument is ignored, so the direction comes only from on, which is fixed when
     * the toggle is built.
     */
    override fun invoke(checked: Boolean) {
        // Chosen ids are kept as a comma-separated string
        setChosen(
            chosenState,
            (if (on) ids - work.id else ids + work.id).joinToString(","),
        )
    }
}
