/*
 * Checks how SuEvent passes game events on to the analytics SDKs; in the test setup, each SDK
 * writes one line per call under its own tag, which logs(tag) returns in order. Tests call init
 * with the app and activity when they need started SDKs. Some tests change metaData before init to
 * switch a feature off or on, so init reads those settings each time it runs. Assertions match
 * prefixes or contained key=value pairs because some lines carry values such as times or device
 * ids.
 */
package com.star.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.utils.DeviceUtils;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.star.union.starunion.event.SuEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SuEventTest extends SdkTestCase {

    private static boolean logged(String tag, String start) {
        // This is true if any line under the tag starts with start; it is used where the rest of
        // the line varies.
        return logs(tag).stream().anyMatch(m -> m.startsWith(start));
    }

    @Test
    public void initStartsAppsFlyerAndKeepsTheConversionData() {
        SuEvent.getInstance().init(app, activity);
        // Init runs the AppsFlyer steps in exactly this order, with the key from AF_APP_ID, and
        // the conversion data it gets back is stored under afConversionData.
        assertEquals(List.of("setHost af-sdk.net", "init af-dev-key", "setDebugLog true", "start"), logs("AppsFlyer"));
        assertTrue(StarUnionUtil.getDataFromSharedPreferences(app, "afConversionData").contains("\"af_status\":\"Organic\""));
        // TikTok is initialized with the package name as app id and the TikTok id 7001 from the
        // settings.
        assertTrue(logged("TikTok", "initializeSdk appId=" + app.getPackageName() + " ttAppId=7001"));
        // The three-argument form sends the second value as item_name and the third as content.
        SuEvent.getInstance().fireBaseEvent("level_up", "sword", "won");
        assertEquals(List.of("logEvent level_up {content=won, item_name=sword}"), logs("Firebase"));
    }

    @Test
    public void withoutTheAppIdAppsFlyerStaysOffUntilALaterInit() {
        // Without these two ids, init starts neither AppsFlyer nor TikTok, and a TikTok event logs
        // nothing.
        metaData.remove("com.starunion.sdk.AF_APP_ID");
        metaData.remove("com.starunion.sdk.TT_APP_ID");
        SuEvent.getInstance().init(app, activity);
        assertTrue(logs("AppsFlyer").isEmpty());
        SuEvent.getInstance().trackTTEvent("Purchase", "{}");
        assertTrue(logs("TikTok").isEmpty());

        metaData.putString("com.starunion.sdk.AF_APP_ID", "af-dev-key");
        // initAfInApplication starts AppsFlyer once the id is back; the initAf after it must not
        // start it again, so exactly one init line exists.
        SuEvent.getInstance().initAfInApplication(app);
        assertTrue(logged("AppsFlyer", "init af-dev-key"));
        SuEvent.getInstance().initAf(app);
        assertEquals(1, logs("AppsFlyer").stream().filter(m -> m.startsWith("init ")).count());
    }

    @Test
    public void gameEventsCarryTheDeviceAccountAndRole() {
        SuEvent events = SuEvent.getInstance();
        String device = DeviceUtils.getDeviceId(app);
        // Every game event is tagged with st_distinct_id set to the device id, plus st_account_id
        // cp-1001 and st_role_id r9.
        String who = "st_distinct_id=" + device;
        // Before init, the login event is still logged, but AppsFlyer reports error 41 because its
        // SDK has not started; after init, the same call reports success.
        events.trackLogin(app);
        assertTrue(logged("AppsFlyer", "logEvent af_login "));
        assertTrue(logs("StarUnion").contains("AppsFlyer onError，code=41,desc=SDK not started"));

        events.init(app, activity);
        events.trackLogin(app);
        assertTrue(logs("StarUnion").contains("AppsFlyer onSuccess"));
        Map<String, Object> params = new HashMap<>();
        params.put("stage", "3");
        events.trackEvent(app, "tutorial_done", params);
        events.trackRegister(app, "email");
        events.trackLevel(app, "12", "900");
        events.trackShare(app, "a picture");
        // Setting the device id on StarUnionSDK changes st_distinct_id only for later events, so
        // just the last one, af_invite, carries dev-42, while the loop checks the earlier events
        // against the real device id.
        StarUnionSDK.getInstance().setDevice_id("dev-42");
        events.trackInvite(app);
        List<String> sent = logs("AppsFlyer");
        // Custom events keep their name and params; the built-in ones map to AppsFlyer names, such
        // as af_complete_registration with af_registration_method, af_level_achieved with af_level
        // and af_score, and af_share with af_description.
        String[] expected = {"tutorial_done", "stage=3", "af_complete_registration", "af_registration_method=email",
                "af_level_achieved", "af_level=12", "af_score=900", "af_share", "af_description=a picture"};
        for (String e : expected) {
            assertTrue(e, sent.stream().anyMatch(m -> m.contains(e) && m.contains(who)
                    && m.contains("st_account_id=cp-1001") && m.contains("st_role_id=r9")));
        }
        assertTrue(sent.get(sent.size() - 1).startsWith("logEvent af_invite "));
        assertTrue(sent.get(sent.size() - 1).contains("st_distinct_id=dev-42"));
    }

    @Test
    public void trackPaySendsRevenueUnlessTheConnectorRuns() {
        // Without the connector, one af_purchase line carries 0.99 as revenue, USD as currency and
        // SU1 as order id, and platform_time is added.
        SuEvent.getInstance().trackPay(app, "0.99", "gem", "gem_60", "", "USD", "SU1");
        String purchase = logs("AppsFlyer").get(0);
        assertTrue(purchase.startsWith("logEvent af_purchase "));
        for (String e : new String[]{"af_revenue=0.99", "af_currency=USD", "af_order_id=SU1", "platform_time="}) {
            assertTrue(e, purchase.contains(e));
        }

        // With ROI360 enabled and init run again, the purchase connector starts for the Google
        // store with in-app and subscription tracking and no sandbox; trackPay then sends no
        // af_purchase, so the count stays at the one line from SU1.
        metaData.putBoolean("com.starunion.sdk.AF_ROI360_ENABLED", true);
        SuEvent.getInstance().init(app, activity);
        assertTrue(logged("AppsFlyer", "purchase connector started: store=GOOGLE, inApps=true, subscriptions=true, sandbox=false"));
        SuEvent.getInstance().trackPay(app, "0.99", "gem", "gem_60", "", "USD", "SU2");
        assertEquals(1, logs("AppsFlyer").stream().filter(m -> m.startsWith("logEvent af_purchase")).count());
    }

    @Test
    public void purchaseReachesFacebook() {
        // Facebook gets price, currency, product id and order id; the title is not part of the
        // logged call.
        SuEvent.getInstance().purchase("gem_60", "60 Gems", 0.99, "USD", "SU1");
        assertEquals(List.of("logPurchase 0.99 USD gem_60 SU1"), logs("Facebook"));
    }

    @Test
    public void firebaseLogsOnlyAfterInitAndOnlyValidJson() {
        SuEvent events = SuEvent.getInstance();
        // Nothing is logged before init, and "{" is not JSON, so it is dropped; a number value is
        // still logged, as a=1.
        events.fireBaseEvent("before_init", "{\"a\":\"1\"}");
        events.init(app, activity);
        events.fireBaseEvent("bad_json", "{");
        events.fireBaseEvent("not_string", "{\"a\":1}");
        events.fireBaseEvent("shop", "{\"item\":\"sword\",\"from\":\"menu\"}");
        assertEquals(List.of("logEvent not_string {a=1}", "logEvent shop {from=menu, item=sword}"), logs("Firebase"));

        // The four flags become the four consent values shown; the consent call is the third
        // Firebase line, after the two events.
        events.setProtocolState(true, false, true, false);
        assertEquals("setConsent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=DENIED}",
                logs("Firebase").get(2));
    }

    @Test
    public void tikTokEventsReachTikTokAfterInit() {
        SuEvent.getInstance().init(app, activity);
        SuEvent.getInstance().trackTTEvent("AddToCart", "{\"content_id\":\"gem_60\"}");
        // The checkout helper builds the Checkout JSON from its arguments, in the order currency,
        // content id, quantity and order id.
        SuEvent.getInstance().ttCheckoutEvent("USD", "gem_60", 1, "SU1");
        List<String> sent = logs("TikTok");
        assertTrue(sent.contains("trackEvent AddToCart {\"content_id\":\"gem_60\"}"));
        assertTrue(sent.contains("trackEvent Checkout {\"currency\":\"USD\",\"content_id\":\"gem_60\",\"quantity\":1,\"order_id\":\"SU1\"}"));
    }

    @Test
    public void theAppsFlyerIdStaysTheSame() {
        // No init runs here, and the id read through the application must equal the one read
        // through the activity.
        String id = SuEvent.getInstance().getAppsFlyerId(app);
        assertNotNull(id);
        assertEquals(id, SuEvent.getInstance().getAppsFlyerId(activity));
    }
}
