package com.prilavik.one.actions

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.MethodCallRequest
import com.prilavik.one.data.ViewModel
import com.prilavik.one.data.control.OpenChatAction
import com.prilavik.one.data.control.PhoneAction
import com.prilavik.one.http.Result
import com.prilavik.one.utils.showToast
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsDelegate {

    private suspend fun executeOpenChatAction(
        vm: ViewModel,
        action: OpenChatAction,
        context: Context
    ): Boolean {
        // Chat actions do nothing and report false unless chat is enabled for the tenant; a null
        // setting counts as disabled.
        if (TenantSettings.chatEnabled.value != true) {
            return false
        }
        // A binding that resolves to null or to text that is not a whole number both leave the id
        // null, so "abc" and "" fail the same way.
        val conversationChannelId = vm.resolveBindings(action.value())?.toLongOrNull()
        if (conversationChannelId == null) {
            // The dialog is built and shown on the main thread because this suspend function may
            // be running on a background dispatcher.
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
            // With CLEAR_TOP, if a ConversationActivity is already in the task, the activities
            // above it are closed so it is brought forward again rather than stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The action and channel-id extra are the same ones a chat notification intent
            // carries, so the activity opens the channel by the same path.
            this.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
            putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", conversationChannelId)
        }
        context.startActivity(intent)
        return true
    }

    private suspend fun executePhoneAction(
        vm: ViewModel,
        action: PhoneAction,
        context: Context
    ): Boolean {
        // A null resolved value still builds a URI, giving "tel:null"; the dialer receives
        // whatever text the binding produced.
        val number = vm.resolveBindings(action.value())
        val intent = Intent(
            Intent.ACTION_DIAL, Uri.parse("tel:$number")
        )
        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no dialer.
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
     * Resumes the waiting continuation with the result of a fresh postAppMessage call, which runs
     * on GlobalScope and so is not cancelled with the caller.
     */
    private class PostAppMessageLauncher constructor(
        val continuation: Continuation<com.prilavik.one.http.Result>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel,
        val result: Result
    ) : () -> Unit {
        override fun invoke() {
            launchPostAppMessage()
        }

        private fun launchPostAppMessage() {
            GlobalScope.launch {
                val response = actionsDelegate.postAppMessage(
                    context = context,
                    methodCallRequest = request,
                    viewModel = viewModel
                )
                // A continuation may be resumed only once; a second resume throws
                // IllegalStateException.
                continuation.resume(response)
            }
        }

    }

    /**
     * Ends the wait by handing back the stored result unchanged, without any network call.
     */
    private class PostAppMessageSuccessResult constructor(
        val continuation: Continuation<com.prilavik.one.http.Result>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel,
        val result: Result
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

    private class PostAppMessageFailureResult constructor(
        val continuation: Continuation<com.prilavik.one.http.Result>,
        val actionsDelegate: ActionsDelegate,
        val context: Context,
        val request: MethodCallRequest,
        val viewModel: ViewModel,
        val result: Result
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
     * Suspends until one of the launcher or result callbacks resumes the continuation.
     */
    suspend fun postAppMessage(
        context: Context,
        methodCallRequest: MethodCallRequest,
        viewModel: ViewModel? = null,
    ): Result {
        return suspendCoroutine { continuation ->
            AlertDialog.Builder(context).run {
                TODO()
            }
        }
    }
}
