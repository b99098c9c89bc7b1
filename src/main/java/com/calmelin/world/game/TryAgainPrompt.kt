package com.calmelin.world.game

import com.calmelin.world.model.Territory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** After a short pause, says which territory was picked and asks to try again. */
internal class TryAgainPrompt(
    private val announcement: Territory,
    private val model: MapViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(250)
        model.speaker.speak("That's ${announcement.name}. Try again.", announcement.languageTag)
    }
}
