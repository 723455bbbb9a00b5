package unnamed

import android.content.Context

/** The device's MAC as the panel knows it (see DeviceSetup). */
object DeviceInfo {
    fun getMacAddress(context: Context): String {
        DeviceSetup.initialize(context)
        return context.getSharedPreferences(DeviceSetup.PREFS, Context.MODE_PRIVATE)
            .getString(DeviceSetup.KEY_MAC, null).orEmpty()
    }
}
