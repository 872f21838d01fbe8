/*
 * Builds a search bar section from up to three optional child objects, "Image", "SearchField" and
 * "Footer", each created by ControlFactory with this bar as its parent. Equality and hashing add
 * the three children to the parent's checks.
 */
package com.prilavik.one.control

import org.json.JSONObject

class SearchBarElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : SectionControl(json, version, parent) {
    // region Local Properties
    val image: ImageControl?
    val searchField: SearchControl?
    var footer: LayoutContainer.FooterContainer?
        private set
    // endregion
    // region Initialization
    init {
        // A missing key leaves the child null. A factory result of another type makes the cast
        // throw a ClassCastException, which is not caught here.
        this.image = json.optJSONObject("Image")?.let { con ->
            ControlFactory.tryCreate(con, version, this, "Image") as ImageControl
        }
        // Unlike the image and footer, no extra type argument is passed to the factory for the
        // search field.
        this.searchField = json.optJSONObject("SearchField")?.let { con ->
            ControlFactory.tryCreate(con, version, this) as SearchControl
        }
        // footer can be reassigned only inside this class.
        this.footer = json.optJSONObject("Footer")?.let { con ->
            ControlFactory.tryCreate(con, version, this, "FooterControl") as LayoutContainer.FooterContainer
        }
    }
    // endregion
    // region Equals
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as SearchBarElement
                this.image == other.image &&
                this.searchField == other.searchField &&
                this.footer == other.footer
            }
        }
    }

    /**
     * Null children add 0, so a bar with no image and one with a null image hash the same.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (searchField?.hashCode() ?: 0)
        result = 31 * result + (footer?.hashCode() ?: 0)
        return result
    }
    // endregion
}
