/*
 * A sticky foreground service whose notification shows Constant.strMinutesAgo. Starting the
 * service posts that notification as foreground. The binder lets a bound screen re-post the same
 * id later, so the text is refreshed from the current string.
 */
package com.zenlator.cgms.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenlator.cgms.R
import com.zenlator.cgms.constants.Constant

class MainService : Service() {

    inner class MainServiceBinder : Binder() {
        /**
         * Using NOTIFICATION_ID replaces the foreground notification rather than adding a second
         * one.
         */
        fun setNotificationOn() = NotificationManagerCompat.from(this@MainService).notify(NOTIFICATION_ID, notification())
    }

    override fun onBind(intent: Intent?) = MainServiceBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Re-creating an existing channel keeps its original importance, so calling this on every
     * build is harmless.
     */
    private fun notification() = NotificationManagerCompat.from(this).run {
        createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build()
        )
        // The text is read when the notification is built, so it shows whatever strMinutesAgo held
        // at that moment.
        NotificationCompat.Builder(this@MainService, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(Constant.strMinutesAgo)
            .build()
    }

    companion object {
        private const val CHANNEL = "main"
        const val NOTIFICATION_ID = 1
    }
}
