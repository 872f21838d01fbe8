/*
 * Checks the parsing layer against the backend-data.json resource. ControlFactory must map each
 * type name in types to its class. The ModelDemo micro-app must parse into named screens whose
 * controls, walked recursively, cover the factory's classes. Every card definition must parse and
 * start at SummaryScreen. The remaining tests exercise the parsed view model: typed fields,
 * binding resolution, parameters loaded from a method, and results written back by name.
 */
package com.prilavik.one.data

import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.AlertAction
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.ControlAction
import com.prilavik.one.control.ControlFactory
import com.prilavik.one.control.DropdownControl
import com.prilavik.one.control.FormattedData
import com.prilavik.one.control.LayoutContainer
import com.prilavik.one.control.LayoutRow
import com.prilavik.one.control.LayoutRowControl
import com.prilavik.one.control.ListElement
import com.prilavik.one.control.ListItemControl
import com.prilavik.one.control.MultiAction
import com.prilavik.one.control.NamedAction
import com.prilavik.one.control.NavigateAction
import com.prilavik.one.control.SearchBarElement
import com.prilavik.one.control.SearchControl
import com.prilavik.one.control.SectionControl
import com.prilavik.one.control.TextAction
import com.prilavik.one.control.ValueItemElement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The micro-app and card definitions of the company-server stand-in parse into screens, view models
 * and controls.
 */
@RunWith(RobolectricTestRunner::class)
class ModelDefinitionTest {

    /** Every type name the factory knows, with the class it builds. */
    private val types = mapOf(
        "V4Action" to "TextAction", "Invoke" to "NamedAction", "Alert" to "AlertAction", "Message" to "MessageAction",
        "Navigate" to "NavigateAction", "GoBack" to "ControlAction", "GoToDetail" to "TextControl",
        "MultiAction" to "MultiAction", "SetData" to "SetDataAction", "Share" to "PlainControl", "Link" to "LinkAction",
        "Document" to "DocumentAction", "Email" to "EmailAction", "Phone" to "PhoneControl", "OpenApp" to "OpenAppAction",
        "OpenCard" to "OpenCardAction", "OpenChat" to "OpenChatAction", "Label" to "LabelControl", "Image" to "ImageControl",
        "Chart" to "PlainAction", "TextBox" to "TextBoxElement", "Switch" to "ValueItemElement", "DateTime" to "DateTimeAction",
        "Dropdown" to "DropdownControl", "PhotoSelect" to "PhotoSelectControl", "List" to "ListElement",
        "ActionList" to "ListItemControl", "Web" to "WebElement", "Video" to "VideoElement", "Audio" to "AudioAction",
        "Map" to "MapElement", "FormattedData" to "FormattedData", "CardTitle" to "TitleCard", "Section" to "SectionControl",
        "Tab" to "SearchBarElement", "Search" to "SearchControl", "LayoutControl" to "LayoutContainer",
        "LayoutRowControl" to "LayoutRowControl", "LayoutCellControl" to "LayoutRow", "FooterControl" to "FooterContainer",
        "FooterRowControl" to "FooterRow", "FooterCellControl" to "Footer"
    )

    /**
     * Reads the whole resource on every call, so each caller gets a freshly parsed object. The !!
     * fails at once if the resource is not on the test class path.
     */
    private fun data() = JSONObject(javaClass.getResourceAsStream("/com/prilavik/one/backend/backend-data.json")!!.bufferedReader().readText())

    private fun demoApp(): AppDefinition {
        val apps = data().getJSONArray("Apps")
        // first throws if no app has Id ModelDemo, and the !! below fails if create returns null.
        val json = (0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("Id") == "ModelDemo" }
        return AppDefinition.create(json, null)!!
    }

