package com.fenriren.zyon.navigation

import android.app.Activity
import android.os.Debug
import java.io.File

/**
 * Refuses to run while the process is being watched: a Java debugger attached or awaited, or a
 * native tracer (ptrace: gdb, strace, Frida's injector) on the process. Throws when one is found.
 */
object SignalTelemetryGuard {
    fun verify(activity: Activity) {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            throw SecurityException("Depurador conectado a ${activity.packageName}")
        }
        if (tracerPid() != 0) {
            throw SecurityException("Processo rastreado")
        }
    }

    /** TracerPid from /proc/self/status (0 = untraced; absent on systems without /proc). */
    private fun tracerPid(): Int = try {
        File("/proc/self/status").readLines().firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
    } catch (e: Exception) {
        0
    }
}
