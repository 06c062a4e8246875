package ru.cybetix.master.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons the screens share that have no plain name in the core icon set. */
object AppIcons {
    val qr: ImageVector get() = Icons.Outlined.QrCodeScanner
    val assignment: ImageVector get() = Icons.AutoMirrored.Outlined.Assignment
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val inventory: ImageVector get() = Icons.Outlined.Inventory2
    val photo: ImageVector get() = Icons.Outlined.AddPhotoAlternate
    val play: ImageVector get() = Icons.Outlined.PlayArrow
    val sparkles: ImageVector get() = Icons.Outlined.AutoAwesome
}
