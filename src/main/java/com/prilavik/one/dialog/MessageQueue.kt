package com.prilavik.one.dialog

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.messages.AlertActionModel as AlertAction
import com.prilavik.one.messages.AlertMessageModel as AlertMessage
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.messages.SnackMessageModel as SnackMessage
import com.prilavik.one.messages.ToastMessageModel as ToastMessage
import com.prilavik.one.messages.UiMessage
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Holds one FIFO queue per message kind. Each public LiveData always exposes the head of its
 * queue, and a message stays visible until dismiss removes it, so only one message of each kind is
 * shown at a time.
 */
object MessageQueue {
    /**
     * The initial empty queue is posted, not set, so value is null until the main thread runs the
     * post. Calls to show a message before then find no queue and drop the message.
     */
    private val dialogQueue = MutableLiveData<Queue<AlertMessage>>().apply { postValue(ConcurrentLinkedQueue<AlertMessage>()) }
    private val snackbarQueue = MutableLiveData<Queue<SnackMessage>>().apply { postValue(ConcurrentLinkedQueue<SnackMessage>()) }
    private val toastQueue = MutableLiveData<Queue<ToastMessage>>().apply { postValue(ConcurrentLinkedQueue<ToastMessage>()) }
    private val errorQueue = MutableLiveData<Queue<ErrorMessage>>().apply { postValue(ConcurrentLinkedQueue<ErrorMessage>()) }

    val dialogs: LiveData<AlertMessage> = MediatorLiveData<AlertMessage>().apply {
        addSource(dialogQueue) {
            // This takes the head without removing it. An empty queue emits null, and observers
            // get that null after the last message is dismissed.
            value = it?.peek()
        }
    }

    val snackbars: LiveData<SnackMessage> = MediatorLiveData<SnackMessage>().apply {
        addSource(snackbarQueue) {
            value = it?.peek()
        }
    }

    val toasts: LiveData<ToastMessage> = MediatorLiveData<ToastMessage>().apply {
        addSource(toastQueue) {
            value = it?.peek()
        }
    }

    val errors: LiveData<ErrorMessage> = MediatorLiveData<ErrorMessage>().apply {
        addSource(errorQueue) {
            value = it?.peek()
        }
    }


    /**
     * Show a dialog with the specified alternatives and actions
     * @param title The dialogs title, or null if no title should be shown
     * @param text The dialogs text, or null if no text should be shown
     * @param positiveText The text of the positive button, or null if no button should be rendered
     * @param positiveAction An action to be performed when positive button is pressed
     * @param negativeText The text of the negative button, or null if no button should be rendered
     * @param negativeAction An action to be performed when negative button is pressed
     * @param neutralText The text of the neutral button, or null if no button should be rendered
     * @param neutralAction An action to be performed when neutral button is pressed
     */
    fun showDialog(
        title: String? = null,
        text: String? = null,
        positiveText: String? = null,
        positiveAction: (() -> Unit)? = null,
        negativeText: String? = null,
        negativeAction: (() -> Unit)? = null,
        neutralText: String? = null,
        neutralAction: (() -> Unit)? = null,
        cancelAction: (() -> Unit)? = null
    ) {
        // A button with text but no action still gets a non-null no-op action, so the dialog can
        // always invoke it. A button with null text is left out entirely, and its action is
        // ignored.
        val positive = positiveText?.let { AlertAction(it, positiveAction ?: NoOpActionThree) }
        val negative = negativeText?.let { AlertAction(it, negativeAction ?: NoOpActionOne) }
        val neutral = neutralText?.let { AlertAction(it, neutralAction ?: NoOpActionTwo) }
        // The message is added to the live queue at once, but the re-emit is posted. Several calls
        // before the post runs collapse into one emission, and because the head doesn't change,
        // that is enough.
        dialogQueue.value?.apply {
            add(AlertMessage(title, text, positive, negative, neutral, cancelAction))
            dialogQueue.postValue(this)
        }
    }

