/*
 * Feeds a RecyclerView one row per card, plus a banner row at position 0 that shows the
 * important-card count when showImportantBanner is set and at least one card is important.
 * submitCards swaps in a new list, diffs it against the old one, shifts diff positions by the
 * banner offset, then inserts, removes or rebinds the banner and subscribes each card to rebind
 * its own row. Whenever importantCount is above zero, adapter positions are card indices plus one;
 * withHeaderOffset and withoutHeaderOffset convert between them. A ScrollListener fed by the
 * view's scroll events works out which rows have been seen and passes their range to
 * trackImpressions, which marks those cards seen in CardRepository.
 */
package com.prilavik.one.main.view.cardlist

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.cards.view.ui.SlimlineRibbonShape
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.data.Card
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.TextUtils
import com.prilavik.one.utils.applyTextStyle

/**
 * showImportantBanner enables the banner row. autoExpandCards decides whether each new card view
 * gets its overflow menu set up.
 */
class CardDataStreamAdapter(private val context: PrilavikActivity,
                                     private val recyclerView: RecyclerView,
                                             private val cardStarter: SummaryCard.CardStarter,
                                     private val showImportantBanner: Boolean = false,
                                     private val autoExpandCards: Boolean = true) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Snapshot of the last submitted list. submitCards stores a copy, so later changes to the
     * caller's list cannot shift rows behind the adapter's back.
     */
    private var cards: List<Card> = mutableListOf()
    /**
     * Important cards counted by the last submit that updated the banner. It stays 0 when
     * showImportantBanner is false, which also turns off the header offset.
     */
    private var importantCount = 0
    private val inflater = LayoutInflater.from(context)

    var scrollCallback: ((Int) -> Unit)? = null

    /**
     * Created on the first scroll event rather than at construction. The cast throws if the
     * RecyclerView has no LinearLayoutManager.
     */
    private val listener: ScrollListener by lazy { ScrollListener(recyclerView.layoutManager as LinearLayoutManager) }

    init {
        // setOnScrollChangeListener needs API 23, so older versions use the RecyclerView scroll
        // listener. Both paths forward every scroll to the same ScrollListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            recyclerView.setOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    listener.onScrolled()
                }
            })
        } else {
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                listener.onScrolled()
            }
        }
    }

    /**
     * cards is replaced before the diff is dispatched, so any bind that the notifications trigger
     * reads the new list.
     */
    fun submitCards(newCards: List<Card>) {
        val lastClearanceCount = importantCount
        // Counted on every submit, but stored only when the banner is enabled.
        val newImportantCount = newCards.count { it.isImportant }
        val previousCards = cards
        cards = newCards.toList()

        // The diff is computed on raw card indices and dispatched with the banner's one-row offset
        // that the rows still have (importantCount is the old count until the banner update below).
        DiffUtil.calculateDiff((object : DiffUtil.Callback() {
            override fun getOldListSize() = previousCards.size

            override fun getNewListSize() = newCards.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    previousCards[oldItemPosition].id == newCards[newItemPosition].id

            // A row's view acts on the card it was bound with, so a card the pool replaced is rebound
            // (the same card object has the same fields).
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    newCards[newItemPosition] === previousCards[oldItemPosition]
        }))
                .dispatchUpdatesTo(object : ListUpdateCallback {
                    override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position.withHeaderOffset(), count)
                    override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position.withHeaderOffset(), count)
                    override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition.withHeaderOffset(), toPosition.withHeaderOffset())
                    override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position.withHeaderOffset(), count, payload)
                })

        if (showImportantBanner) {
            if (lastClearanceCount != newImportantCount) {
                importantCount = newImportantCount
                // Example: 0 to 3 important cards inserts the banner row; 3 to 0 removes it; 3 to
                // 2 rebinds it so its count text updates.
                when {
                    lastClearanceCount == 0          -> notifyItemInserted(0)
                    newImportantCount == 0              -> notifyItemRemoved(0)
                    else -> notifyItemChanged(0)
                }
            }
        }

        // && binds tighter than ||. The list scrolls up on the first submit, or when both lists
        // are non-empty and their first cards differ. A non-empty list followed by an empty one
        // does not scroll.
        if (previousCards.isEmpty() || newCards.isNotEmpty() && previousCards[0] != newCards[0]) {
            scrollToTopDelayed()
        }

        // Refresh a card's row whenever that card reports a change
        cards.forEachIndexed { i, card -> card.subscribe(this) { notifyItemChanged(i.withHeaderOffset()) } }
    }

    fun onVisibilityChanged(visible: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * Scrolls to the top after a delay.
     */
    fun scrollToTopDelayed() {
        // While atTop is false, ScrollListener tracks nothing until the list is back at the top.
        // The smooth scroll is posted after 200 ms rather than run at once.
        listener.atTop = false
        recyclerView.postDelayed({ recyclerView.smoothScrollToPosition(0) }, 200)
    }

    /**
     * True only for adapter position 0 while the banner is shown. getItemId and getItemViewType
     * use it to pick out the banner row.
     */
    private val Int.isImportant get() = importantCount > 0 && this == 0

    /**
     * Card index to adapter position: with a banner, card 0 sits at position 1. The inverse below
     * maps the banner row itself to -1.
     */
    private fun Int.withHeaderOffset() = if (importantCount > 0) this + 1 else this
    private fun Int.withoutHeaderOffset() = if (importantCount > 0) this - 1 else this

    private fun disableGroupChildren(group:ViewGroup) {
        // For a group with no children the range is 0..-1, so the loop does nothing. Nested groups
        // are handled before their own parent child is disabled.
        val totalChild = group.childCount - 1
        for (i in 0..totalChild) {
            val childGroup = group.getChildAt(i)
            if (childGroup is ViewGroup)
            {
                disableGroupChildren(childGroup)
            }
            if(childGroup is SummaryCard) {
                childGroup.setBackgroundColor(Color.LTGRAY)
            }

            childGroup.isEnabled = false
        }
    }

    /**
     * A new SummaryCard is built and registered with its card on every bind, not reused across
     * binds.
     */
    private fun createCardView(card: Card): SummaryCard {
        val cardView = SummaryCard(context, cardStarter, card, inflater)
        cardView.showSummary()
        if (autoExpandCards) {
            cardView.setupOverflowMenu()
        }
        card.addCardView(cardView)
        return cardView
    }

    /**
     * Tracks impressions from the beginning until the end adapter position; the banner row is no
     * card and is skipped.
     */
    fun trackImpressions(start: Int, end: Int) {
        // Tracks only when the end index falls within the list. A start that maps to -1 (the
        // banner row) is clamped to 0. Example: with a banner, positions 0..3 give cards 0..2.
        if (cards.size > end.withoutHeaderOffset()) {
            val displayedCards = cards.subList(maxOf(start.withoutHeaderOffset(), 0), end.withoutHeaderOffset() + 1).toTypedArray()
            CardRepository.markCardsSeen(*displayedCards)
        }
    }

    /**
     * View type 0 is a card row and 1 the banner, matching getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> CardViewHolder(inflater.inflate(R.layout.card_layout, parent, false) as CardView)
        1 -> ImportantBannerViewHolder(inflater.inflate(R.layout.important_card_banner, parent, false) as ViewGroup)
        else -> throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CardViewHolder -> {
                // A recycled holder still carries the previous card's view, so it is emptied
                // before the new one is added.
                holder.cardView.removeAllViews()
                val cardView = createCardView(cards[position.withoutHeaderOffset()])
                holder.cardView.addView(cardView)

                // Disabled cards have every nested child disabled recursively. SummaryCard
                // children get a grey background; a clean card gets the holder's own background back.
                if(cardView.cardData.isDirty) {
                    disableGroupChildren(holder.cardView)
                    holder.cardView.setBackgroundColor(Color.LTGRAY)
                } else {
                    holder.cardView.background = holder.cardBackground
                }
            }

            is ImportantBannerViewHolder -> {
                holder.countView.text = importantCount.toString()
                when {
                    // Singular text for one card. Plural text is set only when this holder last
                    // showed one card or none, so a holder already showing plural text keeps it.
                    // Example: 1 to 4 sets plural; 4 to 2 leaves it as it is.
                    importantCount == 1 -> {
                        holder.prefixView.text = context.getString(R.string.important_banner_prefix_singular)
                        holder.suffixView.text = context.getString(R.string.important_banner_suffix_singular)
                    }
                    importantCount > 1 && holder.bannerCount <= 1 -> {
                        holder.prefixView.text = context.getString(R.string.important_banner_prefix_plural)
                        holder.suffixView.text = context.getString(R.string.important_banner_suffix_plural)
                    }
                }
                holder.bannerCount = importantCount
            }
        }
    }

    /**
     * The banner row has no card and no id.
     */
    override fun getItemId(position: Int) =
            if (position.isImportant) RecyclerView.NO_ID
            else cards[position.withoutHeaderOffset()].id.toLong()

    override fun getItemViewType(position: Int) =
            if (position.isImportant) 1
            else 0

    /**
     * One extra row for the banner whenever importantCount is positive.
     */
    override fun getItemCount() = cards.size + if (importantCount > 0) 1 else 0

    /**
     * Decides when a row counts as seen. shownIds holds cards whose upper part showed at the
     * bottom of the screen but not their end. pendingIds holds cards whose lower part showed at
     * the top but not their start. A card is tracked once both parts have been on screen or it
     * fits wholly in view.
     */
    private inner class ScrollListener(private var layoutManager: LinearLayoutManager) {

        /**
         * While false, each scroll event only checks whether the list has reached the top.
         */
        var atTop = true
        /**
         * The first scroll event after creation is skipped without tracking.
         */
        private var initialized = false

        private val shownIds: MutableSet<Long> = LinkedHashSet()
        private val pendingIds: MutableSet<Long> = LinkedHashSet()

        /** Returns `true` if [View] is at the top of the `RecyclerView`. */
        private fun View.isTopAligned() = top >= 0

        /** Returns `true` if this is the last index of the adapter. */
        private fun Int.isLastItem() = !recyclerView.canScrollVertically(1) && layoutManager.itemCount == this + 1

        fun onScrolled() {
            if (!initialized) {
                initialized = true
                return
            }

            if (!atTop) {
                if (!recyclerView.canScrollVertically(-1)) atTop = true
                return
            }

            val firstVisibleIdx = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleIdx = layoutManager.findLastVisibleItemPosition()
            val lastCompletelyVisibleIdx = layoutManager.findLastCompletelyVisibleItemPosition()

            // -1 means no row is laid out, so nothing is tracked.
            if (firstVisibleIdx == -1 || lastVisibleIdx == -1) return

            var startTrackIdx: Int? = null
            var endTrackIdx: Int? = null

            // The banner row gives NO_ID, which is stored in the sets like a card id.
            val firstVisibleId = getItemId(firstVisibleIdx)
            val lastVisibleId = getItemId(lastVisibleIdx)

            // With several rows visible, the first row decides where tracking starts and the last
            // row decides where it ends.
            if (firstVisibleIdx != lastVisibleIdx) {
                if (firstVisibleId in shownIds) {
                    shownIds.remove(firstVisibleId)
                    startTrackIdx = firstVisibleIdx
                } else {
                    // The first row's upper part was not seen before. If its top is cut off, its
                    // lower part is remembered in pendingIds and tracking starts at the next row.
                    val firstView = layoutManager.findViewByPosition(firstVisibleIdx)
                    if (firstView != null && firstView.isTopAligned()) {
                        startTrackIdx = firstVisibleIdx
                        shownIds.remove(firstVisibleId)
                    } else {
                        pendingIds += firstVisibleId
                        startTrackIdx = firstVisibleIdx + 1
                    }
                }
                // The last row's top is on screen. It ends tracking if its lower part was seen
                // before, it fits completely, or nothing lies below it. Otherwise its upper part
                // is remembered in shownIds.
                if (lastVisibleId in pendingIds || lastVisibleIdx == lastCompletelyVisibleIdx || lastVisibleIdx.isLastItem()) {
                    pendingIds.remove(lastVisibleId)
                    endTrackIdx = lastVisibleIdx
                } else {
                    shownIds += lastVisibleId
                    // The last card is only partly visible, so track up to the one before it
                    if (startTrackIdx != lastVisibleIdx) endTrackIdx = lastVisibleIdx - 1
                }
            } else {
                // Only one row is visible, as when a card is taller than the list.
                if (firstVisibleId in shownIds) {
                    shownIds -= firstVisibleId
                    startTrackIdx = firstVisibleIdx
                } else {
                    val firstView = layoutManager.findViewByPosition(firstVisibleIdx)
                    if (firstView != null && firstView.isTopAligned()) {
                        startTrackIdx = firstVisibleIdx
                        shownIds.remove(firstVisibleId)
                    }
                }
                // If no more cards can be fit below, we can track it immediately
                when {
                    firstVisibleIdx == lastCompletelyVisibleIdx -> endTrackIdx = firstVisibleIdx
                    // When the row does not fit, it ends tracking if its lower part was seen
                    // earlier or it is the last item and its start is known. Otherwise its lower
                    // part is remembered.
                    firstVisibleId in pendingIds || firstVisibleIdx.isLastItem() ->
                        if (startTrackIdx != null) {
                            pendingIds -= firstVisibleId
                            endTrackIdx = firstVisibleIdx
                        } else {
                            pendingIds += firstVisibleId
                        }
                }

                // The start is known but not the end, so the upper part is remembered for a later
                // event.
                if (startTrackIdx != null && endTrackIdx == null) shownIds += firstVisibleId
            }

            // Example: rows 4..7 visible, 4 cut at the top and unknown, 7 cut at the bottom. Row 4
            // goes to pendingIds, 7 to shownIds, and rows 5..6 are tracked.
            if (startTrackIdx != null && endTrackIdx != null) trackImpressions(startTrackIdx, endTrackIdx)
        }
    }

    private class CardViewHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        /**
         * Captured once at creation, before any bind can grey the holder, so rows for clean cards
         * can restore it.
         */
        val cardBackground: Drawable? = cardView.background
    }

    private class ImportantBannerViewHolder(header: ViewGroup) : RecyclerView.ViewHolder(header) {
        val prefixView: TextView = header.findViewById(R.id.important_badge_prefix)
        val countView: TextView = header.findViewById(R.id.important_badge)
        val suffixView: TextView = header.findViewById(R.id.important_badge_suffix)
        /**
         * Count this holder last showed. onBindViewHolder reads it to decide whether plural text
         * must be set.
         */
        var bannerCount = 0

        init {
            // The count badge gets its ribbon shape and bold text style once per holder, not on
            // every bind.
            val shape = ShapeDrawable(SlimlineRibbonShape(header.context))
            countView.background = shape
            countView.applyTextStyle(R.style.TextStyle_SmallPrinted, R.dimen.style_small_printed_line_multiplier, TextUtils.OPEN_SANS_BOLD)
        }
    }

    companion object
}
