/*
 * Parses a map element from its JSON definition and hands itself to MapFieldView, which builds the
 * view on screen. The string fields are plain key reads, while height and the two flags come from
 * strict JSON reads whose failure is logged rather than thrown. The optional select action is
 * built through ControlFactory with this map as its parent. Equality and hashing extend the base
 * class over every parsed field.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.MapFieldView
import org.json.JSONException
import org.json.JSONObject

class MapElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {

    val currentLatitude: String?
    val currentLongitude: String?
    val displayMember: String?
    val items: String?
    val latitude: String?
    val longitude: String?
    private val percentHeight: Double
    /**
     * Built from the "SelectAction" object when it is present and null otherwise. The factory
     * result is cast to ActionControl, so that key must describe an action.
     */
    private val selectAction: ActionControl<*>?
    private val selectedItem: String?
    var height: Int = 0
        private set
    private var fullScreen: Boolean = false
    var showCurrentPosition: Boolean = false
        private set

    init {
        this.currentLatitude = JsonUtils.getString(json, "CurrentLatitude")
        this.currentLongitude = JsonUtils.getString(json, "CurrentLongitude")
        this.displayMember = JsonUtils.getString(json, "DisplayMember")
        this.items = JsonUtils.getString(json, "Items")
        this.latitude = JsonUtils.getString(json, "Latitude")
        this.longitude = JsonUtils.getString(json, "Longitude")
        // optDouble returns NaN when the key is missing or not numeric, so a map without
        // "PercentHeight" carries NaN here.
        this.percentHeight = json.optDouble("PercentHeight")
        this.selectAction = json.optJSONObject("SelectAction")?.let {
            ControlFactory.create(it, version, this) as ActionControl<*>
        }
        this.selectedItem = JsonUtils.getString(json, "SelectedItem")
        // The three strict reads share one try, so they run in order and a failure stops the rest.
        // If "Height" is missing, IsFullScreen and the position flag also keep their false
        // defaults, and construction continues without throwing.
        try {
            this.height = json.getInt("Height")
            this.fullScreen = json.getBoolean("IsFullScreen")
            // Version 3 definitions use "ShowCurrentPositionOnMap", while version 4 and later use
            // "ShowCurrentPosition".
            this.showCurrentPosition = json.getBoolean(if (version < 4) "ShowCurrentPositionOnMap" else "ShowCurrentPosition")
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing Map data. JSON: ${json}", e)
        }
    }

    override fun createView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor
    ): View {
        // The view receives this element itself, so it reads its settings from the fields parsed
        // above.
        return MapFieldView(context, cloudApplication, this, viewModel, container)
    }

    // region Object overrides

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as MapElement

        if (height != other.height) return false
        if (fullScreen != other.fullScreen) return false
        if (showCurrentPosition != other.showCurrentPosition) return false
        // compareTo, unlike ==, treats two NaN values as equal, so two maps that both lack
        // PercentHeight still compare equal.
        if (percentHeight.compareTo(other.percentHeight) != 0) return false
        if (currentLatitude != other.currentLatitude) return false
        if (currentLongitude != other.currentLongitude) return false
        if (displayMember != other.displayMember) return false
        if (items != other.items) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (selectAction != other.selectAction) return false
        if (selectedItem != other.selectedItem) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (currentLatitude?.hashCode() ?: 0)
        result = 31 * result + (currentLongitude?.hashCode() ?: 0)
        result = 31 * result + (displayMember?.hashCode() ?: 0)
        result = 31 * result + height
        result = 31 * result + (if (fullScreen) 1 else 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        // Folds the 64-bit pattern into an int the same way Double.hashCode does. Equal doubles,
        // including NaN, therefore hash alike, consistent with the compareTo check in equals.
        val temp = java.lang.Double.doubleToLongBits(percentHeight)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        result = 31 * result + (if (showCurrentPosition) 1 else 0)
        return result
    }

    // endregion
}
