/*
 * Builds one page view per tab up front and shows as pager items only the tabs that pass
 * SystemUtils.shouldShowControl. A tab with its own footer, or any tab when the fragment has an
 * appBar, gets a RelativeLayout wrapper with the footer pinned to the bottom. visibleTabIndices
 * maps adapter positions to tab indices and must stay sorted ascending. TabLayout tabs are built
 * lazily in instantiateItem and placed by their Int tag. refreshTabs recomputes visibility, clears
 * all tabs and notifies the adapter, so the pages are instantiated again and their tabs come back
 * in order.
 */
package com.prilavik.one.pager

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.SearchBarElement
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.microapp.view.ui.ScreenFragment
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.views.FooterField
import com.prilavik.one.views.FullScreenWebHost
import java.util.LinkedList

internal class TabPagerAdapter(
        fragment: ScreenFragment,
        private val tabs: List<SearchBarElement>,
        private val cloudApplication: AppDefinition,
        private val tabLayout: TabLayout,
        viewPager: ViewPager,
        actionsContext: ActionExecutor) : PagerAdapter() {

    private val viewModel: ViewModel = cloudApplication.viewModel
    private val inflater: LayoutInflater
    /**
     * Tab indices that are currently shown, ascending; adapter position p shows
     * tabs[visibleTabIndices[p]]. For example, with tabs 0..3 and tab 1 hidden it holds [0, 2, 3],
     * so position 1 shows tab 2.
     */
    private val visibleTabIndices: MutableList<Int> = LinkedList()
    /**
     * Indexed by tab index, not adapter position: one entry per tab, whether or not it is visible.
     */
    private val pageViews = mutableListOf<ViewGroup>()
    private val pageChangeListener: TabLayout.ViewPagerOnTabSelectedListener
    /**
     * Footer fields keyed by tab index; stays null when no tab gets a footer.
     */
    private var stickyFooters: MutableMap<Int, FooterField>? = null

    init {
        val context = fragment.context ?: throw IllegalStateException("Fragment is not attached to activity.")
        inflater = LayoutInflater.from(context)
        for (i in tabs.indices) {
            // Inflated without attaching; the page is added to the container only in
            // instantiateItem.
            val pager = inflater.inflate(R.layout.fragment_screen_content, viewPager, false) as ViewGroup
            val pageContent = pager.getChildAt(0) as ViewGroup
            // Negative padding shifts the content outward by AppConfig.SPACING at top and bottom.
            pageContent.setPadding(0, -AppConfig.SPACING, 0, -AppConfig.SPACING)
            val pagerTab = tabs[i]
            val searchField = pagerTab.searchField
            searchField?.let {
                val searchBarView = it.createView(context, cloudApplication, null, fragment as FullScreenWebHost, actionsContext) as View
                pageContent.addView(searchBarView)
            }
            // The fragment's appBar is the fallback, so when it exists every tab gets a footer
            // wrapper.
            val footer = pagerTab.footer ?: fragment.headerState.appBar
            if (footer != null) {
                val footerField = footer.createFooterView(context, cloudApplication, null, fragment as FullScreenWebHost, actionsContext)
                val footerView = footerField as View
                // The id is what the ABOVE rule on the pager refers to.
                footerView.id = R.id.tab_sticky_footer
                val tabWithFooter = RelativeLayout(context)
                tabWithFooter.addView(footerView)
                if (stickyFooters == null) {
                    stickyFooters = mutableMapOf()
                }
                stickyFooters?.put(i, footerField)
                (footerView.layoutParams as RelativeLayout.LayoutParams).apply {
                    this.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    this.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }.also {
                    footerView.layoutParams = it
                }
                // The pager is added after the footer, so it is child 1 of the wrapper;
                // getPageContent depends on this order.
                tabWithFooter.addView(pager)
                (pager.layoutParams as RelativeLayout.LayoutParams).apply {
                    this.addRule(RelativeLayout.ABOVE, R.id.tab_sticky_footer)
                }.also {
                    pager.layoutParams = it
                }
                tabWithFooter.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                pageViews.add(tabWithFooter)
            } else {
                pageViews.add(pager)
            }
            // Because i ascends, the list starts out sorted.
            if (SystemUtils.shouldShowControl(pagerTab, cloudApplication, viewModel)) {
                visibleTabIndices.add(i)
            }
        }
        viewPager.apply {
            this.adapter = this@TabPagerAdapter
            // Counts hidden tabs too, so every page stays attached; with no tabs the value is -1,
            // which ViewPager raises to its default of 1.
            offscreenPageLimit = tabs.size - 1
            this.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Clear focus when changing tab.
                val focus = viewPager.findFocus()
                focus?.let {
                    it.clearFocus()
                    // Hides the soft keyboard that a field on the previous page may have opened.
                    imm.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
        })
        // Decided once from the initial visible count; refreshTabs does not revisit it.
        tabLayout.tabMode = if (visibleTabIndices.size > 4) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        // Kept in a field so refreshTabs can detach and reattach the same listener.
        pageChangeListener = TabLayout.ViewPagerOnTabSelectedListener(viewPager)
        tabLayout.addOnTabSelectedListener(pageChangeListener)
    }

    /**
     * position is a tab index into pageViews. For a footer wrapper, the content is child 0 of the
     * pager at child 1; otherwise it is child 0 of the page.
     */
    fun getPageContent(position: Int): ViewGroup {
        return if (pageViews[position] is RelativeLayout) {
            (((pageViews[position] as RelativeLayout).getChildAt(1)) as ViewGroup).getChildAt(0) as ViewGroup
        } else {
            pageViews[position].getChildAt(0) as ViewGroup
        }
    }

    override fun getCount(): Int {
        return visibleTabIndices.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Converts the adapter position into the real tab index.
        val realTabIndex = visibleTabIndices[position]
        val pager = pageViews[realTabIndex]
        container.addView(pager)
        val tab = tabLayout.newTab().setCustomView(createTabView(realTabIndex)).setTag(realTabIndex)
        var insertAt = 0
        // Advances past tabs whose tag is lower, and stops at a tab without an Int tag, which
        // counts as MAX_VALUE. With tags [0, 3] and realTabIndex 2, insertAt ends at 1.
        while (insertAt < tabLayout.tabCount && (tabLayout.getTabAt(insertAt)?.tag as? Int ?: Int.MAX_VALUE) < realTabIndex) {
            insertAt++
        }
        tabLayout.addTab(tab, insertAt)
        return pager
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every item,
     * which re-adds the tabs that refreshTabs removed.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE// Pages are re-created whenever the set of visible tabs changes.
    }

    fun refreshTabs() {
        var changed = false
        for (i in tabs.indices) {
            if (SystemUtils.shouldShowControl(tabs[i], cloudApplication, viewModel)) {
                if (!visibleTabIndices.contains(i)) {
                    var inserted = false
                    // Walks back from the end to the last index below i and inserts after it. For
                    // [0, 3] and i = 2, j = 2 fails because 3 is not below 2, j = 1 passes, and
                    // the list becomes [0, 2, 3].
                    for (j in visibleTabIndices.size downTo 1) {
                        if (visibleTabIndices[j - 1] < i) {
                            visibleTabIndices.add(j, i)
                            inserted = true
                            break
                        }
                    }
                    if (!inserted) {
                        // No smaller index exists, which also covers an empty list, so i goes to
                        // the front.
                        visibleTabIndices.add(0, i)
                    }
                    changed = true
                }
                // Runs for every visible tab on each refresh, not only for tabs that were just
                // shown.
                stickyFooters?.get(i)?.viewModel = viewModel
            } else if (visibleTabIndices.contains(i)) {
                // Removes the value i, not the element at position i.
                visibleTabIndices.remove(i)
                changed = true
            }
        }
        if (changed) {
            // With the listener detached, selection changes caused by clearing and re-adding tabs
            // are not forwarded to the ViewPager.
            tabLayout.removeOnTabSelectedListener(pageChangeListener)
            tabLayout.removeAllTabs()
            notifyDataSetChanged()
            tabLayout.addOnTabSelectedListener(pageChangeListener)
        }
    }

    /**
     * position is a tab index into tabs, not an adapter position.
     */
    private fun createTabView(position: Int): View {
        val pagerTab = tabs[position]
        val tabImage = pagerTab.image
        val textInflater = inflater.inflate(R.layout.tab_title, tabLayout, false) as ViewGroup
        val titleText = textInflater.findViewById<View>(R.id.title_text) as TextView
        // A valid image shows only the icon and the text is set only otherwise; the drawable may
        // arrive later, and a null or unscalable drawable leaves the title empty.
        if (tabImage != null && tabImage.valid) {
            ImageUtils.loadControlDrawable(tabImage, cloudApplication.viewModel, object : ImageUtils.ImageCallback {
                override fun onDrawableReady(drawable: Drawable?) {
                    drawable?.let {
                        ImageUtils.scaleDrawable(drawable, ImageUtils.defaultIconSize)?.let { drawable ->
                            titleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        }
                    }
                }
            })
        } else {
            titleText.text = pagerTab.text
        }
        return textInflater
    }

}
