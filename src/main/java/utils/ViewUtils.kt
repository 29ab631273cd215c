/*
 * Shows and hides views, and sets a card background built by i0_2.d from the shape, color, radius
 * and stroke.
 */
package utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.annotation.ColorInt
import com.zoho.livechat.android.utils.i0_2
import prefs.PrefsUtil

object ViewUtils {
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Uses an 8dp radius with no stroke and no clipping; at density 2 that is 8 × 2 + 0.5 = 16.5,
     * truncated to 16px.
     */
    fun setCardBackgroundWithColor(view: View, @ColorInt color: Int) = setCardBackground(view, PrefsUtil.dpToPx(8f), color, 0, 0, false)

    /** A rounded, stroked card background; clip also clips the content to it. */
    fun setCardBackground(view: View, radius: Int, @ColorInt backgroundColor: Int, strokeWidth: Int, @ColorInt strokeColor: Int, clip: Boolean) {
        view.background = i0_2.d(GradientDrawable.RECTANGLE, backgroundColor, radius, strokeWidth, strokeColor)
        view.clipToOutline = clip
    }
}
