package com.obsatra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Hands actions aimed at the open downloads screen to it: a broadcast with one of the actions below
 * and the item's "id" reaches the handler that the screen registered, until that screen is destroyed.
 */
object ReceiverRegistry {
    const val ACTION_WIDGET_TOGGLE_PAUSE = "com.obsatra.app.WIDGET_TOGGLE_PAUSE"

    @JvmStatic
    fun postWidgetForegroundAction(activity: ComponentActivity, handler: (String, String) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getStringExtra("id") ?: return
                handler(intent.action ?: return, id)
            }
        }
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(ACTION_WIDGET_TOGGLE_PAUSE), ContextCompat.RECEIVER_NOT_EXPORTED)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) activity.unregisterReceiver(receiver)
        })
    }
}
