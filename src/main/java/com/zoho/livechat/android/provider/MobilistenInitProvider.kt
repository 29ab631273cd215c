/*
 * Gives the library static access to the Application and to the activity in front. The system
 * creates this provider at app start and calls onCreate. onCreate stores the application and
 * registers lifecycle callbacks that set the current activity on resume and clear it on destroy.
 * The data methods serve nothing, and the accessors return null until onCreate has run.
 */
package com.zoho.livechat.android.provider

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle

/** Started by the manifest with the app: keeps the application and the activity in front. */
class MobilistenInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // If the context is not an Application, nothing is stored and the callbacks are never
        // registered.
        val app = context?.applicationContext as? Application ?: return false
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // Clears the field only if the destroyed activity is still the stored one, so
            // destroying an older activity does not drop a newer resumed one.
            override fun onActivityDestroyed(activity: Activity) { if (currentActivity == activity) currentActivity = null }
        })
        return true
    }

    /**
     * Serves no data: query returns null, and writes report 0 rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Set once in onCreate and kept for the process's lifetime.
         */
        private var application: Application? = null
        private var currentActivity: Activity? = null

        @JvmStatic
        fun application(): Application? = application

        @JvmStatic
        fun applicationContext(): Context? = application

        @JvmStatic
        fun currentActivity(): Activity? = currentActivity
    }
}
