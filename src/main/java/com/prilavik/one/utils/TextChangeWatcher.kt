/*
 * A TextWatcher that copies the full text of its EditText into the view model after each change.
 * It looks up the binding name from the control's type: text for a TextBoxElement, searchText for
 * a SearchControl.
 */
package com.prilavik.one.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.SearchControl
import com.prilavik.one.control.TextBoxElement
import com.prilavik.one.data.ViewModel

/**
 * Writes each edit of a text box or search field into the view model field its control binds.
 */
class TextChangeWatcher(
    private val editText: EditText,
    private val control: ComponentElement<*>,
    private val viewModel: ViewModel
) : TextWatcher {

    /**
     * This callback and the next do nothing; only afterTextChanged acts.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Any other control type, or a null binding, returns without writing anything.
        val binding = when (control) {
            is TextBoxElement -> control.text
            is SearchControl -> control.searchText
            else -> null
        } ?: return
        // The whole current text is written on every edit, not just the changed part.
        viewModel.setValue(binding, editText.text.toString())
    }
}