    /** The element and every control it holds. */
    private fun tree(element: ComponentElement<*>?): List<ComponentElement<*>> {
        // Null is allowed as a child slot, and the recursion stops on it here.
        if (element == null) return emptyList()
        val inner = mutableListOf<ComponentElement<*>?>()
        // Two separate when blocks and a separate if are used, so an element matching a branch in
        // more than one collects children from each. Inside one when, only the first matching
        // branch runs.
        when (element) {
            is SearchBarElement -> inner += listOf(element.image, element.searchField, element.footer)
            is SearchControl -> inner += element.action
            is DropdownControl -> inner += element.action
            is ValueItemElement -> inner += element.selectAction
            is MultiAction -> inner += element.actions
            is FormattedData -> inner += element.images.orEmpty()
            is TextAction -> inner += element.image
        }
        when (element) {
            is SectionControl -> inner += element.children.orEmpty()
            is LayoutContainer -> inner += element.rows
            is LayoutRowControl -> inner += element.cells
            is LayoutRow -> inner += element.cells
            is ListElement -> inner += element.items
        }
        if (element is ListItemControl) inner += listOf(element.selectAction, element.removeAction)
        // Depth first, each element before everything under it; a control reached along two paths
        // is listed twice.
        return listOf(element) + inner.flatMap { tree(it) }
    }

    /**
     * For each named screen, collects the search field, header context action, app bar, initial
     * and refresh actions, content and content actions, then expands each through tree. getScreen
     * must find every name, or the !! throws.
     */
    private fun AppDefinition.controls(vararg screens: String) = screens.flatMap { name ->
        val screen = getScreen(name)!!
        listOf<ComponentElement<*>?>(screen.appContent.searchField, screen.headerContextAction, screen.appBar, screen.initialAction, screen.refreshAction)
            .plus(screen.appContent.content)
            .plus(screen.appContent.actions.orEmpty())
            .flatMap { tree(it) }
    }

    @Test
    fun factoryBuildsEveryTypeFromTypeOrTypeInfo() {
        for ((type, expected) in types) {
            val json = JSONObject().put("Type", type).put("Id", type).put("Validate", false)
            // The type name is the assertion's message, so a failure says which type built the
            // wrong class.
            assertEquals(type, expected, ControlFactory.create(json, 7)!!.javaClass.simpleName)
        }
        // An object with TypeInfo and no Type still builds a control.
        val old = ControlFactory.create(JSONObject().put("TypeInfo", "Label").put("Text", "old"), 3)
        assertEquals("LabelControl", old!!.javaClass.simpleName)
        // A type name given by the caller is used instead of the JSON's.
        assertEquals("ImageControl", ControlFactory.create(JSONObject().put("Type", "Label"), 7, "Image")!!.javaClass.simpleName)
        // create gives null for an unknown type, while tryCreate throws JSONException for the same
        // input.
        assertNull(ControlFactory.create(JSONObject().put("Type", "Unknown"), 7))
        try {
            ControlFactory.tryCreate(JSONObject().put("Type", "Unknown"), 7)
            // Reached only if tryCreate returned normally. AssertionError is not a JSONException,
            // so the catch below does not swallow it.
            throw AssertionError("tryCreate accepted an unknown type")
        } catch (expectedError: JSONException) {
        }
    }

    @Test
    fun microAppDefinitionParsesIntoScreensAndEveryControlType() {
        val app = demoApp()
        assertEquals("ModelDemo", app.id)
        assertEquals(7, app.engineVersion)
        assertEquals("Main", app.initialScreen.name)
        assertEquals("Order", app.viewModel.name)
        assertNotNull(app.getScreen("Details"))

        // Class names of every control found on the three screens, with duplicates merged.
        val found = app.controls("Main", "Details", "Tabs").map { it.javaClass.simpleName }.toSet()
        // Every class the factory builds must occur on these screens, except TextAction, which is
        // removed from the expected set.
        val missing = types.values.toSet() - "TextAction" - found
        assertTrue("Types not in the demo app: $missing", missing.isEmpty())

        val main = app.getScreen("Main")!!
        assertTrue(main.hasInitialAction)
        assertEquals("Order", main.headerTitle)
        // The first app-bar row on Main holds two cells.
        assertEquals(2, main.appBar!!.rows[0].cells.size)
        // Section texts must come back in the order the definition gives them.
        assertEquals(listOf("First", "Second"), app.getScreen("Tabs")!!.appContent.sections!!.map { it.text })
        // The AppBar buttons become a footer of one row.
        assertEquals("ControlAction", app.getScreen("Details")!!.appBar!!.rows[0].cells[0].cells[0].javaClass.simpleName)
    }

