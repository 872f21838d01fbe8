/*
 * Supplies empty bodies for two TextWatcher callbacks, so implementers write only
 * afterTextChanged.
 */
package com.prilavik.one.auth.view.ui

import android.text.TextWatcher

interface SimpleTextWatcher: TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
