package com.calmelin.world.ui.theme

import androidx.compose.ui.graphics.Color

/** The map's own colours: sea, land by colour index, borders, the highlight and its label. */
object MapColors {
    val ocean = Color(0xFF8ECAE6)

    /** Land fills, by a feature's colour index (Natural Earth's MAPCOLOR7, from 0). */
    val land = listOf(
        Color(0xFFF9D976),
        Color(0xFFB5E48C),
        Color(0xFFFFB4A2),
        Color(0xFFCDB4DB),
        Color(0xFFFFD6A5),
        Color(0xFF9EE0C9),
        Color(0xFFF4A3C4),
    )

    val border = Color(0xFFFFFFFF)
    val provinceBorder = Color(0x99FFFFFF)
    val highlight = Color(0xFFFF8C42)
    val label = Color(0xFF1D3557)
}
