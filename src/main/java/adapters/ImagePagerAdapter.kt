/*
 * Feeds a ViewPager one ImageView per ImageItem. Each view is created in instantiateItem and
 * removed in destroyItem, and the view itself serves as the page key.
 */
package adapters

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import app.chat.images.ImageUtil
import media.ImageItem

/** One page per image, showing its file or, for a display card, its URL. */
class ImagePagerAdapter(private val activity: FragmentActivity, private var items: List<ImageItem>) : PagerAdapter() {
    /**
     * The pager sees the new list only after notifyDataSetChanged. Because every position answers
     * POSITION_NONE, that call rebuilds all pages.
     */
    fun setItems(items: List<ImageItem>) {
        this.items = items
    }

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(activity).apply {
        tag = items[position].imageId
        // A file is decoded at once on the calling thread. A URL loads in the background with
        // square corners (radius 0).
        items[position].file?.let { setImageBitmap(BitmapFactory.decodeFile(it.absolutePath)) }
        items[position].url?.let { ImageUtil.loadRoundedImage(this, it, 0) }
        container.addView(this)
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun getItemPosition(item: Any) = POSITION_NONE
}
