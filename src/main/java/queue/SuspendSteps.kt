/*
 * Runs up to two optional suspend blocks in order on the Default dispatcher, skipping null ones.
 */
package queue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class SuspendSteps(var first: (suspend () -> Unit)? = null,
                             var second: (suspend () -> Unit)? = null) {

    suspend fun run() = withContext(Dispatchers.Default) {
        first?.invoke()
        second?.invoke()
    }

}
