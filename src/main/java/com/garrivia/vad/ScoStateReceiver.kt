/*
 * Registered by SpeechVadPlugin for SCO audio state broadcasts, it reads the state extra and
 * matches it against AudioManager's connected and disconnected values.
 */
package com.garrivia.vad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

class ScoStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = intent.extras?.get(AudioManager.EXTRA_SCO_AUDIO_STATE)
        when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
            }
        }
    }
}
