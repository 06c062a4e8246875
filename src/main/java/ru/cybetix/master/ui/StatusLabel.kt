/*
 * Shows the readable label for a status code; a code with no entry in statusLabels is shown
 * unchanged.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.cybetix.master.domain.statusLabels

@Composable
internal fun RowScope.StatusLabel(code: String) = Text(statusLabels[code] ?: code)
