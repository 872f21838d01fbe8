// Stands in for the view accessors kotlin-android-extensions generated for layout fragment_terms.
package kotlinx.android.synthetic.main.fragment_terms

import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.prilavik.one.R

/**
 * Valid only while the fragment has a view, because requireView() throws otherwise.
 */
val Fragment.retry_button: ImageButton get() = requireView().findViewById(R.id.retry_button)
