// Stand-in for the GeTui push SDK (not served): one client id, handed to the app's push service.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.UUID

class PushManager private constructor() {
    /**
     * Here the id is a local UUID kept in preferences; the GeTui SDK gets its client id from its
     * server.
     */
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences("igexin", Context.MODE_PRIVATE)
        val clientId = prefs.getString(CLIENT_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(CLIENT_ID, it).apply() }
        context.startService(Intent(ACTION_CLIENT_ID).setPackage(context.packageName).putExtra(CLIENT_ID, clientId))
    }

    companion object {
        const val ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID"
        const val CLIENT_ID = "clientid"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class GTIntentService : Service() {
    abstract fun onReceiveClientId(context: Context, clientid: String?)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == PushManager.ACTION_CLIENT_ID) onReceiveClientId(this, intent.getStringExtra(PushManager.CLIENT_ID))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
