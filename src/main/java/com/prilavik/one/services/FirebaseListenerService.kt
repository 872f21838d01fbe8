/*
 * Forwards each Firebase instance id token refresh to PushNotificationUtils.requestTokenRefresh.
 */
package com.prilavik.one.services

import com.google.firebase.iid.FirebaseInstanceIdService
import com.prilavik.one.common.dataaccess.PushNotificationUtils

class FirebaseListenerService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() = PushNotificationUtils.requestTokenRefresh()
}
