/*
 * Sets a toolbar's subtitle from either a string resource id or plain text.
 */
package utils

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

object ToolbarUtil {
    fun setSubtitle(toolbar: Toolbar, @StringRes subtitle: Int) = toolbar.setSubtitle(subtitle)

    fun setSubtitle(toolbar: Toolbar, subtitle: String) {
        toolbar.subtitle = subtitle
    }
}
