package base

import androidx.fragment.app.Fragment

/** A screen of the library; the activity asks it first when back is pressed. */
open class BaseFragment : Fragment() {
    /** True when the fragment handled back itself. */
    open fun onBackPressed(): Boolean = false
}
