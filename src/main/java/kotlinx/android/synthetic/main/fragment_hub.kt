// Stands in for the view accessors kotlin-android-extensions generated for layout fragment_hub.
package kotlinx.android.synthetic.main.fragment_hub

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.prilavik.one.R

/**
 * requireView() throws when the fragment has no view, so read this only while the view exists.
 */
val Fragment.no_items_view: TextView get() = requireView().findViewById(R.id.no_items_view)
