// Stand-in for Google's Firebase Instance ID: the token is made on the device, once per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId {
    private val token = UUID.randomUUID().toString()

    /**
     * Complete at once; Firebase's task may still be pending.
     */
    fun getInstanceId() = Task<InstanceIdResult>(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
