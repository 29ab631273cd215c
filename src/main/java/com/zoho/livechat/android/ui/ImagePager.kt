/*
 * A ViewPager that reports single taps as a local broadcast while still paging normally.
 */
package com.zoho.livechat.android.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose tap on a page sends the local broadcast "201". */
class ImagePager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("201"))
            return true
        }
    })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees each event first, but its result is ignored, so swipes still reach the
        // pager; only a tap-up without a scroll sends the broadcast.
        taps.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
