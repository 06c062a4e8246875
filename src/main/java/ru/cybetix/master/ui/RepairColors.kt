/*
 * Gives the app's palette as one global object. Each color switches between a light value and a
 * night value depending on the dark flag.
 */
package ru.cybetix.master.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object RepairColors {
    /**
     * The flag is backed by Compose state, so composables that read any color here recompose when
     * it changes.
     */
    var dark by mutableStateOf(false)

    /**
     * Each Long is an ARGB value with FF alpha, so every color in the palette is fully opaque.
     */
    private fun pick(light: Long, night: Long) = Color(if (dark) night else light)

    /**
     * These are getters rather than stored values, so each read picks the variant for the current
     * flag.
     */
    val ink get() = pick(0xFF0F1117, 0xFFF3F4F6)
    val muted get() = pick(0xFF646A7A, 0xFF8A91A6)
    val line get() = pick(0xFFE5E6EA, 0xFF252832)
    val canvas get() = pick(0xFFF4F5F7, 0xFF090A0F)
    val surface get() = pick(0xFFFFFFFF, 0xFF11131A)
    val surfaceRaised get() = pick(0xFFF9FAFB, 0xFF181B24)
    val surfaceSunken get() = pick(0xFFF1F2F5, 0xFF0C0E14)
    val orange get() = pick(0xFFFF4F00, 0xFFFF5E1A)
    val orangeSoft get() = pick(0xFFFFEFE6, 0xFF2B1A12)
    val navy get() = pick(0xFF0F1117, 0xFF0B0C12)
    val blue get() = pick(0xFF2457D6, 0xFF7FB0FF)
    /**
     * Each Background variant is a pale tint in light mode and a very dark shade in night mode.
     */
    val blueBackground get() = pick(0xFFEEF2FC, 0xFF16203A)
    val purple get() = pick(0xFF9333EA, 0xFFA855F7)
    val purpleBackground get() = pick(0xFFF4ECFD, 0xFF241833)
    val amber get() = pick(0xFFB26A00, 0xFFF59E0B)
    val amberBackground get() = pick(0xFFFEF1DC, 0xFF2B2110)
    val progress get() = pick(0xFF2F6FE4, 0xFF3B82F6)
    val progressBackground get() = pick(0xFFEAF1FD, 0xFF14213D)
    val green get() = pick(0xFF0C8F7D, 0xFF2DD4A7)
    val greenBackground get() = pick(0xFFE3F5F1, 0xFF0F2A24)
    val neutral get() = pick(0xFF566073, 0xFF9AA1B5)
    val neutralBackground get() = pick(0xFFEEF0F3, 0xFF1C1F29)
    val red get() = pick(0xFFD6333F, 0xFFFF5A67)
    val redBackground get() = pick(0xFFFDECEE, 0xFF301519)
}
