/*
 * Collects a PIN in a single field pin_confirm, while four dots show the status of each digit.
 * Every edit is copied into the activity-scoped PinViewModel. Its digitStatuses tint the dots, its
 * pinStatus reports a match or a mismatch, and its maxAttemptsReached ends the flow. A match shows
 * the check mark and reports back to the activity through showCheckThenFocus. A mismatch vibrates,
 * shakes the digit row, records an attempt and empties the field. At the attempt limit, the
 * attempts are reset and the overridable handleConfirmFailed runs.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.pin.PinViewModel
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.views.ScreenHeader

open class PinConfirmFragment : PinBaseFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_pin_confirm


    /**
     * The four dots follow PIN digit order, so the list index matches the index used by
     * ConfirmColorObserver for viewModel.digitStatuses; looked up on each access because
     * requireView() fails before the view exists and the view may be recreated.
     */
    internal val confirmViews: List<ImageView>
        get() = listOf(
            requireView().findViewById(R.id.first_confirm),
            requireView().findViewById(R.id.second_confirm),
            requireView().findViewById(R.id.third_confirm),
            requireView().findViewById(R.id.fourth_confirm)
        )


    /**
     * Assigned in onActivityCreated, which runs after onViewCreated. The text watcher and the
     * click handlers read it, so they rely on that order.
     */
    private lateinit var viewModel: PinViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ScreenHeader>(R.id.toolbar).setCustomBackListener(
            View.OnClickListener { activity?.onBackPressed() })

        // Tapping any dot brings the keyboard back and sends input to the single PIN field.
        confirmViews.forEach { imageView ->
            imageView.setOnClickListener {
                setKeyboardVisible(true)
                setFocusView(requireView().findViewById(R.id.pin_confirm))
            }
        }

        requireView().findViewById<EditText>(R.id.pin_confirm)
            .addTextChangedListener(object : SimpleTextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Pushes each edit into viewModel.pinEntry, but skips the write when the
                    // stored value already equals the text.
                    if (viewModel.pinEntry.value != editable.toString()) {
                        viewModel.pinEntry.value = editable
                    }
                }
            })

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(PinViewModel::class.java)

            // Give the EditText the focus so it can handle key events
            setFocusView(requireView().findViewById(R.id.pin_confirm))

            // The attempt count is reset before failing, so a later visit to this screen starts
            // from zero.
            viewModel.maxAttemptsReached.observe(viewLifecycleOwner, Observer {
                if (it == true) {
                    viewModel.resetAttempts()
                    handleConfirmFailed()
                }
            })

            // Each digit status drives the dot at the same index. confirmViews has four entries,
            // so digitStatuses must not have more than four.
            viewModel.digitStatuses.forEachIndexed { index, liveData -> liveData.observe(viewLifecycleOwner, ConfirmColorObserver(index, this)) }

            viewModel.pinStatus.observe(viewLifecycleOwner, Observer {
                // 0 shows the check mark and moves on, 1 vibrates and shakes the PIN field
                when (it) {
                    // Null and 2 leave the screen unchanged.
                    null, 2 -> {
                    }
                    0 -> {
                        val view = requireView().findViewById<ImageView>(R.id.four_digit_check)
                        showCheckThenFocus(
                            view,
                            requireView().findViewById<ScreenHeader>(R.id.toolbar)
                        )
                    }
                    1 -> {
                        // Without a vibrator service the observer returns here, so neither the
                        // shake nor the attempt recording happens.
                        val v = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                            ?: return@Observer
                        // Starts at once, vibrates 70 ms, pauses 50 ms, then vibrates 70 ms; -1
                        // means the pattern is not repeated.
                        val pattern = longArrayOf(0, 70, 50, 70)
                        // Below API 26 the older long-array vibrate call is used; from API 26 on
                        // the same pattern goes through VibrationEffect.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            v.vibrate(pattern, -1)
                        } else {
                            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
                        }

                        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                        shake.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}

                            override fun onAnimationRepeat(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                // The attempt is counted only when the shake ends. Clearing the
                                // field then fires the text watcher, which sends the empty text to
                                // pinEntry.
                                viewModel.recordAttempt()
                                // The view may be gone by the time the animation ends, so the
                                // lookup is null-safe.
                                view?.findViewById<EditText>(R.id.pin_confirm)
                                    ?.setText(null)
                            }
                        })


                        requireView().findViewById<LinearLayout>(R.id.pin_container).startAnimation(shake)
                    }
                }
            })
        }
    }


    /**
     * Clears the PIN, shows the failure toast and goes back; subclasses may override this.
     */
    protected open fun handleConfirmFailed() {
        viewModel.clearPin()
        MessageQueue.showToastRes(R.string.pin_confirm_failed)
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
