/*
 * Robolectric tests that open micro apps in MicroAppActivity with a catalogue item's extras and
 * check the drawn controls, the view model, actions, navigation and the app's dialogs. Each test
 * gets a new SignedInBackend in setUp. `open` builds the activity from an intent and waits with
 * settle until a known first text shows. Views are found through `shown`, which walks only visible
 * views, so `textView`, `field` and `tap` ignore hidden screens and pages. `vm` reads the app's
 * view model through the activity's ViewModelProvider, so it can be used only after `open`.
 * tearDown closes the backend unless a test already closed it.
 */
package com.prilavik.one.microapp

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.data.ViewModel
import com.prilavik.one.media.MediaTestSupport.Companion.waitUntil
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.microapp.viewmodel.MicroAppViewModel
import com.prilavik.one.profile.SignedInBackend
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The stand-in's micro apps opened as the catalogue opens them (MicroAppActivity with the catalogue
 * item's extras): the first screen drawn from the definition, inputs written into the view model,
 * actions run against the stand-in, navigation and back, and the app's own messages.
 */
@RunWith(RobolectricTestRunner::class)
class MicroAppActivityTest {
    private lateinit var backend: SignedInBackend
    /**
     * Set when a test closes the backend itself, so tearDown does not close it a second time.
     */
    private var backendClosed = false
    private lateinit var controller: ActivityController<MicroAppActivity>
    /**
     * Read from the controller on every use, so it always gives the activity of the latest `open`.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // A new backend per test keeps what one test changes, such as a removed list row or a sent
        // request, away from the next.
        backend = SignedInBackend("anna@example.com", "anna-pass", 1001)
    }

    @After
    fun tearDown() {
        // A test that fails before opening an activity never sets controller, hence the
        // isInitialized guard.
        if (this::controller.isInitialized) controller.pause().stop().destroy()
        if (!backendClosed) backend.close()
    }

    private fun open(appId: String, version: String, categoryAppId: Int, firstText: String) {
        // The three extras carry the app id, its version and the catalogue item id, as the
        // catalogue passes them.
        val intent = Intent(RuntimeEnvironment.getApplication(), MicroAppActivity::class.java)
            .putExtra(MicroAppActivity.EXTRA_APP_ID, appId)
            .putExtra(MicroAppActivity.EXTRA_APP_VERSION, version)
            .putExtra(MicroAppActivity.EXTRA_CATEGORY_APP_ID, categoryAppId)
        controller = Robolectric.buildActivity(MicroAppActivity::class.java, intent).setup()
        // settle polls until the first text shows. The assertion after it names the missing text
        // if settle gave up instead.
        settle { textView(firstText) != null }
        assertNotNull("'$firstText' is shown", textView(firstText))
    }

    /**
     * microApp.value!! throws while no app is loaded, so vm is valid only after `open` has found
     * the first screen.
     */
    private val vm: ViewModel
        get() = ViewModelProvider(activity).get(MicroAppViewModel::class.java).microApp.value!!.viewModel

    private fun shown(root: View = activity.window.decorView): Sequence<View> = sequence {
        // A hidden view ends the walk for its whole subtree. isShown is checked as well, so a view
        // whose ancestor is hidden is skipped even if it is itself VISIBLE.
        if (root.visibility != View.VISIBLE || !root.isShown) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(shown(root.getChildAt(i)))
    }

    /**
     * Gives the first visible TextView in tree order whose text matches exactly.
     */
    private fun textView(text: String): TextView? = shown().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /**
     * first() throws NoSuchElementException when no visible view has that class name. A bare call
     * to field therefore also checks that the control is drawn.
     */
    private fun field(className: String): View = shown().first { it.javaClass.simpleName == className }

    private fun tap(text: String) {
        // When the label sits in a parent with a click listener, as in a row or a button layout,
        // the parent is clicked. Otherwise the TextView itself is clicked.
        textView(text)!!.let { (it.parent as View).takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()
        // The condition never holds, so settle returns only when its limit given by 2.0 runs out.
        // That gives the click's work time to finish.
        settle(2.0) { false }
    }

    private fun latestDialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun firstScreenDrawsEachControlOfTheDefinition() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        for (name in listOf("LabelControlView", "TextFieldView", "AppSwitchField", "AppPickerField", "DateTimeFieldView",
                "AppSectionField", "ListView", "FooterField")) {
            // field throws for any control missing from the first screen, so this loop checks all
            // eight.
            field(name)
        }
        // The definition draws two text fields.
        assertEquals(2, shown().count { it.javaClass.simpleName == "TextFieldView" })
        assertNotNull(activity.findViewById<EditText>(R.id.search_input))
        assertNotNull(textView("Send request"))
        assertNotNull(textView("Policy"))
        // The catalogue app's list rows come from the Load method's answer.
        assertNotNull(textView("Summer holiday"))
        assertNotNull(textView("Training course"))
    }

