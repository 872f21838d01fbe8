// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_preferences.
package kotlinx.android.synthetic.main.fragment_preferences

/**
 * Each accessor finds its button by id in the fragment's view on every read. requireView() throws
 * IllegalStateException when the fragment has no view, that is, before its view is created or
 * after it is destroyed.
 */
val androidx.fragment.app.Fragment.push_settings: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.push_settings)

val androidx.fragment.app.Fragment.change_password: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.change_password)

val androidx.fragment.app.Fragment.accounts: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.accounts)

val androidx.fragment.app.Fragment.manage_app_settings: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.manage_app_settings)

val androidx.fragment.app.Fragment.contact_support: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.contact_support)

/**
 * These are extensions on every Fragment, not only the preferences screen. Reading one on a
 * fragment whose view lacks the id finds no view.
 */
val androidx.fragment.app.Fragment.send_logs: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.send_logs)

val androidx.fragment.app.Fragment.licenses: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.licenses)

val androidx.fragment.app.Fragment.privacy_policy: android.widget.Button
    get() = requireView().findViewById(com.prilavik.one.R.id.privacy_policy)
