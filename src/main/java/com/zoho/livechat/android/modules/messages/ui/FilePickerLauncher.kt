package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

internal fun ChatFragment.filePickerLauncher(intent: Intent) {
    // Request code 0. The result goes to the activity, not to this fragment.
    activity?.startActivityForResult(
        Intent.createChooser(intent, "Select a File to Upload"),
        0,
    )
}
