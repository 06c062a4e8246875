/*
 * Shows the RentProg check for the bike number entered on the new-repair form, and what that check
 * found. The branches are tried in order: a progress bar while state.operation is "lookup", then
 * any lookup error, then a check button while no result exists, then a not-found message. Only
 * after those comes a card whose colour and content depend on the rented flag the caller passes
 * in.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.cybetix.master.domain.BikeLookup

@Composable
internal fun LazyItemScope.NewRepairLookupItem(
    state: MasterState,
    lookup: BikeLookup?,
    vm: MasterViewModel,
    number: MutableState<String>,
    rented: Boolean,
): Unit {
    when {
        state.operation == "lookup" -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.lookupError != null -> Text(state.lookupError, color = MaterialTheme.colorScheme.error)
        // The button reads number.value at click time, and it stays disabled while state.busy is
        // true or the number is blank.
        lookup == null -> SecondaryButton(
            "Проверить в RentProg",
            { vm.lookupBike(number.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && number.value.isNotBlank(),
            icon = Icons.Outlined.Search,
        )
        // A lookup that is unconfigured or found nothing shows its own message, falling back to a
        // fixed not-found text when message is null.
        !lookup.configured || !lookup.found -> Text(
            lookup.message ?: "Велосипед не найден в RentProg",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        else -> if (rented) Surface(shape = MaterialTheme.shapes.medium, color = RepairColors.greenBackground) {
            NewRepairLookupContent(lookup)
        } else Surface(shape = MaterialTheme.shapes.medium, color = RepairColors.blueBackground) {
            BikeNotRentedContent()
        }
    }
}

/** The bike is out on an active rental: who rented it. */
@Composable
private fun NewRepairLookupContent(lookup: BikeLookup) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Велосипед сейчас в аренде", color = RepairColors.green, style = MaterialTheme.typography.titleSmall)
        // A missing rental, name or phone drops that line, so the card may show only its heading.
        lookup.rental?.customerName?.let { Text("Клиент: $it") }
        lookup.rental?.customerPhone?.let { Text("Телефон: $it") }
    }
}

@Composable
private fun BikeNotRentedContent() {
    Text(
        "Велосипед найден, активной аренды нет",
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        color = RepairColors.blue,
    )
}