    @Test
    fun typingSwitchingPickingAndChoosingADateChangeTheViewModel() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        // The boxes come in tree order. The first one is written to Name, and later tests type the
        // number of days into the second.
        val boxes = shown().filter { it.javaClass.simpleName == "TextFieldView" }.map { it.findViewById<EditText>(R.id.text_box) }.toList()
        boxes[0].setText("Anna")
        // The check comes right after setText with no wait, so the text must reach the view model
        // at once.
        assertEquals("Anna", vm.getValue("Name"))

        (field("AppSwitchField") as ViewGroup).getChildAt(0).let { (it as Switch).performClick() }
        assertEquals(true, vm.getValue("HalfDay"))

        field("AppPickerField").findViewById<Spinner>(R.id.apppickerfieldspinner).setSelection(2)
        // The spinner reports a selection change after a delay. The fixed settle lets it arrive
        // before the view model is read.
        settle(1.0) { false }
        // Position 2 of the picker stands for the value "Sick leave".
        assertEquals("Sick leave", vm.getValue("LeaveType"))

        val date = field("DateTimeFieldView").findViewById<TextView>(R.id.appdatetimefielddate)
        val now = SystemClock.uptimeMillis()
        // A down and up pair on the date text opens the DatePickerDialog, which ShadowDialog then
        // returns.
        date.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        date.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month argument counts from zero, so 4 is the fifth month, which the assertion checks
        // as "-05-".
        picker.updateDate(2026, 4, 1)
        // Calling onClick with BUTTON_POSITIVE acts as the OK press. Only the date part of the
        // stored value is checked, not the time after "T".
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        assertTrue(vm.getValue("StartDate").toString().startsWith("2026-05-01T"))
    }

    @Test
    fun listRowsAreSelectedAndRemoved() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        val list = field("ListView").findViewById<RecyclerView>(R.id.applistfieldlist)
        // The two rows come from the Load answer, so the test waits for both before removing one.
        settle { list.childCount == 2 }
        list.getChildAt(0).findViewById<View>(R.id.applistfieldrowremove).performClick()
        // The test waits for both the app's message and the shrunken list, because they arrive
        // together with the answer.
        settle { textView("Request removed.") != null && list.childCount == 1 }
        assertNotNull(textView("Request removed."))
        // The answer is the list without the removed request.
        assertEquals(1, list.childCount)
        // The removed row was the first one, "Summer holiday", so that text must be gone.
        assertEquals(null, textView("Summer holiday"))

        // The remaining row, now at position 0, is the training course. Clicking its row template
        // selects it.
        list.getChildAt(0).findViewById<View>(R.id.list_row_template).performClick()
        settle { textView("Length") != null }
        // The selected row is stored as a nested ViewModel, whose Title is read.
        assertEquals("Training course", (vm.getValue("SelectedRequest") as ViewModel).getValue("Title"))
        // The detail that opens shows the row's length, "2 days".
        assertNotNull(textView("2 days"))
    }

    @Test
    fun buttonRunsTheInvokeAndShowsTheAnswer() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        val boxes = shown().filter { it.javaClass.simpleName == "TextFieldView" }.map { it.findViewById<EditText>(R.id.text_box) }.toList()
        boxes[0].setText("Anna")
        // The second box takes the number of days, which the answer echoes as "3 days".
        boxes[1].setText("3")
        tap("Send request")
        settle { shown().filterIsInstance<TextView>().any { it.text.startsWith("Request 1 sent: 3 days") } }
        // Only the start and the end of the answer text are checked, not the part between them.
        assertTrue(shown().filterIsInstance<TextView>().any { it.text.startsWith("Request 1 sent: 3 days") && it.text.endsWith("Anna.") })
        // Sent counts the successful sends; one tap gives 1.
        assertEquals(1, vm.getValue("Sent"))
    }

    @Test
    fun emptyRequiredFieldShowsTheAppsMessage() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        // With no name typed, the Required rule of the method answers with the app's own message,
        // shown in a dialog.
        tap("Send request")
        settle { latestDialogMessage() != null }
        assertEquals("Please enter your name.", latestDialogMessage())
        // The first screen stays in place behind the dialog.
        assertNotNull(textView("Plan your leave"))
    }

    @Test
    fun navigateOpensTheNextScreenAndBackReturns() {
        open("LeavePlanner", "1", 101, "Plan your leave")
        tap("Policy")
        settle { textView("Ask HR") != null }
        // field throws for any of these controls missing from the policy screen.
        for (name in listOf("AppWebViewField", "LinkView", "AppEmailField", "AppPhoneField")) field(name)
        assertNotNull(textView("Leave policy"))
        // The policy link is the server's handbook page, opened in the in-app browser.
        tap("Full policy")
        // The started activities are drained until the in-app browser appears. Its data must be
        // the handbook page under the backend's base URL.
        val page = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == BrowserActivity::class.java.name }
        assertEquals(backend.server.baseUrl() + "media/pages/handbook", page.dataString)
        // The first back press leaves the policy screen for the first screen of the app.
        activity.onBackPressed()
        settle { textView("Plan your leave") != null }
        assertNotNull(textView("Plan your leave"))
        // With no earlier screen left, the second back press finishes the activity.
        activity.onBackPressed()
        settle(1.0) { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsShowTheirPagesAndTheMapAsksForTheLocation() {
        open("OfficeGuide", "2", 201, "Welcome to the office")
        // The TabLayout is looked for among the app bar's direct children. single() fails if there
        // is none or more than one.
        val tabs = activity.findViewById<ViewGroup>(R.id.appbar).let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) } }
            .filterIsInstance<TabLayout>().single()
        assertEquals(2, tabs.tabCount)
        for (name in listOf("FormattedFieldView", "AppWebViewField", "VideoField", "AudioField", "FooterField")) field(name)
        assertNotNull(textView("Today: Pasta with vegetables"))

        // Selecting the second tab draws its page, and the fixed settle gives it time to appear.
        tabs.getTabAt(1)!!.select()
        settle(1.0) { false }
        for (name in listOf("ImageControlView", "ColumnLayout", "MapFieldView")) field(name)
        assertNotNull(textView("3rd floor"))
        // The map asks for the location when its page is shown. The shadow keeps the last
        // permission request.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Allowed: without Play services' location on the device, the lookup finds no location and the screen goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // The grant results are all zeros, and 0 is PERMISSION_GRANTED, so every requested
        // permission counts as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        settle(2.0) { false }
        // The office picture comes from the server and, once in, opens zoomed. Picasso hands a loaded picture on
        // after a short delay by Robolectric's clock, so the clock moves on while waiting.
        val photo = field("ImageControlView")
        // The photo gets its click listener only once the picture is in, so its presence signals
        // the load.
        waitUntil(step = Duration.ofMillis(100)) { photo.hasOnClickListeners() }
        photo.performClick()
        // any() drains the started activities looking for ImageZoomActivity, wherever it comes
        // among them.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == ImageZoomActivity::class.java.name })

        tap("Contacts")
        // Tapping Contacts opens a screen, and its share control's text signals that it is shown.
        settle { textView("Share the news") != null }
        for (name in listOf("AppShareField", "TextControlView", "AppEmailField", "AppPhoneField", "LinkView")) field(name)
    }

    @Test
    fun failedLoadShowsTheAppsRetryDialog() {
        // The backend is closed before the app opens, so loading the definition fails.
        backend.close()
        backendClosed = true
        val intent = Intent(RuntimeEnvironment.getApplication(), MicroAppActivity::class.java)
            .putExtra(MicroAppActivity.EXTRA_APP_ID, "LeavePlanner")
            .putExtra(MicroAppActivity.EXTRA_APP_VERSION, "1")
            .putExtra(MicroAppActivity.EXTRA_CATEGORY_APP_ID, 101)
        controller = Robolectric.buildActivity(MicroAppActivity::class.java, intent).setup()
        // Nothing else is drawn, so the test waits for the retry dialog's message.
        settle { latestDialogMessage() != null }
        // The expected text is the app's own string resource, not text given by the backend.
        assertEquals(activity.getString(R.string.error_app_definition_timeout_message), latestDialogMessage())
    }
}
