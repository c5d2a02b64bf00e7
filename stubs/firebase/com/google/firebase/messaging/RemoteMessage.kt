// Stand-in for firebase-messaging's RemoteMessage: the message's extras as FCM delivers them, the
// data payload without FCM's own keys and the notification block (gcm.notification.*).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {

    val data: Map<String, String>
        get() = extras.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in CHAVES_FCM }
            .associateWith { extras.get(it)?.toString() ?: "" }

    val notification: Notification?
        get() {
            val title = extras.getString("gcm.notification.title")
            val body = extras.getString("gcm.notification.body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    /**
     * Only title and body; the real Notification also exposes icon, image URL and click action.
     */
    class Notification(val title: String?, val body: String?)

    private companion object {
        val CHAVES_FCM = setOf("from", "message_type", "collapse_key")
    }
}
