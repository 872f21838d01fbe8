package com.prilavik.one.data

import com.prilavik.one.control.ActionControl
import com.prilavik.one.utils.AppLog
import org.json.JSONObject

/**
 * Definition for Card Page
 */
class CardDefinition private constructor(obj: JSONObject, externalId: String?) : AppDefinition(obj, externalId), Cloneable {

    companion object {
        /**
         * Parses the JSON file which describes the app.
         *
         * This class also verifies whether the objects it describes are valid
         * (fill in required fields). If the app could not be parsed it returns null.
         * @param json The JSON object with the card definition.
         * @param externalId
         * @return A single card definition, or null if no card is described by the JSON file.
         */
        fun parse(json: JSONObject, externalId: String? = null): CardDefinition? {
            val card = CardDefinition(json, externalId)
            // Cards always start on "SummaryScreen" and pass isCard so older engines read the
            // singular view model key.
            return AppDefinition.load(card, json, "SummaryScreen", true)
        }
    }

    override var viewModel: AppViewModel
        get() {
            // Only logs a warning; the shared model is still returned.
            if (!mutable) AppLog.warn("You are retrieving the View Model of a card definition, which isn't mutable yet. This may lead to data changes being propagated to every card which shares this definition!")
            return super.viewModel
        }
        protected set(value) {
            super.viewModel = value
        }

    /**
     * Ensure that a new instance of the view model is created when cloning the card definition.
     * Otherwise the view models will be shared between the card definition and the cloned card definition
     */
    public override fun clone(): Any {
        val clonedCardDefinition = super.clone() as CardDefinition
        // super.viewModel avoids the warning raised by this class's getter.
        val clonedViewModel = super.viewModel.clone() as AppViewModel
        clonedViewModel.setApp(clonedCardDefinition)
        clonedCardDefinition.viewModel = clonedViewModel
        return clonedCardDefinition
    }

    enum class CardType {
        Task, General;

        companion object {
            fun parse(i: Int): CardType {
                // Maps an ordinal to a type, so 0 is Task and 1 is General. Values of 2 or more
                // fall back to General; a negative value throws.
                if (i < CardType.values().size) return CardType.values()[i]

                AppLog.warn("Unrecognized value for CardType. Needs to be smaller than " + CardType.values().size + ". Actual value was: " + i)
                return General
            }
        }
    }

    val cardType: CardType = CardType.parse(obj.optInt("CardType", CardType.General.ordinal))
    val dismissable: Boolean = obj.optBoolean("IsDismissable", true)
    val offlineModeSupported: Boolean = obj.optBoolean("IsOfflineModeSupported", false)
    /**
     * Lazy, because screens is set in the superclass constructor and may be read after this
     * class's initializers.
     */
    private val detailsScreen: AppScreen? by lazy { screens["DetailScreen"] }
    private val summaryScreen: AppScreen? by lazy { screens["SummaryScreen"] }
    val cardHeader: CardHeader? = parseCardHeader(obj)
    /**
     * Starts false so shared definitions warn on view model access; only asMutable copies set it.
     */
    private var mutable = false

    /**
     * Parse the header section of the Card header JSON Object
     *
     * @param jsonObject The JSON object with the card definition.
     * @return the parsed card header, or null if the JSON object has none
     */
    private fun parseCardHeader(jsonObject: JSONObject): CardHeader? {
        val cardHeaderObject = jsonObject.optJSONObject("CardHeader")
        cardHeaderObject?.let {
            val cardTypeLabel = it.optJSONObject("CardTypeLabel")
            val cardActionLabel = it.optJSONObject("CardActionLabel")

            // A label without "Text" stays null.
            return CardHeader(cardTypeLabel?.optString("Text", null), cardActionLabel?.optString("Text", null))
        }

        return null
    }

    /**
     * Get a mutable copy of the card definition so that the app might be started.
     */
    fun asMutable(): CardDefinition {
        val clone = clone() as CardDefinition
        clone.mutable = true
        return clone
    }

    fun hasDetailScreen(): Boolean {
        return detailsScreen != null
    }

    fun getDetailModel(): ActionControl<*>? {
        return detailsScreen?.headerContextAction as ActionControl<*>?
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false
        if(!super.equals(other)) return false

        other as CardDefinition

        if (dismissable != other.dismissable) return false
        if (offlineModeSupported != other.offlineModeSupported) return false
        if (mutable != other.mutable) return false
        if (cardType != other.cardType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cardType.hashCode()
        result = 31 * result + dismissable.hashCode()
        result = 31 * result + offlineModeSupported.hashCode()
        result = 31 * result + mutable.hashCode()
        return result
    }

}
