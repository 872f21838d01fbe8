/*
 * Runs the client-side actions of an app or card definition (links, alerts, messages, navigation,
 * server method calls, set-data, share, phone, chat and open-app/card) against a ViewModel, and
 * collects their outcomes in an ActionResult. executeAction is the entry point: it checks
 * visibility, copies a list row's ViewModel into the application ViewModel, hands the delegate to
 * action.execute, then flags offline failures and hides the progress dialog. Each execute* method
 * goes through withProgress or withoutProgress, which toggle one shared ProgressDialog and run the
 * block on the delegate's own thread pool unless another context is given. Server calls build a
 * MethodCallRequest and either post it or queue it in ActionDao, apply the results to the
 * definition, and on timeout suspend until the user chooses to retry or give up. cancelAndDismiss
 * closes the pool and dismisses the dialog.
 */
package com.prilavik.one.actions

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppScreen
import com.prilavik.one.data.Card
import com.prilavik.one.data.CardDefinition
import com.prilavik.one.data.MethodCallRequest
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.AlertAction
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.ControlAction
import com.prilavik.one.data.control.OpenChatAction
import com.prilavik.one.control.OpenAppAction
import com.prilavik.one.control.EmailAction
import com.prilavik.one.control.LinkAction
import com.prilavik.one.control.ListElement
import com.prilavik.one.control.MessageAction
import com.prilavik.one.control.MultiAction
import com.prilavik.one.control.NamedAction
import com.prilavik.one.control.NavigateAction
import com.prilavik.one.control.PlainControl
import com.prilavik.one.data.control.PhoneControl
import com.prilavik.one.control.SetDataAction
import com.prilavik.one.control.TextControl
import com.prilavik.one.control.OpenCardAction
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.Result
import com.prilavik.one.http.VoidResult
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.DataCache
import com.prilavik.one.utils.StringUtils
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * One delegate serves one definition; appId, cardId and cardVersion only reach the server through
 * createPayload, where cardId becomes the payload's appVersion and cardVersion its
 * categoryApplicationId.
 */
