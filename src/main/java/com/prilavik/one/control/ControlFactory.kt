package com.prilavik.one.control

import com.prilavik.one.data.control.OpenChatAction
import com.prilavik.one.data.control.PhoneControl
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the control models of screens and cards from their JSON definitions. The control type is
 * read from "Type" for engine version 4 and up and from "TypeInfo" below; a type name given by the
 * caller is used instead of the one in the JSON.
 */
object ControlFactory {

    /**
     * Returns null, and logs, when the type is missing or unknown.
     */
    fun create(json: JSONObject, version: Int, parent: ComponentElement<*>? = null, typeName: String? = null): ComponentElement<*>? =
        when (val type = typeName ?: JsonUtils.getString(json, if (version < 4) "TypeInfo" else "Type")) {
            // Actions
            "V4Action" -> TextAction(json, version, parent)
            "Invoke" -> NamedAction(json, version, parent)
            "Alert" -> AlertAction(json, version, parent)
            "Message" -> MessageAction(json, version, parent)
            "Navigate" -> NavigateAction(json, version, parent)
            "GoBack" -> ControlAction(json, version, parent)
            "GoToDetail" -> TextControl(json, version, parent)
            "MultiAction" -> MultiAction(json, version, parent)
            "SetData" -> SetDataAction(json, version, parent)
            "Share" -> PlainControl(json, version, parent)
            "Link" -> LinkAction(json, version, parent)
            "Document" -> DocumentAction(json, version, parent)
            "Email" -> EmailAction(json, version, parent)
            "Phone" -> PhoneControl(json, version, parent)
            "OpenApp" -> OpenAppAction(json, version, parent)
            "OpenCard" -> OpenCardAction(json, version, parent)
            "OpenChat" -> OpenChatAction(json, version, parent)
            // Fields
            "Label" -> LabelControl(json, version, parent)
            "Image" -> ImageControl(json, version, parent)
            "Chart" -> PlainAction(json, version, parent)
            "TextBox" -> TextBoxElement(json, version, parent)
            "Switch" -> ValueItemElement(json, version, parent)
            "DateTime" -> DateTimeAction(json, version, parent)
            "Dropdown" -> DropdownControl(json, version, parent)
            "PhotoSelect" -> PhotoSelectControl(json, version, parent)
            "List" -> ListElement(json, version, parent)
            "ActionList" -> ListItemControl(json, version, parent)
            "Web" -> WebElement(json, version, parent)
            "Video" -> VideoElement(json, version, parent)
            "Audio" -> AudioAction(json, version, parent)
            "Map" -> MapElement(json, version, parent)
            "FormattedData" -> FormattedData(json, version, parent)
            "CardTitle" -> TitleCard(json, version, parent)
            // Structure
            "Section" -> SectionControl(json, version, parent)
            "Tab" -> SearchBarElement(json, version, parent)
            "Search" -> SearchControl(json, version, parent)
            "LayoutControl" -> LayoutContainer(json, version, parent)
            "LayoutRowControl" -> LayoutRowControl(json, version, parent)
            "LayoutCellControl" -> LayoutRow(json, version, parent)
            "FooterControl" -> FooterContainer(json, version, parent)
            "FooterRowControl" -> LayoutRowControl.FooterRow(json, version, parent)
            "FooterCellControl" -> LayoutRow.Footer(json, version, parent)
            else -> {
                // The whole JSON is logged so the bad definition can be found. A null return lets
                // callers of create go on without this control; tryCreate turns it into a
                // JSONException.
                AppLog.error("Unknown control type \"$type\". JSON: $json")
                null
            }
        }

    /**
     * For callers that give the type name and no parent.
     */
    fun create(json: JSONObject, version: Int, typeName: String) = create(json, version, null, typeName)

    /**
     * Like [create], but a missing or unknown type throws a JSONException, which the callers handle
     * as a parse error of the element they build.
     */
    fun tryCreate(json: JSONObject, version: Int, parent: ComponentElement<*>? = null, typeName: String? = null): ComponentElement<*> =
        create(json, version, parent, typeName) ?: throw JSONException("Unknown control type. JSON: $json")

    /**
     * For callers that give the type name and no parent; an unknown name throws.
     */
    fun tryCreate(json: JSONObject, version: Int, typeName: String) = tryCreate(json, version, null, typeName)

    /**
     * Same as tryCreate with the type read from the JSON, so a missing or unknown type throws a
     * JSONException.
     */
    fun createControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) = tryCreate(json, version, parent)
}
