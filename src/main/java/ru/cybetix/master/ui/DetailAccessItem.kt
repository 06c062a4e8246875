/*
 * Shows the given text as one lazy list item, inside a detail section headed for repair access.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DetailAccessItem(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        DetailSection("Доступ к ремонту") {
            DetailAccessContent(text)
        }
    }
}
