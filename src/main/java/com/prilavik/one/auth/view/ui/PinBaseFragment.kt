/*
 * Base for the PIN screens: each subclass supplies a layout, which is inflated without being
 * attached, and every resume asks for the soft keyboard. Subclasses record the view that should
 * take input with setFocusView. setKeyboardVisible(true) focuses that stored view again and then
 * shows the keyboard for it. showCheckThenFocus fades in a check mark, passes the fragment to the
 * hosting AuthenticateActivity once the fade ends, and in the meantime moves focus and hides the
 * keyboard.
 */
package com.prilavik.one.auth.view.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class PinBaseFragment : Fragment() {
    @get:LayoutRes
    protected abstract val layoutId: Int
    /**
     * Last view given to setFocusView. It is null after showCheckThenFocus, so a later resume does
     * not reopen the keyboard on a PIN field.
     */
    private var focusView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            layoutId, container, false
        )
    }

    override fun onResume() {
        super.onResume()
        setKeyboardVisible(true)
    }


    protected fun showCheckThenFocus(checkMarkView: View, focusView: View) {
        checkMarkView.animate().alpha(1f)
            .setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    checkMarkView.visibility = View.VISIBLE
                    // A little extra delay after the check mark appears
                    checkMarkView.postDelayed({
                        (activity as AuthenticateActivity?)?.onFragmentResult(this@PinBaseFragment)
                    }, 100)
                }
            })

        // Move focus to the given view and hide the keyboard.
        setFocusView(null)
        // This runs right away, while the 200 ms fade is still going. The stored view is cleared
        // first so that no later keyboard request returns to the old field.
        focusView.requestFocus()
        setKeyboardVisible(false)
    }

    protected fun setKeyboardVisible(visible: Boolean) {
        val context = context ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            ?: return

        if (visible) {
            focusView?.requestFocus()
            // The 100 ms delay gives the focus request time to settle before the keyboard is asked
            // for.
            focusView?.postDelayed({
                imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT)
            }, 100)
        } else {
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    protected fun setFocusView(view: View?) {
        view?.requestFocus()
        focusView = view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
