/*
 * Renders the client's name and, when a phone number is present, a button that opens the phone
 * dialer with that number already filled in.
 */
package ru.cybetix.master.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.cybetix.master.domain.Repair

internal class DetailClientContent(private val repair: Repair, private val context: Context, private val vm: MasterViewModel) {
    @Composable
    fun ColumnScope.Content() {
        // A null or blank name falls back to placeholder text, so the name line is always shown.
        val customerName = repair.customerName.orEmpty().ifBlank {
            "Имя не указано"
        }

        // Null and blank numbers both become null, which hides the call button; for example, "  "
        // yields null.
        val customerPhone = repair.customerPhone.orEmpty().ifBlank {
            null
        }
        Text(customerName)
        customerPhone?.let {
            SecondaryButton(text = "Позвонить: $it", onClick = {
                // Without a dialer app the number is shown in a notice instead
                runCatching {
                    // ACTION_DIAL only fills in the number and does not place the call.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.fromParts("tel", it, null)
                        )
                    )
                }.onFailure {
                    vm.notify("Не найдено приложение для звонков. Телефон: $customerPhone")
                }
            }, modifier = Modifier.fillMaxWidth())
        }
    }
}
