/*
 * Shows a "load more" control between chat messages. The constructor draws two accent-colored
 * gradient lines, the bordered background and a click handler on the text. bind stores the message
 * the control belongs to and resets the control to its idle state. A click switches to the loading
 * look and passes the stored message to the listener's onLoadMore. The loading and idle looks are
 * swapped by retinting the spinner and toggling the text, not by changing the spinner's
 * visibility.
 */
package app.chat.viewholders

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ColorUtils
import app.chat.listeners.OnFormListener
import prefs.PrefsUtil
import utils.ViewUtils

class LoadMoreViewHolder(view: View, listener: OnFormListener?) : RecyclerView.ViewHolder(view) {
    private val rootView: View = view
    private val leftLine: View = view.findViewById(R.id.left_line)
    private val rightLine: View = view.findViewById(R.id.right_line)
    private val loadMoreBackground: View = view.findViewById(R.id.load_more_background)
    private val loadMoreText: View = view.findViewById(R.id.text_load_more)
    private val loader: ProgressBar = view.findViewById(R.id.loader)
    /**
     * Null until the first bind; a click before that still shows the loader but notifies no one.
     */
    private var message: Message? = null

    init {
        val color = ColorUtils.getColor(view.context, R.attr.accentColor)
        // Fully transparent variant of the accent color, so the lines fade in towards the center
        val colorAlpha = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0)
        leftLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(colorAlpha, color)
        )
        rightLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(color, colorAlpha)
        )
        ViewUtils.setCardBackground(
            loadMoreBackground, PrefsUtil.dpToPx(8f), 0, PrefsUtil.dpToPx(1.5f),
            ColorUtils.getColor(view.context, R.attr.primary), false
        )
        loadMoreText.setOnClickListener {
            // Clicks are ignored while the holder has no adapter position.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                showLoader()
                message?.let { msg ->
                    listener?.onLoadMore(msg)
                }
            }
        }
    }

    /**
     * Calling hideLoader here clears a loading state left over from the row's previous use.
     */
    fun bind(message: Message) {
        this.message = message
        hideLoader()
    }

    // Makes the spinner transparent and shows the "load more" text
    fun hideLoader() {
        loader.indeterminateTintList = ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
        loadMoreText.visibility = View.VISIBLE
    }

    // Tints the spinner with the primary color and hides the "load more" text
    fun showLoader() {
        loader.indeterminateTintList = ColorStateList.valueOf(ColorUtils.getColor(rootView.context, R.attr.primary))
        // INVISIBLE rather than GONE keeps the text's layout space, so the row does not resize
        // while loading.
        loadMoreText.visibility = View.INVISIBLE
    }
}
