/*
 * Offers to turn on fingerprint sign-in and reports the choice to AuthenticateActivity.
 * onViewCreated tints the fingerprint image with the tenant's primary colour each time that value
 * changes. It also sets up Skip and Enable, and each button shows a toast and then calls
 * onFragmentResult with this fragment.
 */
package com.prilavik.one.auth.view.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.utils.showToast

class FingerprintRegisterFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fingerprint_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with the fragment as lifecycle owner, so colours arrive only while it is
        // started; a null colour leaves the current tint in place.
        TenantSettings.primaryColor.observe(this, object: Observer<Int?> {
            override fun onChanged(color: Int?) {
                if (color==null) return
                requireView().findViewById<ImageView>(R.id.fingerprint_image).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        })

        requireView().findViewById<Button>(R.id.button_skip).setOnClickListener {
            (activity as AuthenticateActivity?)?.let {
                it.showToast(R.string.fingerprint_toast_disabled)
                // Skip passes false explicitly, while Enable below leaves the flag out and relies
                // on the parameter's default.
                it.onFragmentResult(this, false)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.button_enable).setOnClickListener {
            (activity as AuthenticateActivity?)?.let {
                it.showToast(R.string.fingerprint_toast_enabled)
                it.onFragmentResult(this)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
