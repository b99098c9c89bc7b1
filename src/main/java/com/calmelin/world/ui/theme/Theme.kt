package com.calmelin.world.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Color(0xFF2A6FDB),
    onPrimary = Color.White,
    secondary = Color(0xFF2BA84A),
    onSecondary = Color.White,
)

/** Kids Map's Material theme: bright, friendly colours around the app's content. */
@Composable
fun CalmeLinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
