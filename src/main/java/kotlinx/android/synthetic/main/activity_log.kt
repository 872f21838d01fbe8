// Stands in for the view accessors kotlin-android-extensions generated for layout activity_log.
package kotlinx.android.synthetic.main.activity_log

import android.app.Activity
import android.widget.TextView
import com.prilavik.one.R

/**
 * Every read looks the view up again in the activity's window.
 */
val Activity.log_text: TextView get() = findViewById(R.id.log_text)
val Activity.server_url: TextView get() = findViewById(R.id.server_url)
