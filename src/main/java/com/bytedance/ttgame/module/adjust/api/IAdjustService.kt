/*
 * Declares the module's game-facing calls; the tests check that the two analytics calls log to
 * Firebase Analytics while the others reach Adjust.
 */
package com.bytedance.ttgame.module.adjust.api

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

// The module's API, which a game calls.
interface IAdjustService {
    fun init(context: Context, sdkConfig: SdkConfig)
    fun setPushToken(token: String, context: Context)
    fun appWillOpenUrl(uri: Uri, context: Context)
    fun onEventWithAdjust(eventName: String?, eventToken: String?, jsonObject: JSONObject?)
    fun getAdid(): String
    fun sendAnalyticsEvent(context: Context, eventName: String, params: Bundle)
    /**
     * The tests expect amount to be scaled by the firebase_coefficient setting before logging, so
     * 4.99 with 0.7 gives about 3.493.
     */
    fun sendPayAnalyticsEvent(context: Context, eventName: String, amount: Float, currency: String)
}
