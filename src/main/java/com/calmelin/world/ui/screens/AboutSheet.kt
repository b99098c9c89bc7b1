/*
 * Shows an about panel in a modal bottom sheet with the app name, the running version, a short
 * how-to, an update control and credits. A single remembered UpdateState value drives the update
 * area: the button handlers write Checking, Downloading or Idle into it, then launch UpdateCheck
 * or UpdateInstall in the composable's coroutine scope with that same state holder. Each write
 * recomposes the sheet, and a `when` over the current state picks which controls to show.
 */
package com.calmelin.world.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calmelin.world.update.Updater
import kotlinx.coroutines.launch

/**
 * The small "about" panel: what the app is, which version you're running, a
 * "check for update" control, and the credits for the map data.
 */
@Composable
fun AboutSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to AboutSheet's composition, so dismissing the sheet cancels any check or
    // download still running in it.
    val scope = rememberCoroutineScope()
    // The Updater is built once per composition from the current context, not on every
    // recomposition.
    val updater = remember { Updater(context) }
    // Starts at Idle each time the sheet enters composition, because the state is remembered
    // rather than kept elsewhere.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 12.dp)
                .navigationBarsPadding(),
        ) {
            Text("Kids Map", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            // The version name is read from the updater again on every recomposition of this Text.
            Text(
                "Version ${updater.getCurrentVersionName()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "Tap anywhere on the map to hear its name. Pinch to zoom: the whole world " +
                    "names continents, closer in names countries, and closer still names states " +
                    "and counties. The magnifying glass turns it into a find-it game.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            // Binding the value to `s` lets the Downloading and Available branches read
            // `s.release` after the type check.
            when (val s = state.value) {
                is UpdateState.Idle, is UpdateState.Failed, is UpdateState.UpToDate -> {
                    // Setting Checking before launching swaps this button for the busy row on the
                    // next recomposition, so it can't be tapped twice for one check.
                    Button(
                        onClick = {
                            state.value = UpdateState.Checking
                            scope.launch(block = UpdateCheck(updater, state))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Check for updates") }
                    // Idle is the only grouped state with no message, so a first visit shows just
                    // the button.
                    val msg = when (s) {
                        is UpdateState.UpToDate -> "This is the latest version."
                        is UpdateState.Failed -> "Couldn't check. Is the phone online?"
                        else -> null
                    }
                    if (msg != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                is UpdateState.Checking -> BusyRow("Checking…")
                is UpdateState.Downloading -> BusyRow("Downloading version ${s.release.versionName}…")
                is UpdateState.Available -> {
                    Text(
                        "Version ${s.release.versionName} is available",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Blank notes add no text and no extra spacer, so the buttons sit closer under
                    // the heading.
                    if (s.release.notes.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            s.release.notes,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Downloading copies the release so the busy row can still name the
                        // version, while UpdateInstall receives the whole Available state.
                        Button(
                            onClick = {
                                state.value = UpdateState.Downloading(s.release)
                                scope.launch(block = UpdateInstall(updater, s, state))
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Download & install") }
                        // Going back to Idle only changes the display; nothing is launched, so the
                        // offer returns only after another manual check.
                        TextButton(onClick = { state.value = UpdateState.Idle }) { Text("Not now") }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // Stays below the update area in every state.
            Text(
                "Map outlines from Natural Earth, which is in the public domain. " +
                    "Names are read by the phone's own text-to-speech voices. " +
                    "Nothing leaves the device, and the map works with no connection at all.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Draws a 22 dp spinner beside the text; the Checking and Downloading branches both use it.
 */
@Composable
private fun BusyRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(14.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}
