package ru.cybetix.master.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Material theme built on [RepairColors]; follows the system dark setting and flips
 * RepairColors.dark with it, so direct colour reads match the scheme.
 */
@Composable
fun RepairTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // RepairColors.dark is set before any RepairColors value is read below, so the scheme takes
    // the colours of the current mode. The flag is written only when the mode has changed.
    if (RepairColors.dark != dark) RepairColors.dark = dark
    // Only the listed roles are overridden. Every other role keeps the Material default for the
    // chosen light or dark scheme.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = RepairColors.orange,
        onPrimary = Color.White,
        primaryContainer = RepairColors.orangeSoft,
        onPrimaryContainer = RepairColors.ink,
        secondary = RepairColors.navy,
        onSecondary = Color.White,
        secondaryContainer = RepairColors.surfaceRaised,
        onSecondaryContainer = RepairColors.ink,
        background = RepairColors.canvas,
        onBackground = RepairColors.ink,
        surface = RepairColors.surface,
        onSurface = RepairColors.ink,
        surfaceVariant = RepairColors.surfaceSunken,
        onSurfaceVariant = RepairColors.muted,
        outline = RepairColors.muted,
        outlineVariant = RepairColors.line,
        error = RepairColors.red,
        onError = Color.White,
        errorContainer = RepairColors.redBackground,
        onErrorContainer = RepairColors.red,
    )
    // Corner radii grow from small to large; cards here use large (16 dp).
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(small = RoundedCornerShape(8.dp), medium = RoundedCornerShape(12.dp), large = RoundedCornerShape(16.dp)),
        content = content,
    )
}
