/*
 * Builds a card from a server JSON object and keeps a few UI hooks attached to it. The suspend
 * factory `create` first fetches the card's `CardDefinition` through `CardRepository`, then copies
 * scalar fields, parses the dates, the actor and the channel, and feeds each "Data" entry into the
 * definition's view model. After creation, outside code can only change `isHighlighted` and
 * `isDirty`. Changing the highlight refreshes the header of every registered `SummaryCard`. Views
 * and subscribers are held in weak maps, so registering them does not keep them alive. Subscribers
 * run only when `notifySubscribers` is called.
 */
package com.prilavik.one.data

import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils.optString
import com.prilavik.one.utils.StringUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap

class Card private constructor () {
    var id: Int = 0
        private set
    lateinit var appId: String
        private set
    var appVersion: String? = null
        private set
    var categoryApplicationId: Int = 0
        private set
    lateinit var cardDate: Date
        private set
    var cardTypeLabel: String? = null
        private set
    var cardActionLabel: String? = null
        private set
    var isImportant = false
        private set
    var isHighlighted = false
        set(value) {
            // Views are refreshed only on an actual change, so setting the same value again does
            // no UI work.
            if (field != value) {
                field = value
                for (cardView in cardViews) {
                    cardView.updateHeader()
                }
            }
        }

    var isDirty = false

    private enum class CardState {
        Open,
        Dismissed,
        Closed,
        Deleted;

        companion object Companion {
            fun fromValue(value: Int): CardState {
                // The stored integer is the enum ordinal: for example, 2 gives Closed, while 4 or
                // -1 is logged and falls back to Open.
                return if (value < 0 || value >= CardState.values().size) {
                    // TODO: should this be just a warn?
                    AppLog.warn("Tried to parse CardState with unrecognised value: $value")
                    CardState.Open
                } else {
                    CardState.values()[value]
                }
            }
        }
    }

    private lateinit var state: CardState
    private data class Actor(
            val displayName: String?,
            val email: String?,
            val picUrl: String?,
            val oneUserId: Long)
    private var actor: Actor? = null
    private var expires: String? = null
    private var expiryDate: Date? = null
    var channel: Channel? = null
        private set

    lateinit var definition: CardDefinition
        private set

    // Set of all the card views that this card instance has been used for
    private val cardViews = Collections.newSetFromMap(WeakHashMap<SummaryCard, Boolean>())

    // Map of parts that are subscribed to changes to this card instance.
    private val subscribers = WeakHashMap<Any, () -> Unit>()

    // ---------------------
    // Computed properties
    // ---------------------
    // TODO: Reduce the usages that use these accessors and then remove them from the API

    val actorName: String by lazy { actor?.displayName ?: "" }
    /**
     * These lazy values are computed once on first read and never recomputed. With no Actor
     * object, the strings are empty and `actorId` is -1.
     */
    val actorEmail: String by lazy { actor?.email ?: "" }
    val actorPicUrl: String by lazy { actor?.picUrl ?: "" }
    val actorId: Long by lazy { actor?.oneUserId ?: -1L }
    val isTask: Boolean by lazy { definition.cardType == CardDefinition.CardType.Task }
    val isDismissible: Boolean by lazy { definition.dismissable }
    val isOfflineModeSupported: Boolean by lazy { definition.offlineModeSupported }


    /**
     * Returns false if this view is already registered. The view is held weakly, so it drops out
     * once nothing else references it.
     */
    fun addCardView(cardView: SummaryCard): Boolean {
        return cardViews.add(cardView)
    }

    // ----------------------
    // Communications
    // ----------------------

    fun subscribe(hook: Any, callback: () -> Unit) {
        // Each hook has exactly one callback, so subscribing again with the same hook replaces the
        // earlier callback. The hook is a weak key, so the entry disappears once the hook is no
        // longer referenced.
        subscribers[hook] = callback
    }

    fun  notifySubscribers() {
        // `WeakHashMap` iteration order is unspecified, so callbacks must not depend on running in
        // any particular order.
        for (callback in subscribers.values) {
            callback()
        }
    }

    // --------------------------
    // Construction / Factories
    // --------------------------

    private fun populateFields(jsonObject: JSONObject) {
        val definition: CardDefinition = this.definition

        val mutable = definition.viewModel
        // The entry count is read once, and each index is then resolved to a name via `names()`.
        // The second argument to `getField` is passed as true for every entry.
        val length = jsonObject.length()

        var i = 0
        while (i < length) {
            try {
                val fieldName = jsonObject.names().optString(i)
                var field = mutable.getField(fieldName, true)
                definition.applyField(field, jsonObject, fieldName, mutable)
            } catch (e: JSONException) {
                // A `JSONException` for one entry is logged and the loop moves on, so the
                // remaining entries are still applied.
                AppLog.error("Error while trying to parse view model JSON.\nJSON: $jsonObject", e)
            }
            i++
        }

    }

