/*
 * Launches MainActivity behind the same StubsRule set-up as the other tests, waits for it to
 * settle and writes the rendered root as a PNG under target/screens.
 */
package ru.cybetix.master

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Starts the app under Robolectric and saves its first screen; run it with `mvn -q test -Dtest=StartApp`. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // captureToImage returns real pixels because the class sets native graphics mode.
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        // The path is relative to the working directory; mkdirs creates target/screens when
        // missing.
        val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen saved to ${out.absolutePath}")
    }
}
