/*
 * Holds one lazily created store bound to the Application passed to the first getInstance call.
 */
package knowledgebase

import android.app.Application

class KnowledgeBaseStore private constructor(private val application: Application) {
    companion object {
        @Volatile
        private var instance: KnowledgeBaseStore? = null

        /**
         * Uses double-checked locking. Later calls return the first instance and ignore their own
         * application argument.
         */
        fun getInstance(application: Application): KnowledgeBaseStore =
            instance ?: synchronized(this) { instance ?: KnowledgeBaseStore(application).also { instance = it } }
    }
}
