/*
 * A single shared function object; each time it is invoked it returns whatever GsonUtil.getGson
 * gives.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.google.gson.Gson
import serialization.GsonUtil

internal class GsonProvider private constructor() : () -> Gson {
    override fun invoke(): Gson = GsonUtil.getGson()

    companion object {
        internal val instance: GsonProvider = GsonProvider()
    }
}
