/*
 * Builds the bottom navigation items from the current MasterState and routes each tap to
 * MasterViewModel.tab with that item's numeric tab id. The state is read through a Compose State,
 * so a change to authentication, staff, tab or detailId recomposes the bar. The scanning and
 * canNavigate values are fixed constructor values, so this instance never sees them change.
 * Selection is derived from the id each time rather than stored here, so the view model remains
 * the only owner of the current tab.
 */
package ru.cybetix.master.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Bottom navigation of [MasterApp]; shown only when authenticated, not scanning
 * and no detail screen is open.
 */
internal class MasterAppBottomBar(
        private val scanning: Boolean,
        private val stateDelegate: State<MasterState>,
        private val vm: MasterViewModel,
        private val canNavigate: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Each condition reads stateDelegate.value again, so a state change between frames is
        // picked up on the next recomposition.
        if (
            stateDelegate.value.authenticated &&
                !scanning &&
                stateDelegate.value.detailId == null
        ) {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                // Staff get an extra "new repair" tab (id 5).
                val items =
                    if (stateDelegate.value.staff) {
                        // List order is display order and is not the tab id, so the staff-only id
                        // 5 sits third, between ids 1 and 2.
                        listOf(
                            Triple(0, "\u0413\u043b\u0430\u0432\u043d\u0430\u044f", Icons.Outlined.Home),
                            Triple(1, "\u0420\u0435\u043c\u043e\u043d\u0442\u044b", Icons.Outlined.Build),
                            Triple(5, "\u041d\u043e\u0432\u044b\u0439", Icons.Outlined.Add),
                            Triple(2, "\u0421\u043a\u0430\u043d\u0435\u0440", AppIcons.qr),
                            Triple(3, "\u041f\u0440\u043e\u0444\u0438\u043b\u044c", Icons.Outlined.Person),
                        )
                    } else {
                        // Without id 5, positions and ids line up only for the first two items:
                        // the item in position 2 has id 2 and the item in position 3 has id 3.
                        listOf(
                            Triple(0, "\u0413\u043b\u0430\u0432\u043d\u0430\u044f", Icons.Outlined.Home),
                            Triple(1, "\u0420\u0435\u043c\u043e\u043d\u0442\u044b", Icons.Outlined.Build),
                            Triple(2, "\u0421\u043a\u0430\u043d\u0435\u0440", AppIcons.qr),
                            Triple(3, "\u041f\u0440\u043e\u0444\u0438\u043b\u044c", Icons.Outlined.Person),
                        )
                    }
                // Each Triple destructures into the tab id, the label and the icon. An item is
                // highlighted only when the state tab equals its id, so tabs 4, 6, 7 and 8 leave
                // every item unselected.
                items.forEach { (i, label, icon) ->
                    val selected = stateDelegate.value.tab == i
                    // The click sends the id, not the list position. The staff "new" item, at
                    // position 2, calls vm.tab(5). Its test tag is "nav-5" whichever role is
                    // signed in. The icon has no content description, and canNavigate disables
                    // every item together.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { vm.tab(i) },
                        icon = { Icon(icon, null) },
                        // stable selector for UI tests
                        modifier = Modifier.testTag("nav-$i"),
                        enabled = canNavigate,
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}
