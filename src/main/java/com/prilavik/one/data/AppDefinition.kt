package com.prilavik.one.data

import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.messages.ErrorMessage
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * Parses the JSON file which describes the app.
 *
 * This class also verifies whether the objects it describes are valid
 * (fill in required fields). If the app could not be parsed it returns null.
 */
open class AppDefinition protected constructor(json: JSONObject, externalId:String?) {
    companion object {

        /**
         * Create an AppDefinition from JSON file.
         * @param json The JSON object with the app definition.
         * @return a parsed AppDefinition, or null if there was a problem parsing the file.
         */
        fun create(json: JSONObject, externalId: String?): AppDefinition? {
            val app = AppDefinition(json, externalId)
            return load(app, json)
        }

        /**
         * Load an AppDefinition of any type from a JSON file.
         * @param app The AppDefinition instance to be initialized.
         * @param json The JSON object with the app definition.
         * @param initialScreenName the name of the initial screen. Leave null to use the value in the JSON file.
         * @return the initialized AppDefinition, or null if there was a problem parsing the file.
         */
        fun <T : AppDefinition> load(app: T, json: JSONObject, initialScreenName: String? = null, isCard: Boolean = false): T? {
            // app screens are generated in app constructor.
            val initialScreen = app.screens[initialScreenName ?: JsonUtils.getString(json, "InitialScreen", "")]
            if (initialScreen == null) {
                AppLog.error("Initial screen could not be found.\nJSON: $json")
                return null
            }
            app.initialScreen = initialScreen

            // Cards below engine version 4 keep their view models under "ViewModel"; everything
            // else reads "ViewModels". getJSONArray throws if the chosen key is absent.
            val viewModelField = if(isCard && app.engineVersion < 4) "ViewModel" else "ViewModels"
            val viewModelJson = json.getJSONArray(viewModelField)
            // The factory is looked up by app id, so definitions sharing an id may share one
            // factory.
            val viewModelFactory = ViewModel.ViewModelFactory.getOrCreate(app.id, viewModelJson)
            val viewModel = viewModelFactory.createInstance(initialScreen.viewModelName, app)
            if (viewModel == null) {
                AppLog.error("Could not create view model from JSON.\nJSON: $json")
                return null
            }
            // The view model is assigned before the factory; both lateinit properties must be set
            // before equals or hashCode are called.
            app.viewModel = viewModel
            app.viewModelFactory = viewModelFactory

            return app
        }
    }

    val name: String
    private val version: String
    val engineVersion:Int
    lateinit var initialScreen: AppScreen
        private set
    val id: String
    val refreshCardStreamOnExit: Boolean

    open lateinit var viewModel: AppViewModel
        protected set
    lateinit var viewModelFactory: ViewModel.ViewModelFactory
        private set

    protected val screens: Map<String, AppScreen>

    init {
        this.name = JsonUtils.getString(json, "Name", "")
        this.version = JsonUtils.getString(json, "Version", "")
        // EngineVersion is read as a string and parsed, so a non-integer value such as "4.1"
        // throws NumberFormatException from the constructor.
        this.engineVersion = JsonUtils.getString(json, "EngineVersion", 0.toString()).toInt()
        // A non-null externalId always overrides the "Id" in the JSON.
        this.id = externalId ?: JsonUtils.getString(json, "Id", "")
        this.refreshCardStreamOnExit = json.optBoolean("RefreshCardStreamOnExit")

        // Screens.
        val screensData = json.getJSONArray("Screens")
        // Screens are parsed in the constructor because load looks up the initial screen right
        // after construction.
        this.screens = parseScreens(screensData)
    }

    /**
     * Get screen.
     *
     * @param screenName the name of the screen.
     * @return the AppScreen associated to the [screenName] of the screen. Returns null if not found.
     */
    fun getScreen(screenName: String): AppScreen? {
        return screens[screenName]
    }

