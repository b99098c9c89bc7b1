package com.calmelin.world

import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calmelin.world.game.MapViewModel
import com.calmelin.world.game.Mode
import com.calmelin.world.geo.Camera
import com.calmelin.world.geo.Continents
import com.calmelin.world.geo.Projection
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The app's jobs, through MainActivity as a child uses it, on the shipped map. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class KidsMapTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: MapViewModel
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Before
    fun start() {
        vm = ViewModelProvider(app.activity)[MapViewModel::class.java]
        // The host's part: the text-to-speech engine says it is ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.waitUntil(10_000) { loaded(vm) }
    }

    private fun tap(lon: Float, lat: Float) {
        val camera = vm.camera.value!!
        val screen = app.onRoot().fetchSemanticsNode().size
        app.onRoot().performTouchInput {
            click(Offset(camera.screenX(lon, screen.width.toFloat()), camera.screenY(lat, screen.height.toFloat())))
        }
        app.waitForIdle()
    }

    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        app.waitForIdle()
    }

    private fun zoomTo(lon: Float, lat: Float, ratio: Float) {
        val width = app.onRoot().fetchSemanticsNode().size.width
        app.runOnUiThread { vm.setCamera(Camera(Projection.xOf(lon), Projection.yOf(lat), width * ratio)) }
        app.waitForIdle()
    }

    private fun showsCard(name: String, context: String) {
        app.onNodeWithText(name).assertExists()
        app.onNodeWithText(context).assertExists()
    }

    @Test
    fun startsWithTheWholeWorldByContinents() {
        app.onNodeWithText("Continents").assertExists()
        assertEquals(0, app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().size)
        assertEquals(241, vm.data.value!!.countries.size)
    }

    @Test
    fun tapNamesWhatIsThereForTheZoom() {
        tap(-150f, 20f)
        showsCard("North Pacific Ocean", "the sea")
        tap(2.35f, 48.85f) // Paris
        showsCard("Europe", "a continent")
        assertEquals("Europe", tts.lastSpokenText)

        app.onNodeWithText("Europe").performClick()
        assertEquals(listOf("North Pacific Ocean", "Europe", "Europe"), tts.spokenTextList)

        // Zoomed in, the country; lakes from zoom ratio 4 on (Lake Victoria lies inside Uganda).
        zoomTo(33f, -1f, ratio = 3f)
        app.onNodeWithText("Countries").assertExists()
        tap(33f, -1f)
        showsCard("Uganda", "in Africa")
        zoomTo(33f, -1f, ratio = 5f)
        tap(33f, -1f)
        showsCard("Lake Victoria", "a lake")

        // Provinces of Serbia are read in a Serbian voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("sr-RS"))
        zoomTo(20.46f, 44.82f, ratio = 20f)
        app.onNodeWithText("States").assertExists()
        tap(20.46f, 44.82f) // Belgrade
        showsCard("Grad Beograd", "in Serbia")
        assertEquals("sr", tts.currentLanguage.language)
    }

    @Test
    fun pinchZoomsInAndTheGlobeShowsTheWholeWorld() {
        val before = vm.camera.value!!
        app.onRoot().performTouchInput {
            pinch(center - Offset(40f, 0f), center - Offset(200f, 0f), center + Offset(40f, 0f), center + Offset(200f, 0f))
        }
        app.waitForIdle()
        app.onNodeWithText("Countries").assertExists()
        assertTrue(vm.camera.value!!.worldPx > 2.2f * before.worldPx)

        tap(2.35f, 48.85f)
        app.onNodeWithContentDescription("Show the whole world").performClick()
        app.onNodeWithText("Continents").assertExists()
        assertEquals(before, vm.camera.value)
        assertEquals(null, vm.announced.value)
    }

    @Test
    fun findItGame() {
        app.onNodeWithContentDescription("Play find it").performClick()
        idleFor(400)
        val target = vm.target.value!!.name
        val question = "Can you find $target?"
        assertEquals(question, tts.lastSpokenText)

        val wrong = Continents.all.first { it.name != target }
        tap(wrong.labelLon, wrong.labelLat)
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals(1, vm.target.value!!.misses)
        idleFor(300)
        assertEquals("That's ${wrong.name}. Try again.", tts.lastSpokenText)

        app.onNodeWithText(question).performClick()
        assertEquals(question, tts.lastSpokenText)

        val right = Continents.byName(target)!!
        tap(right.labelLon, right.labelLat)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
        idleFor(400)
        assertEquals("Yes! $target", tts.lastSpokenText)

        app.onNodeWithContentDescription("Stop the game").performClick()
        assertEquals(Mode.EXPLORE, vm.mode.value)
        app.onNodeWithContentDescription("Play find it").assertExists()
    }

    @Test
    fun longPressOnTheChipOpensAbout() {
        app.onNodeWithText("Continents").performTouchInput { longClick() }
        app.onNodeWithText("Kids Map").assertExists()
        app.onNodeWithText("Version 1.0").assertExists()
        app.onNodeWithText("Map outlines from Natural Earth", substring = true).assertExists()
    }
}
