/*
 * Holds the app's fixed ARGB colors as shared immutable Compose Color values: a base palette
 * first, then a second group of accent colors.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme

import androidx.compose.ui.graphics.Color

/** Centralized design tokens. */
object Theme {
    val Canvas = Color(0xFFF4EFE6)
    val Surface = Color(0xFFFFFFFF)
    val Green = Color(0xFF1F4D3A)
    val GreenSoft = Color(0xFFDCE8DF)
    val Amber = Color(0xFFE8A33D)
    val Ink = Color(0xFF1E2A24)
    val InkSecondary = Color(0xFF6E766F)
    /**
     * Alpha byte 0x14 is 20 of 255, applied over Ink's own RGB.
     */
    val Hairline = Color(0x141E2A24) // ~8% ink
    val Error = Color(0xFFB3261E)

    val Trendyol = Color(0xFFF27A1A)
    val Yemeksepeti = Color(0xFFE5133A)
    val Migros = Color(0xFFE8930C)
    /**
     * Uses the same literal as Green but is a separate value, so changing Green leaves this one
     * unchanged.
     */
    val Phone = Color(0xFF1F4D3A)
    val Other = Color(0xFF5B6B63)
}
