package com.prilavik.one.main.view.ui

import com.prilavik.one.data.dal.ApplicationDataDao
import com.prilavik.one.http.HttpHelper

/**
 * Second level cache for HTTP requests, backed by [ApplicationDataDao].
 */
class ServicesRequestHandler : HttpHelper.SecondLevelCache {

    /**
     * A new ApplicationDataDao is created per call; entries are keyed by the full request URL,
     * including language.
     */
    override fun get(url: String): String? {
        return ApplicationDataDao().load(url)
    }

    override fun put(url: String, data: String) {
        ApplicationDataDao().save(url, data)
    }
}
