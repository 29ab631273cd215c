/*
 * Robolectric test that opens ChatActivity with the articles extra against a ChatServer and checks
 * ArticlesFragment's loading, empty and list states, its category rows, click callback and
 * night-mode colours. open points base_url at the given server, ends any earlier activity, builds
 * a new one and runs the main looper until the view model's dataSync has a value, so each check
 * reads a finished sync.
 */
package knowledgebase.articles

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import prefs.PrefsUtil
import stubs.server.ChatServer

@RunWith(RobolectricTestRunner::class)
class ArticlesScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so tearDown can run before any activity exists, and so open can end the previous
     * activity before building the next.
     */
    private var controller: ActivityController<ChatActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Opens the screen against the server and waits for its articles sync to answer. */
    private fun open(server: ChatServer): ArticlesFragment {
        PrefsUtil.getSharedPreferences()!!.edit().putString("base_url", server.url).commit()
        tearDown()
        controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("articles", true)).setup()
        val fragment = controller!!.get().supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ArticlesFragment
        // The poll fails after 10 seconds; the 20 ms sleep lets time pass between runs of the main
        // looper so the sync can answer.
        val end = System.currentTimeMillis() + 10000
        while (fragment.viewModel.dataSync.value == null) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs any UI updates posted after dataSync was set.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    private fun ArticlesFragment.visibility(id: Int) = requireView().findViewById<View>(id).visibility

    /**
     * Gives null for a view that is not VISIBLE, so a hidden count compares as null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun showsTheSyncedCategoriesAndArticlesAndEndsLoadingWhenTheSyncFails() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // The server is closed before open, so the sync fails: isSynced is false and the empty
        // state shows.
        var fragment = open(ChatServer().apply { close() })
        assertEquals(false, fragment.viewModel.dataSync.value!!.isSynced)
        // No categories on first load: the empty state shows.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.siq_articles_loading, R.id.siq_articles_empty, R.id.siq_articles_list).map { fragment.visibility(it) })

        // use closes this server once open has returned with the sync answered.
        fragment = ChatServer().use { open(it) }
        // The categories came on first load, before page 1: the empty state is gone.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.siq_articles_loading, R.id.siq_articles_empty, R.id.siq_articles_list).map { fragment.visibility(it) })
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.siq_articles_list)
        // findViewHolderForAdapterPosition gives null for a position not laid out, so the !!
        // requires every row to be on screen.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Getting started", "2 articles", "1 sub-category"), listOf(R.id.siq_category_title, R.id.siq_articles_count, R.id.siq_articles_sub_categories_count).map { rows[0].text(it) })
        assertEquals(listOf("Billing & plans", "1 article", "3 sub-categories"), listOf(R.id.siq_category_title, R.id.siq_articles_count, R.id.siq_articles_sub_categories_count).map { rows[1].text(it) })
        assertEquals(R.drawable.lightArticleIcon, shadowOf(rows[0].findViewById<ImageView>(R.id.siq_article_or_category_icon).drawable).createdFromResId)
        // After the two category cards, each row is a plain TextView holding an article title.
        assertEquals(listOf("Create an account", "Reset your password", "Change your plan"), rows.drop(2).map { (it as TextView).text.toString() })

        val tapped = mutableListOf<String>()
        fragment.onCategoryClick = { tapped += it.id }
        rows[1].performClick()
        // Clicking the second card passes its category, with id c2, to the replaced
        // onCategoryClick.
        assertEquals(listOf("c2"), tapped)

        // Adds the night qualifier, so the activity that open builds next uses the dark resources.
        RuntimeEnvironment.setQualifiers("+night")
        val card = ChatServer().use { open(it) }.requireView().findViewById<RecyclerView>(R.id.siq_articles_list).findViewHolderForAdapterPosition(0)!!.itemView
        val icon = card.findViewById<ImageView>(R.id.siq_article_or_category_icon).drawable
        assertEquals(R.drawable.darkArticleIcon, shadowOf(icon).createdFromResId)
        // The dark icon and the text stand out from the night card.
        val background = (card.findViewById<View>(R.id.siq_article_category_parent).background as GradientDrawable).color!!.defaultColor
        // The icon is sampled at pixel (12, 12); the icon needs contrast above 3 and the title
        // above 4.5 against the card's fill.
        assertTrue(ColorUtils.calculateContrast((icon as BitmapDrawable).bitmap.getPixel(12, 12), background) > 3)
        assertTrue(ColorUtils.calculateContrast(card.findViewById<TextView>(R.id.siq_category_title).currentTextColor, background) > 4.5)
    }
}
