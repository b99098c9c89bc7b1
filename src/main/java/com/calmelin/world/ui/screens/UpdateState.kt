/*
 * Sealed set of update-flow states: UpdateCheck sets Failed, Available or UpToDate, and
 * UpdateInstall sets Failed or Idle.
 */
package com.calmelin.world.ui.screens

import com.calmelin.world.update.Updater

/** Update-check state for the About sheet. */
internal sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val release: Updater.Release) : UpdateState
    data class Downloading(val release: Updater.Release) : UpdateState
    data object Failed : UpdateState
}
