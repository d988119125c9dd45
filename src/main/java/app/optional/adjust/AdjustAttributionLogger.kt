/*
 * Reads the current Adjust attribution, writes a short summary to the Timber log, and forwards
 * eight attribution fields as one JSON object to the SDK core log under "adjust_info". The class
 * is used through its single companion instance.
 */
package app.optional.adjust

import com.adjust.sdk.Adjust
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject
import timber.log.Timber

// Sends the current Adjust attribution to the SDK core log.
class AdjustAttributionLogger private constructor() {
    companion object {
        /**
         * The only instance, because the constructor is private.
         */
        val instance = AdjustAttributionLogger()
    }

    fun trackAttribution() {
        try {
            // Each access calls getAttribution() again. A null attribution throws here and goes to
            // the catch, so nothing is sent.
            Timber.tag("gsdk_adjust").d("trackerToken:${Adjust.getAttribution().trackerToken}trackerName:${Adjust.getAttribution().trackerName}network:${Adjust.getAttribution().network}")
            val data = JSONObject()
            data.put("trackerToken", Adjust.getAttribution().trackerToken)
            data.put("trackerName", Adjust.getAttribution().trackerName)
            data.put("network", Adjust.getAttribution().network)
            data.put("campaign", Adjust.getAttribution().campaign)
            data.put("adgroup", Adjust.getAttribution().adgroup)
            data.put("creative", Adjust.getAttribution().creative)
            data.put("clickLabel", Adjust.getAttribution().clickLabel)
            data.put("adid", Adjust.getAttribution().adid)

            SdkCoreData.getInstance().sendLog("adjust_info", data)
        } catch (e: Exception) {
            // Any failure, including one from sendLog, is only logged and never reaches callers.
            Timber.tag("gsdk_adjust").d(e)
        }
    }

}
