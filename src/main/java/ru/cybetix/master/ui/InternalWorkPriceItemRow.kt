/*
 * Draws one lazy-list row for the price item at index: a checkbox, then the item's name and code.
 * The chosen set lives in chosenState as a comma-joined id string, and ids is that value already
 * split, passed in by the caller. A toggle rebuilds the string from ids, so ids must match
 * chosenState's current value. The checkbox is disabled while state.busy is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ru.cybetix.master.domain.PriceItem

// One price item row: the checkbox toggles the item's id in the chosen list.
@Composable
internal fun LazyItemScope.InternalWorkPriceItemRow(
    items: List<PriceItem>,
    index: Int,
    ids: List<String>,
    chosenState: MutableState<String>,
    state: MasterState,
) {
    var chosen by chosenState
    val item = items[index]
    val checked = ids.contains(item.id)
    androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // A toggle copies ids into an insertion-ordered set, so duplicates
                            // collapse. For example, with ids [a, b], unchecking b gives "a" and
                            // checking c gives "a,b,c".
                            Checkbox(
                                checked = checked,
                                onCheckedChange = {
                                    val next = ids.toMutableSet()
                                    if (checked) next.remove(item.id) else next.add(item.id)
                                    chosen = next.joinToString(",")
                                },
                                enabled = !state.busy,
                            )
                            // A null code leaves the text ending in the separator, as in "Wash ·
                            // ".
                            Text(
                                text = "" + item.name + " · " + (item.code ?: ""),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
}
