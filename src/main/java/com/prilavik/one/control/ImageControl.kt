/*
 * Parses one image element from JSON in one of two layouts chosen by version: below 4 the type,
 * storage flag and URL sit in a nested Image object under legacy key names, otherwise they sit
 * flat on the element. The parsed values feed ImageControlView, and resolveUrl passes the stored
 * URL and proxy flag to ImageUtils for a given view model. A JSONException during parsing is
 * logged, keeps whatever fields were assigned before it, and leaves valid false.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.ImageControlView
import org.json.JSONException
import org.json.JSONObject

open class ImageControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {
    /**
     * Read from JSON only for version 4 and later; otherwise it stays 0.
     */
    var estimatedHeight = 0
        private set
    var estimatedWidth = 0
        private set
    var imageType = 0
        private set
    private var storeOnDevice = false
    private var url: String? = null
    private var proxied = false
    var alignment: ImageAlignment? = null
        private set
    var preset: ImagePreset? = null
        private set
    var tappable: String? = null
        private set
    /** Whether image control is considered _valid_ - either with ImageType or Url */
    var valid: Boolean = false
        private set

    /**
     * JSON indexes map by declaration order, 0 Left, 1 Center, 2 Right, 3 FullWidth; 4 or more
     * logs a warning and gives Center.
     */
    enum class ImageAlignment {
        Left,
        Center,
        Right,
        FullWidth;

        companion object {
            fun fromIndex(index: Int): ImageAlignment =
                if (index < entries.size) {
                    entries[index]
                } else {
                    AppLog.warn(
                        "Unrecognized value for Image.Alignment. " +
                            "Needs to be smaller than ${entries.size}. " +
                            "Actual value was: $index"
                    )
                    Center
                }
        }
    }

    /**
     * JSON indexes map by declaration order from 0 None to 3 ProfilePicture; 4 or more logs a
     * warning and gives None.
     */
    enum class ImagePreset {
        None,
        FullWidth,
        Icon,
        ProfilePicture;

        companion object {
            fun fromIndex(index: Int): ImagePreset =
                if (index < entries.size) {
                    entries[index]
                } else {
                    AppLog.warn(
                        "Unrecognized value for Image.ImagePreset. " +
                            "Needs to be smaller than ${entries.size}. " +
                            "Actual value was: $index"
                    )
                    None
                }
        }
    }

    init {
        try {
            val isFormattedField = version < 4
            val param = if (isFormattedField) {
                /**
                 * Formatted field API has nested image controls in [Image]
                 */
                json.optJSONObject("Image")
            } else {
                null
            }
            if (!isFormattedField) {
                estimatedHeight = json.optInt("EstimatedHeight", 0)
                estimatedWidth = json.optInt("EstimatedWidth", 0)
            }
            // If the nested legacy Image object is absent, the legacy keys are read from the
            // element itself instead.
            val imageJson = param ?: json
            // getInt and getBoolean throw JSONException on a missing key, so a missing type,
            // StoreOnDevice or proxy flag aborts the remaining assignments, including valid.
            imageType = imageJson.getInt(if (isFormattedField) "Image" else "ImageType")
            storeOnDevice = imageJson.getBoolean("StoreOnDevice")
            url = JsonUtils.getString(imageJson, "Url")
            // The proxy flag always comes from the outer element, even in the legacy layout where
            // the other image fields are nested.
            proxied = when (isFormattedField) {
                true -> json.getBoolean("Proxied")
                false -> json.getBoolean("IsProxied")
            }
            // A missing key defaults to Center in the legacy layout and to Left in the current
            // one.
            alignment = ImageAlignment.fromIndex(
                when (isFormattedField) {
                    true -> json.optInt("ImageAlign", 1) // Center is default
                    false -> json.optInt("Alignment", 0) // Left is default
                }
            )
            preset = ImagePreset.fromIndex(json.optInt("ImagePreset", 0))
            tappable = JsonUtils.getString(json, "IsTappable")

            // Assigned last, so it stays false after any earlier parse error; type 0 with a blank
            // Url is invalid, while type 2 with no Url is valid.
            valid = !(imageType == 0 && url.isNullOrBlank())
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing Image data. JSON: $json", e)
        }
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View = buildView(context, cloudApplication, viewModel, container, actionsContext)

    fun buildView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): ImageControlView =
        ImageControlView(
            context,
            cloudApplication,
            this,
            viewModel
        )

    /**
     * If the image has either Alignment or Presets set to FullWidth, we consider it full width.
     */
    fun isFullWidth(): Boolean = alignment == ImageAlignment.FullWidth || preset == ImagePreset.FullWidth

    /**
     * Only positive type values count here.
     */
    fun hasImageType(): Boolean = imageType > 0
    /**
     * Forwards the raw URL, the proxy flag and the view model to ImageUtils.resolveChartUrl and
     * returns its result.
     */
    fun resolveUrl(viewModel: ViewModel): String =
        ImageUtils.resolveChartUrl(
            input = url,
            viewModel = viewModel,
            isProxied = proxied
        )

    /**
     * Compares size, type, proxy and storage flags, alignment, preset and URL on top of the
     * parent's equality; tappable and valid are not compared, and hashCode mixes the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ImageControl

        if (estimatedHeight != other.estimatedHeight) return false
        if (estimatedWidth != other.estimatedWidth) return false
        if (imageType != other.imageType) return false
        if (proxied != other.proxied) return false
        if (storeOnDevice != other.storeOnDevice) return false
        if (alignment != other.alignment) return false
        if (preset != other.preset) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + estimatedHeight
        result = 31 * result + estimatedWidth
        result = 31 * result + imageType
        result = 31 * result + (if (proxied) 1 else 0)
        result = 31 * result + (if (storeOnDevice) 1 else 0)
        result = 31 * result + (alignment?.hashCode() ?: 0)
        result = 31 * result + (preset?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }
}
