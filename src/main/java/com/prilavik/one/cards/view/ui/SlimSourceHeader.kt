/*
 * Renders a compact card header made of the actor's avatar and name, a category label and an
 * action label joined by a chevron, a timestamp and an unseen indicator. bindCard fills these
 * child views from a Card, hides empty labels and attaches click handlers that open profiles.
 * hideUnseenIndicator fades the indicator out afterwards. On each measure pass, onMeasure sums the
 * natural text widths and switches between a wide arrangement and a compact one when the content
 * stops or starts fitting. It then caps the action and category widths to the room left beside the
 * avatar and chevron. Every step reaches its child views through findCachedView.
 */
package com.prilavik.one.cards.view.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.Card
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import com.prilavik.one.utils.StringUtils

class SlimSourceHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Maps a view id to the child found under it. The map is filled on first lookup and kept for
     * the lifetime of this header.
     */
    private val viewCache = HashMap<Int, View?>()

    /**
     * Property initializers run before the init block, so an eager map would look up children
     * before inflate and cache nulls. The lazy value is first read in onMeasure, after inflation.
     */
    private val textWidthsLazy = lazy {
        // Holds the last measured text width of each header TextView. Action and category start at
        // 0, so getValue on them never throws. getChildrenWidth overwrites these entries and adds
        // any other TextView child.
        mutableMapOf(
            findCachedView<TextView>(R.id.actor_name)  to 0,
            findCachedView<TextView>(R.id.chevron)     to 0,
            findCachedView<TextView>(R.id.action)      to 0,
            findCachedView<TextView>(R.id.category)    to 0
        )
    }

    /**
     * Is true after applyCompactLayout and false after applyWideLayout. onMeasure therefore
     * reapplies constraints only when the fit actually changes.
     */
    private var childrenOverflow: Boolean = false

    init {
        // Inflates the slim header layout with this view as parent. Every findCachedView lookup
        // depends on it.
        inflate(context, R.layout.card_header_slim, this)
    }

    fun bindCard(card: Card) {
        val categoryLabel: String? = when {
            // The label from the card definition's header wins over the card's own label. Blank
            // values count as absent at both levels.
            card.definition.cardHeader?.cardTypeLabel.isNullOrBlank().not() -> card.definition.cardHeader?.cardTypeLabel
            card.cardTypeLabel.isNullOrBlank().not()                        -> card.cardTypeLabel
            else                                                            -> null
        }

        // The chevron is shown if either the category or the action label is present.
        var hasChevron = false
        if (categoryLabel.isNullOrBlank()) {
            findCachedView<TextView>(R.id.category).visibility = View.GONE
        } else {
            with(findCachedView<TextView>(R.id.category)) {
                visibility = View.VISIBLE
                text = categoryLabel
            }
            hasChevron = true

            val channel = card.channel
            // Is true only when the host Activity already shows this same channel's profile. In
            // that case the label is not clickable, so the profile does not open again.
            val isFromOwnChannel = context is ProfileActivity && (context as ProfileActivity).profileType == ProfileType.CHANNEL && (context as ProfileActivity).profileId == channel?.id

            if (channel == null || isFromOwnChannel) {
                findCachedView<TextView>(R.id.category).apply {
                    // setOnClickListener marks a view clickable even when given null, so
                    // clickability is switched off explicitly on the next line.
                    setOnClickListener(null)
                    isClickable         = false
                }
            } else {
                findCachedView<TextView>(R.id.category).setOnClickListener {
                    context.let {
                        if (it is Activity) {
                            // A tap that arrives while the host Activity is finishing or destroyed
                            // starts nothing.
                            if (!it.isFinishing && !it.isDestroyed) {
                                it.startActivity(
                                    Intent(it, ProfileActivity::class.java).apply {
                                        this.putExtra("com.prilavik.one.EXTRA_PROFILE_ID", channel.id)
                                        this.putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.CHANNEL)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        val actionLabel: String? = when {
            // Uses the same precedence as the category label: the definition header first, then
            // the card.
            card.definition.cardHeader?.cardActionLabel.isNullOrBlank().not() -> card.definition.cardHeader?.cardActionLabel
            card.cardActionLabel.isNullOrBlank().not()                        -> card.cardActionLabel
            else                                                              -> null
        }

        if (actionLabel.isNullOrBlank()) {
            findCachedView<TextView>(R.id.action).visibility = View.GONE
        } else {
            with(findCachedView<TextView>(R.id.action)) {
                visibility = View.VISIBLE
                // A trailing space is appended after the label.
                text       = actionLabel + " "
            }
            // A visible action label alone is also enough to show the chevron.
            hasChevron = true
        }

        with(findCachedView<TextView>(R.id.actor_name)) {
            if (card.actorName.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE; text = card.actorName

                // Mirrors the channel check: no link is added when the host is already this user's
                // profile.
                val isFromOwnUserProfile = context is ProfileActivity && (context as ProfileActivity).profileType == ProfileType.USER && (context as ProfileActivity).profileId == card.actorId

                // An actorId of -1 is handled like having no profile to open, so the name and the
                // avatar both become non-clickable.
                if (card.actorId == -1L || isFromOwnUserProfile) {
                    setOnClickListener(null)
                    isClickable         = false
                    findCachedView<ImageView>(R.id.actor_image).apply {
                        setOnClickListener(null)
                        isClickable         = false
                    }
                } else {
                    // A single listener is shared by the name and the avatar, so both open the
                    // same user profile.
                    val avatarClickListener = OnClickListener {
                        context.let {
                            if (it is Activity) {
                                if (!it.isFinishing && !it.isDestroyed) {
                                    it.startActivity(
                                        Intent(it, ProfileActivity::class.java).apply {
                                            this.putExtra("com.prilavik.one.EXTRA_PROFILE_ID", card.actorId)
                                            this.putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.USER)
                                        }
                                    )
                                }
                            }
                        }
                    }
                    setOnClickListener(avatarClickListener)
                    findCachedView<ImageView>(R.id.actor_image).setOnClickListener(avatarClickListener)
                }
            }
        }

        with(findCachedView<TextView>(R.id.timestamp)) {
            text = StringUtils.formatDate(card.cardDate)
        }

        // Set last, after both labels have decided hasChevron.
        findCachedView<TextView>(R.id.chevron).visibility = if (hasChevron) View.VISIBLE else View.GONE

        // The unseen indicator is made visible and opaque here, or hidden for cards without it, so
        // a recycled view does not keep the state hideUnseenIndicator left it in.
        if (!card.isHighlighted) {
            with (findCachedView<ImageView>(R.id.unseen_indicator)) {
                visibility = View.VISIBLE
                alpha = 1f
                // The tint follows the tenant primary color for as long as the host context, used
                // as the LifecycleOwner, is alive. Null colors are ignored.
                TenantSettings.primaryColor.observe(context as LifecycleOwner, Observer {
                    it?.let { findCachedView<ImageView>(R.id.unseen_indicator).setColorFilter(it) }
                })
            }
        } else {
            findCachedView<ImageView>(R.id.unseen_indicator).visibility = View.GONE
        }

        // The user name is passed along with the URL, so ImageUtils has both for the avatar.
        ImageUtils.loadUserAvatar(
            targetView = findCachedView(R.id.actor_image),
            userName   = card.actorName,
            url        = card.actorPicUrl
        )
    }

    /**
     * Fades the indicator to transparent over 250 ms and then removes it from the layout. bindCard
     * restores visibility and alpha for the next card.
     */
    fun hideUnseenIndicator() {
        with (findCachedView<ImageView>(R.id.unseen_indicator)) {
            animate()
                .alpha(0f)
                .setDuration(250L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findCachedView<ImageView>(R.id.unseen_indicator).apply {
                            visibility = View.GONE
                        }
                        findCachedView<TextView>(R.id.timestamp).apply {
                            // Animates any horizontal offset of the timestamp back to 0 once the
                            // indicator is gone.
                            animate().translationX(0f)
                        }
                    }
                })
        }
    }

    // region Layouting

    private fun getChildrenWidth() = children.sumBy {
        // TextViews count only their rendered text width, rounded, without padding or margins.
        // Other children count their measured width. This call also refreshes the widths map that
        // the bottom-up step reads.
        if (it is TextView) {
            Math.round(it.paint.measureText(it.text.toString())).also { width -> getTextWidthsPerView()[it] = width }
        } else {
            it.measuredWidth
        }
    }

    /**
     * The width of the space between the start of the parent and the start of the name label.
     */
    private fun getLeftSpace() = with(findCachedView<ImageView>(R.id.actor_image)) {
        // Adds the avatar's measured width to the name label's start margin. For example, 40 + 8
        // gives 48.
        measuredWidth + (findCachedView<TextView>(R.id.actor_name).layoutParams as LayoutParams).marginStart
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent measure runs first, so measuredWidth and the children's measured widths are
        // current for the checks below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var reLayout = false

        // region Top down layout: What elements could possibly fit?
        val childrenTotalWidth = getChildrenWidth()
        // A switch happens only when the fit changes in either direction. Each switch rewrites
        // constraints and requests another layout pass.
        if (!childrenOverflow && measuredWidth < childrenTotalWidth) {
            applyCompactLayout()
            childrenOverflow = true
            reLayout = true
        } else if (childrenOverflow && measuredWidth >= childrenTotalWidth) {
            applyWideLayout()
            childrenOverflow = false
            reLayout = true
        }
        // endregion

        // region Bottom up layout: What width will the bottom elements require?
        val availableWidth = with(findCachedView<TextView>(R.id.chevron)) {
            // The room left for action and category is the header width minus the chevron text
            // width and the left space. For example, 300 − 20 − 48 = 232.
            this@SlimSourceHeader.measuredWidth - Math.round(paint.measureText(text.toString())) - getLeftSpace()
        }

        with(findCachedView<TextView>(R.id.action)) action@{
            val actionLayoutParams = layoutParams

            with(findCachedView<TextView>(R.id.category)) category@{
                val categoryLayoutParams = layoutParams

                // If the action text alone is wider than the room, for example 250 > 232, the
                // action is capped at 232. The category width is left as it is.
                if (getTextWidthsPerView().getValue(this@action) > availableWidth) {
                    actionLayoutParams.width = availableWidth
                    this@action.layoutParams = actionLayoutParams
                    reLayout = true
                } else {
                    // Once the action fits, any earlier cap on it is removed again.
                    if (actionLayoutParams.width != LayoutParams.WRAP_CONTENT) {
                        actionLayoutParams.width = LayoutParams.WRAP_CONTENT
                        this@action.layoutParams = actionLayoutParams
                        reLayout = true
                    }

                    // Continuing the example, an action of 150 leaves 232 − 150 = 82 for the
                    // category.
                    val remainingWidth = availableWidth - getTextWidthsPerView().getValue(this@action)
                    when {
                        // A category of 100 is then capped to 82. When no room is left
                        // (remainingWidth ≤ 0), this branch is skipped.
                        remainingWidth > 0
                                && getTextWidthsPerView().getValue(this@category) > remainingWidth -> {
                            categoryLayoutParams.width = remainingWidth
                            this@category.layoutParams = categoryLayoutParams
                            reLayout = true
                        }
                        // Otherwise any earlier cap on the category is cleared.
                        categoryLayoutParams.width != LayoutParams.WRAP_CONTENT                    -> {
                            categoryLayoutParams.width = LayoutParams.WRAP_CONTENT
                            this@category.layoutParams = categoryLayoutParams
                            reLayout = true
                        }
                        else                                                                       -> {
                            // We already have longest text which does not lead to an overflow. No adjustments necessary.
                        }
                    }
                }
            }
        }
        // endregion

        if (reLayout) requestLayout()
    }

    private fun applyCompactLayout() {
        with (findCachedView<TextView>(R.id.chevron)) {
            // The compact chevron text is shorter than the wide one, so the chevron's share of the
            // width changes along with the arrangement.
            text = "A  "

            // The chevron leaves the name's baseline and moves to a line of its own: below the
            // name, above the timestamp and start-aligned with the name.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.baselineToBaseline                 = LayoutParams.UNSET
            layoutParams.topToBottom                        = R.id.actor_name
            layoutParams.bottomToTop                        = R.id.timestamp
            layoutParams.startToStart                       = R.id.actor_name
            layoutParams.startToEnd                         = LayoutParams.UNSET

            // The params are assigned back, so the constraint changes take effect on the next
            // layout.
            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.action)) {
            // Action and category drop their baseline alignment and sit below the name instead.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topToBottom                        = R.id.actor_name
            layoutParams.baselineToBaseline                 = LayoutParams.UNSET
            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.category)) {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topToBottom                        = R.id.actor_name
            layoutParams.baselineToBaseline                 = LayoutParams.UNSET
            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.timestamp)) {
            val layoutParams = layoutParams as LayoutParams
            // The timestamp moves below the category, which now occupies the second line.
            layoutParams.topToBottom = R.id.category
            this.layoutParams = layoutParams
        }
    }

    private fun applyWideLayout() {
        with (findCachedView<TextView>(R.id.chevron)) {
            // The wide text is the one onMeasure subtracts from the width while the wide
            // arrangement is active.
            text = "  A  "

            // The chevron returns to the name's line: baseline-aligned with the name and placed
            // right after it.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.baselineToBaseline                 = R.id.actor_name
            layoutParams.topToBottom                        = LayoutParams.UNSET
            layoutParams.bottomToTop                        = LayoutParams.UNSET
            layoutParams.startToStart                       = LayoutParams.UNSET
            layoutParams.startToEnd                         = R.id.actor_name

            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.action)) {
            // Action and category align to the chevron's baseline, so the header reads as one
            // line.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topToBottom                        = LayoutParams.UNSET
            layoutParams.baselineToBaseline                 = R.id.chevron
            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.category)) {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.topToBottom                        = LayoutParams.UNSET
            layoutParams.baselineToBaseline                 = R.id.chevron
            this.layoutParams = layoutParams
        }

        with (findCachedView<TextView>(R.id.timestamp)) {
            val layoutParams = layoutParams as LayoutParams
            // The timestamp goes directly below the name again.
            layoutParams.topToBottom = R.id.actor_name
            this.layoutParams = layoutParams
        }
    }

    private fun getTextWidthsPerView() = textWidthsLazy.value

    // endregion

    /** Looks up a child view by id and remembers it for later lookups. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T {
        // A miss, including an earlier null result, triggers a fresh findViewById call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache[id] = view
        }
        // The cast is unchecked, so a wrong type parameter fails with ClassCastException only
        // where the result is used as T.
        return view as T
    }

}
