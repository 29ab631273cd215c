/*
 * Waits five seconds without blocking, then sets the stored trigger to null.
 */
package com.zoho.livechat.android.modules.messages.ui

import kotlinx.coroutines.delay
import trigger.TriggerStore

internal suspend fun waitForTriggerCoroutine() {
    delay(5000)
    TriggerStore.setTrigger(null)
}
