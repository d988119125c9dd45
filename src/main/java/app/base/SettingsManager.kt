/*
 * Reads the stored settings JSON anew on each fetch and passes it to an observer at once, on the
 * caller's thread.
 */
package app.base

import android.content.Context
import org.json.JSONObject

// The app settings, which the SDK's settings service keeps as JSON in SharedPreferences.
class SettingsManager private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context) = SettingsManager(context.applicationContext)
    }

    fun fetchSettings(params: JSONObject?): Settings {
        val json = context.getSharedPreferences("gsdk_settings", Context.MODE_PRIVATE).getString("app_settings", null)
        // With nothing stored, the observer gets null; a stored string that is not a JSON object
        // throws JSONException here.
        return Settings(json?.let { SettingsData(JSONObject(it)) })
    }

    class Settings(private val data: SettingsData?) {
        fun observe(observer: (SettingsData?) -> Unit) = observer(data)
    }
}

class SettingsData(val appSettings: JSONObject)