    @Test
    fun contentActionsAreEnabledAndCarryTheirDefinition() {
        // associateBy keys the actions by id; with a duplicate id only the last one would be kept.
        val actions = demoApp().getScreen("Main")!!.appContent.actions!!.associateBy { it.id }
        val multi = actions["orderAndShow"] as MultiAction
        assertTrue(multi.isEnabled)
        assertTrue(multi.actions.all { it.isEnabled })
        // Disabling the MultiAction must also disable each of its inner actions.
        multi.isEnabled = false
        assertTrue(multi.actions.none { it.isEnabled })

        val alert = actions["cancel"] as AlertAction
        assertEquals("Cancel", alert.actionName)
        assertEquals("Keep", alert.cancelActionName)
        // The wrapped form keeps the alert's action name and id.
        assertEquals("Cancel", alert.asWrapped.actionName)
        assertEquals("cancel", alert.asWrapped.id)
        assertEquals("Invoke", (actions["submit"] as NamedAction).actionType)
        assertTrue((actions["details"] as NavigateAction).targetScreen == "Details")
        // Every content action on Main must be an ActionControl.
        assertTrue(actions.values.all { it is ActionControl<*> })
        assertTrue(demoApp().getScreen("Details")!!.appContent.actions!!.single() is ControlAction)
    }

    @Test
    fun viewModelsHoldTypedFieldsAndActionParameters() {
        val vm = demoApp().viewModel
        assertEquals(FieldType.Int, vm.getField("Count").dataType)
        // Count starts at 0 before anything is set.
        assertEquals(0, vm.getValue("Count"))
        assertEquals(FieldType.Double, vm.getField("Price").dataType)
        assertEquals(FieldType.Custom, vm.getField("Selected").dataType)
        assertTrue(vm.getField("Lines").isNullable)
        // loadParams fills the parameters from the Submit method the view model defines: seven in
        // all, the fifth being Out.
        val submit = MethodCallRequest().apply {
            methodName = "Submit"
            loadParams(vm)
        }
        assertEquals(7, submit.params.size)
        assertEquals(ParamDirection.Out, submit.params[4].direction)
        // A child view model is made from its definition when a path goes through it.
        assertTrue(vm.setValue("Selected.Item", "Tea"))
        // setValue returns true once the value is stored, and a binding through the same path
        // reads it back.
        assertEquals("Tea", vm.resolveBindings("{Selected.Item}"))
        vm.setMetaValue("title", "Hello")
        // The $meta. prefix reads values set through setMetaValue rather than fields.
        assertEquals("Hello", vm.resolveBindings("{\$meta.title}"))
    }

    @Test
    fun methodResultsAreWrittenBackByParameterName() {
        val app = demoApp()
        val request = MethodCallRequest().apply {
            methodName = "Submit"
            loadParams(app.viewModel)
        }
        // Each MethodParams entry goes to the view model field of the same name, and the string,
        // double and int keep their types.
        val response = JSONObject().put("MethodParams", JSONObject().put("Greeting", "Hi").put("Total", 4.5).put("Orders", 2))
        assertTrue(app.applyMethodResults(response, request))
        assertEquals("Hi", app.viewModel.getValue("Greeting"))
        assertEquals(4.5, app.viewModel.getValue("Total"))
        assertEquals(2, app.viewModel.getValue("Orders"))
        val lines = JSONObject().put("MethodParams", JSONObject().put("Greeting", "Lines")
            .put("Lines", JSONArray().put(JSONObject().put("Item", "Tea").put("Amount", 2))))
        // applyField turns the JSON array for Lines into a list of child view models, one per
        // object.
        app.applyField(app.viewModel.getField("Lines"), lines.getJSONObject("MethodParams"), "Lines", app.viewModel)
        val line = (app.viewModel.getValue("Lines") as List<*>).single() as ViewModel
        // Each child resolves bindings against its own fields.
        assertEquals("Tea: 2", line.resolveBindings("{Item}: {Amount}"))
    }

    @Test
    fun cardDefinitionsParseWithSummaryScreen() {
        val data = data()
        val definitions = data.getJSONArray("CardDefinitions")
        assertTrue(definitions.length() > 0)
        for (i in 0 until definitions.length()) {
            val definition = CardDefinition.parse(definitions.getJSONObject(i))
            // The definition's Name is the failure message, so a null parse says which definition
            // failed.
            assertNotNull(definitions.getJSONObject(i).optString("Name"), definition)
            assertEquals("SummaryScreen", definition!!.initialScreen.name)
            val copy = definition.asMutable()
            // The copy has its own view model.
            assertTrue(copy.viewModel !== definition.viewModel)
        }
    }
}
