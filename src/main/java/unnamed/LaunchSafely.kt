package unnamed

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] in the owner's lifecycle scope, on the main thread (the blocks touch views; the
 * services move their own I/O off it). Any failure but cancellation is logged under [tag] and
 * handed to [onError], also on the main thread.
 */
fun launchSafely(
    owner: LifecycleOwner,
    tag: String,
    onError: (Throwable) -> Unit,
    block: suspend CoroutineScope.() -> Unit
): Job = owner.lifecycle.coroutineScope.launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e(tag, e.message ?: e.toString(), e)
        onError(e)
    }
}
