/*
 * Shows a chat's images in a swipeable full-screen pager, with a toolbar for sharing and saving
 * the image on screen. onViewCreated gets the activity-scoped view model, finds the views and
 * posts setupToolbar. setupToolbar reads the fragment arguments, asks the view model to load the
 * chat's images and collects them into the pager adapter, jumping to the page of the requested
 * message. The fields messageId, fileName, time and file track the image on screen and are
 * rewritten on each page change, so the menu and the permission callback act on them. onResume and
 * onPause pair up the window flags, the bottom bar visibility and the registration of the
 * broadcast receiver that toggles the toolbar.
 */
package imageviewer

import media.ImageItem
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.MobilistenUtil
import adapters.ImagePagerAdapter
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import base.BaseFragment
import utils.DateUtil
import utils.ToolbarUtil
import utils.WindowUtil
import files.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ImageViewerFragment: BaseFragment() {

    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter
    /**
     * Capture time of the image on screen in epoch milliseconds, compared against calendar millis
     * in formatRelativeDate; it starts from the "time" argument.
     */
    private var time: Long = 0
    /**
     * File of the image on screen; set when the collected list contains messageId and on each page
     * change, and saved by onPermissionResult after the permission is granted.
     */
    private var file: File? = null
    private var toolbarReceiver : BroadcastReceiver?=null
    /**
     * Set just before the storage permission dialog opens, so the pause that dialog causes skips
     * the window and bottom bar restore in onPause; onResume clears it.
     */
    private var permissionRequested = false
    private var chatId:String = ""
    private var displayName: String?=""
    private var fileName: String = ""
    private var messageId: String = ""
    private var mimeType: String = ""

    /**
     * Registered when the fragment is constructed, because the Activity Result API needs
     * registration before the fragment is created; the callback hands the grant result to
     * onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }

    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }

    /**
     * Always returns false, so the click is not reported as consumed. It reads the file from the
     * images list at the pager's current index, so the list must hold that index when the menu is
     * used.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        val list = viewModel.images.value
        val currentItem = list[imagePager.currentItem]
        val file = currentItem.file
        // The extension starts at the first dot and keeps it: "photo.jpg" gives ".jpg", "a.b.png"
        // gives ".b.png", and a name with no dot is passed whole.
        var extension = fileName
        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.indexOf("."))
        }
        if (item.itemId == R.id.share) {
            FileUtil.shareFile(requireContext(), extension, null, file)
        } else if (item.itemId == R.id.save) {
            // Save rules by API level: 29 and up saves without asking; 23 to 28 asks for
            // WRITE_EXTERNAL_STORAGE at run time when it is not granted; 22 and below saves only
            // if the permission is already held and otherwise does nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtil.saveFile(requireContext(), null, fileName, file)
                } else {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Set before launch so the pause caused by the dialog is recognised in
                        // onPause.
                        permissionRequested = true
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else {
                        FileUtil.saveFile(requireContext(), null, fileName, file)
                    }
                }
            } else if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                FileUtil.saveFile(requireContext(), null, fileName, file)
            }
        }
        return false
    }

    /**
     * Uses the file field rather than the list entry read in onMenuItemClick, so it saves the
     * image tracked through page changes.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            FileUtil.saveFile(requireContext(), null, fileName, file)
        } else {
            MobilistenUtil.showToast(getString(R.string.permission_storagedenied), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Mutates and returns the same calendar, clearing the time of day so it holds the start of its
     * date.
     */
    private fun resetToMidnight(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    // Toggles the toolbar and full screen mode each time the broadcast arrives
    private fun createToolbarReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val visibility: Int
                // Reads the current toolbar state on every broadcast, so alternate broadcasts hide
                // and show it; setFullScreen gets false when hiding and true when showing.
                if (toolbar.visibility == View.VISIBLE) {
                    visibility = View.INVISIBLE
                    WindowUtil.setFullScreen(activity, false)
                } else {
                    visibility = View.VISIBLE
                    WindowUtil.setFullScreen(activity, true)
                }
                toolbar.visibility = visibility
            }
        }
    }

    /**
     * Each format call also sets the formatter's internal calendar to the formatted instant, so
     * reading that calendar after a format call gives the year of now, then the year of time. The
     * same year uses "MMM dd"; other years add a two-digit year.
     */
    private fun formatDate(time: Long): String {
        val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        yearFormat.format(System.currentTimeMillis())
        val currentYear = yearFormat.calendar.get(Calendar.YEAR)
        yearFormat.format(time)
        val fileCal = yearFormat.calendar
        val pattern = if (currentYear == fileCal.get(Calendar.YEAR)) "MMM dd" else "MMM dd, yy"
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(time)
    }

    private fun setupToolbar(){
        // Lets the window draw into the display cutout area on API 28 and up; onDestroyView sets
        // it back to the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window: Window? = activity?.window
            if (window != null) {
                val attributes = activity?.window?.attributes
                if (attributes != null) {
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window.attributes = attributes
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rect = Rect()
            // The top of the visible display frame is taken as the status bar height and used as
            // the toolbar's top margin, so the toolbar sits below the bar.
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            val statusBarHeight = rect.top
            val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = statusBarHeight
            toolbar.layoutParams = params
        }
        if(context != null){
            toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, context?.getTheme())
        }
        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
        toolbar.inflateMenu(R.menu.image_viewer)
        toolbar.overflowIcon?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        toolbar.setOnMenuItemClickListener {
            onMenuItemClick(it)
        }
        // Missing string arguments fall back to empty strings, except displayName, which may
        // become null; a missing time reads as 0.
        arguments?.let { args ->
            chatId = args.getString("chat_id") ?: ""
            messageId = args.getString("message_id") ?: ""
            displayName = args.getString("display_name")
            fileName = args.getString("file_name") ?: ""
            time = args.getLong("time")
            // The extension is everything after the first dot: "photo.jpg" gives "jpg". With no
            // dot, indexOf returns -1, so the whole name is looked up.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.indexOf(".") + 1)) ?: ""
        }
        viewModel.loadImages(chatId)
        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        imagePager.adapter = adapter
        // Collection is tied to the view lifecycle. Each emission replaces the adapter items, then
        // jumps without animation to the entry whose imageId equals messageId and takes its file.
        // Since onPageSelected updates messageId, later emissions keep the page the user moved to.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.images.collectLatest { imageList ->
                adapter.setItems(imageList)
                adapter.notifyDataSetChanged()
                for(i in imageList.indices){
                    if(messageId == imageList[i].imageId){
                        file = imageList[i].file
                        imagePager.setCurrentItem(i, false)
                        break
                    }
                }
            }
        }
        toolbar.title = displayName
        ToolbarUtil.setSubtitle(toolbar, formatRelativeDate(time) + ", " + DateUtil.formatTime(time))
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
            // Ignores positions past the end of the current list. Otherwise it copies the new
            // image's id, name, time, file and title into the fields and rebuilds the subtitle.
            override fun onPageSelected(position: Int) {
                val list = viewModel.images.value
                if (position < list.size) {
                    val currentImageItem = list[position]
                    messageId = currentImageItem.imageId
                    fileName = currentImageItem.fileName ?: ""
                    time = currentImageItem.time
                    mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName)
                    file = currentImageItem.file
                    toolbar.title = currentImageItem.title
                    ToolbarUtil.setSubtitle(toolbar, formatRelativeDate(time) + ", " + DateUtil.formatTime(time))
                }
            }
        })
    }

    // Returns the "today" or "yesterday" label, or a formatted date for older times
    fun formatRelativeDate(time: Long): String? {
        // Both bounds are midnights: the start of today and the start of yesterday. A time
        // strictly after today's midnight is today, and one strictly after yesterday's midnight is
        // yesterday. So a time exactly at today's midnight is labelled yesterday, and anything
        // older goes to formatDate.
        val today = resetToMidnight(Calendar.getInstance())
        val yesterday = resetToMidnight(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) })

        // Fragment resources throw when the fragment is not attached. runCatching turns that into
        // null and the application context's resources are used instead; if both are missing, the
        // labels become null.
        val res = runCatching { resources }.getOrNull() ?: MobilistenInitProvider.applicationContext()?.resources

        return when {
            time > today.timeInMillis -> res?.getString(R.string.today)
            time > yesterday.timeInMillis -> res?.getString(R.string.yesterday)
            else -> formatDate(time)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    /**
     * Undoes the short-edges cutout mode set in onViewCreated and setupToolbar.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window: Window? = activity?.window
            if (window != null) {
                val attributes = activity?.window?.attributes
                if (attributes != null) {
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                window.attributes = attributes
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // The receiver is created in onViewCreated before the first onResume registers it, so
            // it is non-null here.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toolbarReceiver!!)
            // While the permission dialog is showing, the viewer's window state is kept, so it is
            // still in place when the fragment resumes.
            if (!permissionRequested) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
                (activity as? ChatActivity)?.setBottomBarVisibility(View.VISIBLE)
                WindowUtil.setFullScreen(activity, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared first, so the next pause restores the chat window unless another permission
        // request is started.
        permissionRequested = false
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            (activity as? ChatActivity)?.setBottomBarVisibility(View.GONE)
            // Registered only while resumed and paired with the unregister in onPause, so toolbar
            // toggles arrive only while the fragment is in front.
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(toolbarReceiver!!, IntentFilter("201"))
        }
    }

    override fun onBackPressed(): Boolean {
        // Pops the top back stack entry at once; returns false when there is no activity or
        // nothing to pop.
        return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the view model and its images outlive this fragment's view
        // and are shared with anything else using the same activity scope.
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window: Window? = activity?.window
            if (window != null) {
                val attributes = activity?.window?.attributes
                if (attributes != null) {
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window.attributes = attributes
            }
        }
        // Kept on the fragment instance, so a recreated view reuses the same receiver.
        if (toolbarReceiver == null) {
            toolbarReceiver = createToolbarReceiver()
        }
        imagePager = view.findViewById(R.id.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)
        if (activity != null) {
            (activity as? ChatActivity)?.setBottomBarVisibility(View.GONE)
        }
        toolbar = view.findViewById(R.id.siq_chatimagesview_toolbar)
        // Deferred with post so setupToolbar runs after the toolbar is attached and its layout
        // params and window frame can be read.
        toolbar.post {
            setupToolbar()
        }
    }
}
