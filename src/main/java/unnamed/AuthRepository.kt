package unnamed

import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.SavedAuth

/** The login the app is using: the one saved by the login screen, else the database's last selected. */
class AuthRepository {
    fun currentAuth(): SavedAuth? = SavedAuthCache.get() ?: DatabaseHelper.getInstance()?.getLastSelectedAuth()

    companion object {
        val instance = AuthRepository()
    }
}
