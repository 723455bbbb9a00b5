package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * The device identity the panel knows this device by: a MAC-style id derived from the device's
 * ANDROID_ID (apps can't read the real MAC), stored so it stays the same between launches.
 */
object DeviceSetup {
    internal const val PREFS = "zyon_device"
    internal const val KEY_MAC = "device_mac"

    /** Makes the identity if none is stored yet. */
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_MAC, null) == null) {
            prefs.edit().putString(KEY_MAC, derive(androidId(context) ?: UUID.randomUUID().toString())).apply()
        }
    }

    /** Derives the identity again, so a changed ANDROID_ID (reset, new signing key) is followed. */
    fun refresh(context: Context) {
        val id = androidId(context) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MAC, derive(id)).apply()
    }

    @SuppressLint("HardwareIds")
    private fun androidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    private fun derive(seed: String): String =
        MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).take(6)
            .joinToString(":") { "%02X".format(it) }
}
