/*
 * Suspend callback that fetches the latest release and writes the outcome into the shared update
 * state.
 */
package com.calmelin.world.ui.screens

import androidx.compose.runtime.MutableState

import com.calmelin.world.update.Updater

import kotlinx.coroutines.CoroutineScope

internal class UpdateCheck(
    private val updater: Updater,
    private val state: MutableState<UpdateState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val release = updater.fetchLatest()
        // A null fetch result gives Failed, a release that updater.isNewer accepts gives
        // Available, and anything else gives UpToDate.
        state.value = when {
            release == null -> UpdateState.Failed
            updater.isNewer(release) -> UpdateState.Available(release)
            else -> UpdateState.UpToDate
        }
    }
}
