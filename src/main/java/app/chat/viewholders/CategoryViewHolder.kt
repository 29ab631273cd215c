/*
 * Renders one knowledge-base category as a list row. The constructor looks up its child views
 * once, paints the card background and applies the app typeface to the three text views. bind then
 * sets the theme icon, the top padding, the unescaped title and the article and sub-category
 * counts, and toggles the separator and spacer pair. It also attaches a click that hands the bound
 * category to the optional callback.
 */
package app.chat.viewholders

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import prefs.PrefsUtil
import utils.ViewUtils

class CategoryViewHolder(
    itemView: View,
    private val onCategoryClick: ((SalesIQResource.Category) -> Unit)?,
) : RecyclerView.ViewHolder(itemView) {
    private val categoryContainer: ConstraintLayout = itemView.findViewById(R.id.siq_article_category_parent)
    private val titleText: MobilistenTextView = itemView.findViewById(R.id.siq_category_title)
    private val articlesCountText: MobilistenTextView = itemView.findViewById(R.id.siq_articles_count)
    private val subCategoriesCountText: MobilistenTextView = itemView.findViewById(R.id.siq_articles_sub_categories_count)
    private val spacer: View = itemView.findViewById(R.id.siq_article_and_sub_category_spacer)
    private val separator: View = itemView.findViewById(R.id.siq_article_and_sub_category_separator)
    private val iconView: ImageView = itemView.findViewById<ImageView>(R.id.siq_article_or_category_icon)

    init {
        ViewUtils.setCardBackgroundWithColor(
            categoryContainer, ColorUtils.getColor(categoryContainer.context, R.attr.cardBackground)
        )
        val typeface = PrefsUtil.appTypeface()
        subCategoriesCountText.setTypeface(typeface)
        titleText.setTypeface(typeface)
        articlesCountText.setTypeface(typeface)
    }

    /**
     * Separator and spacer are always hidden or shown together, so they act as one divider between
     * the two count labels.
     */
    private fun hideSpacer() {
        ViewUtils.hide(separator)
        ViewUtils.hide(spacer)
    }

    private fun showSpacer() {
        ViewUtils.show(separator)
        ViewUtils.show(spacer)
    }

    /**
     * The divider ends up visible only when both counts are positive, because the sub-category
     * branch can hide it after the article branch showed it: 3 articles and 0 sub-categories runs
     * showSpacer then hideSpacer, leaving it hidden, while 2 and 1 leave it shown.
     */
    fun bind(category: SalesIQResource.Category, position: Int) {
        var countText: String?
        spacer.visibility = View.GONE
        if ("DARK".equals(ColorUtils.getTheme(iconView.context), ignoreCase = true)) {
            iconView.setImageResource(R.drawable.darkArticleIcon)
        } else {
            iconView.setImageResource(R.drawable.lightArticleIcon)
        }
        // Only the top padding changes: the first row (position 0) gets 16dp and every later row
        // 12dp, while left, right and bottom are kept.
        itemView.setPadding(
            itemView.paddingLeft,
            if (position == 0) PrefsUtil.dpToPx(16f) else PrefsUtil.dpToPx(12f),
            itemView.paddingRight,
            itemView.paddingBottom
        )
        titleText.text = LiveChatUtil.unescapeHtml(category.title)
        if (category.articlesCount > 0) {
            // A count above 1 goes through the plural format string, so 5 is substituted into
            // siq_articles_count_many; exactly 1 uses the fixed singular string.
            countText = if (category.articlesCount > 1) {
                val formatString = itemView.resources.getString(R.string.siq_articles_count_many)
                String.format(formatString, category.articlesCount)
            } else {
                itemView.resources.getString(R.string.siq_articles_count_single)
            }
            articlesCountText.text = countText

            ViewUtils.show(articlesCountText)
            showSpacer()
        } else {
            ViewUtils.hide(articlesCountText)
            hideSpacer()
        }
        if (category.subCategoriesCount > 0) {
            countText = if (category.subCategoriesCount > 1) {
                val formatString = articlesCountText.context.getString(R.string.siq_sub_categories_counts)
                String.format(formatString, category.subCategoriesCount)
            } else {
                articlesCountText.context.getString(R.string.siq_sub_categories_count_one)
            }
            subCategoriesCountText.text = countText
            subCategoriesCountText.visibility = View.VISIBLE
        } else {
            subCategoriesCountText.visibility = View.GONE
            hideSpacer()
        }

        // The listener is replaced on each bind so a recycled row reports its current category;
        // with a null callback the click does nothing.
        itemView.setOnClickListener {
            onCategoryClick?.invoke(category)
        }
    }
}
