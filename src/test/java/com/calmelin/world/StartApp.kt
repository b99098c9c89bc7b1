package com.calmelin.world

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calmelin.world.game.MapViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity in its host, Robolectric, on a phone-sized screen. Waits for the
 * map to load and writes what the screen shows to target/kids-map.png.
 *
 *     mvn test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = ViewModelProvider(app.activity)[MapViewModel::class.java]
        app.waitUntil(10_000) { loaded(vm) }
        app.waitForIdle()
        val screen = app.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/kids-map.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Kids Map started: screenshot in target/kids-map.png")
    }
}

/** A phone's screen. */
const val PHONE = "w411dp-h891dp-xhdpi"

/** Whether the map is read and placed, once the main looper has run what is due. */
fun loaded(vm: MapViewModel): Boolean = afterDue { vm.data.value != null && vm.camera.value != null }

/** [condition], after the main looper has run what is due, as the device would (compose's waitUntil doesn't). */
fun afterDue(condition: () -> Boolean): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    return condition()
}
