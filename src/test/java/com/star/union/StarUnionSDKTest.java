/*
 * Exercises the backend side of the SDK against the test backend from SdkTestCase: reading the
 * game settings, mapping game product ids to store ids, building and verifying orders, and making
 * checkstand orders. Each call reports through a listener, so every test hands it an Answer, a
 * future that the first callback completes, and then blocks on get10 for at most ten seconds.
 * Failures arrive as a "failed code message" string rather than an exception, so each test checks
 * either the typed value or that string. Two tests point the SDK at a dead server and call init
 * again before making the call.
 */
package com.star.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.beans.PayParamsBean;
import com.star.union.network.entity.response.PidResponse;
import com.star.union.network.entity.response.VerifyResponse;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.network.plugin.interfaces.OnQuerySkuListener;
import com.star.union.network.plugin.interfaces.OnVerifyListener;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class StarUnionSDKTest extends SdkTestCase {

    /** What a backend call answered: a value, or "failed code message". */
    private static final class Answer extends CompletableFuture<Object> implements OnQuerySkuListener,
            OnBuildOrderListener, OnVerifyListener {
        /**
         * A mapping answer completes with the PidResponse itself, which the sku test casts back.
         */
        public void result(PidResponse pidResponse) { complete(pidResponse); }
        /**
         * The verify answer completes with jsonStr, the whole response text, which the verify test
         * parses for code and data; the typed response and data are not kept.
         */
        public void result(VerifyResponse verifyResponse, String data, String jsonStr) { complete(jsonStr); }
        public void buildOrderSuccess(String payInfo) { complete(payInfo); }
        /**
         * Every failure becomes one string; for example, code 40004 with its message gives "failed
         * 40004 unknown cp_product_id ...", so a test can compare it whole or by prefix.
         */
        public void failed(int code, String message) { complete("failed " + code + " " + message); }
        /**
         * Build failures share that format by going through failed.
         */
        public void buildOrderFailed(int code, String message) { failed(code, message); }

        /**
         * If no callback comes within ten seconds, get throws TimeoutException, so the test fails
         * instead of hanging.
         */
        Object get10() throws Exception {
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void initReadsTheGameSettings() {
        StarUnionSDK sdk = StarUnionSDK.getInstance();
        // After init, the SDK parameters hold game id 7 and the app's own package name.
        assertEquals(7, sdk.getSdkParams().getGameId());
        assertEquals(app.getPackageName(), sdk.getSdkParams().getPackageName());
        assertEquals("Release", sdk.getOperation());
        // A fresh PayParamsBean already carries game id 7, so a bean gets the id without setting
        // it.
        assertEquals(7, (int) new PayParamsBean().getGame_id());
    }

    @Test
    public void loadSkuIdsMapsTheGamesIdsInTheAskedOrder() throws Exception {
        Answer answer = new Answer();
        // The ids go as one comma-separated string; "nope" has no store mapping and is dropped,
        // and the two results keep the asked order, vip_month first and gem_60 second.
        StarUnionSDK.getInstance().loadSkuIds("vip_month,nope,gem_60", "GooglePlay", answer);
        PidResponse response = (PidResponse) answer.get10();
        assertEquals(2, response.getProduct_ids().size());
        assertEquals("com.star.game.vipmonth", response.getProduct_ids().get(0).getProduct_id());
        assertEquals(2, response.getProduct_ids().get(0).getSale_type());
        assertEquals("gem_60", response.getProduct_ids().get(1).getCp_product_id());

        Answer none = new Answer();
        // An id list with no match still completes with an empty PidResponse, not through failed;
        // a failure string here would make the cast throw ClassCastException.
        StarUnionSDK.getInstance().loadSkuIds("nope", "GooglePlay", none);
        assertTrue(((PidResponse) none.get10()).getProduct_ids().isEmpty());
    }

    @Test
    public void aBackendErrorCodeReachesFailed() throws Exception {
        Answer answer = new Answer();
        // gem_999 has no mapping for pay type GOOGLE, so the backend's code 40004 and message
        // reach buildOrderFailed and so failed; 1990000 is the $1.99 price in micros.
        StarUnionSDK.getInstance().buildOrder("cp-1", "s1", "r9", "gem_999", 1, "GOOGLE", "$1.99",
                1990000, "USD", answer);
        assertEquals("failed 40004 unknown cp_product_id gem_999 for pay_type GOOGLE", answer.get10());
    }

    @Test
    public void aBackendThatIsDownReachesFailed() throws Exception {
        // Port 1 on loopback refuses connections, and init must run again for the SDK to use the
        // new server URL.
        metaData.putString("com.starunion.sdk.SERVER_URL", "http://127.0.0.1:1");
        StarUnionSDK.getInstance().init(app);
        Answer answer = new Answer();
        StarUnionSDK.getInstance().loadSkuIds("gem_60", "GooglePlay", answer);
        // A transport failure comes with code -1; only the prefix is checked because the rest is
        // the connection error text.
        assertTrue(String.valueOf(answer.get10()).startsWith("failed -1 "));
    }

    @Test
    public void anOrderIsMadeAndVerifiedAgainstThePurchase() throws Exception {
        Answer order = new Answer();
        StarUnionSDK.getInstance().buildOrder("cp-1", "s1", "r9", "gem_300", 1, "GOOGLE", "$4.99",
                4990000, "USD", new OnBuildOrderListener() {
                    public void success(com.star.union.network.entity.response.OrderInfo info) {
                        order.complete(info.getOrder_id());
                    }
                });
        String orderId = (String) order.get10();
        // The purchase JSON holds token t1, which matches the token passed to the first verify.
        String purchase = new JSONObject().put("purchaseToken", "t1").put("productId", "com.star.game.gem300").toString();

        Answer verified = new Answer();
        StarUnionSDK.getInstance().orderVerify("cp-1", orderId, "com.star.game.gem300", "t1", purchase,
                0, "", "", verified);
        JSONObject whole = new JSONObject((String) verified.get10());
        // Code 20000 is the backend's success; the data echoes the order id and the USD price of
        // the $4.99 order, compared with delta 0, so exactly.
        assertEquals(20000, whole.getInt("code"));
        assertEquals(orderId, whole.getJSONObject("data").getString("order_id"));
        assertEquals(4.99, whole.getJSONObject("data").getDouble("usd_price"), 0);

        Answer wrongToken = new Answer();
        // This is the same order and purchase JSON, but with token t2, which the purchase does not
        // hold, so the backend refuses with code 40001.
        StarUnionSDK.getInstance().orderVerify("cp-1", orderId, "com.star.game.gem300", "t2", purchase,
                0, "", "", wrongToken);
        assertTrue(String.valueOf(wrongToken.get10()).startsWith("failed 40001"));
    }

    @Test
    public void aCheckstandOrderGivesItsCheckoutUrl() throws Exception {
        PayParamsBean bean = new PayParamsBean();
        bean.setCp_product_id("gem_60");
        bean.setClient_id("client");
        Answer answer = new Answer();
        StarUnionSDK.getInstance().createCheckstandOrder(bean, answer);
        JSONObject data = new JSONObject((String) answer.get10());
        // The checkout URL is the backend's base URL plus /checkout?order_id= and the new order's
        // id.
        assertEquals(backend.url() + "/checkout?order_id=" + data.getString("order_id"), data.getString("url"));

        // The same bean without a client id is refused with code 40001 and that exact message.
        bean.setClient_id(null);
        Answer refused = new Answer();
        StarUnionSDK.getInstance().createCheckstandOrder(bean, refused);
        assertEquals("failed 40001 missing client_id", refused.get10());
    }
}
