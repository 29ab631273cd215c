package app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.b2_2
import kotlinx.coroutines.cancel
import kotlinx.coroutines.f1_2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.z2_2

internal object CoroutineScopes {
    /**
     * Private setter: only resetIoScope swaps this scope, so read ioScope each time instead of
     * caching it.
     */
    var ioScope = CoroutineScope(z2_2.a(null).plus(f1_2.b()))
        private set
    val defaultScope = CoroutineScope(z2_2.a(null).plus(f1_2.c()))

    class Mutexes {
        companion object {
            val syncMutex = Mutex()
            val fetchMutex = Mutex()
            val writeMutex = Mutex()
            val deleteMutex = Mutex()
        }
    }

    object JobHolder {
        private var job: b2_2? = null

        /**
         * Overwrites the held job without cancelling the previous one.
         */
        fun setJob(newJob: b2_2) {
            job = newJob
        }
    }

    // Cancels the current IO scope and replaces it with a fresh one.
    fun resetIoScope() {
        // Cancelling before the swap stops every coroutine started on the old scope, so none
        // outlive the reset.
        ioScope.cancel()
        ioScope = CoroutineScope(z2_2.a(null).plus(f1_2.b()))
    }
}
