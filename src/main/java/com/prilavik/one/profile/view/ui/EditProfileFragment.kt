/*
 * Lets the user edit their profile by wiring an activity-scoped ProfileViewModel to a toolbar save
 * action, a fading progress overlay and a RecyclerView adapter. LiveData observers push each
 * change into the adapter, pairing the new value with the latest values of the related fields. To
 * pick a picture, the tapped row first records which slot it is for, then calls requestImage; the
 * result comes back through onActivityResult, and onImageReady writes the bitmap into the matching
 * view-model field. The chosen slot is kept in the saved instance state, and viewModel must be set
 * in onActivityCreated before coroutineContext or onImageReady are used.
 */
package com.prilavik.one.profile.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.image.request.CanRequestImages
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.adapter.ProfileAdapter
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class EditProfileFragment : androidx.fragment.app.Fragment(), CanRequestImages {

    /**
     * Assigned only in onActivityCreated, and only when both the activity and UserData.oneUserId
     * are non-null; every later reader depends on that having happened.
     */
    private lateinit var viewModel: ProfileViewModel

    // holds progress state
    private var progressShown = false

    // keep track of what picture type user selected last
    private var pictureType: PictureType? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // check if previously selected picture type saved
        if (savedInstanceState != null) {
            // Restoring the slot lets an image result that arrives after recreation still reach
            // the right field; a missing key gives null, which onImageReady treats as the profile
            // picture.
            pictureType = savedInstanceState.getSerializable(CURRENT_PICTURE_TYPE) as PictureType?
        }

        activity?.let { activity ->
            UserData.oneUserId?.let { userId ->
                viewModel = ViewModelProviders.of(
                        activity,
                        ProfileViewModel.ViewModelFactory(userId, ProfileType.USER)
                ).get(
                        ProfileViewModel::class.java
                )

                requireView().findViewById<ScreenHeader>(R.id.toolbar).apply {
                    setContextActionLabel(getString(R.string.save_text), View.OnClickListener {
                        requireView().findViewById<ScreenHeader>(R.id.toolbar)
                            .setContextActionEnabled(false)

                        // The save runs on the view model's main-thread scope, so it is not
                        // cancelled when this fragment's view goes away; the toolbar was disabled
                        // first so a second tap cannot start a parallel save while this one is in
                        // flight.
                        viewModel.uiScope.launch {
                            // The returned boolean decides whether navigation is triggered below.
                            val success = viewModel.save()

                            // activate button if we can save again
                            this@EditProfileFragment.view?.findViewById<ScreenHeader>(R.id.toolbar)
                                ?.setContextActionEnabled(viewModel.canSave.value == true)

                            if (success) {
                                // Posts false to navigationEvent, and only after a successful
                                // save.
                                viewModel.navigationEvent.value = false
                            }
                        }
                    })
                }

                viewModel.saving.observe(this, Observer {
                    // Skipping null and repeated values means the fade runs only when saving
                    // actually flips; for example, two true values in a row start one fade-in.
                    if (it != null && it != progressShown) {
                        val progressShowView =
                            requireView().findViewById<FrameLayout>(R.id.progress_bar_holder)
                        // Stops any half-finished fade before the opposite one starts.
                        progressShowView.clearAnimation()

                        if (it) {
                            AlphaAnimation(0f, 1f).apply { duration = 200 }
                                .also { animation ->
                                    progressShowView.startAnimation(animation)
                                    progressShowView.visibility = View.VISIBLE
                                }
                        } else {
                            AlphaAnimation(1f, 0f).apply { duration = 200 }
                                .also { animation ->
                                    progressShowView.startAnimation(animation)
                                    progressShowView.visibility = View.GONE
                                }
                        }
                        progressShown = it
                    }
                })

                viewModel.canSave.observe(this, Observer {
                    // A null canSave is treated as not savable.
                    requireView().findViewById<ScreenHeader>(R.id.toolbar).setContextActionEnabled(it == true)
                })

                // Each row handler records the target slot before requesting the image, so
                // onImageReady knows where the bitmap belongs.
                val selectBanner: (View) -> Unit = {
                    pictureType = PictureType.BANNER
                    requestImage(activity, "Change Banner picture")
                }

                val selectProfile: (View) -> Unit = {
                    pictureType = PictureType.PROFILE
                    requestImage(activity, "Change Profile picture")
                }

                val adapter = ProfileAdapter(activity, selectProfile, selectBanner)
                requireView().findViewById<RecyclerView>(R.id.settings).apply {
                    layoutManager = LinearLayoutManager(activity)
                    this.adapter = adapter
                }

                // setBanner takes all three banner values, so each observer passes its own new
                // value plus the current values of the other two, any of which may still be null.
                viewModel.cardWidth.observe(this, Observer {
                    adapter.setBanner(viewModel.banner.value, it, viewModel.bannerPicture.value)
                })

                viewModel.banner.observe(this, Observer {
                    adapter.setBanner(it, viewModel.cardWidth.value, viewModel.bannerPicture.value)
                })

                viewModel.bannerPicture.observe(this, Observer {
                    adapter.setBanner(viewModel.banner.value, viewModel.cardWidth.value, it)
                })

                // The name is observed only for USER profiles; otherwise setProfile gets whatever
                // name.value holds when the image observers fire.
                if (viewModel.profileType == ProfileType.USER) {
                    viewModel.name.observe(this, Observer {
                        adapter.setProfile(it, viewModel.image.value, viewModel.profilePicture.value)
                    })
                }

                viewModel.image.observe(this, Observer {
                    adapter.setProfile(viewModel.name.value, it, viewModel.profilePicture.value)
                })

                viewModel.profilePicture.observe(this, Observer {
                    adapter.setProfile(viewModel.name.value, viewModel.image.value, it)
                })

                // settings is nullable; when it is null, no settings rows are ever delivered to
                // the adapter.
                viewModel.settings?.observe(this, SettingsObserver(adapter))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper returns true when it consumed the result; only unhandled results fall through
        // to super.
        if (!CanRequestImages.CanRequestImagesHelper.onActivityResult(this, activity, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Saves the slot even when it is null, which restores as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //save current picture type state
        outState.putSerializable(CURRENT_PICTURE_TYPE, pictureType)
    }

    /**
     * Coroutines run in this fragment's context use the view model's ioScope, so they are not tied
     * to the view's lifecycle and need viewModel to be initialised.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModel.ioScope.coroutineContext

    /**
     * A null bitmap is ignored; any slot other than BANNER, including null, updates the profile
     * picture.
     */
    override fun onImageReady(bitmap: Bitmap?) {
        if (bitmap != null) {
            if (pictureType == PictureType.BANNER) {
                viewModel.bannerPicture.value = bitmap
            } else {
                viewModel.profilePicture.value = bitmap
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Null lists are skipped, so the adapter keeps its previous settings.
     */
    private class SettingsObserver(private val adapter: ProfileAdapter) : Observer<List<ProfileViewModel.SettingItem>?> {
        override fun onChanged(listOfSettings: List<ProfileViewModel.SettingItem>?) {
            if (listOfSettings != null) {
                adapter.setSettings(listOfSettings)
            }
        }
    }

    private enum class PictureType {
        BANNER,
        PROFILE
    }

    companion object {
        /**
         * Bundle key under which the pending picture slot is saved and restored.
         */
        private const val CURRENT_PICTURE_TYPE = "com.prilavik.one.CURRENT_PICTURE_TYPE"

        fun newInstance() = EditProfileFragment()
    }
}
