package net.evraren.atom.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.misadex.BootState
import com.misadex.SubscriptionManager
import com.misadex.TestSupport
import configserver.ConfigServer
import java.io.File
import net.evraren.atom.ads.AppOpenAdManager
import net.evraren.atom.ads.InterstitialAdManager
import net.evraren.atom.ads.RewardAdManager
import net.evraren.atom.bg.ServiceHost
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as a user would: the stub config server on loopback, the services created as Android
 * would, and MainActivity started; settle() drives the main looper and the started services.
 */
class AppDriver(startServer: Boolean = true) {
    /**
     * Port 0 lets the stub server take any free port.
     */
    val server = if (startServer) ConfigServer.start(0, File("stubs/config-payload.txt")) else null
    val host: ServiceHost
    /**
     * Lazy, so the ad singletons and URLs are reset before MainActivity is created.
     */
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()

    init {
        // A new process: the ad managers start empty.
        listOf(InterstitialAdManager::class.java to "instance", AppOpenAdManager::class.java to "INSTANCE",
            RewardAdManager::class.java to "instance").forEach { (cls, field) ->
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Without a server, the URLs point at a port that was free a moment ago, so config
        // requests find nothing listening.
        TestSupport.pointAt(server?.address?.port ?: java.net.ServerSocket(0).use { it.localPort })
        host = ServiceHost()
    }

    /** Starts MainActivity if not yet, then runs the app until condition holds. */
    fun settle(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // Reading activity builds and starts MainActivity on first use.
        activity
        // Each pass delivers newly recorded service starts before the condition is checked.
        TestSupport.awaitMain(timeoutMs) { host.run(); condition() }
    }

    /** Boots against the stub config server and closes the config message. */
    fun bootReady(): AppDriver {
        // More than one window means the config message dialog is showing over the activity.
        settle { SubscriptionManager.instance.getStateFlow().value is BootState.Ready && windows().size > 1 }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the dialog's window has gone and only the activity remains.
        settle { windows().size == 1 }
        return this
    }

    /** The windows on screen, bottom first: the activity, then its dialogs. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g ->
        g.viewRootNames.map { g.getRootView(it) }.filter { it.isShown }
    }

    /**
     * Hidden views and blank texts add nothing.
     */
    fun texts(view: View = windows().last()): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun visibleTexts(): List<String> = windows().flatMap { texts(it) }

    /** Draws every window (dialogs centred over a dimmed screen) into a PNG. */
    fun screenshot(file: File) {
        val windows = windows()
        val screen = windows.first()
        // The bitmap takes the activity window's size, so that window must be laid out with a
        // non-zero size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (dialog in windows.drop(1)) {
            // Each dialog dims everything under it with about 60% black (0x99 is 153 of 255).
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.save()
            // Centring: a 900 px dialog on a 1080 px screen is shifted right by 90 px.
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        // The activity goes through pause, stop and destroy in order before the services are
        // destroyed.
        controller.pause().stop().destroy()
        host.destroy()
        server?.stop(0)
    }
}
