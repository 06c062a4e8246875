/*
 * Draws one lazy-list row for the master at index: a radio button followed by the master's full
 * name. The selection is held in masterState as the chosen master's id. A click writes this row's
 * id into masterState, and any row whose id matches shows as selected. The radio button is
 * disabled while state.busy is true.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ru.cybetix.master.domain.MasterLite

// One master row: the radio button selects this master.
@Composable
internal fun LazyItemScope.InternalWorkMasterRow(
    items: List<MasterLite>,
    index: Int,
    masterState: MutableState<String>,
    state: MasterState,
) {
    // Delegating to the MutableState means reads recompose this row on change, and writes reach
    // every row that shares the state.
    var masterId by masterState
    val master = items[index]
    androidx.compose.foundation.layout.Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            ) {
                                // Selection is an equality check against one stored id. Clicking a
                                // row that is already selected writes the same id again, so it
                                // cannot deselect.
                                RadioButton(
                                    selected = masterId == master.id,
                                    onClick = { masterId = master.id },
                                    enabled = !state.busy,
                                )
                                Text(
                                    text = master.fullName,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
}
