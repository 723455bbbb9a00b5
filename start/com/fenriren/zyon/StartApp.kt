/*
 * Starts the panel, portal and games stubs on ports the system picks, and maps each host name to
 * its port through "zyon.hosts" before LoginActivity is built, so the screen's first requests
 * reach the stubs. The main looper is then run for a fixed time, the window is laid out at
 * 1280x720 and drawn into a bitmap, and the bitmap is written as a PNG before the servers are
 * stopped.
 */
package com.fenriren.zyon

import android.graphics.Bitmap
import android.os.Looper
import com.fenriren.zyon.stubs.GamesServer
import com.fenriren.zyon.stubs.PanelServer
import com.fenriren.zyon.stubs.PortalServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric is the Android host. It brings up the stand-in
 * servers, points the app's server names at them, opens the launcher activity as Android would and
 * writes what the screen shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val panel = PanelServer.start()
        val portal = PortalServer.start()
        val games = GamesServer.start()
        // Comma-separated host=url pairs, one for each stub.
        System.setProperty(
            "zyon.hosts",
            "panel.example=http://127.0.0.1:${panel.port},portal.example=http://127.0.0.1:${portal.port}," +
                "games.example=http://127.0.0.1:${games.port}"
        )
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // About two seconds of idling with no end condition, to let background loads post their
        // results before the screen is drawn.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // EXACTLY specs force the window to 1280x720 whatever its own layout asks for.
        root.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The system property "zyon.screenshot" can point the image to another path.
        val file = File(System.getProperty("zyon.screenshot", "target/start-screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        listOf(panel::stop, portal::stop, games::stop).forEach { it() }
    }
}
