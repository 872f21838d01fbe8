/*
 * Renders the description string as HTML into the bound description view, using the flag-less
 * fromHtml overload before Android N; a null value clears the text.
 */
package com.prilavik.one.profile.view.ui

import android.os.Build
import android.text.Html
import androidx.lifecycle.Observer
import com.prilavik.one.databinding.ProfileBinding

class DescriptionObserver(private val binding: ProfileBinding) : Observer<String?> {
    override fun onChanged(it: String?) {
        binding.description.text = it?.let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                Html.fromHtml(it, null, null)
            } else {
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY, null, null)
            }
        }
    }
}
