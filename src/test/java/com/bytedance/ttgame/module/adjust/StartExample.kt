/*
 * Gives the shared test harness. startHost plays the SDK host: it sets up the local Adjust backend
 * and logging once, writes the settings and config, starts each ModuleLifecycle and resumes one
 * activity. await polls the main looper until text appears in console, which collects everything
 * written through out. StartExample.run then makes each service call once.
 */
package com.bytedance.ttgame.module.adjust

import android.Manifest
import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import app.base.SubModuleContext
import com.adjust.sdk.AdjustFactory
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.adjust.api.IAdjustService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import local.adjust.AdjustBackend
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.ServiceLoader

// Adjust lives through a whole run, so the backend stand-in starts once; console keeps all logged since.
val console = StringBuffer()
/**
 * Echoes every byte to standard output as well as into console, so awaited text stays visible in
 * the test output.
 */
private val out = PrintStream(object : OutputStream() {
    override fun write(b: Int) {
        System.out.write(b)
        console.append(b.toChar())
    }
}, true)

// The host's part, as a game's SDK does it, with Robolectric as the Android app.
fun startHost(): Application {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    // Routes Robolectric's Android log through out, so gsdk_log and FA lines reach console too.
    ShadowLog.stream = out
    // isDebug serves as a once-per-process flag, because every test calls startHost; planting the
    // Timber tree twice would log each line twice.
    if (!SdkCoreData.getInstance().isDebug) {
        AdjustFactory.setBaseUrl(AdjustBackend.start(out))
        Timber.plant(Timber.DebugTree())
        SdkCoreData.getInstance().isDebug = true
    }
    // firebase_coefficient 0.7 is the factor the pay tests expect; it is written at every start.
    app.getSharedPreferences("gsdk_settings", 0).edit().putString("app_settings", """{"firebase_coefficient":0.7}""").commit()
    // adjust_app_token and secret_id appear in the requests the tests check; the four info numbers
    // are passed in as given.
    val config = JSONObject().put("adjust_app_token", "2fm9gkqubvpc").put("secret_id", 1)
        .put("info1", 750923272).put("info2", 1782210024).put("info3", 1366234011).put("info4", 2013710577)
    // Starts every registered ModuleLifecycle, in ServiceLoader order, with the same context and
    // config.
    ServiceLoader.load(ModuleLifecycle::class.java).forEach { it.onInit(SubModuleContext(app, SdkConfig(config))) }
    // setup() takes the activity through to resumed, which the session test relies on.
    Robolectric.buildActivity(Activity::class.java).setup()
    // Returns only after the module has logged an attribution, so the tests can read an adid.
    await("gsdk_log: adjust_info")
    return app
}

// Runs the main looper until the console holds the text, or fails after 60 s.
fun await(text: String) {
    val deadline = System.currentTimeMillis() + 60_000
    while (text !in console) {
        // Fails after 60 s, so a missing request cannot hang the run.
        if (System.currentTimeMillis() > deadline) throw AssertionError("not seen: $text")
        // Each pass runs 100 ms of queued main-looper work and then sleeps 20 ms, giving the
        // backend's threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

// The start: the host's part, then each IAdjustService call once.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = startHost()
        val adjust = ModuleManager.getService(IAdjustService::class.java)!!
        println("getAdid() = ${adjust.getAdid()}")
        adjust.onEventWithAdjust("purchase", "abc123", JSONObject().put("item", "sword"))
        adjust.setPushToken("push-token-1", app)
        adjust.appWillOpenUrl(Uri.parse("mygame://open?adjust_tracker=abc123"), app)
        adjust.sendAnalyticsEvent(app, "level_up", Bundle().apply { putInt("level", 3) })
        adjust.sendPayAnalyticsEvent(app, "pay", 4.99f, "USD")
        // /sdk_click follows the deep link and /sdk_info follows the push token.
        await("/sdk_click")
        await("/sdk_info")
    }
}
