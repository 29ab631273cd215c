package app.chat.drawables

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.annotation.ColorInt
import prefs.PrefsUtil

object BackgroundUtil {
    /** A filled background with the given corner radii (four x/y pairs), stroked 1dp when a stroke colour is given. */
    @JvmStatic
    fun setRoundedBackground(view: View, radii: FloatArray, @ColorInt strokeColor: Int?, @ColorInt color: Int) {
        view.background = GradientDrawable().apply {
            cornerRadii = radii
            setColor(color)
            strokeColor?.let { setStroke(PrefsUtil.dpToPx(1), it) }
        }
    }
}
