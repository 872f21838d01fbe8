/*
 * DocumentAction is a LinkAction that additionally records which document type to expect, parsed
 * from an integer "MimeType" index at construction.
 */
package com.prilavik.one.control

import com.prilavik.one.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class DocumentAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : LinkAction(json, version, parent) {

    /**
     * Null when "MimeType" was absent or not an integer.
     */
    private var mimeType: MimeType? = null

    enum class MimeType {
        BasedOnFile,
        Generic,
        PDF,
        Word,
        Powerpoint,
        Excel;

        companion object {
            /**
             * Index 2 gives PDF; an index of 6 or more logs a warning and falls back to
             * BasedOnFile.
             */
            fun fromIndex(index: Int): MimeType {
                return if (index < MimeType.values().size) {
                    MimeType.values()[index]
                } else {
                    AppLog.warn("Unrecognized value for Document.MimeType. Needs to be smaller than " + MimeType.values().size + ". Actual value was: " + index)
                    MimeType.BasedOnFile
                }
            }
        }
    }

    init {
        try {
            // A JSONException from getInt is caught and logged, so construction continues with
            // mimeType left null.
            mimeType = MimeType.fromIndex(json.getInt("MimeType"))
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing DocumentAction data. JSON: " + json.toString(), e)
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as DocumentAction

        if (mimeType != other.mimeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }

}
