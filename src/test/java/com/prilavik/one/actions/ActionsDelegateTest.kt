/*
 * Runs the actions of a demo micro app through ActionsDelegate.executeAction against the backend
 * started in setUp, and checks what each action leaves behind. Every action runs on the IO
 * dispatcher while the test thread waits with settle, so dialogs and message queues can progress
 * in the meantime. A result is read as a sequence of codes paired with data. Tests that change
 * shared values such as the server URL, tenant settings or the foreground flag set them back
 * within the test.
 */
package com.prilavik.one.actions

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.PrilavikOne
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.control.ActionControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.Card
import com.prilavik.one.data.ViewModel
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.messages.AlertMessageModel
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.profile.SignedInBackend
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Actions of the stand-in's demo micro app, started the way the app starts them
 * (ActionsDelegate.executeAction), each reaching its result: a server answer in the view model, an
 * intent, a dialog or a navigation result.
 */
@RunWith(RobolectricTestRunner::class)
class ActionsDelegateTest {
    private lateinit var backend: SignedInBackend
    private lateinit var activity: AppCompatActivity
    private lateinit var app: AppDefinition
    private lateinit var delegate: ActionsDelegate

    @Before
    fun setUp() {
        backend = SignedInBackend("anna@example.com", "anna-pass", 1001)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // AppCompatActivity and its AlertDialogs need an AppCompat theme, and it must be set
        // before setup creates the activity.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        activity = controller.setup().get()
        val data = JSONObject(javaClass.getResourceAsStream("/com/prilavik/one/backend/backend-data.json")!!.bufferedReader().readText())
        val apps = data.getJSONArray("Apps")
        // The call to first throws if no app in the resource has the id ModelDemo.
        app = AppDefinition.create((0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("Id") == "ModelDemo" }, null)!!
        // The app id, version "1" and category 12 come back as extras in openAppStartsTheMicroApp.
        delegate = ActionsDelegate(app, "ModelDemo", "1", 12)
        // Lets the message queues take their first (posted) value.
        settle { true }
    }

    @After
    fun tearDown() {
        backend.close()
    }

    /**
     * Read through the app each time, so the helpers and the assertions see the same view model
     * that the actions write.
     */
    private val vm: ViewModel get() = app.viewModel

    /**
     * Looks up an action by id on a screen, Main by default; a missing screen, action list or
     * action throws.
     */
    private fun action(id: String, screen: String = "Main") = app.getScreen(screen)!!.appContent.actions!!.first { it.id == id }

    private fun control(id: String) = app.getScreen("Main")!!.appContent.content.first { it.id == id } as ActionControl<*>

    /**
     * The action runs apart from the test thread, which stays free to call settle while the action
     * waits on dialogs or the network.
     */
    private fun start(action: ActionControl<*>, viewModel: ViewModel? = null): Deferred<ActionsDelegate.ActionResult> =
        GlobalScope.async(Dispatchers.IO) { delegate.executeAction(activity, action, viewModel) }

    private fun Deferred<ActionsDelegate.ActionResult>.result(): ActionsDelegate.ActionResult {
        // Waits until the job has finished, with a limit of 30.0, so await below never blocks.
        settle(30.0) { isCompleted }
        return runBlocking { await() }
    }

    private fun run(action: ActionControl<*>) = start(action).result()

    /**
     * Each entry pairs a code with its data; only the codes are kept.
     */
    private fun ActionsDelegate.ActionResult.codes() = iterator().asSequence().map { it.first }.toList()

