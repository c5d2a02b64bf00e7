// Stand-in for firebase-messaging's FirebaseMessagingService: Android starts it with the
// com.google.firebase.MESSAGING_EVENT intent, whose extras become the RemoteMessage handed to
// onMessageReceived. Google's servers, which deliver those intents, are not rebuilt.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs onMessageReceived on the main thread; the real service uses a background thread.
        if (intent?.action == ACAO) onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val ACAO = "com.google.firebase.MESSAGING_EVENT"
    }
}