    companion object {
        /**
         * Returns null when the definition lookup throws, when the CardDate is missing or
         * unparseable, or when any step below throws. If no definition exists, the null is logged
         * and returned at the end. `refresh` is passed straight to the repository.
         */
        suspend fun create(json: JSONObject, refresh: Boolean = true): Card? {
            var card: Card? = null
            val appId = json.optString("AppId")
            var definition: CardDefinition? = null
            try {
                // The lookup runs before a card exists, so a failure here returns null without
                // building anything.
                definition = CardRepository.getCardDefinition(appId, refresh)
            } catch (e: Exception) {
                AppLog.error(e.message, e)
                return null
            }
            try {
                if (definition == null) {
                    AppLog.error("Missing Card Definition for app id: " + appId)
                } else {
                    card = Card()
                    card.id = json.optInt("Id")

                    card.appId = appId

                    card.state = CardState.fromValue(json.optInt("State"))
                    card.expires = optString(json, "Expires")
                    // Fields from "Data" are applied to the definition returned by `asMutable` and
                    // to its view model, not to the definition passed in.
                    card.definition = definition.asMutable()

                    card.appVersion = optString(json, "AppVersion")
                    card.categoryApplicationId = json.optInt("categoryApplicationId")

                    // `getString` throws if CardDate is absent, and the outer catch then returns
                    // null. A present but unparseable value is logged and also returns null.
                    val date = StringUtils.parseDate(json.getString("CardDate"))
                    if (date != null) {
                        card.cardDate = date
                    } else {
                        AppLog.error("Card data did not contain a valid CardDate. Value was: "
                                + json.getString("CardDate"))
                        return null
                    }

                    val expiresText = optString(json, "Expires")
                    // Without Expires, `expiryDate` is null. `expires` keeps the raw text
                    // alongside the parsed date.
                    card.expiryDate = if (expiresText != null) StringUtils.parseDate(expiresText) else null

                    val title = optString(json, "Title")
                    if (title != null) {
                        // A title is stored as a meta value on the view model rather than in a
                        // field of its own.
                        card.definition.viewModel.setMetaValue("title", title)
                    }

                    card.cardTypeLabel = optString(json, "CardTypeLabel")

                    card.cardActionLabel = optString(json, "CardActionLabel")
                    val importantText = optString(json, "Important")
                    // Important arrives as text: "true" in any letter case gives true, while
                    // anything else or absence gives false.
                    card.isImportant = importantText != null && importantText.toBoolean()

                    val actorJson = json.optJSONObject("Actor")
                    card.actor = if (actorJson != null)  Actor(optString(actorJson, "DisplayName"), optString(actorJson, "Email"),
                            optString(actorJson, "PicUrl"), actorJson.optLong("OneUserId")) else null
                    val dataJson = json.optJSONObject("Data")
                    if (dataJson != null) {
                        // This must come after `card.definition` is set, because `populateFields`
                        // reads it.
                        card.populateFields(dataJson)
                    }
                    card.isDirty = json.optBoolean("IsDirty", false)




                    val channelJson = json.optJSONObject("Channel")

                    if (channelJson != null) {
                        // A Channel object must carry both Id and Name. If either is missing,
                        // `getLong` or `getString` throws and the whole card is discarded.
                        val channelId = channelJson.getLong("Id")
                        val channelName = channelJson.getString("Name")
                        card.channel = Channel(channelId, channelName)
                    }
                }
            } catch (e: Exception) {
                AppLog.error(e.message, e)
                return null
            }

            return card
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality covers the parsed data fields, including `isDirty`, but not `isHighlighted`,
        // registered views or subscribers.
        if (other == null || javaClass != other.javaClass) return false

        val card = other as Card?

        return id == card!!.id &&
                categoryApplicationId == card.categoryApplicationId &&
                isImportant == card.isImportant &&
                isDirty == card.isDirty &&
                state == card.state &&
                appId == card.appId &&
                appVersion == card.appVersion &&
                cardDate == card.cardDate &&
                cardTypeLabel == card.cardTypeLabel &&
                cardActionLabel == card.cardActionLabel &&
                actor == card.actor &&
                definition == card.definition &&
                expires == card.expires &&
                expiryDate == card.expiryDate &&
                channel == card.channel

    }

    override fun hashCode(): Int {
        // Hashes the same fields that `equals` compares, with the usual multiply-by-31 step, so
        // equal cards hash equally. Because `isDirty` is included, the hash changes when that flag
        // is set.
        var result = id
        result = 31 * result + categoryApplicationId
        result = 31 * result + (if (isImportant) 1 else 0)
        result = 31 * result + (if (isDirty) 1 else 0)
        result = 31 * result + appId.hashCode()
        result = 31 * result + definition.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + cardDate.hashCode()
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (cardTypeLabel?.hashCode() ?: 0)
        result = 31 * result + (cardActionLabel?.hashCode() ?: 0)
        result = 31 * result + (actor?.hashCode() ?: 0)
        result = 31 * result + (expires?.hashCode() ?: 0)
        result = 31 * result + (expiryDate?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)

        return result
    }

}
