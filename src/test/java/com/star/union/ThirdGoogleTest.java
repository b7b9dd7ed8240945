/*
 * Drives ThirdGoogle, the Google Play billing side of the SDK, against the test Play library and
 * backend. It covers product and subscription details, in-app and subscription pays, purchases
 * left from an earlier run, external payment links and the billing config. Before each test, a
 * listener added to StarUnionSDK writes load results into game, and ThirdGoogle is initialized on
 * the test activity. Pay results land in paid through ThirdStarCheckstandTest's listener and
 * external-link events land in link; since answers come through callbacks, tests await the
 * expected count before reading. PlayConsole.setPaysForTest(true) lets a launched purchase go
 * through, and without it the purchase ends cancelled.
 */
package com.star.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayConsole;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.star.union.network.ErrorCode;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.OrderInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.star.union.starunion.third.ThirdGoogle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ThirdGoogleTest extends SdkTestCase {
    /**
     * Pay listener events are kept as "name data" lines in arrival order; the lists are
     * synchronized because callbacks can add while await polls them from the test thread.
     */
    private final List<String> paid = Collections.synchronizedList(new ArrayList<>());
    /**
     * Load results are kept as lines such as "loadSkuSuccess GooglePlay <json>" or "loadSkuFailed
     * code message store".
     */
    private final List<String> game = Collections.synchronizedList(new ArrayList<>());
    /**
     * External payment link events are kept as "action code data".
     */
    private final List<String> link = Collections.synchronizedList(new ArrayList<>());
    private ThirdGoogle google;

    @Before
    public void startGoogle() {
        // Only the load callbacks are overridden, and each writes one line into game so that tests
        // can wait on game.size().
        StarUnionSDK.getInstance().getStarUnionListeners().add(new IStarUnionListener() {
            public void loadSkuSuccess(String data, String storeType) { game.add("loadSkuSuccess " + storeType + " " + data); }
            public void loadSkuFailed(int code, String message, String storeType) { game.add("loadSkuFailed " + code + " " + message + " " + storeType); }
            public void loadSubSuccess(String data) { game.add("loadSubSuccess " + data); }
            public void loadSubFailed(int code, String message) { game.add("loadSubFailed " + code + " " + message); }
        });
        google = ThirdGoogle.getInstance();
        // Init runs here with the default settings, so billingClient is built.
        google.init(activity);
    }

    private void pay(String cpProductId) throws Exception {
        // Every pay uses cp order cp-7, s1 and role r9, and the Play account id comes out as
        // 7_1001_r9_ followed by the product type.
        google.tryPay("cp-7", "s1", "r9", cpProductId, ThirdStarCheckstandTest.payListener(paid));
    }

    private List<Purchase> owned(String type) {
        List<Purchase> owned = new ArrayList<>();
        // The query reports what Play owns of one type.
        google.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, list) -> owned.addAll(list));
        // The list is returned right after the query, so it is only full if the callback has
        // already run; await keeps calling this until the count matches.
        return owned;
    }

    private void backendDown() {
        // Port 1 on loopback refuses connections, and init runs again so the SDK uses that URL.
        metaData.putString("com.starunion.sdk.SERVER_URL", "http://127.0.0.1:1");
        StarUnionSDK.getInstance().init(app);
    }

    @Test
    public void initBuildsTheClientOnlyWithPlayServicesAndTheAppId() {
        assertNotNull(google.billingClient);
        BillingClient first = google.billingClient;
        // Enabling external payments replaces the client with a new one, which is already
        // connected and ready.
        google.setExternalPaymentsEnabled(true);
        assertNotSame(first, google.billingClient);
        assertTrue(google.billingClient.isReady());

        // With the field cleared first, a non-null client after init could only come from that
        // init building one.
        google.billingClient = null;
        metaData.remove("com.starunion.sdk.google_APP_ID");
        google.init(activity);
        assertNull(google.billingClient);
        metaData.putString("com.starunion.sdk.google_APP_ID", "google-app-id");
        // With the app id back but Play services removed, init still builds nothing.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        google.init(activity);
        assertNull(google.billingClient);
        // With no client, queryPurchase only writes its log line under StarUnion.
        google.queryPurchase();
        assertTrue(logs("StarUnion").contains("billingClient未初始化"));
    }

    @Test
    public void loadAllSkuGivesThePlayDetailsInTheBackendsOrder() throws Exception {
        // Of the three ids, "nope" has no match; the details keep the order gem_300 then gem_60,
        // and productId carries the game's id.
        google.loadAllSku(List.of("gem_300", "nope", "gem_60"));
        await(() -> !game.isEmpty());
        assertTrue(game.get(0).startsWith("loadSkuSuccess GooglePlay "));
        JSONObject infos = new JSONObject(game.get(0).substring("loadSkuSuccess GooglePlay ".length()));
        assertEquals(20000, infos.getInt("code"));
        JSONArray data = infos.getJSONArray("data");
        assertEquals(2, data.length());
        JSONObject gem300 = data.getJSONObject(0);
        assertEquals("gem_300", gem300.getString("productId"));
        assertEquals("300 Gems", gem300.getString("title"));
        assertEquals("$4.99", gem300.getString("price"));
        // 4990000 micros is $4.99 times one million.
        assertEquals(4990000, gem300.getLong("price_amount_micros"));
        assertEquals("USD", gem300.getString("price_currency_code"));
        assertEquals("10%", gem300.getString("discount"));
        assertEquals("gem_60", data.getJSONObject(1).getString("productId"));
        // The Play ids from the mapping, such as com.star.game.gem300, are cached under
        // productIds.
        assertTrue(StarUnionUtil.getDataFromSharedPreferences(activity, "productIds").contains("com.star.game.gem300"));

        // For the product that the load returned, the subscription centre link names that sku and
        // this package; the other id opens the general subscriptions page instead.
        google.openSubsCenter("com.star.game.gem300");
        assertEquals("https://play.google.com/store/account/subscriptions?sku=com.star.game.gem300&package=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        google.openSubsCenter("com.star.game.other");
        assertEquals(ThirdGoogle.PLAY_STORE_SUBSCRIPTION_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadAllSkuFailsWithoutAMatchOrABackend() throws Exception {
        google.loadAllSku(List.of("nope"));
        await(() -> game.size() == 1);
        // When no id matches, the load fails with the PAY_EXCEPTION code and the plat message, and
        // the listener appends the store type.
        assertEquals("loadSkuFailed " + ErrorCode.Server.PAY_EXCEPTION.code + " plat server not found goods ids GooglePlay", game.get(0));
        backendDown();
        // This overload takes an extra string, empty here; with the server down, both the product
        // load and the subscription load fail with code -1.
        google.loadAllSku(List.of("gem_60"), "");
        await(() -> game.size() == 2);
        assertTrue(game.get(1).startsWith("loadSkuFailed -1 "));
        google.loadSubsDetail(List.of("vip_month"));
        await(() -> game.size() == 3);
        assertTrue(game.get(2).startsWith("loadSubFailed -1 "));
    }

    @Test
    public void loadSubsDetailGivesTheFirstOffersFirstPrice() throws Exception {
        // vip_month lists $9.99, that is 9990000 micros, with type subs.
        google.loadSubsDetail(List.of("vip_month"));
        await(() -> !game.isEmpty());
        JSONObject vip = new JSONObject(game.get(0).substring("loadSubSuccess ".length())).getJSONArray("data").getJSONObject(0);
        assertEquals("vip_month", vip.getString("productId"));
        assertEquals("$9.99", vip.getString("price"));
        assertEquals(9990000, vip.getLong("price_amount_micros"));
        assertEquals("subs", vip.getString("type"));
    }

    @Test
    public void anUnpaidPayIsCancelled() throws Exception {
        // Without setPaysForTest, the launched purchase is not paid, so the pay listener gets only
        // payCancel and Play owns nothing afterwards.
        pay("gem_60");
        await(() -> !paid.isEmpty());
        assertEquals(List.of("payCancel"), paid);
        // The Play flow is launched with account id 7_1001_r9_1, whose last part is product type
        // 1, the type ownedAtStart uses for in-app products.
        assertTrue(logs("PlayBilling").stream().anyMatch(m -> m.contains("7_1001_r9_1")));
        assertTrue(owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void aPaidPayIsVerifiedReportedAndConsumed() throws Exception {
        // With paying allowed, three pay events come in order: payComplete, checkOrderResult and
        // paySuccess.
        PlayConsole.setPaysForTest(true);
        pay("gem_60");
        await(() -> paid.size() == 3);
        assertTrue(paid.get(0).startsWith("payComplete "));
        JSONObject complete = new JSONObject(paid.get(0).substring("payComplete ".length()));
        JSONObject purchase = new JSONObject(complete.getString("data"));
        assertEquals("7_1001_r9_1", purchase.getString("obfuscatedAccountId"));
        assertTrue(purchase.getString("obfuscatedProfileId").startsWith("SU"));
        JSONObject check = new JSONObject(paid.get(1).substring("checkOrderResult ".length()));
        assertEquals(purchase.getString("obfuscatedProfileId"), check.getJSONObject("data").getString("order_id"));
        JSONObject success = new JSONObject(paid.get(2).substring("paySuccess ".length()));
        assertEquals("cp-7", success.getString("cp_order_id"));
        assertEquals("gem_60", success.getString("cp_product_id"));
        // paySuccess reports the game's order and product ids and Play's own order id as
        // google_order_id.
        assertEquals(purchase.getString("orderId"), success.getString("google_order_id"));
        // The analytics events are awaited rather than asserted at once; Facebook gets the Play
        // product id, not gem_60.
        await(() -> logs("AppsFlyer").stream().anyMatch(m -> m.startsWith("logEvent af_purchase ") && m.contains("af_revenue=0.99")));
        await(() -> logs("Facebook").stream().anyMatch(m -> m.startsWith("logPurchase 0.99 USD com.star.game.gem60 ")));
        // The paid in-app product is consumed, so Play owns none afterwards.
        assertTrue(owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void payFailsWithoutGoodsIdsAndFallsBackToTheCache() throws Exception {
        // gem_999 has no mapping, so the pay fails with the PAY_EXCEPTION code and a "no goods
        // Ids" message.
        pay("gem_999");
        await(() -> !paid.isEmpty());
        assertEquals("payFailed " + ErrorCode.Server.PAY_EXCEPTION.code + " plat has no goods Ids", paid.get(0));

        backendDown();
        // With the server down and no mapping cached, the id lookup fails with a different
        // message.
        pay("gem_60");
        await(() -> paid.size() == 2);
        assertEquals("payFailed " + ErrorCode.Server.PAY_EXCEPTION.code + " plat server not found goods ids", paid.get(1));

        // A cached mapping in the same shape as the backend's product_ids answer, with gem_60 at
        // sale type 1, lets the next pay proceed without the server.
        StarUnionUtil.saveDataToSharedPreferences(activity, "productIds",
                "{\"product_ids\":[{\"cp_product_id\":\"gem_60\",\"product_id\":\"com.star.game.gem60\",\"sale_type\":1}]}");
        pay("gem_60");
        await(() -> paid.size() == 3);
        // The cached mapping took the pay on to Play and to the platform order, which the backend can't make.
        assertTrue(paid.get(2).startsWith("payFailed -1 "));
        // The start_build_plat_order analytics event shows that the pay reached the step of
        // building the platform order.
        assertTrue(logs("AppsFlyer").stream().anyMatch(m -> m.contains("payment_event_name=start_build_plat_order")));
    }

    @Test
    public void aSubscriptionIsAcknowledgedThenVerified() throws Exception {
        PlayConsole.setPaysForTest(true);
        // The subscription is launched with an account id ending in 26, its product type, and
        // after verification it stays owned and acknowledged instead of being consumed.
        pay("vip_month");
        await(() -> paid.size() == 3);
        JSONObject purchase = new JSONObject(new JSONObject(paid.get(0).substring("payComplete ".length())).getString("data"));
        assertEquals("7_1001_r9_26", purchase.getString("obfuscatedAccountId"));
        assertEquals("com.star.game.vipmonth", purchase.getString("productId"));
        assertTrue(paid.get(2).startsWith("paySuccess ") && paid.get(2).contains("\"cp_product_id\":\"vip_month\""));
        List<Purchase> subs = owned(BillingClient.ProductType.SUBS);
        assertEquals(1, subs.size());
        assertTrue(subs.get(0).isAcknowledged());
    }

    /** A purchase that an earlier run of the game bought and never consumed or acknowledged. */
    private void ownedAtStart(String cpProductId, String productId, String type, int productType) throws Exception {
        // A platform order is built for the product first, so the leftover purchase points at an
        // order the backend knows.
        List<String> order = new ArrayList<>();
        StarUnionSDK.getInstance().buildOrder("cp-old", "s1", "r9", cpProductId, productType, "GOOGLE", "", 0, "",
                new OnBuildOrderListener() {
                    public void success(OrderInfo orderInfo) { order.add(orderInfo.getOrder_id()); }
                });
        await(() -> !order.isEmpty());
        // A separate client whose listener ignores results makes the purchase, so nothing handles
        // it when it completes and it stays owned.
        BillingClient earlier = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        earlier.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }
            public void onBillingServiceDisconnected() { }
        });
        earlier.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build())).build(),
                (result, details) -> {
                    BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details.getProductDetailsList().get(0));
                    // Subscriptions need an offer token, and the first offer of the first product
                    // is used.
                    if (type.equals(BillingClient.ProductType.SUBS)) {
                        item.setOfferToken(details.getProductDetailsList().get(0).getSubscriptionOfferDetails().get(0).getOfferToken());
                    }
                    // The account id follows the same 7_1001_r9_ plus product type pattern as
                    // tryPay, and the profile id is the platform order id, just as in a pay
                    // through ThirdGoogle.
                    earlier.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(item.build()))
                            .setObfuscatedAccountId("7_1001_r9_" + productType).setObfuscatedProfileId(order.get(0)).build());
                });
    }

    @Test
    public void orderBusnissHandlesPurchasesLeftFromAnEarlierRun() throws Exception {
        PlayConsole.setPaysForTest(true);
        ownedAtStart("gem_300", "com.star.game.gem300", BillingClient.ProductType.INAPP, 1);
        ownedAtStart("vip_month", "com.star.game.vipmonth", BillingClient.ProductType.SUBS, 26);
        // The wait lasts until both leftovers are owned: one in-app product and one subscription.
        await(() -> owned(BillingClient.ProductType.INAPP).size() == 1 && owned(BillingClient.ProductType.SUBS).size() == 1);
        // No pay was started in this run, so the pay listener is set directly to receive the
        // results.
        google.setPayListener(ThirdStarCheckstandTest.payListener(paid));

        // orderBusniss handles both owned purchases: the in-app product is consumed and the
        // subscription is acknowledged, giving two paySuccess events in either order.
        google.orderBusniss();
        await(() -> paid.stream().filter(p -> p.startsWith("paySuccess ")).count() == 2);
        assertTrue(paid.stream().anyMatch(p -> p.startsWith("paySuccess ") && p.contains("\"cp_product_id\":\"gem_300\"")));
        assertTrue(paid.stream().anyMatch(p -> p.startsWith("paySuccess ") && p.contains("\"cp_product_id\":\"vip_month\"")));
        assertTrue(owned(BillingClient.ProductType.INAPP).isEmpty());
        assertTrue(owned(BillingClient.ProductType.SUBS).get(0).isAcknowledged());
    }

    private void linkPay(String token, int launchMode, boolean dialog) {
        // Each event is recorded as action, code and data; the message is left out.
        ThirdGoogle.OnExternalPaymentLinkListener listener = (action, code, message, data) -> link.add(action + " " + code + " " + data);
        // A null token picks the shorter overload, which has no dialog flag or token; otherwise
        // the dialog flag, true and the game's token are passed.
        if (token == null) {
            google.tryExternalPaymentLink("cp-7", "s1", "r9", "gem_60", "https://pay.example/checkout?o=1", launchMode,
                    ThirdStarCheckstandTest.payListener(paid), listener);
        } else {
            google.tryExternalPaymentLink("cp-7", "s1", "r9", "gem_60", "https://pay.example/checkout?o=1", launchMode,
                    dialog, true, token, ThirdStarCheckstandTest.payListener(paid), listener);
        }
    }

    /** The data of the first successful event of that action; the user's pick may come before "launch" is told. */
    private JSONObject event(String action) throws Exception {
        // Only events with code 0 count, and the data starts after the action and " 0 "; for
        // example, "launch 0 {...}" is cut at 6 + 3 = 9.
        String line = link.stream().filter(l -> l.startsWith(action + " 0 ")).findFirst().get();
        return new JSONObject(line.substring(action.length() + 3));
    }

    @Test
    public void anExternalPaymentLinkLaunchesAndTheUserPicksDeveloperBilling() throws Exception {
        google.setExternalPaymentsEnabled(true);
        // Without a game token, six events come, among them availability first, reporting details
        // at index 2 with the pay_token, the information dialog at index 3, the launch and the
        // user's pick.
        linkPay(null, 1, true);
        await(() -> link.size() == 6);
        assertTrue(link.get(0).startsWith("availability 0 "));
        String token = event("reporting_details").getString("pay_token");
        assertTrue(link.get(2).startsWith("reporting_details 0 ") && link.get(2).contains(token));
        assertTrue(link.get(3).startsWith("information_dialog 0 "));
        JSONObject launch = event("launch");
        assertEquals("https://pay.example/checkout?o=1", launch.getString("linkUri"));
        // The launch keeps the link as given and carries a platform order id starting with SU.
        assertTrue(launch.getString("orderId").startsWith("SU"));
        JSONObject picked = event("user_selected_developer_billing");
        // The user's developer billing pick carries the pay_token from the reporting details as
        // its external transaction token, and names the Play product id.
        assertEquals(token, picked.getString("externalTransactionToken"));
        assertEquals("com.star.game.gem60", picked.getJSONArray("products").getJSONObject(0).getString("id"));
        // Launch mode 1 opens no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        link.clear();
        // With a game token, launch mode 2 and no dialog, four events come; the link gains
        // &pay_token=game-token and opens in an activity, and the pay listener hears nothing from
        // either flow.
        linkPay("game-token", 2, false);
        await(() -> link.size() == 4);
        assertEquals("https://pay.example/checkout?o=1&pay_token=game-token", event("launch").getString("linkUri"));
        assertEquals("https://pay.example/checkout?o=1&pay_token=game-token", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void anExternalPaymentLinkNeedsTheFeatureAndALink() {
        linkPay(null, 1, true);
        // Before external payments are enabled, availability fails with code -2 and no data, and
        // this call adds no further event.
        assertEquals("availability -2 null", link.get(0));
        google.setExternalPaymentsEnabled(true);
        // With the feature on, an empty link is refused with code 5; this call's first line is
        // that launch event, with no availability line before it.
        google.tryExternalPaymentLink("cp-7", "s1", "r9", "gem_60", "", 1, false, null, (action, code, message, data) -> link.add(action + " " + code));
        assertEquals("launch 5", link.get(1));
    }

    @Test
    public void anExternalPaymentTokenReachesBothListeners() {
        List<String> tokens = new ArrayList<>();
        ThirdGoogle.OnExternalPaymentLinkListener listener = (action, code, message, data) -> link.add(action + " " + code + " " + data);
        // The token result goes to both listeners: while disabled, the token listener gets -2 and
        // no token, and the link listener gets the same failure as availability.
        google.createExternalPaymentLinkToken(listener, (code, message, token) -> tokens.add(code + " " + token));
        assertEquals(List.of("-2 null"), tokens);
        assertEquals("availability -2 null", link.get(0));

        google.setExternalPaymentsEnabled(true);
        // Once enabled, the token listener gets code 0 and a non-empty token, which the third link
        // line repeats as pay_token in the reporting details.
        google.createExternalPaymentLinkToken(listener, (code, message, token) -> tokens.add(code + " " + token));
        // substring(2) drops the "0 " prefix.
        String token = tokens.get(1).substring(2);
        assertTrue(tokens.get(1).startsWith("0 ") && !token.isEmpty());
        assertTrue(link.get(2).startsWith("reporting_details 0 ") && link.get(2).contains("\"pay_token\":\"" + token + "\""));
    }

    @Test
    public void theBillingConfigGivesTheCountry() {
        List<String> config = new ArrayList<>();
        // The test Play library answers with code 0 and country US.
        google.getBillingConfigAsync((code, message, countryCode) -> config.add(code + " " + countryCode));
        assertEquals(List.of("0 US"), config);
    }
}
