package com.prilavik.one.main.dataaccess

import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.SystemUtils

internal class GetCardDefinitionResultLambda(
    private val name: String
) {
    suspend operator fun invoke(): Any? {
        // The language tag is appended so the definition comes back localized for the device.
        return HttpHelper.get("app/card/$name/" + SystemUtils.getLanguageTag())
    }
}
