/*
 * Drives a ViewPager of tab fragments and keeps it in step with a bottom navigation bar, with the
 * visible tabs chosen by tenant tab settings. setTabs turns those settings into a list of absolute
 * tab ids (0 to 4) in viewModel.selectedIds, adds or removes the matching menu items, rewires the
 * listeners and makes the pager rebuild all pages. getItem maps a pager position through
 * selectedIds to a fragment class. A navigation tap maps the other way: from the item's place
 * among the first five menu items, to its id, to a pager position. Created fragments are held
 * weakly so that reselecting a tab can refresh the live one.
 */
package com.prilavik.one.main.view.cardlist

import android.content.res.ColorStateList
import android.text.TextUtils
import android.widget.TextView
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.prilavik.one.R
import com.prilavik.one.chat.view.ui.ChannelListFragment
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.notificationcenter.view.ui.NotificationCenterFragment
import com.prilavik.one.main.view.ui.BaseStreamFragment
import com.prilavik.one.main.view.ui.HubFragment
import com.prilavik.one.main.view.ui.ServicesFragment
import com.prilavik.one.main.view.ui.TasksFragment
import com.prilavik.one.main.viewmodels.MainViewModel
import com.prilavik.one.utils.AppLog
import android.view.MenuItem
import java.util.Collections
import java.util.WeakHashMap

class MainPagerAdapter(context: LifecycleOwner, manager: FragmentManager, private val viewModel: MainViewModel, private val pager: ViewPager, private val appBar: AppBarLayout, private val bottomNavigation: BottomNavigationView) : FragmentStatePagerAdapter(manager) {

    /**
     * Weak keys let fragments that the pager has destroyed and the collector has freed leave the
     * set without being removed explicitly.
     */
    private val fragments = Collections.newSetFromMap(WeakHashMap<Fragment, Boolean>())

    /**
     * Captures the five inflated menu items before setTabs removes any, so a list index here is
     * the absolute tab id. The menu must hold at least five items when this is first read.
     */
    private val initialNavMenuItems by lazy {
        listOf(
            bottomNavigation.menu.getItem(0),
            bottomNavigation.menu.getItem(1),
            bottomNavigation.menu.getItem(2),
            bottomNavigation.menu.getItem(3),
            bottomNavigation.menu.getItem(4)
        )
    }

