package com.bytedance.ttgame.sdk.module.core.internal

import android.util.Log
import org.json.JSONObject

// The SDK's state; its host sets the debug flag. sendLog writes to the Android log.
class SdkCoreData private constructor() {
    /**
     * startHost uses this as a once-per-process flag and sets up the backend only while it is
     * false.
     */
    var isDebug = false

    fun sendLog(event: String, data: JSONObject) {
        Log.i("gsdk_log", "$event $data")
    }

    companion object {
        private val instance = SdkCoreData()

        @JvmStatic
        fun getInstance() = instance
    }
}
