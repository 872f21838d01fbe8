/*
 * DataSourceAction is the abstract base for elements shown as a OneControlView, adding an optional
 * DataSource name read from JSON.
 */
package com.prilavik.one.control

import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.OneControlView
import org.json.JSONObject

abstract class DataSourceAction<T : OneControlView<*>>(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<T>(json, version, parent) {
    val dataSource = JsonUtils.optString(json, "DataSource")

    /**
     * Since the runtime classes must match, two subclass instances are equal only when they share
     * a subclass, the superclass fields and the data source.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as DataSourceAction<*>

        if (dataSource != other.dataSource) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (this.dataSource?.hashCode() ?: 0)
        return result
    }
}
