/*
 * Hosts one micro app named by intent extras. It builds a MicroAppViewModel from the app id,
 * version and category, then watches the app definition and load status, and shows each app screen
 * as a ScreenFragment inside one container. When the definition arrives, an ActionsDelegate is
 * built from it and the initial screen's initial action runs; the screen is shown unless that
 * action returned false. Action results can refresh bound views, navigate to another screen
 * (optionally clearing the stack) or go back. The view model holds the stack of screen names and
 * the current screen in messages, and showScreen and onBackPressed keep the fragment transactions
 * and currentFragment in step with that stack.
 */
package com.prilavik.one.microapp.view.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppScreen
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.microapp.repository.MicroAppRepository
import com.prilavik.one.microapp.viewmodel.MicroAppViewModel
import com.prilavik.one.utils.PermissionsDelegate
import com.prilavik.one.views.AppWebViewField
import kotlinx.coroutines.launch

/**
 * Micro app activity.
 *
 * Wrapper around a single app for starting from another activity.
 */
class MicroAppActivity : PrilavikActivity(), ActionExecutor, PermissionsDelegate.HasPermissionsDelegate, AppWebViewField.SupportsFullScreen {
    /**
     * Created in ensureIntent from onCreate, so every other member relies on onCreate having run
     * first.
     */
    private lateinit var viewModel: MicroAppViewModel

    /**
     * Every screen fragment is added into this view's id.
     */
    private lateinit var mainFragContainer: FrameLayout

    /**
     * Note that this is initialized only once the micro app definition has loaded.
     */
    private lateinit var actionsDelegate: ActionsDelegate

    /**
     * Lazy, so getInstance runs on first use, such as a permission result or stopping location
     * updates in onDestroy.
     */
    private val permissionsDelegate by lazy { PermissionsDelegate.getInstance(this) }

    /**
     * The visible screen fragment; full-screen calls, dispose and back handling act on it, and do
     * nothing while it is null before the first screen is shown.
     */
    private var currentFragment: ScreenFragment? = null

    override fun getFullScreenContainer(): AppWebViewField.FullScreenContainer? = currentFragment?.fullScreenController
    override fun setFullScreenContainer(container: AppWebViewField.FullScreenContainer) {
        currentFragment?.fullScreenController = container
    }

