/*
 * Hosts a user's or group's profile screen and switches between a profile fragment and an edit
 * fragment, driven by the view model's navigationEvent. True hides the profile fragment and adds
 * the edit fragment, while false or null removes the edit fragment and shows the profile fragment
 * again. Back in edit mode leaves edit mode rather than closing, and asks to save or discard when
 * canSave is true. Two request codes go to the permissions delegate, and location updates are
 * stopped when the activity is destroyed.
 */
package com.prilavik.one.profile.view.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.activities.AppFieldContainerActivity
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.utils.PermissionsDelegate
import kotlinx.coroutines.launch

class ProfileActivity : AppFieldContainerActivity(), PermissionsDelegate.HasPermissionsDelegate {

    private lateinit var viewModel: ProfileViewModel
    /**
     * Public reads, private writes; set from the intent extras in onCreate.
     */
    var profileId: Long? = null
        private set
    var profileType: ProfileType? = null
        private set

    /**
     * Created on first use, so the delegate is only obtained when a result or destroy needs it.
     */
    private val permissionsDelegate: PermissionsDelegate by lazy {
        PermissionsDelegate.getInstance(
            this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)

        // The id becomes -1 when the extra is absent.
        val inputProfileId = intent.getLongExtra("com.prilavik.one.EXTRA_PROFILE_ID", -1)
        val inputProfileType = intent.getSerializableExtra("com.prilavik.one.EXTRA_PROFILE_TYPE") as ProfileType
        val viewModelFactory = ProfileViewModel.ViewModelFactory(inputProfileId, inputProfileType)
        // The factory passes the id and type to the view model, which outlives configuration
        // changes.
        viewModel = ViewModelProviders.of(this, viewModelFactory)[ProfileViewModel::class.java]

        // On recreation the fragment manager restores the profile fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.profile_fragment_container,
                    ProfileFragment.create(inputProfileId, inputProfileType),
                    "com.prilavik.one.TAG_PROFILE_FRAGMENT"
                )
                .commit()
        }
        profileId = inputProfileId
        profileType = inputProfileType

        // LiveData replays its latest value to a new observer; the tag check stops a replayed true
        // from adding a second edit fragment.
        viewModel.navigationEvent.observe(this, Observer {
            val active = it == true
            if (active && supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT") == null) {
                supportFragmentManager.beginTransaction().apply {
                    this.setCustomAnimations(
                        R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left
                    )
                    supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PROFILE_FRAGMENT")?.let {
                        this.hide(it)
                    }
                    this.add(
                        R.id.profile_fragment_container,
                        EditProfileFragment.newInstance(),
                        "com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT"
                    )
                }.commit()
            } else if (!active) {
                // When no edit fragment exists, a false value does nothing.
                val fragment = supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")
                fragment?.let {
                    supportFragmentManager.beginTransaction().apply {
                        this.setCustomAnimations(
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right
                        )
                        supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PROFILE_FRAGMENT")?.let {
                            this.show(it)
                        }
                        this.remove(it)
                    }.commit()
                }
            }
        })
    }

    override fun finish() {
        super.finish()
        // The reverse slide animation marks a backward move.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)

    }

    override fun onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the activity.
        if (viewModel.navigationEvent.value == true) {
            if (viewModel.canSave.value == true) {
                AlertDialog.Builder(this).setTitle("Unsaved changes")
                    .setMessage("Do you want to save your changes?")
                    .setPositiveButton(R.string.save_text) { _, _ ->
                        launch {
                            viewModel.save()
                            // Edit mode is left only after save returns, so the profile
                            // view shows the saved values.
                            viewModel.navigationEvent.value = false
                        }
                    }.setNegativeButton("Discard") { _, _ ->
                        viewModel.clearPendingImages()
                        viewModel.navigationEvent.value = false
                    }.show()

            } else {
                // With nothing to save, edit mode is left at once.
                viewModel.navigationEvent.value = false
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // request codes handled by the permissions delegate
        when (requestCode) {
            // Codes 42 and 44 are passed to reRequestLocationPermission; super is still called for
            // every code.
            42, 44 -> permissionsDelegate.reRequestLocationPermission(
                requestCode
            )
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops location updates after the activity is destroyed.
        permissionsDelegate.stopLocationUpdates()
    }

}
