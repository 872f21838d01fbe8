/*
 * AlertAction reads alert and confirmation texts from its JSON definition and, when executed,
 * passes itself to the delegate's executeAlertAction. asWrapped builds a NamedAction wrapper whose
 * isEnabled and isHandled setters write into this action, so state changed through the wrapper is
 * the action's own state. Two wrappers are equal exactly when their wrapped alert actions are
 * equal. Alert actions themselves compare by the superclass fields plus all six texts.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions.ActionsDelegate.ActionResult
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

class AlertAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : NamedAction(json, version, parent) {
    /**
     * Each text is optional and may be null, which is why equals and hashCode treat every one as
     * nullable.
     */
    val alertCancelTitle = JsonUtils.optString(json, "AlertCancelTitle")
    val alertContinueTitle = JsonUtils.optString(json, "AlertContinueTitle")
    val commentText = JsonUtils.optString(json, "CommentText")
    val confirmTitle = JsonUtils.optString(json, "ConfirmTitle")
    val confirmMessage = JsonUtils.optString(json, "ConfirmMessage")
    val cancelActionName = JsonUtils.optString(json, "CancelActionName")

    /**
     * Each access creates a new wrapper object, but wrappers of equal actions are equal and hash
     * alike because both methods defer to the wrapped action.
     */
    val asWrapped: NamedAction
        get() = WrappedAlertAction(this)

    // Forwards every call to the wrapped alert action
    private class WrappedAlertAction(private val wrappedAction: AlertAction) : NamedAction(wrappedAction.parent) {
        // The wrapper keeps no flag of its own, so enabling or disabling it enables or disables
        // the wrapped action.
        override var isEnabled: Boolean
            get() = wrappedAction.isEnabled
            set(value) {
                wrappedAction.isEnabled = value
            }

        // Handled state is likewise read from and written to the wrapped action.
        override var isHandled: Boolean
            get() = wrappedAction.isHandled
            set(value) {
                wrappedAction.isHandled = value
            }

        override val actionType: String
            get() = wrappedAction.actionType

        override val image: ImageControl?
            get() = wrappedAction.image

        override val id: String?
            get() = wrappedAction.id

        override val visibleBinding: String?
            get() = wrappedAction.visibleBinding

        override val actionName: String?
            get() = wrappedAction.actionName

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WrappedAlertAction

            // The comparison uses AlertAction.equals, so wrappers of two distinct actions with
            // identical fields also count as equal.
            if (wrappedAction != other.wrappedAction) return false

            return true
        }

        override fun hashCode(): Int {
            // The wrapper reuses the wrapped action's hash so that equal wrappers always share a
            // hash code.
            return wrappedAction.hashCode()
        }
    }

    /**
     * Returns the delegate's Boolean result unchanged.
     */
    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionResult
    ): Boolean {
        // The delegate asks for confirmation before the server action runs.
        return actionsDelegate.executeAlertAction(context, this, viewModel, result)
    }

    /**
     * Requires the same runtime class, so an AlertAction never equals a subclass instance or a
     * wrapper.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as AlertAction

        if (alertCancelTitle != other.alertCancelTitle) return false
        if (alertContinueTitle != other.alertContinueTitle) return false
        if (commentText != other.commentText) return false
        if (confirmTitle != other.confirmTitle) return false
        if (confirmMessage != other.confirmMessage) return false
        if (cancelActionName != other.cancelActionName) return false

        return true
    }

    /**
     * Each step multiplies by 31 and adds a field's hash, or 0 for null; with a superclass hash of
     * 1 and all six texts null, the result is 31^6 = 887503681.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (alertCancelTitle?.hashCode() ?: 0)
        result = 31 * result + (alertContinueTitle?.hashCode() ?: 0)
        result = 31 * result + (commentText?.hashCode() ?: 0)
        result = 31 * result + (confirmTitle?.hashCode() ?: 0)
        result = 31 * result + (confirmMessage?.hashCode() ?: 0)
        result = 31 * result + (cancelActionName?.hashCode() ?: 0)
        return result
    }
}
