package com.fenriren.zyon.database

import android.content.Context

/**
 * The per-account cache is the catalogue kept in the local database (categories, counts, live,
 * VOD and series rows); it is dropped when the account's saved login goes away.
 */
object CacheManager {
    fun clearForAuth(context: Context, username: String, portalId: String) {
        DatabaseHelper.getInstance(context).deleteUserData(username)
    }

    fun invalidate(context: Context, username: String, portalId: String) = clearForAuth(context, username, portalId)
}
