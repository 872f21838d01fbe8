// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_terms.
package kotlinx.android.synthetic.main.fragment_terms

val androidx.fragment.app.Fragment.retry_button: android.widget.ImageButton
    get() = requireView().findViewById(com.prilavik.one.R.id.retry_button)
