/*
 * TitleCard is a component element shown as a CardTitleField, with a title that is a fixed
 * template string rather than a value from its JSON. Its companion holds one shared default card
 * built from an inline JSON object, and createView forwards to createTitleView to build the field.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.views.CardTitleField
import com.prilavik.one.views.FullScreenWebHost
import java.util.Random
import org.json.JSONObject

class TitleCard(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {
    /**
     * Every instance has this same literal title, whatever its JSON contains.
     */
    val title = "{\$meta.title}"

    companion object {
        /**
         * Built once when the companion is initialized, with a random numeric Id, version 7 and no
         * parent.
         */
        private val defaultCard = TitleCard(
            JSONObject(
                mapOf(
                    "Type" to "CardTitle",
                    "Visible" to null,
                    "Id" to Random().nextInt().toString()
                )
            ),
            7,
            null
        )

        /**
         * Returns the same shared instance on every access, so changes made to it are visible to
         * all callers.
         */
        val default: TitleCard
            get() = defaultCard
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View {
        return createTitleView(context, cloudApplication, viewModel, container, actionsContext)
    }

    /**
     * Returns the concrete CardTitleField; the container and actions context are not passed to it.
     */
    fun createTitleView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): CardTitleField {
        return CardTitleField(context, cloudApplication, this, viewModel)
    }

}
