package unnamed

import android.app.Activity
import android.content.pm.ApplicationInfo

/**
 * Refuses to start a repackaged or debuggable copy of the app: the installed package must be the
 * one the app is built as, and the build must not be debuggable. Throws when either fails.
 */
object IntegrityChecker {
    private const val PACKAGE_NAME = "com.fenriren.zyon"

    fun check(activity: Activity) {
        if (activity.packageName != PACKAGE_NAME) {
            throw SecurityException("Pacote do aplicativo alterado")
        }
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw SecurityException("Aplicativo depurável")
        }
    }
}
