/*
 * Hosts the preferences screen and switches between PreferencesFragment and PushSettingsFragment,
 * driven by the view model's loading LiveData. When loading becomes true it hides the preferences
 * fragment and adds the push fragment with a right-to-left slide. When loading becomes false or
 * null it shows the preferences fragment again and removes the push fragment with the reverse
 * slide. A back press while loading is true sets it to false, so back leaves the push settings
 * rather than the activity. Fragments are found only by tag, so the tag strings must match between
 * each add and lookup.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel

class PreferencesActivity : PrilavikActivity() {

    private lateinit var viewModel: PreferencesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)

        // The view model outlives configuration changes, so loading survives rotation and is
        // delivered to the new observer again.
        viewModel = ViewModelProviders.of(this).get(PreferencesViewModel::class.java)

        viewModel.loading.observe(
            this,
            Observer { isLoading: Boolean? ->

                // Load the PushSettingsFragment
                if (isLoading == true) {
                    // The tag check keeps a second push fragment from being added when true is set
                    // again or delivered again after recreation.
                    if (supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PUSH_FRAGMENT") == null) {

                        // Create and load the fragment
                        val newFragment = PushSettingsFragment.create()
                        supportFragmentManager.beginTransaction()
                            .apply {

                                // Animate creation of the new fragment from right
                                setCustomAnimations(
                                    R.anim.activity_slide_in_from_right,
                                    R.anim.activity_slide_out_to_left
                                )

                                // Reuse the PreferencesFragment, but just hide it
                                supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PREFERENCES_FRAGMENT")
                                    ?.let { this.hide(it) }
                                // The push fragment is added, not swapped in with replace, so the
                                // hidden preferences fragment keeps its state underneath.
                                this.add(
                                    R.id.preferences_activity_container,
                                    newFragment,
                                    "com.prilavik.one.TAG_PUSH_FRAGMENT"
                                )
                            }.also {
                                // commit schedules the transaction, so the new fragment is not
                                // attached yet when this call returns.
                                it.commit()
                            }

                    }
                }

                // Restore PrefencesFragment (no loading)
                else {

                    // Without a push fragment nothing happens, so false while the preferences are
                    // already showing does nothing.
                    val fragment = supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PUSH_FRAGMENT")
                    fragment?.let {

                        supportFragmentManager.beginTransaction()
                            .apply {

                                // Animate removal of the new fragment to right
                                setCustomAnimations(
                                    R.anim.activity_slide_in_from_left,
                                    R.anim.activity_slide_out_to_right
                                )

                                // Reuse the PreferencesFragment, but just show it again
                                supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PREFERENCES_FRAGMENT")
                                    ?.let { this.show(it) }
                                this.remove(it)
                            }.also {
                                it.commit()
                            }
                    }
                }
            }
        )

        // Only on first creation; after recreation the fragment manager restores the preferences
        // fragment, and adding it again would make a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.preferences_activity_container,
                    PreferencesFragment(),
                    "com.prilavik.one.TAG_PREFERENCES_FRAGMENT"
                )
                .commit()
        }
    }

    override fun onBackPressed() {
        // A false or null value falls through to the normal back handling.
        if (viewModel.loading.value == true) {
            viewModel.loading.value = false
        } else {
            super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the slide used in onCreate when the activity closes.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }
}
