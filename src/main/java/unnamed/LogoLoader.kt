package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.fenriren.zyon.services.PanelService

/** Shows the panel logo that PanelService.callWarmUpLogo cached, if there is one. */
object LogoLoader {
    fun load(imageView: ImageView?, context: Context) {
        val file = PanelService.logoFile(context)
        if (imageView == null || !file.exists()) return
        BitmapFactory.decodeFile(file.path)?.let { imageView.setImageBitmap(it) }
    }
}
