/*
 * PlainAction is an ImageControl that adds no fields or behavior.
 */
package com.prilavik.one.control

import org.json.JSONObject

class PlainAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ImageControl(json, version, parent)
