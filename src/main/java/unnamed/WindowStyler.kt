package unnamed

import android.view.Window
import android.view.WindowManager

/** Secures the screen's window: no screenshots, recordings or casting of its content. */
object WindowStyler {
    fun apply(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
