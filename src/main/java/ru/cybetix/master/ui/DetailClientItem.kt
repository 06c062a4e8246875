/*
 * Puts the client block into a titled detail section as one lazy list item, passing the repair,
 * context and view model through unchanged.
 */
package ru.cybetix.master.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.cybetix.master.domain.Repair

internal class DetailClientItem(private val repair: Repair, private val context: Context, private val vm: MasterViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        DetailSection("Клиент") {
            with(DetailClientContent(repair, context, vm)) { Content() }
        }
    }
}
