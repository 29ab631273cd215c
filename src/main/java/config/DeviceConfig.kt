/*
 * Reads device-level settings: the app typeface kept in preferences and whether the active network
 * is connected.
 */
package config

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import com.zoho.livechat.android.provider.MobilistenInitProvider
import prefs.PrefsUtil

object DeviceConfig {
    fun getRegularTypeface(): Typeface? = PrefsUtil.appTypeface()

    /**
     * Returns false when there is no application, no ConnectivityManager or no active network.
     */
    fun isConnected(): Boolean =
        (MobilistenInitProvider.application()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