    /**
     * Show a dialog with the specified alternatives and actions
     * @param title String resource for the dialog title, or null if no title should be shown
     * @param text String resource for the dialog text, or null if no text should be shown
     * @param positiveText String resource for the positive button, or null if no button should be rendered
     * @param positiveAction An action to be performed when positive button is pressed
     * @param negativeText String resource for the negative button, or null if no button should be rendered
     * @param negativeAction An action to be performed when negative button is pressed
     * @param neutralText String resource for the neutral button, or null if no button should be rendered
     * @param neutralAction An action to be performed when neutral button is pressed
     */
    fun showDialogRes(
        @StringRes title: Int? = null,
        @StringRes text: Int? = null,
        @StringRes positiveText: Int? = null,
        positiveAction: (() -> Unit)? = null,
        @StringRes negativeText: Int? = null,
        negativeAction: (() -> Unit)? = null,
        @StringRes neutralText: Int? = null,
        neutralAction: (() -> Unit)? = null,
        cancelAction: (() -> Unit)? = null
    ) {
        with(PrilavikOne.instance) {
            // Resource ids are resolved here, in the application context. A null id stays null and
            // keeps the meaning of "not shown".
            showDialog(title?.let { getString(it) },
                       text?.let { getString(it) },
                       positiveText?.let { getString(it) },
                       positiveAction,
                       negativeText?.let { getString(it) },
                       negativeAction,
                       neutralText?.let { getString(it) },
                       neutralAction,
                       cancelAction)
        }
    }

    /**
     * Show a snackbar
     * @param text The snacks text
     * @param delay How long the snack should be visible
     * @param dismissAction An Action to take when the snackbar is dismissed
     * @param actionTitle The title of an action that will be presented as a button
     * @param action The action to take if the button is pressed
     */
    fun showSnackbar(
        text: String,
        delay: Int,
        dismissAction: () -> Unit,
        actionTitle: String,
        action: () -> Unit
    ) {
        snackbarQueue.value?.apply {
            add(SnackMessage(text, delay, dismissAction, actionTitle, action))
            snackbarQueue.postValue(this)
        }
    }

    /**
     * Show a snackbar
     * @param text String resource for the snacks text
     * @param delay How long the snack should be visible
     * @param dismissAction An Action to take when the snackbar is dismissed
     * @param actionTitle String resource for the title of an action that will be presented as a button
     * @param action The action to take if the button is pressed
     */
    fun showSnackbarRes(
        @StringRes text: Int,
        delay: Int,
        dismissAction: () -> Unit,
        @StringRes actionTitle: Int,
        action: () -> Unit
    ) {
        PrilavikOne.instance.apply {
            // Both strings are resolved up front, so an invalid resource id fails here before
            // anything is queued.
            showSnackbar(getString(text), delay, dismissAction, getString(actionTitle), action)
        }
    }

    /**
     * Show a toast
     * @param text The toasts text
     */
    fun showToast(text: String) {
        toastQueue.value?.apply {
            add(ToastMessage(text))
            toastQueue.postValue(this)
        }
    }

    /**
     * Show a toast
     * @param text String resource for the toasts text
     */
    fun showToastRes(@StringRes text: Int) = showToast(PrilavikOne.instance.getString(text))

    /**
     * This lets Java callers use MessageQueue.showError without going through INSTANCE.
     */
    @JvmStatic
    fun showError(error: ErrorMessage) {
        errorQueue.value?.apply {
            add(error)
            errorQueue.postValue(this)
        }
    }

    fun dismiss(message: UiMessage) {
        // The when needs no else branch, so every UiMessage subtype must map to exactly one queue
        // here. The cast is sound only because each queue's element type matches its branch.
        @Suppress("UNCHECKED_CAST")
        val queue = when (message) {
            is AlertMessage -> dialogQueue
            is SnackMessage -> snackbarQueue
            is ToastMessage -> toastQueue
            is ErrorMessage -> errorQueue
        } as MutableLiveData<Queue<UiMessage>>
        queue.value?.apply {
            // The head is removed whatever message is passed. Only the head is ever shown, so the
            // caller must dismiss the message currently displayed. A dismiss on an empty queue
            // does nothing.
            if (size > 0) {
                remove()
                // Unlike the show methods this sets the value synchronously, so it must run on the
                // main thread, and the next head is emitted at once.
                queue.value = this
            }
        }
    }

    /**
     * These are three distinct objects rather than one shared instance, so each button gets its
     * own action identity.
     */
    private object NoOpActionOne : () -> Unit { override fun invoke() {} }
    private object NoOpActionTwo : () -> Unit { override fun invoke() {} }
    private object NoOpActionThree : () -> Unit { override fun invoke() {} }
}
