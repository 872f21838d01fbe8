/*
 * Shows one screen of a micro-app definition inside a fragment. onCreate reads the fragment
 * arguments and gets the activity-scoped MicroAppViewModel. It then observes the view lifecycle,
 * and inside it the app definition. On each definition emission it finds the named screen and
 * builds one of two layouts: a scrolling content column, or a tabbed view pager. It then adds the
 * toolbar and the action views. Controls register through addLifeCycleListener and then receive
 * the fragment's lifecycle, save-state and back-press events. Views are looked up through a
 * per-view cache that onDestroyView clears. Coroutines run on the main dispatcher under one job
 * that is cancelled in onDestroy.
 */
package com.prilavik.one.microapp.view.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppScreen
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.SearchBarElement
import com.prilavik.one.control.WebElement
import com.prilavik.one.microapp.viewmodel.MicroAppViewModel
import com.prilavik.one.pager.TabPagerAdapter
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.views.AppWebViewField
import com.prilavik.one.views.BoundFieldsDelegate
import com.prilavik.one.views.BackNavigable
import com.prilavik.one.views.FooterField
import com.prilavik.one.views.LifecycleCallbacks
import com.prilavik.one.views.Activatable
import com.prilavik.one.views.FieldView
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.AppButtonField
import com.prilavik.one.views.OneControlView
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ScreenFragment() : Fragment(), AppWebViewField.Listener, BoundFieldsDelegate, FullScreenWebHost,
    CoroutineScope {

    /**
     * Assigned in the microApp observer before any build step runs, so headerState and every
     * builder read it only after the first matching emission; earlier access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screen: AppScreen
    override val headerState: AppScreen get() = screen
    private lateinit var viewModel: MicroAppViewModel
    private lateinit var actionsContext: ActionExecutor
    /**
     * Created lazily by findCachedView and cleared in onDestroyView, so ids never resolve to views
     * of a destroyed view hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Holds micro_app_content in the plain layout and the view pager in the tabbed layout.
     */
    override lateinit var noFullScreenContainer: View
    /**
     * Turns true only after loadActions finishes without throwing.
     */
    var loaded = false

    private lateinit var rootLayout: CoordinatorLayout
    private var contentGroup: ViewGroup? = null

    /**
     * Weak keys let an entry disappear once its button is no longer referenced elsewhere.
     */
    private val pictureCallbacks = WeakHashMap<AppButtonField, (Bitmap?) -> Unit>()

    private var tabBuilder: TabPagerAdapter? = null

    override var fullScreenController: AppWebViewField.FullScreenContainer? = null

    var headerBackHidden = false

    /**
     * A weak-keyed set, so registered fields are not kept alive by the fragment and a field added
     * twice is held once.
     */
    private val lifecycleListeners: MutableSet<FieldView> =
        Collections.newSetFromMap<FieldView>(WeakHashMap())

    private val callbacks: MutableList<() -> Unit> = ArrayList()
    private val views: MutableList<View> = ArrayList()

    /**
     * Every launch in this fragment runs on the main thread under this job, so cancelling it in
     * onDestroy stops pending header, refresh and activate work.
     */
    private val coroutineJob: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = coroutineJob + Dispatchers.Main



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_screen, container, false)
        rootLayout = view.findViewById(R.id.main_content)
        context?.let {
            // Added to the root layout so a full-screen web video can be laid over the whole
            // screen; skipped with a log entry when the fragment has no context.
            val fullScreenContainer = AppWebViewField.createFullScreenVideoContainer(it)
            rootLayout.addView(fullScreenContainer)
        } ?: AppLog.error("Tried to add full screen video container to detached fragment.")

        return view
    }

    /**
     * Builds the non-tab layout: the screen content sits in a NestedScrollView, wrapped in a
     * SwipeRefreshLayout when the screen has a refresh action, and the app bar becomes a sticky
     * footer.
     */
    private fun buildContent(context: Context, inflater: LayoutInflater, app: AppDefinition) {
        noFullScreenContainer = rootLayout.findViewById(R.id.micro_app_content)
        val contentFrame = noFullScreenContainer.findViewById<ViewGroup>(R.id.content)
        val nestedScrollView = inflater.inflate(R.layout.fragment_screen_content, contentFrame, false) as NestedScrollView
        val contentGroup: ViewGroup = nestedScrollView.findViewById(R.id.screen_content)
        // The negative vertical padding of SPACING works against the SPACING margins that
        // createLayoutParams puts around each child.
        contentGroup.setPadding(0, -AppConfig.SPACING, 0, -AppConfig.SPACING)
        this.contentGroup = contentGroup

        val refreshAction = screen.refreshAction
        val refreshLayout = setupRefreshLayout(refreshAction, nestedScrollView)

        // Without a refresh action setupRefreshLayout returns null, and the scroll view goes into
        // the frame directly.
        val scrollLayout = refreshLayout ?: nestedScrollView
        screen.appBar?.let {
            val footerView = FooterField(context, app, it, this, actionsContext)
            val container =
                noFullScreenContainer.findViewById<View>(R.id.screen_sticky_footer) as ViewGroup
            container.addView(footerView)
            addBoundView(footerView)
        }
        contentFrame.addView(scrollLayout)
    }

    /**
     * Installs the cached ScreenHeader as the support action bar and turns off the default title
     * and home views, so only the custom header content shows.
     */
    private fun setupToolbar(toolbarActivity: AppCompatActivity, app: AppDefinition) {
        val toolbar = findHeader()
        addBoundView(toolbar)
        toolbarActivity.setSupportActionBar(findHeader())
        toolbarActivity.supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(false)
            setupHeader(app)
        }
    }

    /**
     * The cast throws if the view has no toolbar id or it is not a ScreenHeader.
     */
    private fun findHeader(): ScreenHeader = findCachedView(R.id.toolbar) as ScreenHeader

    /**
     * Builds the tabbed layout, and only while an activity is attached. The view pager replaces
     * the scroll content, and the TabLayout goes into the app bar. Setting tabBuilder makes
     * addViewToGroup put later views into pager pages instead of contentGroup.
     */
    private fun setupTabs(
        inflater: LayoutInflater,
        app: AppDefinition,
        sections: List<SearchBarElement>
    ) {
        activity?.let { activity ->
            val tabViewPager =
                inflater.inflate(R.layout.default_tabs_viewpager, rootLayout, false) as ViewPager
            noFullScreenContainer = tabViewPager

            val refreshLayout =
                setupRefreshLayout(screen.refreshAction, tabViewPager)
            rootLayout.addView((refreshLayout as View?) ?: tabViewPager)

            val appbar = rootLayout.findViewById<AppBarLayout>(R.id.appbar)

            val tabs =
                inflater.inflate(R.layout.fragment_screen_tabs, appbar, false) as TabLayout

            // Observed against the view's lifecycle, so the tab indicator follows the tenant
            // color while the view lives.
            TenantSettings.primaryColor.observe(viewLifecycleOwner, Observer { primairyColor ->
                primairyColor?.apply {
                    tabs.setSelectedTabIndicatorColor(primairyColor)
                }
            } )
            appbar.addView(tabs)

            tabBuilder = TabPagerAdapter(this, sections, app, tabs, tabViewPager, actionsContext)
            addBoundView(tabViewPager)
        }
    }

    override fun onStart() {
        super.onStart()
            // Activates every Activatable field registered so far; fields registered later are
            // handled in addLifeCycleListener.
            lifecycleListeners.forEach {
                if (it is Activatable) it.activate()
            }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Rebuilds the title, back button and context action when the fragment is shown again;
        // does nothing before the first app definition arrives.
        viewModel.microApp.value?.let { if (!hidden) setupHeader(it) }
    }

    /**
     * The title is resolved against the app's view model bindings, and the context action runs in
     * this fragment's coroutine scope, so it is cancelled with the fragment.
     */
    private fun setupHeader(app: AppDefinition) {
        setHeaderTitle(app)
        findHeader().setBackButtonVisible(!headerBackHidden)
        screen.headerContextAction?.let { headerAction ->
            findHeader().setContextActionWithModel(headerAction.image, View.OnClickListener {
                this@ScreenFragment.launch {
                    actionsContext.executeAction(headerAction)
                }
            }, app.viewModel)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Fields write their state into the same bundle before the fragment adds its own.
        lifecycleListeners.forEach {
            if (it is LifecycleCallbacks) it.onSaveInstanceState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
            // Deactivation runs before super.onStop, mirroring onStart, where activation runs
            // after super.
            lifecycleListeners.forEach {
                if (it is Activatable) it.deactivate()
            }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
            lifecycleListeners.forEach {
                if (it is LifecycleCallbacks) {
                    it.onResume()
                }
            }
    }

    override fun onPause() {
        super.onPause()
            lifecycleListeners.forEach {
                if (it is LifecycleCallbacks) {
                    it.onPause()
                }
            }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        lifecycleListeners.forEach {
            if (it is LifecycleCallbacks) {
                it.onLowMemory()
            }
        }
    }

    override fun onDestroy() {
        // Fields are told first, and the coroutine job is cancelled last, so no launched action
        // outlives the fragment.
        lifecycleListeners.forEach {
            if (it is LifecycleCallbacks) {
                it.onDestroy()
            }
        }
        super.onDestroy()
        coroutineJob.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as AppCompatActivity?)?.let { activity ->
            val appId = arguments?.getString(ARG_APP_ID)
            val version = arguments?.getString(ARG_APP_VERSION)
            // getInt returns 0 for a missing key, so categoryId is null only when the whole
            // arguments bundle is null.
            val categoryId: Int? = arguments?.getInt(ARG_CATEGORY_APP_ID)

            if (appId == null || categoryId == null) {
                AppLog.error(
                    "Could not load screen without proper arguments. appId = $appId, appVersion = $version, categoryAppId = $categoryId"
                )
                return
            }

            // Without a screen name nothing is observed, so the fragment shows only its inflated
            // layout.
            val screenName = arguments?.getString(ARG_SCREEN_NAME)
            if (screenName == null) {
                AppLog.error("There was no screen name specified in ScreenFragment arguments.")
                return
            }

            // Get the ViewModel
            viewModel = ViewModelProviders.of(activity,
                MicroAppViewModel.MicroAppViewModelFactory(
                    appId,
                    version,
                    categoryId
                )
            )
                    .get(MicroAppViewModel::class.java)

            // Runs on every non-null emission while this fragment's view is at least started. Each
            // run builds views again, so it relies on the app definition being emitted once per
            // view.
            viewLifecycleOwnerLiveData.observe(this, Observer { viewOwner ->
            if (viewOwner == null) return@Observer
            viewModel.microApp.observe(viewOwner, Observer { microApp: AppDefinition? ->
                if (microApp == null) return@Observer

                // A definition without this screen is ignored, and the fragment stays empty until
                // a later emission contains it.
                val foundScreen = microApp.getScreen(screenName)
                        ?: return@Observer

                screen = foundScreen

                // The hosting activity must implement ActionExecutor, or this cast throws.
                actionsContext = activity as ActionExecutor

                val inflater = LayoutInflater.from(activity)
                val sections = screen.appContent.sections
                // Null or empty sections give the plain scrolling layout; any section gives the
                // tabbed layout.
                if (sections.isNullOrEmpty()) {
                    buildContent(activity, inflater, microApp)
                } else {
                    setupTabs(inflater, microApp, sections!!)
                }
                // Runs after the layout step because loadActions needs contentGroup or tabBuilder
                // to be set.
                setupToolbar(activity, microApp)
                loadActions(activity, microApp)

            })
            })
        }

    }

    /**
     * Adds the search field and every control view, then marks the fragment loaded. Any exception
     * is logged and queued as an error message, and loaded stays false.
     */
    private fun loadActions(activity: AppCompatActivity, app: AppDefinition) {
        val appContent = screen.appContent

        try {
            val searchControl = appContent.searchField
            context?.also { context ->
                searchControl?.createView(
                    context, app, null, this, this.actionsContext
                )?.let { searchControlView ->
                    (rootLayout.findViewById<View>(R.id.appbar) as ViewGroup).addView(searchControlView, 1)
                }
            }

            val sections = appContent.sections

            if (sections != null) {
                // Each section's children go to the page with the same index, so section 2 fills
                // tab page 2.
                sections.forEachIndexed { i, section ->
                    section.children?.let {
                        addActionViews(it, i, app)
                    }
                }
            } else {
                // Without sections, the content list followed by the actions (empty if null) all
                // go to page 0.
                addActionViews(appContent.content + appContent.actions.orEmpty(), 0, app)
            }

            loaded = true
        } catch (e: Exception) {
            AppLog.error(e.message, e)
            MessageQueue.showError(ErrorMessage(true))
        }
    }

    /**
     * Returns -1 when detached. Otherwise it takes the screen height and subtracts the app bar,
     * status bar, paddings and sticky footer. For example, a 2000 px screen with a 200 px app bar
     * and a 60 px status bar gives 1740. Content padding of -16 top and -16 bottom raises this to
     * 1772, and a 100 px footer lowers it to 1672. Measured heights are 0 before layout.
     */
    override fun getAvailableHeight(): Int {
        val context = context ?: return -1
        val yFrame = resources.displayMetrics.heightPixels

        val yAppBar: Int = (findCachedView(R.id.appbar) as AppBarLayout).measuredHeight
        val yPadding: Int = SystemUtils.getStatusBarHeight(context)

        var availableHeight = yFrame - yAppBar - yPadding

        val c = findCachedView(R.id.screen_content) as LinearLayout
        
        val yContentPadding = c.paddingBottom + c.paddingTop
        val yScrollParentPadding = (c.parent as View?)?.run {
            paddingBottom + paddingTop
        } ?: 0
        availableHeight -= yContentPadding + yScrollParentPadding

        val screenStickyFooter = findCachedView(R.id.screen_sticky_footer) as FrameLayout
        availableHeight -= screenStickyFooter.measuredHeight

        return availableHeight
    }

    @Suppress("Deprecation")
    private fun addActionViews(actions: List<ComponentElement<*>>, pageNumber: Int, app: AppDefinition) {
        val context = context ?: return

        // Adds every action view. The fold result turns true on the first full-screen web element
        // and then stays true.
        val decorViewCallbackNeeded = actions.fold(false) { decorViewCallbackNeeded, action ->
            addViewToGroup(action.createView(context, app, null, this, actionsContext), pageNumber)
            when {
                !decorViewCallbackNeeded && action is WebElement && action.isFullScreen -> true
                else -> decorViewCallbackNeeded
            }
        }
        // At most one refill callback is added per call, however many full-screen web elements the
        // list holds.
        if(decorViewCallbackNeeded) addRefillCallback {
                handleFullScreenWebControl(
                    findCachedView(R.id.content) as FrameLayout,
                    findCachedView(R.id.content) as FrameLayout
                )
        }
    }

    /**
     * Returns null when detached or when the screen has no refresh action. Otherwise it wraps the
     * view, taking over its layout params, in a refresh layout wired to run the action.
     */
    private fun setupRefreshLayout(action: ActionControl<*>?, view: View): SwipeRefreshLayout? {
        val activity = this.activity ?: return null
        if (action == null) return null

        val refreshLayout = SwipeRefreshLayout(activity)
        // Both colours are observed, so a change to either one recolours the spinner using the
        // other's current value.
        TenantSettings.primaryColor.observe(viewLifecycleOwner, Observer {
            setRefreshColors(refreshLayout, it, TenantSettings.tintColor.value)
        })
        TenantSettings.tintColor.observe(viewLifecycleOwner, Observer {
            setRefreshColors(refreshLayout, TenantSettings.primaryColor.value, it)
        })

        refreshLayout.layoutParams = view.layoutParams
        refreshLayout.addView(view)

        refreshLayout.setOnRefreshListener(
                SwipeRefreshListener(
                        action,
                        refreshLayout,
                        this
                )
        )
        return refreshLayout
    }

    private fun setRefreshColors(layout: SwipeRefreshLayout, primary: Int?, tint: Int?) {
        // Colours are applied only once both tenant colours are known.
        if (primary != null && tint != null)
            layout.setColorSchemeColors(primary, tint)
    }

    /**
     * Runs the refresh action in the fragment's coroutine scope and hides the spinner after the
     * action returns.
     */
    class SwipeRefreshListener(
        private val refreshAction: ActionControl<*>,
        private val swipeLayout: SwipeRefreshLayout,
        private val fragment: ScreenFragment
    ) :
            SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            fragment.apply {
                launch {
                    actionsContext.executeAction(refreshAction)
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * Returns true when the full-screen controller or the first registered BackNavigable that can
     * go back handled the press; otherwise returns false. Iteration order over the weak set is not
     * defined, so with several navigable fields it is not fixed which one goes back.
     */
    fun handleBackPress(): Boolean {
        // The full-screen controller goes back itself (leaving full screen or going back in its
        // web view) and reports whether it did.
        var handled = fullScreenController?.exitFullScreen() ?: false
        if (!handled) {
            lifecycleListeners.forEach {
                if (it is BackNavigable) {
                    if (it.canNavigateBack()) {
                        it.navigateBack()
                        return true
                    }
                }
            }
        }
        return handled
    }

    private fun setHeaderTitle(app: AppDefinition) {
        val vm: ViewModel = app.viewModel
        findHeader().setHeaderTitle(vm.resolveBindings(screen.headerTitle))
    }

    companion object {
        private const val ARG_APP_ID = "com.prilavik.one.ARG_APP_ID"
        private const val ARG_APP_VERSION = "com.prilavik.one.ARG_APP_VERSION"
        private const val ARG_CATEGORY_APP_ID = "com.prilavik.one.ARG_CATEGORY_APP_ID"
        private const val ARG_SCREEN_NAME = "com.prilavik.one.ARG_SCREEN_NAME"
        /**
         * Packs the four values into the arguments bundle that onCreate reads; appVersion may be
         * null.
         */
        fun newInstance(appId: String, appVersion: String?, categoryAppId: Int, screenName: String): ScreenFragment {
            val fragment = ScreenFragment()
            val args = Bundle()
            args.putString(ARG_APP_ID, appId)
            args.putString(ARG_APP_VERSION, appVersion)
            args.putInt(ARG_CATEGORY_APP_ID, categoryAppId)
            args.putString(ARG_SCREEN_NAME, screenName)
            fragment.arguments = args
            return fragment
        }

    }

    override fun addLifeCycleListener(field: FieldView) {
            lifecycleListeners.add(field)
            // A field registered twice is kept once, because lifecycleListeners is a set.
            val watchedLifecycle = lifecycle
                if (field is Activatable) {
                    // Controls added after the fragment is already started missed the activate
                    // pass in onStart, so they are activated here.
                    if (watchedLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) launch { field.activate() }
                }
    }

    override fun setPictureCallback(pictureChooserView: AppButtonField, callback: (Bitmap?) -> Unit) {
        // A button registering again replaces its earlier callback.
        pictureCallbacks[pictureChooserView] = callback
    }

    override fun onImageReady(bitmap: Bitmap?) {
        // Every registered callback receives the bitmap, not only the one from the button that
        // asked for it.
        pictureCallbacks.values.forEach { it(bitmap) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Falls through to the default handling only when handleActivityResult reports the result
        // was not consumed.
        if (!handleActivityResult(activity, requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    fun clearViewCache() = viewCache?.clear()

    /**
     * Null lookups are stored but retried on the next call, because a null cache entry looks like
     * a miss; a found view is then returned from the map until the cache is cleared.
     */
    fun findCachedView(id: Int): View? {
        var viewCache = viewCache
        if (viewCache == null) {
            viewCache = hashMapOf()
            this.viewCache = viewCache
        }
        var view: View? = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Uses the tab page for pageNumber when tabs exist, otherwise contentGroup. With neither, the
     * view is only registered as bound and is not shown.
     */
    private fun addViewToGroup(view: View, pageNumber: Int) {
        // The first-child test counts only visible children, so hidden views placed earlier do not
        // take the first-child top margin.
        val container = tabBuilder?.getPageContent(pageNumber) ?: contentGroup
        if (container != null) {
            container.addView(view, createLayoutParams(view, !hasVisibleChild(container)))
        }
        addBoundView(view)
    }

    private fun hasVisibleChild(group: ViewGroup): Boolean {
        val childCount = group.childCount
        if (childCount == 0) return false
        for (i in 0 until childCount) {
            val childView = group.getChildAt(i)
            if (childView.visibility == View.VISIBLE) return true
        }
        return false
    }

    /**
     * A plain first child gets defaultMargin on the top, left and right sides and SPACING on the
     * bottom. Later children get SPACING on the top and bottom. A OneControlView with flag 1 gets
     * no side margins, and SPACING on top even when it is first.
     */
    private fun createLayoutParams(view: View, isFirstChild: Boolean): ViewGroup.LayoutParams {
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        var left = AppConfig.defaultMargin()
        var right = AppConfig.defaultMargin()
        var top = if (isFirstChild) AppConfig.defaultMargin() else AppConfig.SPACING
        val bottom = AppConfig.SPACING
        if (view is OneControlView<*>) {
            if (view.hasFlag(1)) {
                left = 0
                right = 0
                if (isFirstChild) top = AppConfig.SPACING
            }
        }

        params.setMargins(left, top, right, bottom)

        return params
    }

    /**
     * Backed by the views list, which addBoundView fills for the footer, toolbar, pager and every
     * control view.
     */
    override val boundViews: MutableList<View> get() = views

    /**
     * Backed by callbacks, to which addActionViews adds the full-screen web handler.
     */
    override val refillCallbacks: MutableList<() -> Unit> get() = callbacks
}
