/*
 * Wraps Android text-to-speech and tone playback for the app. Construction starts the engine
 * asynchronously, and `ready` turns true only when its init callback reports success; `speak`
 * silently does nothing until then. The progress listener keeps `speaking` in step with utterances
 * starting, finishing or failing. `shutdown` stops and drops the engine and sets `ready` back to
 * false, so later `speak` calls return early.
 */
package com.calmelin.world.speech

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Speaks text with a [TextToSpeech] voice chosen per language tag, and plays short tones.
 * Always holds one [TextToSpeech] and one [ToneGenerator] of its own.
 */
class Speaker(context: Context) {
    private var engine: TextToSpeech? = null
    private val tones = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    /**
     * Caches the resolved voice per tag. A null result is stored, but getOrPut treats null as
     * missing, so that tag is looked up again on the next call.
     */
    private val available = HashMap<String, Locale?>()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // 0.9 is slightly slower than the engine's normal rate of 1.0.
                engine?.setSpeechRate(0.9f)
                _ready.value = true
            }
        }.also {
            it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) { _speaking.value = true }
                override fun onDone(utteranceId: String?) { _speaking.value = false }
                @Deprecated("Required by the abstract class")
                override fun onError(utteranceId: String?) { _speaking.value = false }
            })
        }
    }

    private fun voiceFor(tag: String): Locale? {
        return available.getOrPut(tag) {
            val primary = tag.substringBefore('-')
            // Languages of the Serbo-Croatian family fall back on each other's voices.
            val candidates = when (primary) {
                "bs", "hr", "sr" -> listOf(tag, "hr-HR", "sr-RS", "bs-BA", "hr", "sr")
                else -> listOf(tag, tag.substringBefore('-'))
            }
            // Candidates are tried in order and the first the engine can voice wins. For example,
            // "sr-RS" with no Serbian voice but Croatian installed falls through to "hr-HR".
            candidates.asSequence()
                .map { Locale.forLanguageTag(it) }
                .firstOrNull {
                    // With no engine this is null, so no candidate is accepted.
                    val avail = engine?.isLanguageAvailable(it)
                    avail != null && avail >= TextToSpeech.LANG_AVAILABLE
                }
        }
    }

    fun speak(text: String, languageTag: String? = null) {
        val tts = engine ?: return
        // Text that arrives before init succeeds is dropped, not queued for later.
        if (!_ready.value || text.isBlank()) return
        val voice = languageTag?.let { voiceFor(it) }
        // Set the locale before every utterance so names of different languages get their own voice.
        tts.setLanguage(voice ?: Locale.US)
        // QUEUE_FLUSH cuts off any utterance still playing, and the text doubles as the utterance
        // id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    fun chime() {
        tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    fun nudge() {
        tones.startTone(ToneGenerator.TONE_PROP_ACK, 120)
    }

    fun shutdown() {
        engine?.stop()
        engine?.shutdown()
        engine = null
        tones.release()
        _ready.value = false
    }
}
