// Stands in for the view accessors kotlin-android-extensions generated for layout actionbar_layout (View receiver).
package kotlinx.android.synthetic.main.actionbar_layout.view

import android.view.View
import android.widget.ImageView
import com.prilavik.one.R

/**
 * Every read searches the view tree again. Keep the result in a local when it is used more than
 * once.
 */
val View.company_logo: ImageView get() = findViewById(R.id.company_logo)
