/*
 * Suspend callback that downloads the release held by an Available state, installs it and writes
 * the outcome into the shared state.
 */
package com.calmelin.world.ui.screens

import androidx.compose.runtime.MutableState

import com.calmelin.world.update.Updater

import kotlinx.coroutines.CoroutineScope

internal class UpdateInstall(
    private val updater: Updater,
    private val current: UpdateState.Available,
    private val state: MutableState<UpdateState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val release = current.release
        val apk = updater.download(release)
        // A null download sets Failed, and after install the state goes back to Idle.
        if (apk == null) {
            state.value = UpdateState.Failed
        } else {
            updater.install(apk)
            state.value = UpdateState.Idle
        }
    }
}