    init {
        // Each non-null settings list rebuilds the tabs, for as long as the lifecycle of context
        // allows observation.
        TenantSettings.tabSettings.observe(context, Observer {
            it ?: return@Observer
            setTabs(it)
        })

        TenantSettings.primaryColor.observe(context, Observer { integer ->
            integer ?: return@Observer
            // A ColorStateList uses the first entry that matches, so checked items take the tenant
            // color and all other states fall back to the fixed grey.
            val bottomColorList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()),
                intArrayOf(
                    integer,
                    0xFFAEABAE.toInt())
            )

            bottomNavigation.itemIconTintList = bottomColorList
            bottomNavigation.itemTextColor = bottomColorList
        })
    }

    override fun getItem(position: Int): Fragment {

        // Position indexes selectedIds. For example, with ids [0,2,4], position 1 gives id 2 and
        // so a ChannelListFragment. A null list gives a null id, which ends in the throwing
        // branch.
        val id = viewModel.selectedIds.value?.get(position)
        val result = when (id) {
            0 -> HubFragment()
            1 -> TasksFragment()
            2 -> ChannelListFragment()
            3 -> NotificationCenterFragment()
            4 -> ServicesFragment()

            else -> throw NullPointerException("Could not find fragment for index $id")
        }
        // Recorded so that setFragmentsActive and tab reselection can reach the instance later.
        fragments.add(result)
        return result
    }

    /**
     * Only BaseStreamFragment instances get the call; other fragments are skipped.
     */
    fun setFragmentsActive(active: Boolean) {
        fragments.forEach {
            (it as? BaseStreamFragment)?.setSwipeEnabled(active)
        }
    }

    /**
     * Returning POSITION_NONE for every page makes notifyDataSetChanged rebuild all pages, because
     * after setTabs the same position may stand for a different tab id.
     */
    override fun getItemPosition(item: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getCount(): Int {
        return viewModel.selectedIds.value?.count() ?: 0
    }

    fun setTabs(tabSettings: List<TenantSettings.TabSetting>) {
        // Keeps the indices of tabs that are not hidden. For example, hidden flags
        // [false,true,false,false,true] give [0,2,3]. Each index is taken as the absolute id, and
        // tabSettings is later read at all five indices.
        val newIds = tabSettings.withIndex()
            .filterNot { it.value.hidden }
            .map { it.index }
        viewModel.selectedIds.value = newIds

        val navItems = initialNavMenuItems
        for (it in navItems.withIndex()) {
            val isInIds = newIds.contains(it.index)

            var menuItem = bottomNavigation.menu.findItem(it.value.itemId)

            // An item that is re-added gets its initial index as its order, so tabs that come back
            // keep their relative place.
            if (!isInIds && menuItem != null) {
                bottomNavigation.menu.removeItem(it.value.itemId)
                menuItem = null
            } else if (isInIds && menuItem == null) {
                menuItem = bottomNavigation.menu.add(0, it.value.itemId, it.index, it.value.title).also { item ->
                    item.setIcon(it.value.icon)
                }
            }

            // Titles are always taken from the settings, even for items that were never removed.
            menuItem?.title = tabSettings[it.index].name

        }
        setupBottomNavigation()
        // This runs after selectedIds is updated, so the rebuilt pages read the new ids.
        notifyDataSetChanged()
    }

    private fun setupBottomNavigation() {
        bottomNavigation.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // Reselecting the current tab refreshes the first tracked fragment of the matching class,
        // then expands the app bar after 250 ms.
        bottomNavigation.setOnNavigationItemReselectedListener {
            val fragment = when (it.itemId) {
                R.id.hub -> fragments.firstOrNull { item -> item is HubFragment }
                R.id.tasks -> fragments.firstOrNull { item -> item is TasksFragment }
                R.id.chat -> fragments.firstOrNull { item -> item is ChannelListFragment }
                R.id.services -> fragments.firstOrNull { item -> item is ServicesFragment }
                R.id.notification_center -> fragments.firstOrNull { item -> item is NotificationCenterFragment }
                else -> {
                    AppLog.error("Could not find fragment for item id ${it.itemId}")
                    null
                }
            }

            (fragment as Refreshable?)?.refresh()

            appBar.postDelayed({ appBar.setExpanded(true, true) }, 250)
        }

        // The menu view is the bar's first child. Every item label is limited to one line with an
        // end ellipsis.
        if (bottomNavigation.childCount != 0) {
            val v =
                bottomNavigation[0] as? BottomNavigationMenuView
            if (v != null) {
                val count = v.childCount
                for (i in 0 until count) {
                    val item = v.getChildAt(i)
                    if (item is BottomNavigationItemView) {
                        val smallLabel = item.findViewById<TextView>(R.id.navigation_bar_item_small_label_view)
                        smallLabel.maxLines = 1
                        smallLabel.ellipsize = TextUtils.TruncateAt.END
                        val largeLabel = item.findViewById<TextView>(R.id.navigation_bar_item_large_label_view)
                        largeLabel.maxLines = 1
                        largeLabel.ellipsize = TextUtils.TruncateAt.END
                    }
                }
            }
        }

        val bnv = bottomNavigation.getChildAt(0) as BottomNavigationMenuView
        val markView = bnv.getChildAt(0)

        // For example, with ids [0,2,3], tapping the item first inflated at index 2 selects pager
        // position 1. Returning false leaves the item unchecked here; onPageSelected checks it
        // once the page changes.
        bottomNavigation.setOnNavigationItemSelectedListener {
            val navIds = initialNavMenuItems
            val index = navIds.indexOfFirst { nav ->
                nav.itemId == it.itemId
            }
            val newIndex = viewModel.selectedIds.value?.indexOf(index)
            viewModel.selectedIndex.value = newIndex
            // We use the actual icon to get the absolute index, then convert it to the current ordered index
            if (newIndex != null) {
                pager.setCurrentItem(newIndex, true)
            }
            false
        }
        // Clearing first stops repeated setTabs calls from stacking listeners, but it also removes
        // any other page listeners on this pager.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // This relies on menu position i being the tab shown at pager position i.
                bottomNavigation.menu.getItem(position).isChecked = true
                viewModel.selectedIndex.value = position
            }
        })
    }

    /**
     * Takes an absolute tab id and turns it into a pager position; an id that is not currently
     * shown does nothing.
     */
    fun selectTab(position: Int) {
        val index = viewModel.selectedIds.value?.indexOf(position) ?: -1
        if (index != -1) {
            pager.setCurrentItem(index, true)
        }
    }

    /**
     * Used for tab reselection. setSwipeEnabled does nothing unless a fragment overrides it.
     */
    interface Refreshable {
        fun refresh()
        fun setSwipeEnabled(visible: Boolean) {}
    }
}
