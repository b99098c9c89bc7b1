/*
 * Hosts the Compose UI: inside the app theme it gets a MapViewModel scoped to the activity and
 * shows the map screen. It overlays the about sheet while a remembered flag is set. The map
 * screen's callback sets that flag and the sheet's dismiss clears it.
 */
package com.calmelin.world

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calmelin.world.game.MapViewModel
import com.calmelin.world.ui.screens.AboutSheet
import com.calmelin.world.ui.screens.MapScreen
import com.calmelin.world.ui.theme.CalmeLinTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    setContent {
      CalmeLinTheme {
        val vm: MapViewModel = viewModel()
        val showAbout: MutableState<Boolean> = remember { mutableStateOf(value = false) }
        MapScreen(viewModel = vm, onShowAbout = { showAbout.value = true })
        if (showAbout.value) AboutSheet(onDismiss = { showAbout.value = false })
      }
    }
  }
}
