/*
 * Base class for the Robolectric screen tests: a subclass puts its AppDriver in app, and close()
 * runs after each test to turn StandIn.failLoads off and close that driver, if there is one.
 */
package net.evraren.atom.ui

import android.os.Looper
import com.apex.adx.StandIn
import com.dushikeji.zhongnongsj.yann.R
import java.time.Duration
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: the running app and ways to read it. */
abstract class AppTest {
    protected var app: AppDriver? = null
    protected val main get() = app!!.activity

    @After
    fun close() {
        StandIn.failLoads = false
        app?.close()
    }

    /**
     * Moves the main looper's clock forward by ms, running the tasks that fall due in that span.
     */
    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    protected fun texts() = app!!.visibleTexts().joinToString("\n")
    protected fun s(id: Int, vararg args: Any): String = main.getString(id, *args)
    protected fun fragment() = main.supportFragmentManager.findFragmentById(R.id.fragment_holder)
}
