/*
 * Forwards the push client id to the "clientIdReceive" bus key. A null id is sent as an empty
 * string, and only observers already subscribed receive it.
 */
package com.zenlator.cgms.service

import android.content.Context
import com.igexin.sdk.GTIntentService
import com.zenlator.cgms.android14.liveEventBus.MyLiveEventBus

class PushIntentService : GTIntentService() {
    override fun onReceiveClientId(context: Context, clientid: String?) {
        MyLiveEventBus.get<Any>("clientIdReceive").post(clientid ?: "")
    }
}
