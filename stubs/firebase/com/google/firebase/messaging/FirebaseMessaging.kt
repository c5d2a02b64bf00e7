// Stand-in for the Firebase Messaging client (com.google.firebase:firebase-messaging), whose work
// needs Google Play services and Google's servers. It makes a token on this device and keeps it
// for the process until deleteToken(); the tasks are the real ones of play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private var atual: String? = null

    /** O token deste aparelho; um novo é feito quando não há nenhum. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { atual ?: novoToken().also { atual = it } })

    fun deleteToken(): Task<Void> {
        synchronized(this) { atual = null }
        return Tasks.forResult(null)
    }

    /**
     * Tokens made here never reach onNewToken, which the real client calls whenever it generates
     * one.
     */
    private fun novoToken(): String {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instancia = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instancia
    }
}
