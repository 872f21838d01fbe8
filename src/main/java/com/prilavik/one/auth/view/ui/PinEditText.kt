/*
 * EditText for PIN entry that calls gotoPreviousAction when delete is pressed on an empty field or
 * with the caret at the start, so the caller can react, for example by moving focus to a previous
 * field. It wraps the keyboard's input connection in PinInputConnection, which watches DEL key
 * events and turns single-character soft-keyboard deletes into DEL key presses, so both input
 * styles reach the same check.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

class PinEditText(context: Context, attributeSet: AttributeSet?) : AppCompatEditText(context, attributeSet) {

    private class PinInputConnection(
        private val editText: PinEditText,
        target: InputConnection,
        mutable: Boolean
    ) : InputConnectionWrapper(target, mutable) {

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL) {
                // Checked on key down only; the callback runs before the event is forwarded, and
                // the event still passes on.
                if (editText.text.isNullOrEmpty()
                    || editText.selectionStart == 0 && editText.selectionEnd == 0
                ) {
                    editText.gotoPreviousAction?.invoke()
                }
            }

            return super.sendKeyEvent(event)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Turn "deleteSurroundingText(1, 0)" into a simulated DEL key press.
            return if (beforeLength == 1 && afterLength == 0) {
                // Returns true only if both down and up are accepted; the down event goes through
                // sendKeyEvent above, so it can trigger gotoPreviousAction.
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else super.deleteSurroundingText(beforeLength, afterLength)
        }
    }

    /**
     * When null, a delete at the start does nothing extra.
     */
    var gotoPreviousAction: (() -> Unit)? = null

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // A null connection from the superclass is returned unwrapped.
        return super.onCreateInputConnection(outAttrs)?.let { PinInputConnection(this, it, true) }
    }
}
