/*
 * Hosts the main screen: a tab pager inside a bottom navigation layout, a custom action bar with a
 * company logo, and toolbar menu groups whose visibility follows MainViewModel LiveData. Observers
 * registered in onCreate, configureActionBar and onCreateOptionsMenu drive most of the UI,
 * including badge views that are attached to and removed from bottom navigation items by hand.
 * Connectivity changes toggle an offline banner and the pager fragments, and sending of queued
 * card actions. Snackbar messages from MessageQueue are observed only between onResume and
 * onPause. A search fragment added over the content is closed by the back button before the
 * activity itself.
 */
package com.prilavik.one.main.view.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.R
import com.prilavik.one.activities.AppFieldContainerActivity
import com.prilavik.one.chat.view.ui.CreateConversationActivity
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.messages.SnackMessageModel
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.main.dataaccess.StreamDataService
import com.prilavik.one.main.view.cardlist.MainPagerAdapter
import com.prilavik.one.main.viewmodels.MainViewModel
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import com.prilavik.one.search.ui.SearchFragment
import com.prilavik.one.social.view.ui.ComposeActivity
import com.prilavik.one.utils.PermissionsDelegate

import kotlinx.android.synthetic.main.actionbar_layout.view.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppFieldContainerActivity(), PermissionsDelegate.HasPermissionsDelegate {


    /**
     * Offline banner over the main content; it is null until onCreate creates it, so callers use
     * safe calls.
     */
    private var contentLayout: OfflineBanner? = null
    private var actionBar: ActionBar? = null
    /**
     * Options menu saved in onCreateOptionsMenu; the menu update and tint methods do nothing while
     * it is still null.
     */
    private var menu: Menu? = null
    private val permissionsDelegate by lazy { PermissionsDelegate.getInstance(this) }

    /**
     * Built on first use and reads the synthetic views tabsContainer, appbar and navigation, so it
     * must not be read before setContentView in onCreate.
     */
    private val pagerAdapter by lazy {
        MainPagerAdapter(
            this,
            supportFragmentManager,
            viewModel,
            tabsContainer,
            appbar,
            navigation
        )
    }


    /**
     * ViewModelProviders returns one cached instance per activity and class, so this and viewModel
     * resolve to the same MainViewModel.
     */
    private val mainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    private val viewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    /**
     * Each badge field holds the badge view currently attached to its bottom navigation item, or
     * null when none is shown.
     */
    private var tasksBadge : TextView? = null
    private var chatBadge : TextView? = null
    private var notificationBadge : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupActionBar()

        // Null colours are ignored, so the icons keep their last tint.
        viewModel.toolbarColors.observe(this, Observer {
            it ?: return@Observer
            tintMenuIcons(it.offlineEnabled, it.offlineDisabled)
        })

        contentLayout = OfflineBanner.create(findViewById<ViewGroup>(R.id.main_content), layoutInflater)

        // A badge shows on tasks while the card count is above 0 and on chat while the badge count
        // is above 0; a null count is treated as 0, so no badge.
        viewModel.cardCount.observe(this, Observer { updateTasksBadge((it ?: 0) > 0) })
        viewModel.badgeCount.observe(this, Observer { updateChatBadge((it ?: 0) > 0) })

        // The notification badge follows the connected flag, with null treated as false.
        viewModel.connected.observe(this, Observer { updateNotificationBadge(it ?: false) })

        viewModel.toolbarVisible.observe(this, Observer { it ?: return@Observer; updateBottomNavVisibility(it) })

        // Reading tabsContainer here inflates the pager and adds it to pager_wrapper before the
        // adapter is attached.
        tabsContainer.adapter = pagerAdapter

        // Tabs are set here only if tab settings are already loaded; otherwise the pager starts
        // without them.
        TenantSettings.tabSettings.value?.also {
            pagerAdapter.setTabs(it)
        }

        showPushNotificationDialog()

        // Posted so the launch intent is handled after the pager is attached and laid out, the
        // same way as an intent that arrives later.
        tabsContainer.post { onNewIntent(intent) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A chat notification intent switches the pager to the tab at index 2.
        if (intent.action == "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED") {
            pagerAdapter.selectTab(2)
        }
    }

    private fun setupActionBar() {
        // The toolbar is installed as the support action bar only once; later calls just
        // reconfigure it.
        if (actionBar == null) {
            setSupportActionBar(toolbar)
            actionBar = supportActionBar
        }
        configureActionBar()
    }

    @SuppressLint("InflateParams")
    private fun configureActionBar() {
        val actionBar = actionBar ?: return
        // The action bar background follows badgeColor; a null value leaves the current background
        // in place.
        viewModel.badgeColor.observe(this, Observer {
            it ?: return@Observer
            actionBar.setBackgroundDrawable(ColorDrawable(it))
        })
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayHomeAsUpEnabled(false)
        // Inflated without a parent, hence the lint suppression, and shown in place of the title.
        actionBar.setCustomView(layoutInflater.inflate(R.layout.actionbar_layout, null))
        // Null or blank logo URLs are skipped, so the logo view keeps whatever it last showed.
        TenantSettings.companyLogo.observe(this, Observer { url ->
            if (!url.isNullOrBlank()) {
                PicassoManager.loadIntoView(actionBar.customView.company_logo, url, false, null)
            }
        })
    }

    /**
     * While connected this marks the view model as refreshing, shows the banner state for online,
     * activates the pager fragments and, once tab settings exist, refreshes the push token; while
     * offline the first three are reversed and the token is left alone.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        super.onConnectivityChanged(connected)
        viewModel.refreshing.value = connected
        contentLayout?.animateVisibility(connected)

        if (TenantSettings.tabSettings.value != null && connected) {
            PushNotificationUtils.refreshPushNotificationTokenAsync()
        }

        pagerAdapter.setFragmentsActive(connected)

        // Card actions queued while offline are sent once the connection is back.
        if (connected) GlobalScope.launch { StreamDataService.pushPendingCardActions() }
    }

    /**
     * Lazy so the very same observer instance is added in onResume and removed in onPause;
     * removeObserver only matches the registered instance. Each message becomes a snackbar whose
     * callback and click listener remove it from MessageQueue when it closes.
     */
    private val snackMessageObserver by lazy {
        Observer<SnackMessageModel> {
            it ?: return@Observer

            Snackbar
                .make(root, it.text, it.delay)
                .setActionTextColor(0xFF0099CC.toInt())
                .addCallback(SnackbarCallback(it))
                .setAction(
                    it.actionTitle,
                    SnackbarClickListener(
                        it
                    )
                )
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Observing only while resumed keeps snackbars off a paused screen; when the observer is
        // added again, the current value, if any, is delivered again.
        MessageQueue.snackbars.observe(this, snackMessageObserver)
        // The banner is synced with the current connection state, which may have changed while the
        // screen was paused.
        contentLayout?.refresh(isConnected)
    }

    override fun onPause() {
        super.onPause()
        MessageQueue.snackbars.removeObserver(snackMessageObserver)
    }

    /**
     * Tints every menu item except the profile item with rightTint and enables those items only
     * when both tints are equal: two equal values enable them, two different values disable them.
     * The overflow icon gets leftTint. Nothing at all happens before the menu exists.
     */
    private fun tintMenuIcons(leftTint: Int, rightTint: Int) {
        menu?.let {
            for (i in 0 until it.size()) {
                val item = it.getItem(i)
                // mutate() gives this item its own drawable state, so the colour filter does not
                // spread to other users of the same drawable.
                val drawable = item.icon?.mutate()
                if (item.itemId != R.id.action_profile) {
                    drawable?.setColorFilter(rightTint, PorterDuff.Mode.SRC_ATOP)
                    item.isEnabled = leftTint == rightTint
                    item.icon = drawable
                }
            }
        } ?: return

        // Reassigned so the toolbar picks up the tinted drawable.
        toolbar.overflowIcon?.let {
            it.setColorFilter(leftTint, PorterDuff.Mode.SRC_ATOP)
            toolbar.overflowIcon = it
        }
    }

    /**
     * Keeps at most one badge on the chat item: it returns early if a badge is wanted and already
     * sits on that item; otherwise it removes any existing badge and, when one is wanted, searches
     * the first child of the bottom navigation for the chat item view and attaches a new badge.
     */
    private fun updateChatBadge(showBadge: Boolean) {
        if (showBadge && chatBadge?.parent?.let { (it as ViewGroup).id } == R.id.chat) {
            return
        }
        chatBadge?.also {
            (it.parent as ViewGroup?)?.removeView(it)
            chatBadge = null
        }
        if (!showBadge) {
            return
        }
        if (chatBadge == null) {
            // Before the navigation view has its menu view there is nothing to attach to; the
            // badge is tried again on the next update.
            if (navigation.childCount == 0) {
                return
            }
            val child = navigation[0]
            if (child is BottomNavigationMenuView) {
                for (j in 0 until child.childCount) {
                    val itemView = child.getChildAt(j)
                    if (itemView is BottomNavigationItemView) {
                        if (itemView.id == R.id.chat) {
                            chatBadge = createBadgeView(itemView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same steps as updateChatBadge, keyed to the notification_center item.
     */
    private fun updateNotificationBadge(showBadge: Boolean) {
        if (showBadge && notificationBadge?.parent?.let { (it as ViewGroup).id } == R.id.notification_center) {
            return
        }
        notificationBadge?.also {
            (it.parent as ViewGroup?)?.removeView(it)
            notificationBadge = null
        }
        if (!showBadge) {
            return
        }
        if (notificationBadge == null) {
            if (navigation.childCount == 0) {
                return
            }
            val child = navigation[0]
            if (child is BottomNavigationMenuView) {
                for (j in 0 until child.childCount) {
                    val itemView = child.getChildAt(j)
                    if (itemView is BottomNavigationItemView) {
                        if (itemView.id == R.id.notification_center) {
                            notificationBadge = createBadgeView(itemView)
                        }
                    }
                }
            }
        }
    }


    /**
     * Same steps as updateChatBadge, keyed to the tasks item.
     */
    private fun updateTasksBadge(showBadge: Boolean) {
        if (showBadge && tasksBadge?.parent?.let { (it as ViewGroup).id } == R.id.tasks) {
            return
        }
        tasksBadge?.also {
            (it.parent as ViewGroup?)?.removeView(it)
            tasksBadge = null
        }
        if (!showBadge) {
            return
        }
        if (tasksBadge == null) {
            if (navigation.childCount == 0) {
                return
            }
            val child = navigation[0]
            if (child is BottomNavigationMenuView) {
                for (j in 0 until child.childCount) {
                    val itemView = child.getChildAt(j)
                    if (itemView is BottomNavigationItemView) {
                        if (itemView.id == R.id.tasks) {
                            tasksBadge = createBadgeView(itemView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflated with itemView only to resolve layout params, then added with FrameLayout params
     * that pin it to the top centre, offset by dpToPx(11) from the start and dpToPx(2) from the
     * top.
     */
    private fun createBadgeView(itemView: BottomNavigationItemView): TextView {
        val badge = layoutInflater.inflate(R.layout.badge_count, itemView, false) as TextView
        val lp = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        lp.marginStart = dpToPx(11)
        lp.topMargin = dpToPx(2)
        itemView.addView(badge, lp)
        return badge
    }

    override fun onDestroy() {
        // Location updates are stopped before super.onDestroy tears the activity down.
        permissionsDelegate.stopLocationUpdates()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stored before the observers are registered, because their update methods return early
        // while menu is null.
        this.menu = menu
        menuInflater.inflate(R.menu.main, menu)
        viewModel.showFirst.observe(this, Observer { updateSocialMenu(it ?: false) })
        viewModel.showSecond.observe(this, Observer { updateSearchMenu(it == true) })
        viewModel.showThird.observe(this, Observer { updateChatMenu(it ?: false) })
        viewModel.showEmpty.observe(this, Observer { updateProfileMenu(it ?: false) })
        viewModel.reset()
        return true
    }

    private fun updateSearchMenu(show: Boolean) {
        menu?.also {
            if (show) {
                it.setGroupVisible(R.id.menu_group_search, true)
                // The listener adds SearchFragment over the root container under the tag
                // "SearchFragment", the same tag onBackPressed looks up to remove it; returning
                // true marks the click as handled.
                it.findItem(R.id.action_search).setOnMenuItemClickListener { menuItem ->
                    val fm = supportFragmentManager
                    val ft = fm.beginTransaction()
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    ft.add(com.prilavik.one.novant.R.id.root, SearchFragment.create(), "SearchFragment")
                    ft.commit()
                    true
                }
            } else {
                it.setGroupVisible(R.id.menu_group_search, false)
            }
        } ?: return
    }


    private fun updateBottomNavVisibility(show: Boolean) {
        // A bottom padding of dpToPx(56) while the navigation bar shows keeps pager content from
        // sitting under it; the padding is 0 when the bar is gone.
        pager_wrapper.setPadding(pager_wrapper.paddingLeft, pager_wrapper.paddingTop,
            pager_wrapper.paddingRight, if (show) dpToPx(56) else 0)
        navigation.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun updateSocialMenu(show: Boolean) {
        menu?.also {
            if (show) {
                it.setGroupVisible(R.id.menu_group_social, true)
                it.findItem(R.id.action_social_post)?.also {
                    it.setOnMenuItemClickListener {
                        // Request code 99 is matched in onActivityResult, where result code 3
                        // triggers a hub refresh.
                        startActivityForResult(
                            Intent(
                                this@MainActivity,
                                ComposeActivity::class.java
                            ), 99
                        )
                        // Returning false lets the normal options item handling still run for this
                        // click.
                        false
                    }
                }
            } else {
                it.setGroupVisible(R.id.menu_group_social, false)
            }
        } ?: return
    }

    private fun updateProfileMenu(show: Boolean) {
        menu?.also {
            if (show) {
                it.setGroupVisible(R.id.menu_group_essentials, true)
                val profileItem = it.findItem(R.id.action_profile)
                profileItem?.also {
                    it.setOnMenuItemClickListener {
                        val intent = Intent(this, ProfileActivity::class.java)
                        // Opens the profile screen for UserData.oneUserId with the USER profile
                        // type.
                        intent.putExtra("com.prilavik.one.EXTRA_PROFILE_ID", UserData.oneUserId)
                        intent.putExtra(
                            "com.prilavik.one.EXTRA_PROFILE_TYPE",
                            ProfileType.USER
                        )
                        startActivity(intent)
                        false
                    }
                }
                // The profile item's icon is replaced by the header bitmap whenever a non-null one
                // is posted.
                viewModel.headerBitmap.observe(this, ProfileIconObserver(profileItem, this, show))
            } else {
                it.setGroupVisible(R.id.menu_group_essentials, false)
            }
        } ?: return
    }

    private fun updateChatMenu(show: Boolean) {
        menu?.also {
            if (show) {
                it.setGroupVisible(R.id.menu_group_chat, true)
                it.findItem(R.id.action_add_chat)?.also {
                    it.setOnMenuItemClickListener {
                        startActivity(Intent(this, CreateConversationActivity::class.java))
                        false
                    }
                }
            } else {
                it.setGroupVisible(R.id.menu_group_chat, false)
            }
        } ?: return
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request codes 42 and 44 belong to the permissions delegate
            42, 44 -> permissionsDelegate.reRequestLocationPermission(requestCode)
            // Result of the compose screen started from the social menu
            99 -> {
                if (resultCode == 3) {
                    mainViewModel.refreshHub()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Back closes an open search fragment first; only when none is shown does the activity handle
     * back normally.
     */
    override fun onBackPressed() {
        val searchFragment =  supportFragmentManager.findFragmentByTag("SearchFragment") as SearchFragment?
        if (searchFragment == null) {
            super.onBackPressed()
            return
        }
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        ft.remove(searchFragment)
        ft.commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results go only to the delegate; super is not called.
        permissionsDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showPushNotificationDialog() {
        // The dialog is shown only while no push preference exists; the answer toggles push
        // notifications through PushEnableAction or PushDisableAction.
        if (PushNotificationUtils.hasNoPushPreference()) {
            MessageQueue.showDialog(
                text = getString(R.string.dialog_push_notifications),

                positiveText = getString(R.string.yes_text),
                positiveAction = PushEnableAction,

                negativeText = getString(R.string.no_text),
                negativeAction = PushDisableAction
            )
        }
    }

    /**
     * Inflated against pager_wrapper only for layout params, then added to it by hand; first read
     * in onCreate, after setContentView.
     */
    private val tabsContainer: ViewPager by lazy {
        (layoutInflater.inflate(R.layout.default_tabs_viewpager, pager_wrapper, false) as ViewPager)
            .also {
                pager_wrapper.addView(it)
                // Keeps up to four pages on each side of the current one alive, so switching tabs
                // does not recreate their fragments.
                it.offscreenPageLimit = 4
                it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(i: Int, v: Float, j: Int) {
                        scrollAppBar()
                    }

                    override fun onPageSelected(i: Int) {
                        // Publishes the selected page index to the view model.
                        viewModel.selectedIndex.value = i
                        scrollAppBar()
                    }

                    override fun onPageScrollStateChanged(i: Int) {}

                    // Re-expands the app bar with animation 250 ms after any scroll or selection,
                    // so a bar collapsed on one page reappears on the next.
                    private fun scrollAppBar() {
                        appbar.postDelayed(
                            {
                                appbar.setExpanded(true, true)
                            },
                            250
                        )
                    }
                })
            }
    }

    companion object

}
