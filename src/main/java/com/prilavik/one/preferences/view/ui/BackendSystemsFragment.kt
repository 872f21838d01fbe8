/*
 * Shows the backend systems held by the activity-scoped PreferencesViewModel in a list and opens a
 * credentials screen for a tapped system. onCreateView inflates the data-binding layout and
 * attaches the adapter. onActivityCreated then fetches the view model shared with the host
 * activity and pushes every systems update into the adapter. A tap moves on only while the host
 * PrilavikActivity reports a connection; it passes the chosen system to
 * BackendSystemsCredentialsFragment through its arguments.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.databinding.FragmentBackendSystemsBinding
import com.prilavik.one.preferences.view.adapter.OnSystemSelectedListener
import com.prilavik.one.preferences.view.adapter.SystemsAdapter
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel

internal class BackendSystemsFragment : Fragment() {

    /**
     * Lazy because adapterListener is declared below: an eager initializer would run first and
     * pass a still-null listener, while the lazy value is first read in onCreateView.
     */
    private val backendSystemsAdapter by lazy {
        SystemsAdapter(adapterListener)
    }

    private val adapterListener = object : OnSystemSelectedListener {
        override fun onSystemSelected(backendSystem: BackendSystem) {
            // The cast throws if the fragment is hosted by any activity other than
            // PrilavikActivity.
            val activity = activity as PrilavikActivity
            // While disconnected the tap is ignored, with no feedback.
            if (activity.isConnected) {
                val fragment = BackendSystemsCredentialsFragment()
                val bundle = Bundle()
                // The key "system" is what the credentials screen reads the selected system from.
                bundle.putParcelable("system", backendSystem)
                fragment.arguments = bundle

                val transaction = activity.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                transaction.replace(R.id.preferences_activity_container, fragment)
                // The back stack entry makes Back return to this list and play the last two
                // animations.
                transaction.addToBackStack(null)
                    .commit()
            }
        }
    }

    private lateinit var binding: FragmentBackendSystemsBinding
    private lateinit var viewModel: PreferencesViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_backend_systems,
            container,
            false
        )
        binding.backendSystemsList.adapter = backendSystemsAdapter
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as AppCompatActivity
        // Scoped to the activity, so this is the same instance PreferencesFragment obtains, and
        // the list it asked for via refreshSystems is visible here.
        viewModel = ViewModelProviders.of(activity).get(PreferencesViewModel::class.java)
        // Observed with the fragment's view as owner, so list updates stop once this fragment's
        // view is destroyed.
        viewModel.systems.observe(viewLifecycleOwner, Observer{
            backendSystemsAdapter.setItems(it)
        })
    }

}
