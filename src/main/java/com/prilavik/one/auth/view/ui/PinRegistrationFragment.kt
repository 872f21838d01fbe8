/*
 * Builds a PIN from four digit fields. The layout is inflated through data binding and bound to
 * the activity-scoped PinViewModel, whose PIN is cleared each time this screen is set up. Typing
 * one character moves focus to the next field, and the fourth field wraps around to the first. The
 * second through fourth fields also have an action that moves focus back one field. When the model
 * reports pinComplete as true, the check mark is shown and the fragment is reported to
 * AuthenticateActivity through showCheckThenFocus.
 */
package com.prilavik.one.auth.view.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.pin.PinViewModel
import com.prilavik.one.databinding.AuthScreenBinding
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch

class PinRegistrationFragment : PinBaseFragment() {
    /**
     * Set in onCreateView, which replaces the base inflation so that the layout gets a binding
     * object.
     */
    private lateinit var binding: AuthScreenBinding
    override val layoutId: Int
        get() = R.layout.fragment_pin_register

    private lateinit var viewModel: PinViewModel

    /**
     * Advances focus only when the field holds exactly one character. An empty field, such as
     * after deleting, leaves focus where it is.
     */
    private inner class FocusAdvancingWatcher(private val toView: View) : SimpleTextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            if (editable?.isNotEmpty() == true) {
                if (editable.length == 1) {
                    setFocusView(toView)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The same layoutId as the base class, inflated through data binding and not attached to
        // the container.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        (activity as AuthenticateActivity?)?.let { activity ->
            viewModel = ViewModelProviders.of(activity).get(PinViewModel::class.java)

            // Clear the PIN each time this screen is set up
            viewModel.clearPin()
            // Gives the layout's binding the same model instance that the other screens read.
            binding.viewModel = viewModel

            // Each field after the first gets a gotoPreviousAction that moves focus one field
            // back; the first field has none.
            requireView().findViewById<PinEditText>(R.id.second_digit).gotoPreviousAction = {
                setFocusView(requireView().findViewById(R.id.first_digit))
            }
            requireView().findViewById<PinEditText>(R.id.third_digit).gotoPreviousAction = {
                setFocusView(requireView().findViewById(R.id.second_digit))
            }
            requireView().findViewById<PinEditText>(R.id.fourth_digit).gotoPreviousAction = {
                setFocusView(requireView().findViewById(R.id.third_digit))
            }

            requireView().findViewById<PinEditText>(R.id.first_digit).addTextChangedListener(FocusAdvancingWatcher(
                requireView().findViewById(R.id.second_digit)
            ))
            requireView().findViewById<PinEditText>(R.id.second_digit).addTextChangedListener(FocusAdvancingWatcher(
                requireView().findViewById(R.id.third_digit)
            ))
            requireView().findViewById<PinEditText>(R.id.third_digit).addTextChangedListener(FocusAdvancingWatcher(
                requireView().findViewById(R.id.fourth_digit)
            ))
            // The fourth field wraps focus back to the first.
            requireView().findViewById<PinEditText>(R.id.fourth_digit).addTextChangedListener(FocusAdvancingWatcher(
                requireView().findViewById(R.id.first_digit)
            ))


            // Move to next screen when complete
            viewModel.pinComplete.observe(viewLifecycleOwner, Observer {
                if (it == true) {
                    // showCheckThenFocus runs inside a coroutine launched on the activity's scope,
                    // not directly in the observer.
                    activity.scope.launch {
                        showCheckThenFocus(requireView().findViewById<ImageView>(R.id.four_digit_check), requireView().findViewById<ScreenHeader>(R.id.toolbar))
                    }
                }
            })

            // Give the EditText the focus so it can handle key events
            setFocusView(requireView().findViewById(R.id.first_digit))

            // Shows the keyboard for the first field, which was stored as the focus view just
            // above.
            setKeyboardVisible(true)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
