package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.fenriren.zyon.services.PanelService

/** Paints the current screen with the panel's branding colour, once PanelService has cached it. */
object BrandingOverlay {
    fun apply(activity: Activity) {
        val color = PanelService.getBrandingColor(activity) ?: return
        val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        root.setBackgroundColor(Color.parseColor(color))
    }
}
