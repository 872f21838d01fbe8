package com.prilavik.one.views

import android.view.View

/**
 * Field views exposing a view that serves as their button area.
 */
interface ButtonAreaProvider : FieldView {
    val buttonArea: View

    /**
     * Whether the field shows as a button, which the footer styles with its button backgrounds.
     */
    val isButton: Boolean get() = true
}
