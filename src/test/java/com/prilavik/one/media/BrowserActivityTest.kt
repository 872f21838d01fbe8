/*
 * Checks BrowserActivity along two paths. In the first, opening a server URL from another activity
 * lands in BrowserActivity, whose WebView loads it with the Authorization and UserDeviceType
 * headers, while a link to another host is handed to the system. In the second, a WebView download
 * is queued with DownloadManager carrying the token, then completed by hand and opened through a
 * chooser with a content URI. Robolectric's WebView and DownloadManager only record what they are
 * asked, so the test reads the recorded URL, headers and request from their shadows and does the
 * fetches itself with MediaTestSupport.request.
 */
package com.prilavik.one.media

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.R
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.activities.BrowserViewModel
import com.prilavik.one.http.openUrl
import com.prilavik.one.media.MediaTestSupport.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The in-app browser: server links open inside the app with the token, downloads save and open. */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * A new server and sign-in for each test, closed in tearDown.
     */
    private lateinit var backend: MediaTestSupport

    @Before
    fun setUp() {
        backend = MediaTestSupport()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun aServerLinkOpensInTheAppWithTheTokenAndOtherLinksGoToTheSystem() {
        // A plain Activity is enough as host: openUrl is an extension on it, and only its return
        // value and the intent it starts are checked.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = backend.url("media/pages/handbook")
        assertTrue(host.openUrl(Uri.parse(page)))
        // nextStartedActivity removes the first intent the host started, and the browser is then
        // built from that very intent, so it gets whatever extras openUrl set.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)

        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        val web = browser.findViewById<WebView>(R.id.web_view)
        // lastLoadedUrl is set when loadUrl is called, and the wait allows for the load being
        // posted rather than done during setup.
        waitUntil { shadowOf(web).lastLoadedUrl == page }
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        assertEquals("Bearer ${backend.token}", headers["Authorization"])
        assertEquals("1", headers["UserDeviceType"])
        // The stand-in serves the page for exactly those headers (and refuses it without the token).
        assertTrue(String(backend.request("GET", page, headers = headers)).contains("Employee handbook"))
        // Map minus key gives a copy without Authorization, so the missing page text shows that
        // the token, not the path, grants access.
        assertFalse(String(backend.request("GET", page, headers = headers - "Authorization")).contains("Employee handbook"))

        // A link to another host leaves for the system's browser and closes the in-app one.
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        // Registers a handler for viewing that address, so the view intent for it can be resolved
        // to an activity.
        shadowOf(browser.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), viewer)
        // Called straight on the client the activity installed; true means the WebView does not
        // load the address itself.
        val elsewhere = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/")
        assertTrue(elsewhere)
        // generateSequence keeps taking started intents until one with ACTION_VIEW; it ends at the
        // first null, and first then throws NoSuchElementException.
        val external = generateSequence { shadowOf(browser).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // No component means an implicit intent, left to the system to resolve.
        assertNull(external.component)
        assertEquals("https://example.com/", external.dataString)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun aDownloadIsSavedAndOpensThroughTheFileProvider() {
        val page = backend.url("media/pages/handbook")
        // Built straight from a view intent with the page address, not through openUrl.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get()
        val web = browser.findViewById<WebView>(R.id.web_view)
        waitUntil { shadowOf(web).downloadListener != null }

        val file = backend.url("media/files/handbook.txt")
        // The filename in the content disposition is the name the saved file is expected to have
        // below; "test" is the user agent and 167 the content length.
        shadowOf(web).downloadListener.onDownloadStart(file, "test", "attachment; filename=\"handbook.txt\"", "text/plain", 167)
        val viewModel = ViewModelProvider(browser).get(BrowserViewModel::class.java)
        val id = viewModel.downloadId.value!!
        // The outer shadow gives the DownloadManager's stored request for the id; the inner one
        // exposes that request's headers, destination and status.
        val request = shadowOf(shadowOf(browser.getSystemService(DownloadManager::class.java)).getRequest(id))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("Bearer ${backend.token}", headers["Authorization"])

        // The system's download manager: fetch with the request's headers into its destination, report.
        val destination = File(request.destination.path!!)
        // The destination is wherever the app asked; its directories are made here, as nothing
        // else creates them.
        destination.parentFile!!.mkdirs()
        destination.writeBytes(backend.request("GET", request.uri.toString(), headers = headers))
        // The request is marked successful before the completion broadcast, so the status is
        // already set when the app handles it.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val viewerComponent = ComponentName("org.example.viewer", "TextViewer")
        // A viewer accepting text/plain in the default category, so the open intent wrapped in the
        // chooser has an activity to resolve to.
        shadowOf(browser.packageManager).addActivityIfNotPresent(viewerComponent)
        shadowOf(browser.packageManager).addIntentFilterForActivity(viewerComponent,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataType("text/plain"); addCategory(Intent.CATEGORY_DEFAULT) })
        // The broadcast carries the same id the view model holds.
        browser.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        waitUntil { browser.isFinishing }
        val chooser = generateSequence { shadowOf(browser).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // getParcelableExtra(String) is deprecated on newer platform levels but still works here.
        @Suppress("DEPRECATION")
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", open.data!!.scheme)
        assertEquals("com.prilavik.one.provider", open.data!!.authority)
        assertEquals("text/plain", open.type)
        // The read grant lets whichever app is chosen open the content URI.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file the URI stands for is the one saved, in the app's Downloads.
        assertEquals("/downloads/handbook.txt", open.data!!.path)
        assertEquals(File(browser.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "handbook.txt"), destination)
        assertTrue(destination.readText().startsWith("Prilavik Demo Ltd - Employee handbook"))
    }
}
