// Stand-in for Google's Firebase Analytics: it writes each event to the Android log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    object Param {
        const val VALUE = "value"
        const val CURRENCY = "currency"
    }

    fun logEvent(name: String, params: Bundle) {
        Log.i("FA", "logEvent $name $params")
    }

    companion object {
        /**
         * A new instance each call, unlike Firebase, whose getInstance gives one shared instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
