/*
 * Checks the Adjust module end to end. Each test starts the host, takes the service from
 * ModuleManager, and then waits until expected request text appears in console. The local Adjust
 * backend and the Android log both write to console. Adjust and console persist across tests, so
 * an await can be met by text an earlier test caused. Firebase Analytics calls are checked through
 * ShadowLog's FA entries instead.
 */
package com.bytedance.ttgame.module.adjust

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.adjust.api.IAdjustService
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

// "adjust-backend" lines show what reached Adjust's backend stand-in.
@RunWith(RobolectricTestRunner::class)
class AdjustServiceTest {
    private lateinit var app: Application
    private lateinit var adjust: IAdjustService
    /**
     * Holds only the entries tagged FA, which the FirebaseAnalytics class here writes; unlike
     * console, ShadowLog clears these between tests.
     */
    private val firebaseEvents get() = ShadowLog.getLogsForTag("FA").map { it.msg }

    @Before
    fun start() {
        // Runs the host start before every test; after the first test, the first test's
        // adjust_info line already satisfies its wait.
        app = startHost()
        // The !! fails the test when no IAdjustService is registered under META-INF/services.
        adjust = ModuleManager.getService(IAdjustService::class.java)!!
    }

    @Test
    fun startConfiguresAdjustAndHandsItTheFirebaseToken() {
        // The FirebaseInstanceId here keeps one token per process, so this matches whatever token
        // the module read at start.
        await("push_token=${FirebaseInstanceId.getInstance().getInstanceId().result.token}")
        await("app_token=2fm9gkqubvpc&")
        await("environment=sandbox&")
        // The config's secret_id shows up in the Authorization header that the backend logs.
        await("""Signature secret_id="1"""")
    }

    @Test
    fun resumedActivitySendsAdjustSession() = await("adjust-backend /session ")

    @Test
    fun attributionIsLoggedOnceWithItsEightFieldsAndGetAdidGivesItsAdid() {
        // The test expects an instance built directly, not through the module start, to give an
        // empty adid.
        assertEquals("", AdjustService().getAdid())
        val adid = adjust.getAdid()
        // The backend makes adid by dropping a UUID's dashes; a UUID's first dash comes after 8
        // characters, so those 8 are the same in both.
        await("android_uuid=${adid.take(8)}")
        // trackerToken is the adid's first 6 characters; fields the backend does not send are
        // expected as empty strings.
        await("""adjust_info {"trackerToken":"${adid.take(6)}","trackerName":"Organic","network":"Organic","campaign":"",""" +
            """"adgroup":"","creative":"","clickLabel":"","adid":"$adid"}""")
        // Runs 3 s of queued main-thread work, so that any second attribution log would arrive
        // before the count check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Equal first and last positions mean adjust_info occurs only once in the whole console.
        assertEquals(console.indexOf("adjust_info"), console.lastIndexOf("adjust_info"))
    }

    @Test
    fun eventReachesAdjustWithPartnerParametersAsText() {
        // A null JSONObject still sends the event, with no partner parameters.
        adjust.onEventWithAdjust("plain", "nul005", null)
        adjust.onEventWithAdjust("buy", "buy005", JSONObject().put("item", "shield").put("level", 5))
        await("event_token=buy005&")
        // The number 5 arrives as the string "5".
        await("""partner_params={"item":"shield","level":"5"}""")
        await("event_token=nul005&")
    }

    @Test
    fun pushTokenReachesAdjust() {
        adjust.setPushToken("push-006", app)
        // The trailing & keeps a longer token that starts with push-006 from matching.
        await("push_token=push-006&")
    }

    @Test
    fun deepLinkReachesAdjust() {
        adjust.appWillOpenUrl(Uri.parse("mygame://open?item=7"), app)
        await("deeplink=mygame://open?item=7&")
    }

    @Test
    fun analyticsEventIsLoggedUnlessItsBundleIsEmpty() {
        // This call logs, and the empty Bundle below logs nothing, so the list has one entry.
        adjust.sendAnalyticsEvent(app, "level_up", Bundle().apply { putInt("level", 3) })
        adjust.sendAnalyticsEvent(app, "empty", Bundle())
        assertEquals(listOf("logEvent level_up Bundle[{level=3}]"), firebaseEvents)
    }

    @Test
    fun payEventScalesTheAmountByTheCoefficientAndNeedsOne() {
        // Logs with coefficient 0.7 from startHost; the two calls below, with coefficient 0 and
        // then no settings, log nothing.
        adjust.sendPayAnalyticsEvent(app, "pay", 4.99f, "USD")
        val settings = app.getSharedPreferences("gsdk_settings", 0)
        settings.edit().putString("app_settings", """{"firebase_coefficient":0}""").commit()
        adjust.sendPayAnalyticsEvent(app, "pay", 4.99f, "USD")
        settings.edit().clear().commit()
        adjust.sendPayAnalyticsEvent(app, "pay", 4.99f, "USD")
        val value = Regex("""logEvent pay Bundle\[\{value=(\S+), event_timestamp=\d+, currency=USD}]""").matchEntire(firebaseEvents.single())!!
        // The float 4.99 times 0.7 is close to 3.493, and the 1e-4 tolerance absorbs float
        // rounding.
        assertEquals(3.493, value.groupValues[1].toDouble(), 1e-4)
    }

    /**
     * ModuleManager caches the first ServiceLoader result for each class, so it returns the same
     * object.
     */
    @Test
    fun moduleManagerGivesTheSameServiceEveryTime() = assertSame(adjust, ModuleManager.getService(IAdjustService::class.java))
}
