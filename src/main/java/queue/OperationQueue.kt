/*
 * Runs submitted SuspendSteps one at a time on a collector coroutine launched in the scope at
 * construction. Each execute call starts a coroutine in that scope that sends the operation
 * through an unbuffered channel to the collector.
 */
package queue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class OperationQueue(private val scope: CoroutineScope) {

    constructor() : this(CoroutineScope(Dispatchers.Default))

    private val operations = Channel<SuspendSteps>()

    private class OperationCollector(
        private val queue: OperationQueue
    ) : FlowCollector<SuspendSteps> {
        // collect awaits this call, so the next operation is received only after run returns.
        override suspend fun emit(value: SuspendSteps) {
            if (!queue.isStopped) {
                value.run()
            }
        }
    }

    init {
        scope.launch {
            operations.receiveAsFlow().collect(OperationCollector(this@OperationQueue))
        }
    }

    private suspend fun sendOperation(operation: SuspendSteps) {
        operations.send(operation)
    }

    fun execute(operation: SuspendSteps) {
        runBlocking {
            scope.launch {
                sendOperation(operation)
            }
        }
    }

    private val isStopped get() = false

}
