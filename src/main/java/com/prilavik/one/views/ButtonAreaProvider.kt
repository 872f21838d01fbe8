package com.prilavik.one.views

import android.view.View

/**
 * Field views exposing a view that serves as their button area.
 */
interface ButtonAreaProvider : FieldView {
    fun getButtonArea(): View
}
