/*
 * Shows one profile: the companion create packs a profile id and type into the arguments, and
 * onCreate reads them back to get a ProfileViewModel scoped to the host activity. onCreateView
 * inflates the data-bound layout and adds observers that repaint the banner, profile image,
 * buttons and icon tints whenever any of their inputs change. onViewCreated wires the card list,
 * its empty state and pull-to-refresh to the view model's card streams. Handlers receives the
 * layout's click callbacks for navigation, subscribing, chat, email and calls. viewModel is
 * assigned in onCreate and read by every later step.
 */
package com.prilavik.one.profile.view.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.model.PrilavikConversation
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.databinding.ProfileBinding
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.link.LinkTouchMovementMethod
import com.prilavik.one.main.view.cardlist.CardDataStreamAdapter
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast
import com.prilavik.one.views.BottomSpacingDecoration
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {
    /**
     * Assigned only in onCreate, and only when both the id and the type are present in the
     * arguments.
     */
    private lateinit var viewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        // The result is null only when arguments is null; a missing key with arguments present
        // yields 0L.
        val profileId = arguments?.getLong("com.prilavik.one.ProfileFragment.ARG_PROFILE_ID")
        val profileType = arguments?.getSerializable("com.prilavik.one.ProfileFragment.ARG_PROFILE_TYPE") as ProfileType?
        if (profileId != null && profileType != null) {
            // Scoped to the activity, so this instance is shared with anything else in the
            // activity that asks for ProfileViewModel, and it outlives recreation of the fragment;
            // the factory is used only when the activity has no instance yet.
            viewModel = ViewModelProviders.of(
                activity,
                ProfileViewModel.ViewModelFactory(profileId, profileType)
            ).get(ProfileViewModel::class.java)
        } else {
            showToast(activity, "Could not load profile ID or type.")
            AppLog.error("Could not load profile ID or type. arguments == null -> " + (arguments == null).toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = DataBindingUtil
            .inflate<ProfileBinding>(inflater, R.layout.fragment_profile, container, false)
        binding.profileActions = Handlers()
        binding.viewModel = viewModel
        // Lets the LiveData expressions in the layout refresh while the fragment is active.
        binding.lifecycleOwner = this

        // The banner needs both the width and the image, so each observer pairs its new value with
        // the other's current one. Whichever arrives last redraws with both values, and the other
        // may still be null.
        viewModel.cardWidth.observe(this, Observer {
            val banner = requireView().findViewById<ImageFilterView>(R.id.banner)
            setBannerImage(banner, viewModel.banner.value, it)
        })

        viewModel.banner.observe(this, Observer {
            val banner = requireView().findViewById<ImageFilterView>(R.id.banner)
            setBannerImage(banner, it, viewModel.cardWidth.value)
        })

        // Only USER profiles also redraw the image when the name changes; other types redraw only
        // on image changes.
        if (viewModel.profileType == ProfileType.USER) {
            viewModel.name.observe(this, Observer {
                val profile = requireView().findViewById<ImageView>(R.id.profile)
                setProfileImage(profile, viewModel.image.value, it, viewModel.profileType, resources)
            })
        }

        viewModel.image.observe(this, Observer {
            val profile = requireView().findViewById<ImageView>(R.id.profile)
            setProfileImage(profile, it, viewModel.name.value, viewModel.profileType, resources)
        })

        // The cardHeight value is used as a color here, both for the buttons and as the tint of
        // the four icons.
        viewModel.cardHeight.observe(this, Observer {
            val subscribeButton = requireView().findViewById<Button>(R.id.subscribe_button)
            updateButton(subscribeButton, viewModel.isSubscribed.value, it)

            val editButton = requireView().findViewById<Button>(R.id.edit_button)
            // The edit button always gets the unsubscribed, outlined style in the current color.
            updateButton(editButton, false, it)

            // A null color leaves the icon tints as they are; updateButton likewise does nothing
            // for null.
            if (it != null) {
                requireView().findViewById<ImageView>(R.id.settings)
                    .setColorFilter(it)
                requireView().findViewById<ImageView>(R.id.new_chat)
                    .setColorFilter(it)
                requireView().findViewById<ImageView>(R.id.call_phone)
                    .setColorFilter(it)
                requireView().findViewById<ImageView>(R.id.send_mail)
                    .setColorFilter(it)
            }
        })

        // Re-styles only the subscribe button, reusing the last color; before any color is known
        // the call changes nothing.
        viewModel.isSubscribed.observe(this, Observer {
            val subscribeButton = requireView().findViewById<Button>(R.id.subscribe_button)
            updateButton(subscribeButton, it, viewModel.cardHeight.value)
        })

        // Set before any description arrives, so the spans DescriptionObserver produces get their
        // touch handling from LinkTouchMovementMethod.
        binding.description.movementMethod = LinkTouchMovementMethod.instance

        viewModel.description.observe(this, DescriptionObserver(binding))

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = context ?: return
        // The host must be a PrilavikActivity; any other host throws ClassCastException here.
        val prilavikActivity = activity as PrilavikActivity

        val cardStream = requireView().findViewById<RecyclerView>(R.id.card_stream)
        // activityLauncher is already set by now, because property initializers run when the
        // fragment is constructed.
        val stream = CardDataStreamAdapter(
            prilavikActivity,
            cardStream,
            activityLauncher
        )
        cardStream.adapter = stream
        val spacing = ImageUtils.getDimenPixels(R.dimen.stream_margins)
        cardStream.addItemDecoration(BottomSpacingDecoration(spacing))
        cardStream.layoutManager = LinearLayoutManager(activity)

        // Tied to viewLifecycleOwner, so these observers end with the view rather than the
        // fragment.
        viewModel.cards.observe(viewLifecycleOwner, Observer {
            // A null or empty list shows the no-items view and hides the list. Only a non-null
            // list is submitted, so null keeps the adapter's old contents.
            val hasItems = it != null && it.isNotEmpty()
            requireView().findViewById<TextView>(R.id.no_items_view).visibility =
                if (hasItems) View.GONE else View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.card_stream).visibility =
                if (hasItems) View.VISIBLE else View.GONE

            if (it != null) {
                stream.submitCards(it)
            }
        })
        viewModel.cardsLoading.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
                // Maps null to false, so an unknown loading state stops the spinner.
                this.isRefreshing = it == true
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
            // A swipe only asks the view model to refresh; the spinner follows cardsLoading
            // through the observer above.
            setOnRefreshListener { viewModel.refreshCards() }
        }
    }

    /**
     * Draws a filled style when subscribed and an outlined ripple style otherwise, in the given
     * color. Each branch sets its own background, text color, start icon and text appearance, so
     * switching state overwrites every earlier choice.
     */
    private fun updateButton(
        button: Button,
        isSubscribed: Boolean?,
        color: Int?
    ) {
        val activity = context ?: return
        // Until a color is known the button keeps its layout styling.
        if (color == null) return
        if (isSubscribed == true) {
            // SRC_ATOP paints the color over the existing background shape only where that shape
            // is opaque.
            button.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            button.setTextColor(Color.WHITE)

            val drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_checkmark)
            if (drawable != null) {
                // The checkmark is 18 dp square and tinted white to match the white text on the
                // filled background.
                drawable.setSize(ImageUtils.dpToPx(18), ImageUtils.dpToPx(18))
                DrawableCompat.setTint(drawable, Color.WHITE)
                button.setCompoundDrawablesRelative(drawable, null, null, null)
            }

            TextViewCompat.setTextAppearance(button, R.style.TextAppearance_Prilavik_Bold)
        } else {
            button.background = createRippleBackground(activity, color)

            button.setTextColor(color)

            // Clears the checkmark that the subscribed branch may have set earlier.
            button.setCompoundDrawablesRelative(null, null, null, null)

            TextViewCompat.setTextAppearance(
                button,
                R.style.TextAppearance_Prilavik_ActionableText
            )
        }
    }

    /**
     * Builds a white rounded rectangle with 5 dp corners and a 1 dp stroke in strokeColor, wrapped
     * in a ripple. The ripple color comes from the theme's colorControlHighlight, read as a
     * resource id and resolved through ContextCompat.
     */
    private fun createRippleBackground(context: Context, strokeColor: Int): Drawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = ImageUtils.dpToPx(5).toFloat()
        gradientDrawable.setStroke(ImageUtils.dpToPx(1).toInt(), strokeColor)
        gradientDrawable.setColor(Color.WHITE)

        val typedArray = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorControlHighlight))
        val rippleColor =
            typedArray.getResourceId(0, 0).let { ContextCompat.getColor(context, it) }

        // With a null mask, the ripple is bounded by the content drawable.
        val rippleDrawable = RippleDrawable(ColorStateList.valueOf(rippleColor), gradientDrawable, null)

        // Recycled only after the color has been read out of the typed array.
        typedArray.recycle()

        return rippleDrawable
    }

    /**
     * Set as profileActions on the binding; each method takes a View to match the layout's click
     * callbacks.
     */
    inner class Handlers {
        fun onBackClicked(view: View) {
            activity?.onBackPressed()
        }

        fun onEditClicked(view: View) {
            // Only sets navigationEvent; whatever observes that LiveData does the navigating.
            viewModel.navigationEvent.value = true
        }

        fun onSettingsClicked(view: View) {
            val activity = context ?: return
            startActivity(Intent(activity, PreferencesActivity::class.java))
        }

        fun onSubscribeClicked(view: View) {
            viewModel.toggleSubscribe()
        }

        fun onNewChatClicked(view: View) {
            // Creates a conversation whose only listed member is this profile's id. A channel id
            // above 0 opens ConversationActivity; 0 or below shows an error toast.
            viewModel.uiScope.launch {
                val conversation = PrilavikConversation(
                    null,
                    listOf(viewModel.profileId),
                    true,
                    1
                )
                val channelId = PrilavikChatService.createConversation(conversation)

                // Checked after createConversation returns, because the fragment may have lost its
                // activity in the meantime.
                val activity = activity ?: return@launch
                if (channelId > 0L) {
                    val intent = Intent(activity, ConversationActivity::class.java)
                    intent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
                    activity.startActivity(intent)
                } else {
                    showToast(activity, R.string.chat_create_conversation_error)
                }
            }
        }

        fun onEmailClicked(view: View) {
            // Does nothing if the email or the context is missing.
            val email = viewModel.email.value ?: return
            val activity = context ?: return

            val emailUri = Uri.parse("mailto:$email")
            val emailIntent = Intent(Intent.ACTION_VIEW)
                .apply { data = emailUri }
            // resolveActivity is null when no app handles the intent; starting it then would throw
            // ActivityNotFoundException, so a toast is shown instead.
            if (emailIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(emailIntent)
            } else {
                showToast(activity, R.string.toast_no_app_for_email)
            }
        }

        fun onCallClicked(view: View) {
            val phone = viewModel.phone.value ?: return
            val activity = context ?: return

            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
            // permission.
            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            if (dialIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(dialIntent)
            } else {
                showToast(activity, R.string.toast_no_app_for_phone_call)
            }
        }
    }

    /**
     * Sends card launches to the host activity's startActivityForResult, so results return to the
     * activity rather than to this fragment.
     */
    private val activityLauncher = object : SummaryCard.CardStarter() {
        override fun startActivityForCard(intent: Intent, requestCode: Int) {
            activity?.startActivityForResult(intent, requestCode)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the arguments under the same keys onCreate reads; create(42, ProfileType.USER)
         * makes onCreate read profileId 42 and type USER.
         */
        fun create(profileId: Long, profileType: ProfileType): ProfileFragment {
            val fragment = ProfileFragment()

            val args = Bundle()
            args.putLong("com.prilavik.one.ProfileFragment.ARG_PROFILE_ID", profileId)
            args.putSerializable("com.prilavik.one.ProfileFragment.ARG_PROFILE_TYPE", profileType)
            fragment.arguments = args

            return fragment
        }
    }
}
