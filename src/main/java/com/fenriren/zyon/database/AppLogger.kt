/*
 * Provides thin wrappers over android.util.Log: each method writes to logcat under the given tag,
 * and perf adds a "[perf] " prefix at info level. The longer names forward to the one-letter ones,
 * so log and info both end in Log.i, and error and logError both pass the throwable to Log.e.
 */
package com.fenriren.zyon.database

import android.content.Context
import android.util.Log

/** Logcat logging for the database code; d/debug, i/info/log, v/verbose and e/error/logError are pairs. */
object AppLogger {
    fun d(context: Context, tag: String, message: String) { Log.d(tag, message) }
    fun i(context: Context, tag: String, message: String) { Log.i(tag, message) }
    fun v(context: Context, tag: String, message: String) { Log.v(tag, message) }
    fun w(context: Context, tag: String, message: String) { Log.w(tag, message) }
    fun e(context: Context, tag: String, message: String, error: Throwable) { Log.e(tag, message, error) }
    /**
     * Example: perf(ctx, "Db", "insert 120 ms") logs "[perf] insert 120 ms" at info level.
     */
    fun perf(context: Context, tag: String, message: String) { Log.i(tag, "[perf] $message") }

    fun debug(context: Context, tag: String, message: String) = d(context, tag, message)
    fun info(context: Context, tag: String, message: String) = i(context, tag, message)
    fun log(context: Context, tag: String, message: String) = i(context, tag, message)
    fun verbose(context: Context, tag: String, message: String) = v(context, tag, message)
    fun error(context: Context, tag: String, message: String, error: Throwable) = e(context, tag, message, error)
    fun logError(context: Context, tag: String, message: String, error: Throwable) = e(context, tag, message, error)
}