    /**
     * Registers a handler for exactly this intent, so the activity's package manager can resolve
     * it.
     */
    private fun resolvable(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Handler" }
    })

    private fun latestDialog(): AlertDialog {
        // Waits because the dialog appears only once the action, running on the IO dispatcher,
        // reaches it.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * A count of 3 at a price of 2.5 gives the total of 7.5 that the invoke tests expect.
     */
    private fun fillOrder() {
        vm.setValue("Name", "Anna")
        vm.setValue("Count", 3)
        vm.setValue("Price", 2.5)
    }

    @Test
    fun invokeSendsTheViewModelAndWritesTheAnswerBack() {
        fillOrder()
        val result = run(action("submit"))
        assertTrue(result.isSuccess)
        // A single code, 0, for one successful server call.
        assertEquals(listOf(0), result.codes())
        assertEquals(7.5, vm.getValue("Total"))
        assertEquals("Thank you, Anna: 3 items.", vm.getValue("Greeting"))
        assertEquals(1, vm.getValue("Orders"))
        // The server counts the calls of the app.
        assertTrue(run(action("submit")).isSuccess)
        // Orders reaching 2 after a second call shows the server keeps the count.
        assertEquals(2, vm.getValue("Orders"))
    }

    @Test
    fun invokeErrorShowsTheServersMessage() {
        val errors = mutableListOf<ErrorMessage>()
        // Each error is dismissed as it arrives, so the queue can move on.
        val observer = Observer<ErrorMessage> { it?.let { error -> errors += error; MessageQueue.dismiss(error) } }
        MessageQueue.errors.observeForever(observer)
        // Name is left unset, and the server answers that with its error text.
        vm.setValue("Count", 3)
        val result = run(action("submit"))
        settle { errors.isNotEmpty() }
        MessageQueue.errors.removeObserver(observer)
        assertFalse(result.isSuccess)
        assertTrue(errors.any { it.message == "Please enter your name." })
        // A failed call writes nothing back to the view model.
        assertNull(vm.getValue("Greeting"))
    }

    @Test
    fun timeoutOffersRetry() {
        fillOrder()
        val dialogs = mutableListOf<AlertMessageModel>()
        val observer = Observer<AlertMessageModel> { it?.let { dialog -> dialogs += dialog; MessageQueue.dismiss(dialog) } }
        MessageQueue.dialogs.observeForever(observer)
        // Nothing listens on port 1, so the connection fails at once.
        PrilavikOne.serverBaseUrl = "http://127.0.0.1:1/"
        val job = start(action("submit"))
        settle(30.0) { dialogs.isNotEmpty() }
        MessageQueue.dialogs.removeObserver(observer)
        // The working URL is restored before the retry, so the retry reaches the server.
        PrilavikOne.serverBaseUrl = backend.server.baseUrl()
        // The positive button retries, and the same job then finishes with success.
        dialogs.last().positive!!.action()
        assertTrue(job.result().isSuccess)
        assertEquals("Thank you, Anna: 3 items.", vm.getValue("Greeting"))
    }

    @Test
    fun setDataSetsTheField() {
        vm.setValue("Count", 5)
        // The reset action writes 0 into Count and gives the single code 0.
        assertEquals(listOf(0), run(action("reset")).codes())
        assertEquals(0, vm.getValue("Count"))
        vm.setValue("Express", true)
        // The screen's initial action clears Express, and the refresh action below fills
        // DeliveryDate with a string.
        assertTrue(run(app.getScreen("Main")!!.initialAction!!).isSuccess)
        assertEquals(false, vm.getValue("Express"))
        run(app.getScreen("Main")!!.refreshAction!!)
        assertTrue(vm.getValue("DeliveryDate") is String)
        // Custom copies the field the value names.
        vm.setValue("Search", "tea")
        // The search field's own action runs while Search is set.
        run(app.getScreen("Main")!!.appContent.searchField!!.action!!)
        assertEquals("tea", vm.getValue("Greeting"))
    }

    @Test
    fun navigateAndGoBackGiveNavigationResults() {
        val navigate = run(action("details"))
        val (code, data) = navigate.iterator().next()
        // Code 750 carries a NavigateResult that names the target screen.
        assertEquals(750, code)
        val target = data as ActionsDelegate.NavigateResult
        assertEquals("Details", target.screen.name)
        assertFalse(target.clearStack)
        // Going back from Details gives code 658, and the more control navigates with 750 like an
        // action.
        assertEquals(listOf(658), run(action("back", "Details")).codes())
        assertEquals(listOf(750), run(control("more")).codes())
    }

    @Test
    fun multiActionRunsItsActionsInOrder() {
        fillOrder()
        val result = run(action("orderAndShow"))
        assertTrue(result.isSuccess)
        // The multi action runs invoke first and then navigate, and its navigation clears the
        // stack.
        assertEquals(listOf(0, 750), result.codes())
        assertTrue((result.iterator().asSequence().last().second as ActionsDelegate.NavigateResult).clearStack)
        assertEquals("Thank you, Anna: 3 items.", vm.getValue("Greeting"))
    }

    @Test
    fun messageShowsItsTextUntilClosed() {
        vm.setValue("Name", "Anna")
        val job = start(action("help"))
        val dialog = latestDialog()
        assertEquals("Fill in your name, Anna, and press Order.", dialog.text(android.R.id.message))
        // The job stays open while the message is showing and finishes only once it is closed.
        assertFalse(job.isCompleted)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(job.result().isSuccess)
    }

    @Test
    fun alertConfirmedInvokesTheAction() {
        vm.setValue("Name", "Anna")
        val job = start(action("cancel"))
        val dialog = latestDialog()
        assertEquals("Cancel?", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Cancel the order of Anna?", dialog.text(android.R.id.message))
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Confirming runs the action behind Yes, which writes its answer into Greeting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(job.result().isSuccess)
        assertEquals("Order of Anna cancelled.", vm.getValue("Greeting"))
    }

    @Test
    fun alertCancelledInvokesTheCancelAction() {
        vm.setValue("Name", "Anna")
        val job = start(action("cancel"))
        val dialog = latestDialog()
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // No runs the cancel action instead, which writes a different answer.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(job.result().isSuccess)
        assertEquals("Order of Anna kept.", vm.getValue("Greeting"))
    }

    @Test
    fun emailOpensTheMailApp() = assertMailOpens("Anna", "mailto:?subject=Order of Anna&body=Hello&to=orders@example.com")

    /**
     * The ampersand is encoded as %26 so it stays inside the subject instead of starting a new
     * parameter.
     */
    @Test
    fun emailKeepsAnAmpersandInTheSubject() =
        assertMailOpens("Tea & Cake", "mailto:?subject=Order of Tea %26 Cake&body=Hello&to=orders@example.com")

    /** The mail control, with the given name in its subject, opens the mail app on exactly this address. */
    private fun assertMailOpens(name: String, mail: String) {
        vm.setValue("Name", name)
        vm.setValue("Email", "orders@example.com")
        resolvable(Intent(Intent.ACTION_VIEW, Uri.parse(mail)))
        assertTrue(run(control("mail")).isSuccess)
        // The next started intent is the one the delegate launched, and its data must equal the
        // expected URI exactly.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(mail, started.dataString)
    }

    @Test
    fun linkOpensTheUrl() {
        vm.setValue("Website", "https://shop.example.com/tea")
        resolvable(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com/tea")))
        assertTrue(run(control("website")).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://shop.example.com/tea", started.dataString)
    }

    @Test
    fun phoneOpensTheDialer() {
        vm.setValue("Phone", "+1 555 0100")
        resolvable(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 555 0100")))
        assertTrue(run(control("phone")).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        // The number keeps its spaces in the tel URI.
        assertEquals("tel:+1 555 0100", started.dataString)
    }

    @Test
    fun shareOffersTheFieldsValue() {
        vm.setValue("Greeting", "Hello")
        resolvable(Intent(Intent.ACTION_SEND).setType("text/plain"))
        assertTrue(run(control("Greeting")).isSuccess)
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing starts a chooser that wraps the send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Hello", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openAppStartsTheMicroApp() {
        assertTrue(run(action("openApp")).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, MicroAppActivity::class.java), started.component)
        assertEquals("ModelDemo", started.getStringExtra(MicroAppActivity.EXTRA_APP_ID))
        assertEquals("1", started.getStringExtra(MicroAppActivity.EXTRA_APP_VERSION))
        // The category matches the 12 passed to the delegate in setUp; -1 would mean the extra is
        // missing.
        assertEquals(12, started.getIntExtra(MicroAppActivity.EXTRA_CATEGORY_APP_ID, -1))
    }

    @Test
    fun openCardStartsTheCardDetail() {
        vm.setValue("CardNo", "502")
        assertTrue(run(action("openCard")).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, CardDetailActivity::class.java), started.component)
        // CardNo is stored as the string "502" and arrives as the int extra 502.
        assertEquals(502, started.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
        assertEquals("ModelDemo", started.getStringExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID"))
    }

    @Test
    fun openChatStartsTheConversationWhenChatIsOn() {
        // The setting is exposed as LiveData, and the cast lets the test switch chat on and off.
        val chat = TenantSettings.chatEnabled as MutableLiveData<Boolean>
        vm.setValue("ChannelId", "7")
        chat.value = false
        // With chat off the action fails and starts nothing.
        assertFalse(run(action("openChat")).isSuccess)
        assertNull(shadowOf(activity).nextStartedActivity)
        chat.value = true
        assertTrue(run(action("openChat")).isSuccess)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, ConversationActivity::class.java), started.component)
        assertEquals("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED", started.action)
        // The channel id "7" arrives as a Long extra.
        assertEquals(7L, started.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", -1))
        // Reset to null so that later tests do not see chat as on.
        chat.value = null
    }

    @Test
    fun offlineCardActionIsQueued() {
        val cardJson = backend.get("api/v2/cards/card/502")
        // The card is built from the backend's answer on the IO dispatcher, the same way the
        // actions run.
        val card = GlobalScope.async(Dispatchers.IO) { Card.create(cardJson) }.let {
            settle(30.0) { it.isCompleted }
            runBlocking { it.await() }
        }!!
        val offline = TenantSettings.offlineEnabled as MutableLiveData<Boolean>
        // Offline mode on and foreground not allowed together make the card action be queued. Both
        // are restored before the asserts, so a failing assert leaves them unchanged.
        offline.value = true
        PrilavikOne.isForegroundAllowed = false
        val cardDelegate = ActionsDelegate(card.definition, card.appId, card.appVersion, card.categoryApplicationId, card)
        val approve = card.definition.getScreen("SummaryScreen")!!.appContent.actions!!.first { it.id == "approve" }
        val result = GlobalScope.async(Dispatchers.IO) { cardDelegate.executeAction(activity, approve, null) }.result()
        offline.value = false
        PrilavikOne.isForegroundAllowed = true
        assertFalse(result.isSuccess)
        // Code 189 among the result codes marks the queued action.
        assertTrue(189 in result.codes())
        // The queued entry is stored under card id 502, with the method call as its JSON body.
        val queued = ActionDao().all.single { it.id == 502 }
        assertEquals("execute/method", queued.url)
        val body = JSONObject(queued.action)
        assertEquals("LeaveRequest_Approve", body.getString("MethodName"))
        assertEquals(502, body.getInt("CardId"))
        assertTrue(body.getBoolean("IsTask"))
    }
}
