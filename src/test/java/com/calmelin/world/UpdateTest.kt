package com.calmelin.world

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calmelin.world.update.Updater
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** "Check for updates" in the About sheet, against a release host on localhost:8765 (update_feed_url). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class UpdateTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
    private var host: HttpServer? = null

    private fun serve(latestVersion: String) {
        val feed = """{"versionName": "$latestVersion", "notes": "Now with lakes.", "apk": "kids-map.apk"}"""
        val files = mapOf("/latest.json" to feed.toByteArray(), "/kids-map.apk" to apk)
        host = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
            createContext("/") { exchange ->
                val body = files.getValue(exchange.requestURI.path)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After
    fun stopHost() {
        host?.stop(0)
    }

    private fun checkForUpdates(answer: String) {
        app.onNodeWithText("Continents").performTouchInput { longClick() }
        app.onNodeWithText("Check for updates").performClick()
        app.waitUntil(10_000) { afterDue { app.onAllNodesWithText(answer).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        serve("1.1")
        checkForUpdates("Version 1.1 is available")
        app.onNodeWithText("Now with lakes.").assertExists()

        app.onNodeWithText("Download & install").performClick()
        val started = shadowOf(app.activity.application)
        app.waitUntil(10_000) { afterDue { started.peekNextStartedActivity() != null } }
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.calmelin.world.files/updates/kids-map-1.1.apk", install.dataString)
        assertArrayEquals(apk, File(app.activity.cacheDir, "updates/kids-map-1.1.apk").readBytes())
    }

    @Test
    fun sameVersionIsTheLatest() {
        serve("1.0")
        checkForUpdates("This is the latest version.")
    }

    @Test
    fun noHostMeansNoCheck() {
        checkForUpdates("Couldn't check. Is the phone online?")
    }

    @Test
    fun versionsCompareByTheirNumbers() {
        val updater = Updater(app.activity)
        val newer = { version: String -> updater.isNewer(Updater.Release(version, "", "")) }
        assertTrue(newer("1.0.1"))
        assertTrue(newer("1.10"))
        assertTrue(newer("2"))
        assertFalse(newer("1.0.0"))
        assertFalse(newer("0.9.9"))
    }
}
