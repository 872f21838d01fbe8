/*
 * Launches the micro-app screen for an open-app action, passing the app id, version and category
 * as intent extras, and reports success once the start is requested.
 */
package com.prilavik.one.actions

import android.content.Context
import android.content.Intent
import com.prilavik.one.control.OpenAppAction
import com.prilavik.one.microapp.view.ui.MicroAppActivity

internal suspend fun openAppActionCoroutine(context: Context, action: OpenAppAction): Actionable {
            Intent(context, MicroAppActivity::class.java)
                .apply {
                    putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_ID", action.appId)
                    putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION", action.version)
                    // A missing category is sent as -1.
                    putExtra("com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID", action.category?.toInt() ?: -1)
                }.also {
                    context.startActivity(it)
                }
            return true
}
