/*
 * Keeps downloads running as a foreground service. Each start command rebuilds the progress
 * notification from DownloadManager's active items and posts it under foreground id 4242. It also
 * holds a partial wake lock and schedules pollRunnable on the main-thread handler one second
 * later. onCreate runs first, so DownloadManager is initialised and, on API 26+, both notification
 * channels exist before any notification is posted. onDestroy cancels the pending runnable and
 * frees the wake lock.
 */
package com.obsatra.app

import app.download.DownloadManager
import app.downloads.ui.AppHelpers
import app.ui.UiTaskRunner
import notification.ChannelFactory
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

class DownloadService : Service() {
    val handler = Handler(Looper.getMainLooper())
    private val pollRunnable = UiTaskRunner(6, this)
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        DownloadManager.init(this)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ChannelFactory.progressChannel())
            nm.createNotificationChannel(ChannelFactory.doneChannel())
        }
    }

    fun releaseWakeLock() {
        // Release errors are swallowed and the field is cleared either way, so a second call, or a
        // call after the timeout freed the lock, does nothing harmful.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val items = DownloadManager.getActiveItems()

        val notification = AppHelpers.buildProgressNotification(this, items)

        // Reusing id 4242 on every start command replaces the existing notification instead of
        // adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(4242, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(4242, notification)
        }

        // A lock is only created when none is held. Because it is not reference-counted, one
        // release frees it. The 3 h timeout (10,800,000 ms) bounds it if release never runs.
        if (wakeLock?.isHeld != true) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ObsaTra:download")
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire(3 * 60 * 60 * 1000L) // 3h
        }

        // Removing first keeps a single pending post, so rapid start commands don't stack
        // runnables.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 1000)

        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        releaseWakeLock()
        super.onDestroy()
    }
}
