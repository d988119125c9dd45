/*
 * Connects the game SDK's adjust service to the Adjust SDK and Firebase. init builds an
 * AdjustConfig from the raw SDK config, starts Adjust, registers lifecycle callbacks, asks
 * Firebase for an instance token to pass on as the push token, and then marks the service
 * initialized. sendAdjustEvent runs from init, from the attribution listener and from getAdid, and
 * it queues one delayed attribution log once Adjust reports a non-empty adid. Custom events go to
 * Adjust tracking, and analytics and pay events go to Firebase Analytics, with pay amounts scaled
 * by a coefficient from remote settings.
 */
package com.bytedance.ttgame.module.adjust;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.module.adjust.api.IAdjustService;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import app.base.SettingsManager;
import app.optional.adjust.AdjustActivityCallbacks;
import app.optional.adjust.AdjustAttributionLogger;

import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import timber.log.Timber;

public class AdjustService implements IAdjustService {
    private static final String TAG = AdjustService.class.getSimpleName();
    /**
     * Key in the app settings JSON whose double value scales pay amounts.
     */
    private static final String SETTINGS_ID = "firebase_coefficient";
    /**
     * Set only at the end of init; until then getAdid returns "" and sendAdjustEvent does nothing.
     */
    private boolean isInit;
    /**
     * Limits the attribution log to once per instance, although sendAdjustEvent is reached from
     * several paths.
     */
    private boolean hasAdjustInfoSend = false;
    private double coefficient;


    @Override
    public void init(@NotNull Context context, @NotNull SdkConfig sdkConfig) {
        // Debug SDK builds report to Adjust's sandbox environment, all others to production.
        String environment = SdkCoreData.getInstance().isDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(context, sdkConfig.rawConfig.optString("adjust_app_token"), environment);
        config.setLogLevel(LogLevel.VERBOSE);

        config.setSendInBackground(true);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {

            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                GameSdkConfig.setAdid(attribution.adid);
                // If this fires before isInit is set, nothing is sent, and the sendAdjustEvent
                // call at the end of init covers that case.
                sendAdjustEvent();
            }
        });

        // Returning false stops Adjust from opening a deferred deeplink itself.
        config.setOnDeeplinkResponseListener(deeplink -> false);

        // optLong yields 0 for any missing key.
        config.setAppSecret(sdkConfig.rawConfig.optLong("secret_id"), sdkConfig.rawConfig.optLong("info1"),
                sdkConfig.rawConfig.optLong("info2"), sdkConfig.rawConfig.optLong("info3"), sdkConfig.rawConfig.optLong("info4"));

        Adjust.onCreate(config);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());
        getFirebaseToken(context);
        // Set after Adjust.onCreate so the following sendAdjustEvent can pick up an attribution
        // Adjust already holds.
        isInit = true;
        sendAdjustEvent();
    }

    @Override
    public void setPushToken(@NotNull String token, @NotNull Context context) {
        Adjust.setPushToken(token, context);
    }

    /**
     * The token arrives asynchronously; a failed task or a null result leaves the push token
     * unset.
     */
    private void getFirebaseToken(Context context) {
        FirebaseApp.initializeApp(context);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if(!task.isSuccessful()) {
                        return;
                    }
                    
                    if(task.getResult() != null) {
                        Adjust.setPushToken(task.getResult().getToken(), context);
                    }
                });

    }
    @Override
    public void appWillOpenUrl(@NotNull Uri uri, @NotNull Context context) {
        Adjust.appWillOpenUrl(uri, context);
    }

    @Override
    public void onEventWithAdjust(@Nullable String eventName, @Nullable String eventToken, @Nullable JSONObject jsonObject) {
        try {
            // eventName is not used here.
            AdjustEvent event = new AdjustEvent(eventToken);
            // A null JSON object sends the event with no partner parameters.
            if (jsonObject != null) {
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // getString gives a number, boolean or nested object as its text.
                    event.addPartnerParameter(key, jsonObject.getString(key));
                }
            }
            Adjust.trackEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @NotNull
    @Override
    public String getAdid() {
        // Before init this returns ""; after it, Objects.toString turns a null adid into "".
        if (!isInit) return "";
        sendAdjustEvent();
        return Objects.toString(Adjust.getAdid(), "");
    }

    private void sendAdjustEvent() {
        if (isInit) {
            if (Adjust.getAttribution() != null && !TextUtils.isEmpty(Adjust.getAttribution().adid)) {
                if (!hasAdjustInfoSend) {
                    // The flag is set right after posting, so a second call during the 2000 ms
                    // delay does not queue another log.
                    new Handler(Looper.getMainLooper()).postDelayed(AdjustAttributionLogger.Companion.getInstance()::trackAttribution, 2000);
                    hasAdjustInfoSend = true;
                }
            }
        }
    }

    @Override
    public void sendAnalyticsEvent(@NotNull Context context, @NotNull String eventName, @NotNull Bundle params) {
        // An empty bundle logs nothing.
        if (params.isEmpty()) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        firebaseAnalytics.logEvent(eventName, params);
    }

    @Override
    public void sendPayAnalyticsEvent(@NotNull Context context, @NotNull String eventName, float amount, @NotNull String currency) {
        SettingsManager settingsManager = SettingsManager.Companion.getInstance(context);
        // Settings come back through a callback, so the event is logged later, or never if the
        // data is null.
        settingsManager.fetchSettings(null).observe(settingsData -> {
            if (settingsData == null) {
                Timber.tag(TAG).d("settingsData == null");
                return null;
            }
            // A missing key gives 0, and a zero coefficient suppresses the event.
            coefficient = settingsData.getAppSettings().optDouble(SETTINGS_ID, 0.0f);
            if (coefficient != 0.0f) {
                Bundle params = constructEventParams(amount, (float) coefficient, currency);
                sendAnalyticsEvent(context, eventName, params);
            }
            return null;
        });
    }

    private Bundle constructEventParams(float priceValue, float coefficient, String currency) {
        Bundle params = new Bundle();
        // The logged value is price times coefficient, e.g. 10.0 × 0.5 gives 5.0.
        params.putFloat(FirebaseAnalytics.Param.VALUE, priceValue * coefficient);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // Wall-clock time in milliseconds at the moment the bundle is built.
        params.putLong("event_timestamp", System.currentTimeMillis());
        return params;
    }
}
