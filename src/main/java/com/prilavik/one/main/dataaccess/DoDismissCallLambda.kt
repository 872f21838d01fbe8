package com.prilavik.one.main.dataaccess

import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.http.HttpHelper

internal class DoDismissCallLambda(
    private val cardId: Int
) {
    suspend operator fun invoke() {
        val url = "cards/dismiss/$cardId"

        // In the background with offline mode on, the dismissal is queued as a stored action
        // instead of being sent now.
        if (!PrilavikOne.isForegroundAllowed() && TenantSettings.getOfflineEnabled().value == true) {
            // The full URL is stored so the queued action can be replayed without rebuilding it.
            ActionDao().insert(cardId, HttpHelper.buildUrl(url), "\"true\"")
            return
        }

        HttpHelper.post(url, "\"true\"")
    }
}