class ActionsDelegate(val cloudApplication: AppDefinition,
                      private val appId: String,
                      private val cardId: String?,
                      private val cardVersion: Int,
                      private val cardInfo: Card? = null) {

    /**
     * Falls back to -1 when no Card was given; used for reloading the card and for the share
     * metric.
     */
    val cardSourceId: Int
        get() = cardInfo?.id ?: -1

    /**
     * Written only by showProgress and hideProgress on the main thread, and only for a live
     * Activity; withProgress and withoutProgress read it so the dialog is not shown or hidden
     * twice.
     */
    private var progressShowing = false

    /**
     * Created lazily on first show or hide and then reused, so it stays bound to the context it
     * was first built with; cancelAndDismiss dismisses it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Cached pool with no thread limit; it is the default context for every action block and is
     * closed by cancelAndDismiss.
     */
    private val dispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

    /**
     * Guards the lazy creation in getOrCreateProgressDialog so concurrent callers get the same
     * dialog.
     */
    private val mutex = Mutex()

    /**
     * Returns the existing dialog even when a different context is passed; the context is only
     * used the first time.
     */
    private suspend fun getOrCreateProgressDialog(context: Context): ProgressDialog = mutex.withLock {
        progressDialog ?: ProgressDialog(context).also {
            it.setCancelable(false)
            it.setMessage(context.getString(R.string.processing_dialog))
            progressDialog = it
        }
    }

    /**
     * For a non-Activity context, or one that is finishing or destroyed, nothing is shown and
     * progressShowing stays unchanged.
     */
    private suspend fun showProgress(context: Context) = withContext(Dispatchers.Main) {
        if (context is Activity
                && !context.isFinishing()
                && !context.isDestroyed()) {
            getOrCreateProgressDialog(context).also {
                it.show()
                progressShowing = true
            }
        }

    }

    /**
     * Creates the dialog if none exists yet, then hides it; hide keeps the dialog for the next
     * show, unlike dismiss.
     */
    private suspend fun hideProgress(context: Context) = withContext(Dispatchers.Main) {
        if (context is Activity
                && !context.isFinishing()
                && !context.isDestroyed()) {
            getOrCreateProgressDialog(context).also {
                it.hide()
                progressShowing = false
            }
        }
    }

    /**
     * Hides any progress first, then returns whatever linkActionCoroutine returns.
     */
    suspend fun executeLinkAction(context: Context, linkAction: LinkAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context) {
        executeLinkSuspend(viewModel, linkAction, context)
    }

    /**
     * Runs on Main rather than the pool because the confirmation dialog is built inside the block;
     * suspendCoroutine waits there without blocking the main thread.
     */
    suspend fun executeAlertAction(context: Context, alertAction: AlertAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context, Dispatchers.Main,  block = {  executeConfirmInvokeSuspend(context, alertAction, viewModel, result)} )

    suspend fun executeEmailAction(context: Context, saveAction: EmailAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context){ executeEmailSuspend(viewModel, saveAction, context)}

    /**
     * A ControlAction maps to the go-back coroutine, which receives the shared ActionResult.
     */
    suspend fun executeControlAction(context: Context, controlAction: ControlAction, source: ViewModel?, result: ActionResult) = withoutProgress(context) {
        executeGoBackSuspend(result)
    }

    /**
     * A TextControl maps to the go-to-detail coroutine.
     */
    suspend fun executeTextControl(context: Context, textControl: TextControl, source: ViewModel?, result: ActionResult) = withoutProgress(context) {
        executeGoToDetailSuspend(result)
    }

    /**
     * Falls back to the application ViewModel when no item ViewModel is given.
     */
    private suspend fun executeLinkSuspend(viewModel: ViewModel?, action: LinkAction, context: Context) =
            linkActionCoroutine(viewModel ?: cloudApplication.viewModel, action, context)

    /**
     * Asks the user to confirm, then invokes the action's server method; on cancel the
     * CancelActionName method is invoked instead, if the action names one.
     */
    private suspend fun executeConfirmInvokeSuspend(context: Context, alertAction: AlertAction, viewModel: ViewModel?, result: ActionResult): Boolean {
        // Only used to resolve the dialog texts; the invoke itself receives the original viewModel
        // argument.
        val texts = viewModel ?: cloudApplication.viewModel
        // The buttons only record the choice; it is read once the dialog has gone.
        val confirmed = suspendCoroutine<Boolean> { continuation ->
            var choice = false
            // The negative button, back or touching outside all dismiss the dialog with choice
            // still false, so each path counts as a cancel.
            AlertDialog.Builder(context)
                    .setTitle(texts.resolveBindings(alertAction.confirmTitle))
                    .setMessage(texts.resolveBindings(alertAction.confirmMessage))
                    .setPositiveButton(texts.resolveBindings(alertAction.alertContinueTitle) ?: context.getString(R.string.ok_text)) { _, _ -> choice = true }
                    .setNegativeButton(texts.resolveBindings(alertAction.alertCancelTitle) ?: context.getString(R.string.cancel_text), null)
                    .setOnDismissListener { continuation.resume(choice) }
                    .show()
        }
        // asWrapped turns the alert into the NamedAction that executeInvokeAction posts to the
        // server.
        if (confirmed) return executeInvokeAction(context, alertAction.asWrapped, viewModel, result)
        val cancelActionName = alertAction.cancelActionName
        // With no cancel method named, a cancel ends the action as a failure without any server
        // call.
        if (cancelActionName.isNullOrBlank()) return false
        // The anonymous NamedAction is built from the alert action but reports the cancel method
        // as its actionName.
        return executeInvokeAction(context, object : NamedAction(alertAction) {
            override val actionName = cancelActionName
        }, viewModel, result)
    }

    private suspend fun executeEmailSuspend(viewModel: ViewModel?, action: EmailAction, context: Context) =
            emailActionCoroutine(viewModel ?: cloudApplication.viewModel, action, context)

    private suspend fun executeGoBackSuspend(result: ActionResult) = goBackActionCoroutine(result)

    private suspend fun executeGoToDetailSuspend(result: ActionResult) = goToDetailActionCoroutine(result)

    /**
     * Execute a server action
     */
    suspend fun executeInvokeAction(context: Context, action: NamedAction, viewModel: ViewModel?, result: ActionResult)= withProgress(context) {
        var success = false
        // The payload starts from createPayload, so app, card and class identifiers are filled
        // before the method name is set.
        val payload = createPayload()
        // The ViewModel to fire the action for is on the cloud application ViewModel
        val externalViewModel = cloudApplication.viewModel
        payload.methodName = action.actionName
        payload.clientVersion = action.functionVersion

        // The method must be listed in the application ViewModel; otherwise no request is sent and
        // only an error is logged.
        if (!payload.methodName.isNullOrBlank() && externalViewModel.getAction(payload.methodName)!=null ) {
            // Make sure that all the current ViewModel values are included in the payload
            payload.loadParams(externalViewModel)

            try {
                // Any exception from the server path is logged and the action counts as failed.
                success = executeServerActions(context, payload, externalViewModel, result)
            } catch (ex: Exception) {
                AppLog.error(ex.message, ex)
                success = false
            }
        } else {
            // Hidden here because no server call follows; on the success path the dialog stays
            // until executeAction or a later withoutProgress hides it.
            hideProgress(context)
            val errorMessage = StringBuilder()
            errorMessage.append("*** \n MicroApp Error: ")
            errorMessage.append(cloudApplication.name)
            errorMessage.append("\nInvoke Error with ViewModel:")
            // payload.appVersion holds the card id set in createPayload; for app "Sales" and
            // missing action "Save" the log reads "...MicroApp Error: Sales ... Error:Action
            // \"Save\" not found in view model."
            errorMessage.append(payload.appVersion)
            errorMessage.append("\n Error:")

            if (payload.methodName.isNullOrBlank()) {
                errorMessage.append("Action Name Missing")
            } else if (externalViewModel.getAction(payload.methodName) == null) {
                errorMessage.append("Action \"").append(payload.methodName)
                errorMessage.append("\" not found in view model.")
            }
            AppLog.error(errorMessage.toString())
        }
        return@withProgress success
    }

    data class NavigateResult(val clearStack: Boolean, val screen: AppScreen)

    /**
     * Ordered list of (code, data) pairs that callers read after executeAction; the codes set in
     * this class are 0 from hideResultAction, 750 for navigation (with or without a
     * NavigateResult) and 189 for a failed offline-capable call in the background.
     */
    class ActionResult() {
        private val results: MutableList<Pair<Int, Any?>> = mutableListOf()
        /**
         * Set by executeAction from the action's return value.
         */
        var isSuccess = false
            internal set

        /**
         * Other codes may repeat. For example, addResult(0), addResult(750), addResult(0) leaves
         * [(750, null), (0, null)].
         */
        fun addResult(resultFlags: Int, data: Any? = null) {
            // Only the latest result with code 0 is kept
            if(resultFlags == 0) {
                results.removeAll { it.first == 0 }
            }
            results.add(Pair(resultFlags, data))
        }

        // Read-only iterator that walks the results by index
        operator fun iterator(): Iterator<Pair<Int, Any?>> = object : Iterator<Pair<Int, Any?>> {
            private var index = 0

            // Bounds are checked on each call, so results added while iterating are still visited.
            override fun hasNext() = index < results.size

            override fun next() = results[index++]
        }
    }

    /**
     * Runs on Dispatchers.IO; any exception below is logged and yields false.
     */
    private suspend fun executeServerActions(context: Context, payload: MethodCallRequest, viewModel: ViewModel?, result: ActionResult): Boolean = withContext(Dispatchers.IO) {
        var success = false
        try {
            // Reset first so a flag left on a reused payload cannot send the call to the offline
            // queue.
            payload.isCardRequired = false

            if (cloudApplication is CardDefinition) {
                // True only for an offline-capable card while the tenant has offline mode on and
                // the call is not async; postAppMessage uses it to decide whether to queue.
                payload.isCardRequired = cloudApplication.offlineModeSupported && TenantSettings.offlineEnabled.value == true && !payload.isAsync
            }

            // Null means the call was queued or could not be stored; success stays false and
            // nothing else is shown.
            val response = postAppMessage(context, payload, viewModel)
            // if the server function has an error return it and get out. If it is success, apply data from server to ViewModel
            if (response != null) {
                // A server "Error" object wins even when the HTTP status is successful.
                val error = (response as? JsonObjectResult)?.data?.optJSONObject("Error")
                when {
                    error != null -> // couldn't execute the server function. Show error message
                        MessageQueue.showError(ErrorMessage(error))
                    response.response?.isSuccessful == true && response is JsonObjectResult -> {
                        // The definition applies the returned data, and its result becomes the
                        // success value.
                        success = cloudApplication.applyMethodResults(response.data, payload)
                        // When CardState is 1 or 2 the whole card is reloaded from CardRepository
                        // instead of adding the hide result (code 0).
                        if (cloudApplication is CardDefinition && checkCardState(response))
                            CardRepository.reloadCard(cardSourceId, false)
                        else {
                            hideResultAction(result)
                        }
                    }
                    else -> {
                        // Reached for any response that is not a successful JsonObjectResult,
                        // including the timed-out VoidResult; the dialog shows the HTTP code, or
                        // "-1" when there is no raw response.
                        success = false
                        MessageQueue.showDialog(
                                context.getString(R.string.error_msg_title),
                                context.getString(R.string.error_http_status_code, response.response?.code() ?: "-1"),
                                context.getString(R.string.ok_text)
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            success = false
            AppLog.error(ex.message, ex)
        }
        success
    }

    /**
     * Examples: CardState 2 gives true; 0, a missing key, or a non-numeric value (optInt gives -1)
     * all give false.
     */
    private fun checkCardState(response: JsonObjectResult): Boolean = when {
        response.data.has("CardState") -> when(response.data.optInt("CardState", -1)) {
            1,2 ->  true
            else -> false
        }
        else -> false
    }

    /**
     * Method that posts to Cloud Functions.
     * Returns null when the call was queued for later or could not be stored.
     */
    @Throws(JSONException::class)
    private suspend fun postAppMessage(context: Context, payload: MethodCallRequest, viewModel: ViewModel?): Result<*>? {
        // These fields are overwritten just before serialising, so whatever was set on them
        // earlier is replaced by the values below in the sent JSON.
        payload.tenantId = null
        payload.deviceId = null
        payload.isEnabled = false
        payload.clientVersion = null
        payload.requestId = UUID.fromString("00000000-0000-0000-0000-000000000000")
        payload.languageCode = SystemUtils.languageTag
        payload.priority = 0
        // Parameters are serialised from the given ViewModel, or from the application ViewModel
        // when none is passed.
        val microAppRequest = payload.toJson(viewModel ?: cloudApplication.viewModel)
        AppLog.info("Post Function Json: $microAppRequest")

        if (!PrilavikOne.isForegroundAllowed && payload.isCardRequired) {
            // We're currently not in the foreground but the call is card required. Put it in a queue.
            microAppRequest.put("IsTask", payload.isVisible)
            try {
                // Stored under the same endpoint path used for the live post, with the request
                // JSON as text; the card is then marked dirty in DataCache.
                ActionDao().insert(payload.cardId, "execute/method", microAppRequest.toString())
                DataCache.setCardDirty(payload.cardId, true)
                withContext(Dispatchers.Main) {
                    postOfflineActionToast(context)
                }
            } catch (ex: Exception) {
                AppLog.error("There was an error storing the card action.", ex)
            }
            // Returns null whether the store succeeded or failed; the store failure is only
            // logged.
            return null
        }

        val response = HttpHelper.post("execute/method", microAppRequest)
        // A VoidResult is treated as a timeout: the caller suspends until the dialog answers, with
        // yes posting again and both the no callback and the last callback resuming with the
        // timed-out result.
        if (response !is VoidResult) return response

        // The call timed out: let the user decide how to continue
        return suspendCoroutine { continuation ->
                    MessageQueue.showDialogRes(
                            R.string.error_app_method_timeout,
                            R.string.error_app_method_timeout_message,
                            R.string.yes_text,
                            postAppMessageLauncher(continuation, context, payload, viewModel, response),
                            R.string.no_text,
                            postAppMessageFailure(continuation, context, payload, viewModel, response),
                            null,
                            null,
                            postAppMessageFailure(continuation, context, payload, viewModel, response)
                    )
                }
    }

    /**
     * The retry answer: posts the request again and hands its result to the waiting caller.
     */
    private fun postAppMessageLauncher(continuation: Continuation<Result<*>?>, context: Context, payload: MethodCallRequest, viewModel: ViewModel?, response: Result<*>): () -> Unit =
            PostAppMessageLauncher(continuation, this, context, payload, viewModel, response)

    /**
     * The give-up answer: hands the timed-out result to the waiting caller.
     */
    private fun postAppMessageFailure(continuation: Continuation<Result<*>?>, context: Context, payload: MethodCallRequest, viewModel: ViewModel?, response: Result<*>): () -> Unit =
            PostAppMessageFailureResult(continuation, this, context, payload, viewModel, response)

    /**
     * Runs on Main for the dialog, waits until it is dismissed, and always returns true.
     */
    suspend fun executeMessageAction(context: Context, messageAction: MessageAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context, Dispatchers.Main) { executeAlertSuspend(viewModel, messageAction, context) }

    /**
     * Shows the message and waits until it is closed.
     */
    private suspend fun executeAlertSuspend(viewModel: ViewModel?, action: MessageAction, context: Context): Boolean = suspendCoroutine { continuation ->
        AlertDialog.Builder(context)
                .setMessage((viewModel ?: cloudApplication.viewModel).resolveBindings(action.message))
                .setPositiveButton(R.string.ok_text, null)
                .setOnDismissListener { continuation.resume(true) }
                .show()
    }

    /**
     * Execute a multi action: runs each visible action in order and stops at the first failure.
     */
    suspend fun executeMultiAction(context: Context, multiAction: MultiAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context) {
        // Every sub-action shares the same ActionResult, so their codes add up in order; an empty
        // list returns true.
        for (action in multiAction.actions) {
            // A hidden sub-action is skipped and does not count as a failure.
            if (!SystemUtils.shouldShowControl(action as ComponentElement<*>, cloudApplication, viewModel))
                continue
            if(!action.execute(context, this@ActionsDelegate, viewModel ?: cloudApplication.viewModel, result) )
                return@withoutProgress false
        }

        return@withoutProgress true
    }

    /**
     * Execute a navigation action
     */
    suspend fun executeNavigateAction(context:Context, navigateAction: NavigateAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context) {
        var success = true

        // Inside MainActivity, CardDetailActivity or PushActivity only a bare code 750 is added
        // and the target screen is not looked up; other contexts get a NavigateResult.
        if (context is MainActivity || context is CardDetailActivity || context is PushActivity )
            result.addResult(750)
        else {
            var targetScreenName = navigateAction.targetScreen
            if (targetScreenName != null) {
                val targetScreen = cloudApplication.getScreen(targetScreenName)
                if (targetScreen != null) {
                    result.addResult(750, NavigateResult(navigateAction.clearStack, targetScreen))

                } else {
                    // Couldn't find screen with the given name. The app semantics are corrupted.
                    AppLog.error("Corrupted app data: Tried to navigate to screen \"$targetScreenName\", but no screen with that name exists.")
                    success = false
                }
            } else {
                AppLog.error("Could not execute navigate action, as the screen name was not given.")
                success = false
            }
        }
        return@withoutProgress success
    }

    /**
     * Hides any progress and returns what openAppActionCoroutine returns.
     */
    suspend fun executeOpenAppAction(context: Context, openAppAction: OpenAppAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context) { openAppSuspend(context, openAppAction)}

    /**
     * Opens the card through openCardActionCoroutine with the given or application ViewModel.
     */
    suspend fun executeOpenCardAction(context: Context, phoneAction: OpenCardAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context){
        openCardSuspend(viewModel, phoneAction, context)
    }

    /**
     * Always passes a non-null ViewModel to openChatSuspend.
     */
    suspend fun executeOpenChatAction(context: Context, copyAction: OpenChatAction, viewModel: ViewModel?, result: ActionResult) = withoutProgress(context) {
        openChatSuspend(viewModel ?: cloudApplication.viewModel, copyAction, context)
    }

    /**
     * Unlike the other execute methods it takes no ActionResult.
     */
    suspend fun executePhoneAction(context: Context, phoneAction: PhoneControl, viewModel: ViewModel?) = withoutProgress(context) { ->
        phoneSuspend(viewModel ?: cloudApplication.viewModel, phoneAction, context)
    }

    private suspend fun openAppSuspend(context: Context, action: OpenAppAction) = openAppActionCoroutine(context, action)

    private suspend fun openCardSuspend(viewModel: ViewModel?, action: OpenCardAction, context: Context) =
            openCardActionCoroutine(viewModel ?: cloudApplication.viewModel, action, context)

    private suspend fun openChatSuspend(
        vm: ViewModel,
        action: OpenChatAction,
        context: Context
    ): Boolean {
        // A null setting counts as disabled, and the action fails without any message.
        if (TenantSettings.chatEnabled.value != true) {
            return false
        }
        // The bound value must parse as a Long: "42" opens channel 42, while "abc" or a null
        // binding shows the not-found dialog.
        val conversationChannelId = vm.resolveBindings(action.value())?.toLongOrNull()
        if (conversationChannelId == null) {
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.text_info)
                    .setMessage(R.string.chat_conversation_not_found)
                    .setPositiveButton(R.string.ok_text) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            return false
        }
        val intent = Intent(
            context,
            ConversationActivity::class.java
        ).apply {
            // CLEAR_TOP removes activities above an existing ConversationActivity, and the action
            // string plus channel extra are what the conversation screen is started with.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
            putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", conversationChannelId)
        }
        context.startActivity(intent)
        return true
    }

    private suspend fun phoneSuspend(
        vm: ViewModel,
        action: PhoneControl,
        context: Context
    ): Boolean {
        // The resolved number is put into a tel: URI for the dialer; the call itself is left to
        // the user.
        val number = vm.resolveBindings(action.phoneNumber)
        val intent = Intent(
            Intent.ACTION_DIAL, Uri.parse("tel:$number")
        )
        // Without an app that handles ACTION_DIAL, a toast is shown on Main and the action fails.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            return true
        }
        withContext(Dispatchers.Main) {
            context.showToast(R.string.toast_no_app_for_phone_call)
        }
        return false
    }

    private fun postOfflineActionToast(context: Context) {
        context.showToast(R.string.toast_offline_action_stored)
    }

    /**
     * Function object passed as the dialog's yes callback; invoke posts the same request again.
     */
    private class PostAppMessageLauncher constructor(
        val continuation: Continuation<Result<*>?>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel?,
        val result: Result<*>
    ) : () -> Unit {
        override fun invoke() {
            launchPostAppMessage()
        }

        private fun launchPostAppMessage() {
            // GlobalScope is outside the delegate's dispatcher, so cancelAndDismiss does not
            // cancel this retry.
            GlobalScope.launch {
                val response = actionsDelegate.postAppMessage(
                    context = context,
                    payload = request,
                    viewModel = viewModel
                )
                // Resumes the original postAppMessage with the retry's outcome; a further timeout
                // shows the dialog again first, so this may resume with a response, null, or the
                // timed-out result.
                continuation.resume(response)
            }
        }

    }

    /**
     * Resumes the waiting postAppMessage with the stored result when invoked.
     */
    private class PostAppMessageSuccessResult constructor(
        val continuation: Continuation<Result<*>?>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel?,
        val result: Result<*>
    ) : () -> Unit {
        override fun invoke() {
            resumeWithInfo()
        }

        private fun resumeWithInfo() {
            continuation.resume(
                result,
            )
        }
    }

    /**
     * Resumes with the timed-out result, which executeServerActions then reports through the HTTP
     * error dialog.
     */
    private class PostAppMessageFailureResult constructor(
        val continuation: Continuation<Result<*>?>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel?,
        val result: Result<*>
    ) : () -> Unit {
        override fun invoke() {
            resumeWithInfo()
        }

        private fun resumeWithInfo() {
            continuation.resume(
                result
            )
        }
    }

    /**
     * Execute a set data action
     */
    suspend fun executeSetDataAction(context: Context, saveAction: SetDataAction, viewModel: ViewModel, result: ActionResult) = withProgress(context) {
        val fieldName = saveAction.field
        // The target field must exist (looked up with the second argument true); otherwise nothing
        // changes, but the action still returns true.
        if (fieldName != null && viewModel.getField(fieldName, true) != null) {
            val dataType = saveAction.dataType
            var data: Any? = null
            val value = saveAction.value

            // With no data type the field is set to null.
            if (dataType != null) {
                when (dataType) {
                    SetDataAction.SetDataType.Custom -> {
                        // Custom treats value as a field name first and falls back to getValue
                        // when no such field exists.
                        val field = viewModel.getField(value)
                        data = if (field != null) field.value else viewModel.getValue(value)
                    }
                    SetDataAction.SetDataType.Null -> data = null
                    SetDataAction.SetDataType.True -> data = true
                    SetDataAction.SetDataType.False -> data = false
                    SetDataAction.SetDataType.IntMax -> data = Integer.MAX_VALUE
                    SetDataAction.SetDataType.IntMin -> data = Integer.MIN_VALUE
                    SetDataAction.SetDataType.IntZero -> data = 0
                    SetDataAction.SetDataType.EmptyGuid -> data = UUID(0, 0)
                    SetDataAction.SetDataType.EmptyString -> data = ""
                    // Fixed max and min timestamps are stored as strings, not Date objects.
                    SetDataAction.SetDataType.DateTimeMax -> data = "9999-12-31T23:59:59"
                    SetDataAction.SetDataType.DateTimeMin -> data = "0001-01-01T00:00:00"
                    // The current time is formatted with StringUtils.dateFormat, so the field
                    // receives a string.
                    SetDataAction.SetDataType.DateTimeNow -> data = StringUtils.dateFormat.format(Date(System.currentTimeMillis()))
                }
            }
            viewModel.setValue(fieldName, data)
            // Adds code 0 after every successful set.
            hideResultAction(result)

        }
        true
    }

    /**
     * Execute a share action
     */
    suspend fun executeShareAction(context: Context, copyAction: PlainControl, viewModel: ViewModel, result: ActionResult) = withoutProgress(context) {

        // The shared text is the ViewModel value keyed by the control's id; a null value shares a
        // null text.
        val itemValue = viewModel.getValue(copyAction.id)
        val intent = Intent().apply {
            type = "text/plain"
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, itemValue?.toString())
        }
        return@withoutProgress if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share_via)))
            // For cards a share metric with CardId and Action is posted without auth and silently;
            // its outcome does not affect the return value.
            if (cloudApplication is CardDefinition) {
                val json = JSONObject().apply {
                    put("CardId", cardSourceId)
                    put("Action", "Share")
                }
                HttpHelper.post("badging/clientmetric", json, parseBody = false, requireAuth = false, silent = true)
            }
            true
        } else {
            // With no app that takes ACTION_SEND text, a toast is shown on Main and the action
            // fails.
            withContext(Dispatchers.Main) {
                context.showToast(R.string.toast_no_app_for_share)
            }
            false
        }

    }

    fun cancelAndDismiss() {
        // After this the dispatcher is closed, so actions started later on this delegate are
        // cancelled too.
        dispatcher.cancelChildren()
        dispatcher.cancel()
        dispatcher.close()
        // The dialog is dismissed rather than hidden, and the field keeps its reference.
        progressDialog?.dismiss()
    }

    private fun hideResultAction(result: ActionResult) {
        // Code 0 is the only code addResult deduplicates, so repeated calls leave one entry.
        result.addResult(0)
    }

    /**
     * Runs the whole action on the delegate's pool; nested actions reuse this delegate and its
     * ActionResult.
     */
    suspend fun executeAction(context: Context, action: ActionControl<*>, viewModel: ViewModel?): ActionResult = withContext(dispatcher) {
        val externalViewModel = cloudApplication.viewModel
        val result = ActionResult()

        // A hidden action returns an empty result with isSuccess false, and no progress is hidden.
        if (!SystemUtils.shouldShowControl(action as ComponentElement<*>, cloudApplication, viewModel))
            return@withContext result

        // When an item ViewModel such as a list row is given, it is stored on the application
        // ViewModel under the nearest enclosing list's selectedItem name; a blank name stores
        // nothing.
        if (viewModel != null && viewModel != externalViewModel) {
            resolveAction(action)?.let { element ->
                val selectedItem = element.selectedItem
                if (!selectedItem.isNullOrBlank()) {
                    externalViewModel.setMetaValue(selectedItem, viewModel)
                }
            }
        }

        result.isSuccess = action.execute(context, this@ActionsDelegate, viewModel
                ?: cloudApplication.viewModel, result)

        withContext(Dispatchers.Main) {
            // Code 189 marks a failure while the app is in the background, offline mode is on and
            // the card supports it.
            if (!result.isSuccess && !PrilavikOne.isForegroundAllowed && TenantSettings.offlineEnabled.value == true
                    && cloudApplication is CardDefinition && (cloudApplication as CardDefinition).offlineModeSupported
            )
                result.addResult(189)
        }
        // Always runs last, closing any dialog opened by withProgress during the action.
        hideProgress(context)
        return@withContext result
    }

    // Finds the closest enclosing list element of the given element
    private fun resolveAction(action: ComponentElement<*>): ListElement? = action.parent?.let {
        (it as? ListElement)  ?: resolveAction(it)
    }

    /**
     * cardId and isVisible stay at their defaults when no Card was given; isVisible comes from the
     * card's isTask and is later sent as IsTask when the call is queued.
     */
    private fun createPayload(): MethodCallRequest = MethodCallRequest().apply {
        appId = this@ActionsDelegate.appId
        appVersion = this@ActionsDelegate.cardId
        categoryApplicationId = cardVersion
        className = cloudApplication.viewModel.name
        cardInfo?.let {
            cardId =  it.id
            isVisible =  it.isTask
        }
    }


    /**
     * Shows the dialog once if it is not already up, runs the block on f, and leaves the dialog
     * showing afterwards.
     */
    private suspend fun <T> withProgress(context: Context,
                                         f: CoroutineContext = dispatcher,
                                         block: suspend CoroutineScope.() -> T): T {
        if (!progressShowing) showProgress(context)

        return withContext(f) { block() }
    }

    /**
     * Hides a showing dialog before the block, so actions that open their own UI are not covered
     * by it.
     */
    private suspend fun <T> withoutProgress(context: Context,
                                            f: CoroutineContext = dispatcher,
                                            block: suspend CoroutineScope.() -> T): T {
        if (progressShowing) hideProgress(context)

        return withContext(f) { block() }
    }

}
