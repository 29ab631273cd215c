/*
 * Holds app-wide coroutine scopes built on SupervisorJob, so one failed child leaves its siblings
 * running, plus shared mutexes and a job holder.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.SupervisorJob

internal object CoroutineScopes {
    /**
     * Read this on every launch: after resetIoScope, a reference kept from earlier still points to
     * the cancelled scope.
     */
    var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private set
    val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    class Mutexes {
        companion object {
            val syncMutex = Mutex()
            val fetchMutex = Mutex()
            val writeMutex = Mutex()
            val deleteMutex = Mutex()
            val conversationsMutex = Mutex()
            val messagesMutex = Mutex()
        }
    }

    object JobHolder {
        private var job: Job? = null

        fun setJob(newJob: Job) {
            job = newJob
        }
    }

    // Cancels the current IO scope and replaces it with a fresh one.
    fun resetIoScope() {
        // Cancelling stops every coroutine in the old scope, and a cancelled scope cannot run new
        // work, so it must be replaced.
        ioScope.cancel()
        ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
