package unnamed

import com.fenriren.zyon.models.SavedAuth

/** The login just saved, kept in memory so the next screens need not read it back. */
object SavedAuthCache {
    @Volatile
    private var auth: SavedAuth? = null

    fun put(auth: SavedAuth) {
        this.auth = auth
    }

    fun get(): SavedAuth? = auth
}
