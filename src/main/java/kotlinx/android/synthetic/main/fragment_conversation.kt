// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout fragment_conversation.
package kotlinx.android.synthetic.main.fragment_conversation

/**
 * requireView() throws IllegalStateException before onCreateView or after onDestroyView.
 */
val androidx.fragment.app.Fragment.send_message: android.widget.ImageButton
    get() = requireView().findViewById(com.prilavik.one.R.id.send_message)

val androidx.fragment.app.Fragment.select_picture: android.widget.ImageButton
    get() = requireView().findViewById(com.prilavik.one.R.id.select_picture)
