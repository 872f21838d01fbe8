// Stands in for the view accessors kotlin-android-extensions generated for layout fragment_pin_touch_authenticate.
package kotlinx.android.synthetic.main.fragment_pin_touch_authenticate

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.views.ScreenHeader

/**
 * Each read calls requireView(), so reading one before the fragment's view exists or after it is
 * destroyed throws IllegalStateException instead of returning null.
 */
val Fragment.profile_image: ImageView get() = requireView().findViewById(R.id.profile_image)
/**
 * The header is read as the app's ScreenHeader type, not as a platform toolbar.
 */
val Fragment.toolbar: ScreenHeader get() = requireView().findViewById(R.id.toolbar)
val Fragment.welcome_text: TextView get() = requireView().findViewById(R.id.welcome_text)
val Fragment.touch_icon: ImageView get() = requireView().findViewById(R.id.touch_icon)
val Fragment.forgot_pin: TextView get() = requireView().findViewById(R.id.forgot_pin)
val Fragment.touch_locked_text: TextView get() = requireView().findViewById(R.id.touch_locked_text)
