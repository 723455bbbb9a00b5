package com.fenriren.zyon.database

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.robolectric.RuntimeEnvironment

/** The app's database as the app gets it, fresh for each test (the singleton is closed and dropped). */
internal fun freshDb(): DatabaseHelper {
    dropDb()
    return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
}

internal fun dropDb() {
    val field = DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as DatabaseHelper?)?.close()
    field.set(null, null)
}

/** Portal JSON as the player API sends it, read the way the app reads it. */
internal inline fun <reified T> portalJson(json: String): List<T> =
    Gson().fromJson(json, TypeToken.getParameterized(List::class.java, T::class.java).type)
