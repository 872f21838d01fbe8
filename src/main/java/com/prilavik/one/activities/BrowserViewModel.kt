/*
 * Runs file downloads started from a web view through the system DownloadManager and exposes their
 * state as LiveData. The download listener enqueues a request, records the target file's content
 * URI and MIME type, and starts a coroutine that polls the manager every half second, posting
 * progress, pause and failure. Completion arrives from outside through onDownloadFinished, which
 * sets the private completed flag. The imageUrl and viewIntent mediators combine that flag with
 * the stored MIME type and URI to publish either an image URI or a VIEW intent. retry replays the
 * last listener call, and onCleared stops polling and removes an unfinished download.
 */
package com.prilavik.one.activities

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.utils.SystemUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BrowserViewModel : ViewModel() {
    /**
     * ID of the latest enqueued download; onCleared uses it to remove a download that is still in
     * progress.
     */
    val downloadId = MutableLiveData<Long>()
    val fileName = MutableLiveData<String>()
    val progress = MutableLiveData<Int>()
    val failed = MutableLiveData<Boolean>()
    val paused = MutableLiveData<Boolean>()
    val retryRequested = MutableLiveData<Boolean>()

    private val completed = MutableLiveData<Boolean>()

    /**
     * Any emission from failed or completed sets this to false, even an emission of false, so only
     * the listener's explicit assignment makes it true.
     */
    val inProgress = MediatorLiveData<Boolean>().apply {
        addSource(failed, ResetBoolObserverOne(this))
        addSource(completed, ResetBoolObserverTwo(this))
    }

    // Inputs combined by the image URL and view intent mediators below.
    private val mimeTypeSource = MutableLiveData<String>()
    private val uriSource = MutableLiveData<Uri>()

    /**
     * Recomputed whenever any of its three inputs changes; it publishes only when all three are
     * present, so a download's URI and type set before completion publish nothing yet.
     */
    val imageUrl = MediatorLiveData<String>().apply {
        addSource(completed) { postImageUrl(it, mimeTypeSource.value, uriSource.value) }
        addSource(mimeTypeSource) { postImageUrl(completed.value, it, uriSource.value) }
        addSource(uriSource) { postImageUrl(completed.value, mimeTypeSource.value, it) }
    }

    // The most recently loaded intent represents the most recently downloaded file.
    val viewIntent = MediatorLiveData<Intent>().apply {
        addSource(completed) { postViewIntent(it, mimeTypeSource.value, uriSource.value) }
        addSource(mimeTypeSource) { postViewIntent(completed.value, it, uriSource.value) }
        addSource(uriSource) { postViewIntent(completed.value, mimeTypeSource.value, it) }
    }

    override fun onCleared() {
        super.onCleared()

        // Cancelling the shared job stops the polling coroutine launched in backgroundScope.
        job.cancel()

        if (inProgress.value == true) {
            downloadId.value?.let { manager.remove(it) }
        }
    }

    /**
     * Uses setValue on LiveData, so calls to this listener, including those from retry, must come
     * on the main thread.
     */
    val downloadListener = DownloadListener { url, _, contentDisposition, mimeType, _ ->
        pendingDownload = Triple(url, contentDisposition, mimeType)

        val context = PrilavikOne.instance
        // The guessed name is decoded and reduced to its last segment before it is used as both
        // the displayed name and the destination file name.
        val guessedFileName = decodeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType))
        fileName.value = guessedFileName
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri).apply {

            // If it's a download from the current host, add auth info, else don't provide.
            if (PrilavikOne.serverHost.equals(uri.host, ignoreCase = true)) {
                addRequestHeader(
                    "Authorization",
                    "Bearer ${SecurityToken.getBinarySecurityToken()}"
                )
                addRequestHeader(
                    "X-Prilavik-MobileClient-Version",
                    PrilavikOne.versionName
                )
                addRequestHeader(
                    "Accept-Language",
                    SystemUtils.languageTag
                )
            }

            // Saves into the app-specific external Downloads directory, the same path that is
            // deleted and wrapped in a content URI below.
            setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                guessedFileName
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            setVisibleInDownloadsUi(false)
        }
        // An older file with the same name is removed, so the download is saved under that name.
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), guessedFileName).delete()
        val downloadId = manager.enqueue(request)
        this.downloadId.value = downloadId
        // The completed source resets inProgress to false when this is assigned, so inProgress
        // must be set to true afterwards, not before.
        completed.value = false

        mimeTypeSource.value = mimeType

        val downloadedFile =
            File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                guessedFileName
            )
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        uriSource.value =
            FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                downloadedFile
            )

        inProgress.value = true

        // Polling only reports running, paused and failed states; success is set through
        // onDownloadFinished.
        startProgressUpdates(downloadId)
    }

    /** Used for retries. */
    private var pendingDownload: Triple<String, String?, String>? = null

    /** Decodes the guessed file name, keeping only its last path segment. */
    private fun decodeFileName(name: String): String {
        // For example, "docs%2Freport.pdf" decodes to "docs/report.pdf" and becomes "report.pdf";
        // a result that is empty, "." or ".." falls back to the undecoded name.
        val decoded = Uri.decode(name).substringAfterLast('/')
        return if (decoded.isEmpty() || decoded == "." || decoded == "..") name else decoded
    }

    /* Checks the final status of the given download. */
    fun onDownloadFinished(id: Long) {
        // Any status other than successful, including paused or pending, is reported as a failure.
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            cursor.moveToFirst()

            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                failed.value = true
            } else {
                completed.value = true
            }
        }
    }

    fun retry() {
        // Does nothing before the first download; otherwise clears failed and replays the stored
        // URL, content disposition and MIME type with an empty user agent and zero length.
        pendingDownload?.apply {
            failed.value = false
            downloadListener.onDownloadStart(
                first,
                "",
                second,
                third,
                0
            )
        }
    }

    fun clearRetryRequest() {
        retryRequested.value = false
    }

    /** Cancelled together with its scopes when the view model is cleared. */
    private val job = Job()

    /**
     * Both scopes share job, so a single cancel in onCleared stops the work in either of them.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.Default + job)

    val mainScope = CoroutineScope(Dispatchers.Main + job)

    val downloading = MutableLiveData<Boolean>()

    /** Polls the download's status until it has succeeded or failed. */
    private fun startProgressUpdates(
        progressId: Long
    ) {
        // Runs on a background dispatcher, so every LiveData update in this loop uses postValue.
        backgroundScope.launch {
            var done: Boolean

            // Queries again every half second while the download is running, paused or in any other
            // status.
            do {
                // Starts each pass as finished; only running, paused and unknown statuses clear
                // it, so a missing row, success or failure ends the loop.
                done = true
                manager.query(DownloadManager.Query().setFilterById(progressId)).use { cursor ->
                    if (!cursor.moveToFirst()) return@use

                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                    when (status) {
                        // Download running, clear the paused state.
                        DownloadManager.STATUS_RUNNING -> {

                            if (paused.value == true) {
                                paused.postValue(false)
                            }

                            // The byte count is converted to a double before dividing, so 512 of
                            // 2048 bytes gives 0.25 × 100 = 25 rather than the integer quotient 0.
                            progress.postValue((cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            ).toDouble() / cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            ) * 100).toInt())

                            done = false
                        }

                        // Download paused, set the paused state.
                        DownloadManager.STATUS_PAUSED -> {

                            if (paused.value != true) {
                                paused.postValue(true)
                            }

                            progress.postValue((cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            ).toDouble() / cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            ) * 100).toInt())

                            done = false
                        }

                        // Download is over, stop polling.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                        }

                        // Download failed, stop polling.
                        DownloadManager.STATUS_FAILED -> {
                            // Setting failed also resets inProgress through the mediator.
                            failed.postValue(true)
                        }

                        // Any other status: update progress and carry on.
                        else -> {

                            progress.postValue((cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            ).toDouble() / cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            ) * 100).toInt())

                            done = false
                        }
                    }
                }
                // Skips the wait on the final pass, so the coroutine ends as soon as the download
                // stops.
                if (!done) delay(500)
            } while (!done)
        }
    }

    /**
     * DownloadManagerProvider serves as the lazy initializer, so the system service is looked up
     * on first use only.
     */
    private val manager by lazy(DownloadManagerProvider)

    /** Publishes the file URI when a completed download is an image. */
    private fun postImageUrl(completed: Boolean?, mimeType: String?, fileUri: Uri?) {
        // Splits completed downloads with postViewIntent: a MIME type beginning with "image/" goes
        // here, any other type goes to viewIntent.
        if (completed == true && fileUri != null && mimeType != null && mimeType.startsWith("image/")) {
            imageUrl.value = fileUri.toString()
        }
    }

    /** Publishes a VIEW intent when a completed download is not an image. */
    private fun postViewIntent(completed: Boolean?, mimeType: String?, fileUri: Uri?) {
        if (completed == true && fileUri != null && mimeType != null && !mimeType.startsWith("image/")) {
            viewIntent.value = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, mimeType)
                // Lets the app that handles the intent read the FileProvider URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}
