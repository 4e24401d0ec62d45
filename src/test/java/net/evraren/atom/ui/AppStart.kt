package net.evraren.atom.ui

import com.misadex.BootState
import com.misadex.SubscriptionManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the app against the stub config server, until the boot settles;
 * prints the screen's texts and saves target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = AppDriver()
        app.activity
        // The boot counts as settled at Ready, Failed or ActionRequired. Ready and Failed are
        // matched by type, ActionRequired by equality.
        app.settle(30000) { SubscriptionManager.instance.getStateFlow().value.let { it is BootState.Ready || it is BootState.Failed || it == BootState.ActionRequired } }
        // After a Ready boot, wait for a window beyond the activity's own (such as the welcome
        // message) so the screenshot holds it. Any other state needs no wait.
        app.settle { app.windows().size > 1 || SubscriptionManager.instance.getStateFlow().value !is BootState.Ready }
        val file = File("target/screen.png")
        app.screenshot(file)
        println("== Boot: ${SubscriptionManager.instance.getStateFlow().value}")
        println("== Screen texts:")
        app.visibleTexts().forEach { println("  $it") }
        println("== Screenshot: ${file.absolutePath}")
        app.close()
    }
}