    /**
     * Spread the results from the JSON result onto the app's fields.
     * @param jsonResponse The JSON result of the previous method call containing the new values for the view model.
     */
    fun applyMethodResults(jsonResponse: JSONObject?, message: MethodCallRequest): Boolean {
        try {
            if (jsonResponse == null) return false

            val paramsData = jsonResponse.optJSONObject("MethodParams")

            if (paramsData != null) {
                // Every Out, Ref or Return parameter of the request takes the response value of
                // its name.
                for (param in message.params) {
                    val direction = param.direction
                    when (direction) {
                        ParamDirection.Out, ParamDirection.Ref, ParamDirection.Return -> {
                            // A parameter without a name is skipped, since its value cannot be
                            // looked up in the response.
                            val parameterName = param.name ?: continue
                            val fieldName = param.mapping ?: parameterName

                            if (paramsData.has(parameterName)) {
                                // The response is read by parameterName but written to fieldName,
                                // letting a parameter target a differently named field.
                                this.applyFieldValue(viewModel.getField(fieldName, true), paramsData, parameterName, viewModel)
                            }
                        }
                        ParamDirection.In -> {}
                    }
                }
            }

            return true
        } catch (e: Exception) {
            AppLog.error(e.message,e)
            MessageQueue.showError(ErrorMessage(e.message
                    ?: "Action not successful, issues in Application Log."))
            return false
        }
    }

    /**
     * Applies the value stored under [keyName] in [json] to the field.
     */
    fun applyField(field: AppDataField?, json: JSONObject, keyName: String, viewModel: AppViewModel) {
        this.applyFieldValue(field,json,keyName,viewModel)
    }

    private fun applyFieldValue(field: AppDataField?, json: JSONObject, keyName: String, viewModel: AppViewModel) {
        // A missing field is created on the view model under the JSON key name.
        val dataField = field?:viewModel.createField(keyName)
        // Non-nullable fields hold a single value; nullable fields are treated as arrays.
        if(!dataField.isNullable){
            // A missing key clears the field rather than leaving its old value.
            if (json.opt(keyName) == null) {
                dataField.value = null
                return
            }
            dataField.value =  when (dataField.dataType) {
                // The string is encoded and decoded as UTF-8, so for example "é" comes back
                // unchanged.
                FieldType.Text, FieldType.Email, FieldType.Phone, FieldType.Password -> String(JsonUtils.getString(json, keyName, "").toByteArray(Charsets.UTF_8), Charset.forName("UTF-8"))
                FieldType.Int -> json.optInt(keyName)
                FieldType.Long -> json.optLong(keyName, 0)
                FieldType.Decimal -> JsonUtils.getString(json, keyName, "0").toBigDecimal()
                FieldType.Double -> json.optDouble(keyName, 0.0)
                FieldType.DateTime, FieldType.Byte -> JsonUtils.getValue(json, keyName)
                FieldType.Boolean -> json.optBoolean(keyName)
                FieldType.BandAid -> json.opt(keyName)
                FieldType.Custom -> {
                    val obj = json.optJSONObject(keyName)
                    if (obj != null) {
                        val model = parseModel(obj, viewModel, dataField.typeName)
                        // If no child model can be created, the raw object is wrapped in a
                        // JsonViewModel.
                        model ?: JsonViewModel(dataField.typeName, this, obj)
                    }else null
                }
                else -> {
                    null
                }
            }

            return
        }

        // A non-array or missing value leaves the field unchanged.
        val array = json.optJSONArray(keyName) ?: return
        val value = when (dataField.dataType) {
            FieldType.Text, FieldType.Email, FieldType.Phone,  FieldType.Password -> array.toUtf8StringList()
            FieldType.Int ->  array.toIntList()
            FieldType.Boolean -> array.toBooleanList()
            FieldType.Long -> array.toLongList()
            // Decimal reads each element as a string and parses it.
            FieldType.Decimal -> (0 until array.length()).map { array.optString(it, "0").toBigDecimal() }
            FieldType.Double -> array.toDoubleList()
            FieldType.DateTime -> array.toStringList()
            FieldType.Byte -> {
                // The Byte branch only logs, so the field is set to the Unit result of the log
                // call.
                AppLog.error("Array of Byte Arrays not supported.")
            }
            FieldType.Custom -> {
                parseModelList(array, viewModel, dataField.typeName)
            }
            else -> null
        }
        dataField.value = value
    }

