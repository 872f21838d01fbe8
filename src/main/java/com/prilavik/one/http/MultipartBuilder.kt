/*
 * Assembles a multipart/form-data request body from field and file parts by delegating to OkHttp's
 * multipart builder. Callers chain addPart calls and then call build. After build, further parts
 * are refused with a logged error rather than an exception. A part that is neither a FieldPart nor
 * a FilePart adds nothing.
 */
package com.prilavik.one.http

import com.prilavik.one.utils.AppLog

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class MultipartBuilder (boundary: String? = null) {
    /**
     * A null boundary lets OkHttp generate one. Either way, the body type is form data.
     */
    private val multipartBuilder = (if (boundary == null) MultipartBody.Builder() else MultipartBody.Builder(boundary)).setType(MultipartBody.FORM)
    private var processed = false

    fun addPart(part: Part) : MultipartBuilder {
        if (processed) {
            AppLog.error("Tried to add part to MultipartContent, after it has been processed.")
            return this
        }
        when (part) {
            is FieldPart -> {
                multipartBuilder.addFormDataPart(part.name, part.value)
            }
            is FilePart -> {
                // The MIME string becomes the part's content type, and the filename goes into its
                // Content-Disposition header.
                multipartBuilder.addFormDataPart(part.name, part.filename, RequestBody.create(MediaType.parse(part.mimeType), part.data))
            }
        }
        return this
    }

    fun build(): MultipartBody {
        // The flag is set before building, so any part added after this point is rejected.
        processed = true
        return multipartBuilder.build()
    }

    interface Part

    class FieldPart(val name: String, val value: String) : Part
    class FilePart(val name: String, val filename: String, val data: ByteArray, val mimeType: String) : Part
}
