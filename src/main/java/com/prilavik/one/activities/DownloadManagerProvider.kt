package com.prilavik.one.activities

import android.app.DownloadManager
import android.content.Context
import com.prilavik.one.PrilavikOne

/** Provide the Android download manager system service. */
object DownloadManagerProvider : () -> DownloadManager {

    /** Get the Android download manager system service. */
    private fun getSystemDownloadManager(): DownloadManager = PrilavikOne.instance
        .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Makes this object usable as the initializer passed to lazy; each call looks up the system
     * service again.
     */
    override operator fun invoke() = getSystemDownloadManager()
}