    private fun parseModel(obj: JSONObject?, viewModel: AppViewModel, typeName: String): AppViewModel? {
        try {
            // An object with no keys yields null, so the caller falls back to JsonViewModel.
            if (obj == null || obj.names() == null) return null
            val model = viewModel.createChild(typeName)
            model?:return null

            for (fieldName in obj.keys()){
                // Each key is applied recursively, so nested custom types are parsed to any depth.
                val field = model.getField(fieldName,true)
                applyFieldValue(field,obj,fieldName,model)
            }
            return model
        }catch (e:Exception){
            AppLog.error(e.message, e)
        }
        return null
    }

    private fun parseModelList(array: JSONArray, viewModel: AppViewModel, typeName: String): List<Any?> {
        // With type name of Object nothing needs to be generated, just proceed with the raw values
        val list = mutableListOf<Any?>()
        val arrayLen = array.length()
        for (i in 0 until arrayLen) {
            // For the "object" type, compared case-insensitively, elements are kept raw and nested
            // arrays become plain lists.
            if (typeName.equals("object", true)){
                val arr = array.optJSONArray(i)
                if(arr != null)
                    list.add(arr.toObjectList())
                else
                    list.add(array.opt(i))
            }else{
                val jsonObj = array.optJSONObject(i)
                if (jsonObj != null) {
                    list.add(
                            parseModel(jsonObj, viewModel,typeName)
                                    ?: JsonViewModel(typeName, this, jsonObj)
                    )
                }
                else{
                    // Elements that are neither objects nor arrays are dropped, so the list may be
                    // shorter than the array.
                    val arr = array.optJSONArray(i)
                    if(arr != null)
                        list.add(arr)
                }
            }
        }
        return list
    }
    private fun JSONArray.toObjectList(): List<Any?> {
        val list = mutableListOf<Any?>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(opt(i))
        }
        return list
    }

    private fun JSONArray.toStringList(): List<String> {
        val list = mutableListOf<String>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(optString(i))
        }
        return list
    }

    private fun JSONArray.toDoubleList(): List<Double> {
        val list = mutableListOf<Double>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(optDouble(i,0.0))
        }
        return list
    }

    private fun JSONArray.toLongList(): List<Long> {
        val list = mutableListOf<Long>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(optLong(i,0))
        }
        return list
    }

    private fun JSONArray.toBooleanList(): List<Boolean> {
        val list = mutableListOf<Boolean>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(optBoolean(i))
        }
        return list
    }

    private fun JSONArray.toIntList(): List<Int> {
        val list = mutableListOf<Int>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(optInt(i))
        }
        return list
    }
    /**
     * Converts the entries of the array to strings, re-decoded as UTF-8.
     */
    private fun JSONArray.toUtf8StringList(): List<String> {
        val list = mutableListOf<String>()
        val arrayLen = length()
        for (i in 0 until arrayLen) {
            list.add(String(optString(i,"").toByteArray(Charsets.UTF_8), Charset.forName("UTF-8")))
        }
        return list
    }

    private fun parseScreens(screensData: JSONArray): Map<String, AppScreen> {
        val screens = LinkedHashMap<String, AppScreen>()
        for (i in 0 until screensData.length()) {
            try {
                val screenData = screensData.getJSONObject(i)
                // Screens that fail to parse are skipped, so one bad screen does not fail the
                // whole app.
                val screen = AppScreen.parseAppScreen(screenData, engineVersion) ?: continue
                // Later screens with the same name replace earlier ones; insertion order is kept.
                screens[screen.name] = screen
            } catch (e: JSONException) {
                AppLog.error("Unable to parse app screen.", e)
            }

        }
        return screens
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as AppDefinition

        if (engineVersion != other.engineVersion) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (version != other.version) return false
        if (initialScreen != other.initialScreen) return false
        if (screens != other.screens) return false
        if (viewModelFactory != other.viewModelFactory) return false
        if (viewModel != other.viewModel) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + initialScreen.hashCode()
        result = 31 * result + engineVersion
        result = 31 * result + screens.hashCode()
        result = 31 * result + viewModel.hashCode()
        result = 31 * result + viewModelFactory.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }
}
