/*
 * Tests how ThirdStarCheckstand takes a game's order to a browser checkout and reports the
 * outcome. It uses the instance from Companion.getInstance(), and startCheckstand re-initialises
 * it before each test. Every OnPayListener callback is kept as one text line in paid, and every
 * flag the launch callback gets is kept in busy. launch waits until two flags have arrived and
 * then reads the browser intent. returnFromCheckout plays the browser's part: it reads the
 * checkout page's 302 and opens StarLinkPayResultAct with the Location header, which is what
 * produces the pay callbacks the tests check.
 */
package com.star.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.beans.PayParamsBean;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.starunion.Utils.data.StarDataReporter;
import com.star.union.starunion.act.StarLinkPayResultAct;
import com.star.union.starunion.event.SuEvent;
import com.star.union.starunion.third.ThirdGoogle;
import com.star.union.starunion.third.ThirdStarCheckstand;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ThirdStarCheckstandTest extends SdkTestCase {
    /**
     * Tests compare this whole list, so its order and count matter: a duplicate or stray callback
     * makes an equality check fail.
     */
    private final List<String> paid = new ArrayList<>();
    /**
     * launch waits for two entries here; the paid-checkout test expects exactly true then false.
     */
    private final List<Boolean> busy = new ArrayList<>();
    private final ThirdStarCheckstand checkstand = ThirdStarCheckstand.Companion.getInstance();

    /** The game's pay listener: each callback as one line. */
    static OnPayListener payListener(List<String> out) {
        // Each callback becomes one line, for example payFailed(40004, "unknown cp_product_id
        // gem_999") becomes "payFailed 40004 unknown cp_product_id gem_999". Tests match these
        // lines as whole strings.
        return new OnPayListener() {
            public void paySuccess(String data) { out.add("paySuccess " + data); }
            public void payFailed(int code, String message) { out.add("payFailed " + code + " " + message); }
            public void payCancel() { out.add("payCancel"); }
            public void payComplete(String data) { out.add("payComplete " + data); }
            public void checkOrderResult(String data) { out.add("checkOrderResult " + data); }
        };
    }

    @Before
    public void startCheckstand() throws Exception {
        // The backend's checkout does not pay unless a test turns it on, so returning from
        // checkout gives "payFailed -1 cancel" by default.
        backend.setCheckoutPays(false);
        ThirdGoogle.getInstance().init(activity);
        checkstand.init(activity);
        checkstand.setPayListener(payListener(paid));
        checkstand.setLanguage("en");
        // With no token the launch URL carries no account_token parameter; only the token test
        // sets one.
        checkstand.setAccessToken(null);
    }

    /**
     * Only the product id varies between tests: gem_60 is accepted, and gem_999 is refused by the
     * backend with code 40004.
     */
    private PayParamsBean bean(String cpProductId) {
        PayParamsBean bean = new PayParamsBean();
        bean.setCp_product_id(cpProductId);
        bean.setCp_order_id("cp-7");
        return bean;
    }

    /** The URL the browser was sent to, once launchCheckstand has ended. */
    private String launch(PayParamsBean bean) throws Exception {
        // The Java lambda has to return a value for the callback's type, so it returns null.
        checkstand.launchCheckstand(activity, bean, failed -> { busy.add(failed); return null; });
        // Two flags mean the launch has both begun and ended, whether or not a browser was
        // started.
        await(() -> busy.size() == 2);
        // This is null when nothing was started, as happens after a refused order or a failed
        // browser start, so launch then returns null.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        return browser == null ? null : browser.getDataString();
    }

    /** The browser opens the checkout page and follows its redirect back into the app. */
    private void returnFromCheckout(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects stay off so the 302 and its Location header can be read here instead of being
        // followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // Creating the activity already delivers the outcome to paid, so the tests read paid right
        // afterwards without awaiting.
        Robolectric.buildActivity(StarLinkPayResultAct.class, back).create();
    }

    @Test
    public void initPicksTheClientIdOfTheEnvironment() throws Exception {
        // clientId is cleared so the value checked next can only come from this init.
        setField(ThirdStarCheckstand.class, checkstand, "clientId", null);
        checkstand.init(activity);
        assertEquals("starunion-checkstand-release", field(ThirdStarCheckstand.class, checkstand, "clientId"));
        metaData.putString("com.starunion.sdk.OPERATION", "Production");
        // The SDK is initialised again so it reads the new OPERATION value before the checkstand's
        // init. The init below overwrites clientId even though it was not cleared first.
        StarUnionSDK.getInstance().init(app);
        checkstand.init(activity);
        assertEquals("starunion-checkstand-production", field(ThirdStarCheckstand.class, checkstand, "clientId"));

        setField(ThirdStarCheckstand.class, checkstand, "clientId", null);
        // With StarDataReporter's application cleared, reportLinkPayStart only logs that it was
        // not sent.
        setField(StarDataReporter.class, null, "application", null);
        metaData.remove("com.starunion.sdk.OPERATION");
        StarUnionSDK.getInstance().init(app);
        checkstand.init(activity);
        // Without an OPERATION entry, init leaves clientId null.
        assertNull(field(ThirdStarCheckstand.class, checkstand, "clientId"));
        StarDataReporter.reportLinkPayStart("u", "s", "en");
        assertTrue(logs("StarUnion").contains("StarDataReporter未初始化，link_pay_start未上报"));
    }

    @Test
    public void aPaidCheckoutReportsTheFilledBean() throws Exception {
        String url = launch(bean("gem_60"));
        assertEquals(List.of(true, false), busy);
        Uri uri = Uri.parse(url);
        assertTrue(url.startsWith(backend.url() + "/checkout?order_id=SU"));
        String sessionId = uri.getQueryParameter("session_id");
        assertEquals(StarLinkPayResultAct.getPayRedirectUri(app) + "?session_id=" + sessionId,
                uri.getQueryParameter("redirect_uri"));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                uri.getQueryParameter("app_name"));
        // The link_pay_start report reaches the backend asynchronously, so the test waits for the
        // one that carries this session id.
        await(() -> backend.reports().stream().anyMatch(r -> r.contains(sessionId)));
        JSONObject report = new JSONObject(backend.reports().stream().filter(r -> r.contains(sessionId)).findFirst().get());
        assertEquals("link_pay_start", report.getString("event"));
        assertEquals(url, report.getString("payment_url"));
        assertEquals(sessionId, report.getString("session_id"));

        backend.setCheckoutPays(true);
        returnFromCheckout(url);
        // The paySuccess payload is the order bean as JSON, filled from the SDK's account, server,
        // role, language and AppsFlyer values.
        JSONObject bean = new JSONObject(paid.get(0).substring("paySuccess ".length()));
        assertEquals(1001, bean.getLong("account_id"));
        assertEquals("s1", bean.getString("server_id"));
        assertEquals("r9", bean.getString("role_id"));
        assertEquals("starunion-checkstand-release", bean.getString("client_id"));
        assertEquals("en", bean.getString("language_code"));
        assertEquals("US", bean.getString("country_code"));
        assertEquals(SuEvent.getInstance().getAppsFlyerId(app), bean.getString("appsflyer_id"));
        assertEquals(1, paid.size());
    }

    @Test
    public void anUnpaidCheckoutFails() throws Exception {
        returnFromCheckout(launch(bean("gem_60")));
        assertEquals(List.of("payFailed -1 cancel"), paid);
    }

    @Test
    public void aRefusedOrderOrNoBrowserFails() throws Exception {
        // A refused order starts no browser and passes the backend's code and message to
        // payFailed.
        assertNull(launch(bean("gem_999")));
        assertEquals(List.of("payFailed 40004 unknown cp_product_id gem_999"), paid);

        // With checkActivities on, Robolectric throws when no activity can handle the intent, so
        // the browser start fails and payFailed is called with code 0.
        shadowOf(app).checkActivities(true);
        // busy is cleared so that launch waits for this launch's two flags, not the earlier ones.
        busy.clear();
        assertNull(launch(bean("gem_60")));
        assertEquals("payFailed 0 跳转支付页面失败", paid.get(1));
    }

    @Test
    public void theTokenGoesIntoTheUrlAndIsMaskedInTheLog() throws Exception {
        // The +, / and = characters show the URL encoding: "secret+token/=" becomes
        // "secret%2Btoken%2F%3D".
        checkstand.setAccessToken("secret+token/=");
        checkstand.setLanguage("de");
        String url = launch(bean("gem_60"));
        assertTrue(url.endsWith("&account_token=secret%2Btoken%2F%3D"));
        assertTrue(logs("StarUnion").stream().anyMatch(m -> m.startsWith("finalUrl-") && m.endsWith("account_token=***")));
        // The test waits for both the report that carries the encoded token and the log of its
        // POST, so the check below covers every log line written for it.
        await(() -> backend.reports().stream().anyMatch(r -> r.contains("secret%2Btoken"))
                && logs("StarUnion").stream().anyMatch(m -> m.startsWith("POST /report ")));
        assertTrue(logs("StarUnion").stream().noneMatch(m -> m.contains("secret")));

        // A token made only of blanks is left out of the URL just as null is.
        checkstand.setAccessToken("  ");
        busy.clear();
        assertTrue(!launch(bean("gem_60")).contains("account_token"));
    }

    @Test
    public void onlyAStoredOrderCanSucceed() {
        // For an order id the checkstand has not stored, neither success nor failure reaches the
        // listener.
        checkstand.notifyPayResult("SU-unknown", true, -1, null);
        checkstand.notifyPayResult("SU-unknown", false, 3, "x");
        assertTrue(paid.isEmpty());
        // A null order id still passes the failure through with its code and message.
        checkstand.notifyPayResult(null, false, 9, "no order");
        assertEquals(List.of("payFailed 9 no order"), paid);
    }

    @Test
    public void aGoogleExternalPaymentLinkLaunchesWithTheCheckoutUrlAndToken() throws Exception {
        ThirdGoogle.getInstance().setExternalPaymentsEnabled(true);
        List<String> link = new ArrayList<>();
        checkstand.launchGoogleExternalPaymentLink(activity, bean("gem_60"), 1, true, payListener(paid),
                (action, code, message, data) -> link.add(action + " " + code + " " + data),
                failed -> { busy.add(failed); return null; });
        // Both the developer-billing choice and the launch event come asynchronously, so the test
        // waits for both.
        await(() -> link.stream().anyMatch(l -> l.startsWith("user_selected_developer_billing"))
                && link.stream().anyMatch(l -> l.startsWith("launch 0 ")));
        String launch = link.stream().filter(l -> l.startsWith("launch 0 ")).findFirst().get();
        JSONObject data = new JSONObject(launch.substring("launch 0 ".length()));
        String token = data.getString("pay_token");
        assertTrue(data.getString("linkUri").startsWith(backend.url() + "/checkout?order_id=SU"));
        assertTrue(data.getString("linkUri").endsWith("&pay_token=" + token));
        // The second event in link must be reporting_details, and it carries the same pay token as
        // the launch.
        assertTrue(link.get(1).startsWith("reporting_details 0 ") && link.get(1).contains(token));
        await(() -> backend.reports().stream().anyMatch(r -> r.contains(token)));
        // The token is reported to the backend exactly once.
        assertEquals(1, backend.reports().stream().filter(r -> r.contains(token)).count());
        // The pay listener hears nothing, because the payment itself is left to the external link.
        assertTrue(paid.isEmpty());
    }
}
