package com.prilavik.one.backend

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in's Services catalogue: the categories with the apps whose definitions it holds, and the
 * definition of the app a catalogue item names.
 */
class AppCatalogueTest {
    private lateinit var server: BackendServer
    private lateinit var token: String

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        token = JSONObject(call("POST", "account/signin/token", "username=anna%40example.com&password=anna-pass").second)
            .getString("securityToken")
    }

    @After
    fun tearDown() = server.stop()

    private fun call(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (this::token.isInitialized) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val text = if (code < 400) connection.inputStream.bufferedReader().use { it.readText() } else ""
        return code to text
    }

    @Test
    fun categoriesListTheAppsWithTheirDefinitionsNameAndVersion() {
        val categories = JSONArray(call("GET", "api/v2/app/categories?deviceType=1&language=en-US").second)
        assertEquals(listOf("Human resources", "Company"), (0 until categories.length()).map { categories.getJSONObject(it).getString("Name") })
        val leave = categories.getJSONObject(0).getJSONArray("Items").getJSONObject(0)
        assertEquals("LeaveRequest", leave.getString("AppId"))
        assertEquals("Leave request", leave.getString("Text"))
        assertEquals(101, leave.getInt("CategoryAppId"))
        assertEquals("1", leave.getString("AppVersion"))
        val company = categories.getJSONObject(1).getJSONArray("Items")
        assertEquals("OfficeGuide", company.getJSONObject(0).getString("AppId"))
        assertEquals(true, company.getJSONObject(0).getBoolean("FullIcon"))
    }

    @Test
    fun definitionIsTheCatalogueItemsApp() {
        val definition = JSONObject(call("GET", "api/v2/app/definition/201/en-US/1").second)
        assertEquals("OfficeGuide", definition.getString("Id"))
        assertEquals("Office", definition.getString("InitialScreen"))
        assertEquals(404, call("GET", "api/v2/app/definition/999/en-US/1").first)
    }

    @Test
    fun catalogueNeedsASignedInUser() {
        val connection = URL(server.baseUrl() + "api/v2/app/categories?deviceType=1&language=en").openConnection() as HttpURLConnection
        assertEquals(401, connection.responseCode)
    }
}
