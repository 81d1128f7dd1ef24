// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
// It hands out a random token that lasts until deleteToken(), as completed tasks of the real
// play-services-tasks library.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private var currentToken: String? = null

    val token: Task<String>
        @Synchronized get() {
            // The token is a random UUID in an already completed task, while real Firebase gets
            // its token from its servers.
            val token = currentToken ?: UUID.randomUUID().toString().also { currentToken = it }
            return Tasks.forResult(token)
        }

    @Synchronized
    fun deleteToken(): Task<Void> {
        currentToken = null
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