    override fun observeViewModels(): View? = currentFragment?.noFullScreenContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_microapp)
        ensureIntent()
        mainFragContainer = findViewById(R.id.micro_app_screen_container)
    }

    override fun finish() {
        super.finish()
        // Guarded because finish can run before the definition has loaded, for example from the
        // load error dialog, while actionsDelegate is still unset.
        if (::actionsDelegate.isInitialized) actionsDelegate.cancelAndDismiss()
        dismissProgress()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    private fun ensureIntent() {
        // Throwing here from onCreate means the activity cannot start without an app id.
        if (intent == null || !intent.hasExtra(EXTRA_APP_ID)) {
            throw IllegalArgumentException("Need to pass in app id via EXTRA_APP_ID intent extra.")
        }

        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val appVersion = intent.getStringExtra(EXTRA_APP_VERSION)
        // Falls back to -1 when the category extra is absent.
        val categoryId = intent.getIntExtra(EXTRA_CATEGORY_APP_ID, -1)
        // ViewModelProviders keeps the same view model across configuration changes, so the
        // factory arguments only take effect when it is first created.
        viewModel = ViewModelProviders.of(this,
                MicroAppViewModel.MicroAppViewModelFactory(appId, appVersion, categoryId)
        ).get(MicroAppViewModel::class.java)

        val microAppObserver = Observer<AppDefinition?> { result ->
            if (result == null) return@Observer
            // Sets the result the caller gets on exit: RESULT_REFRESH_CARD_STREAM when the
            // definition asks for it, RESULT_CANCELED otherwise.
            if (result.refreshCardStreamOnExit) {
                setResult(RESULT_REFRESH_CARD_STREAM)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            actionsDelegate = ActionsDelegate(result, appId,
                    appVersion, categoryId)
            // Published before the initial action runs, so messages already holds the initial
            // screen while that action executes.
            viewModel.messages.value = result.initialScreen
            viewModel.scope.launch {
                // No initial action makes let return null, and null != false shows the screen; an
                // action returning true also shows it; only a false result keeps it hidden.
                if (result.initialScreen.initialAction?.let { executeAction(it) } != false) {
                    showScreen(result.initialScreen, false)
                }
            }
        }

        val loadStatusObserver = Observer<MicroAppRepository.LoadStatus> { result ->
            if (result == null) return@Observer
            when (result) {
                MicroAppRepository.LoadStatus.LOADING -> showProgressRes(R.string.loading_dialog_text)
                MicroAppRepository.LoadStatus.DONE -> dismissProgress()
                // Both error kinds end in a dialog whose OK button or cancel finishes the
                // activity.
                MicroAppRepository.LoadStatus.ERROR, MicroAppRepository.LoadStatus.PARSER_ERROR -> {
                    dismissProgress()
                    AlertDialog.Builder(this)
                            .setPositiveButton(R.string.ok_text) { dialog, _ ->
                                dialog.dismiss()
                                this.finish()
                            }
                            .setMessage(R.string.error_exit_dialog)
                            .setTitle(R.string.error_msg_title)
                            .setOnCancelListener { this.finish() }
                            .create()
                            .show()
                }
                MicroAppRepository.LoadStatus.TIMEOUT -> {
                    dismissProgress()
                    // Not cancelable, so the user must choose: yes asks the view model to reload,
                    // no finishes the activity.
                    val builder = AlertDialog.Builder(this)
                            .setPositiveButton(R.string.yes_text) { dialog, _ ->
                                dialog.dismiss()
                                this.viewModel.reload()
                            }
                            .setNegativeButton(R.string.no_text) { dialog, _ ->
                                dialog.dismiss()
                                this.finish()
                            }
                            .setMessage(R.string.error_app_definition_timeout_message)
                            .setTitle(R.string.error_app_definition_timeout)
                            .setCancelable(false)
                            .create()
                    builder.show()
                }
                else -> { /* NOOP */
                }
            }
        }

        // Both observers are tied to this activity's lifecycle and stop delivering once it is
        // destroyed.
        viewModel.microApp.observe(this, microAppObserver)
        viewModel.loadStatus.observe(this, loadStatusObserver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Requests handled by the permissions delegate.
        when (requestCode) {
            42, 44 ->
                permissionsDelegate.reRequestLocationPermission(requestCode)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showScreen(newScreen: AppScreen, clearStack: Boolean) {
        val trans = supportFragmentManager.beginTransaction()
        trans.setCustomAnimations(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        // Clearing empties the view model's stack and removes all screen fragments in the same
        // transaction that adds the new one, so the new screen becomes the only entry.
        if (clearStack) {
            viewModel.clearScreens()
            for (fragment in supportFragmentManager.fragments) {
                if (fragment is ScreenFragment) {
                    trans.remove(fragment)
                }
            }
        }

        val fragment: ScreenFragment? = supportFragmentManager
                .findFragmentByTag(newScreen.name) as ScreenFragment?
        val newFrag = if (clearStack || fragment == null) {
            val newFrag = ScreenFragment.newInstance(viewModel.appId, viewModel.alias, viewModel.definitionId, newScreen.name)
            trans.add(mainFragContainer.id, newFrag, newScreen.name)
            newFrag
        } else fragment

        // When clearing, the current fragment was already removed above, so it is hidden only in
        // the other case.
        if (!clearStack) currentFragment?.let { trans.hide(it) }

        // Read before pushScreen, so the back button is hidden exactly when the stack was empty,
        // as for the first screen or after clearing.
        newFrag.headerBackHidden = viewModel.isStackEmpty()
        trans.show(newFrag).commit()

        viewModel.messages.value = newScreen
        currentFragment = newFrag
        viewModel.pushScreen(newScreen.name)

        // Refills the new fragment's bound views from the loaded definition and dismisses any
        // progress dialog.
        dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsDelegate.stopLocationUpdates()
    }

    override suspend fun executeAction(action: ActionControl<*>, context: ViewModel?): Boolean {
        // Execute action
        val result = actionsDelegate.executeAction(this, action, context)
        // A failed action returns false at once, which callers use to skip showing a screen.
        if (!result.isSuccess) return false
        // Handle result.
        for (r in result) {
            @Suppress("UNCHECKED_CAST")
            val actionType = (r as Pair<Int, Any?>).first
            val data = r.second
            when (actionType) {
                // Type 0 only refreshes bound views.
                0 -> {
                    dispose()
                }
                // Type 750 carries a NavigateResult; the target screen's initial action runs first
                // and, by the same null-or-true rule as on load, the screen is then shown.
                750 -> {
                    if (data != null) {
                        val navigateResult = data as ActionsDelegate.NavigateResult?
                        if (navigateResult != null) {
                            val clear = navigateResult.clearStack
                            val screen = navigateResult.screen
                            if (screen.initialAction?.let { executeAction(it) } != false) {
                                showScreen(screen, clear)
                            }
                        }
                    }
                }
                // Type 658 behaves like a back press.
                658 -> onBackPressed()
            }
        }
        // Always true here, since failure returned earlier.
        return result.isSuccess
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun dispose() {
        // With no definition loaded nothing is refilled, but the progress dialog is still
        // dismissed.
        viewModel.microApp.value?.let { data -> currentFragment?.refillBoundViews(data) }
        dismissProgress()
    }

    override fun onBackPressed() {
        // Exit here if fragment handled back press
        if (currentFragment?.handleBackPress() == true) return
        // Finish activity if there is no screen to go back to.
        if (!viewModel.canGoBack()) {
            // Both calls run so that finish also cancels pending actions and plays the slide-out
            // animation.
            super.onBackPressed()
            finish()
            return
        }

        // The returned flag chooses between removing the fragment and resetting its loaded state,
        // or just hiding it so it can be found again by tag.
        val screenWasLastInStack = viewModel.popScreen()
        val trans = supportFragmentManager.beginTransaction()
        trans.setCustomAnimations(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
        currentFragment?.let { fragment ->
            if (screenWasLastInStack) {
                fragment.loaded = false
                trans.remove(fragment)
            } else {
                trans.hide(fragment)
            }

            // Show last screen.
            val lastScreenName = viewModel.getCurrentScreen() ?: return
            val app = viewModel.microApp.value
            val lastScreen = app?.getScreen(lastScreenName)
            if (lastScreen != null) {
                // Reuses the fragment tagged with the previous screen's name, or creates a new
                // instance when none exists.
                val lastFragment = supportFragmentManager.findFragmentByTag(lastScreen.name) as ScreenFragment?
                        ?: ScreenFragment.newInstance(viewModel.appId, viewModel.alias, viewModel.definitionId, lastScreen.name)
                // The back button is hidden once there is no further screen to go back to.
                lastFragment.headerBackHidden = !viewModel.canGoBack()
                currentFragment = lastFragment
                viewModel.messages.value = lastScreen
                trans.show(lastFragment).commit()
                // Showing a hidden fragment does not resume it, so onResume is called directly to
                // refresh the screen being returned to.
                lastFragment.onResume()

                dispose()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming the back key here routes hardware back through the same fragment handling and
        // stack popping as onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toolbar home acts as back, and the item is still passed to super.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Intent extra keys read by ensureIntent; the app id is required, the version and category
         * are optional.
         */
        const val EXTRA_APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_APP_ID"
        const val EXTRA_APP_VERSION = "com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION"
        const val EXTRA_CATEGORY_APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID"

        /**
         * Result code set when the definition requests a card stream refresh on exit.
         */
        const val RESULT_REFRESH_CARD_STREAM = 3
    }
}
