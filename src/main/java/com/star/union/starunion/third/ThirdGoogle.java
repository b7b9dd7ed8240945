/*
 * Bridges the game SDK to Play Billing as one shared singleton. init builds a BillingClient from
 * the given activity. A purchase then maps the game's product id to a store product id (from
 * cached lists or from the SDK backend), builds a platform order and launches the billing flow.
 * Results come back through purchaseUpdateListener or the startup purchase queries, and are then
 * consumed, acknowledged and verified by the server. An optional external-payment path wraps the
 * same flow with an availability check, a reporting token and a developer billing option,
 * reporting each step to OnExternalPaymentLinkListener. The purchase context lives in instance
 * fields that asynchronous callbacks read later, so starting a second purchase before the first
 * returns changes what the first one's callbacks see.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramInformationDialogParams;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.DeveloperBillingOptionParams;
import com.android.billingclient.api.DeveloperProvidedBillingDetails;
import com.android.billingclient.api.DeveloperProvidedBillingListener;
import com.android.billingclient.api.EnableBillingProgramParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.star.union.network.ErrorCode;
import com.star.union.network.StarUnionEvent;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.OrderInfo;
import com.star.union.network.entity.response.PidResponse;
import com.star.union.network.entity.response.Product;
import com.star.union.network.entity.response.SkuInfos;
import com.star.union.network.entity.response.StarSkuDetail;
import com.star.union.network.entity.response.VerifyResponse;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.network.plugin.interfaces.OnQuerySkuListener;
import com.star.union.network.plugin.interfaces.OnVerifyListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdGoogle {
    /**
     * Format template for the subscription deep link: the first %s receives the store product id
     * and the second the app package name, as filled in by openSubsCenter.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions";

    /**
     * Created lazily by getInstance; every caller shares this one object, and with it every
     * purchase field below.
     */
    private static ThirdGoogle instance;
    /**
     * Set by init and used as the context for the billing client, event tracking, launching the
     * billing flow, runOnUiThread and opening links; it stays null until init runs.
     */
    private Activity mActivity;
    /**
     * Null until init passes all its checks, and rebuilt by initBillingClient whenever external
     * payments are toggled after init; many methods test it for null before use.
     */
    public BillingClient billingClient;
    /**
     * Set when the matched backend entry has sale type 2. It picks SUBS or INAPP in purchase, adds
     * the offer token in buildBillingFlowParamsBuilder, and selects product type 26 rather than 1
     * in buildStarOrder.
     */
    private boolean isSub = false;       //当前拉起的商品是否为订阅订单  true：是订阅订单   false：为一次性订单
    /**
     * Written at the start of each purchase and read later by the order, verify and notify
     * callbacks. plat_order_id is set once the backend returns the platform order, and checkOrder
     * falls back to it when a purchase carries no profile id.
     */
    private String plat_order_id, cpOrderId, serverId, roleId, cp_productId, mProductId;        //从CP游戏中获取到的cpOrderId、serverId、roleId、productId

    /**
     * Set by ackPurchase just before the acknowledge call and read by the acknowledge reply to
     * choose what checkOrder verifies; a second ackPurchase before the first reply replaces it.
     */
    private Purchase subPurchase = null;       //等待确认的订单
    /**
     * Replaced by setPayListener, tryPay and startMappedProductPayment. It is read by every result
     * path, including the ones triggered by the startup purchase queries.
     */
    private OnPayListener payListener;

    /**
     * action is usually one of the EXTERNAL_ACTION_* strings, but it can also be the action given
     * to ensureBillingClientReady, such as init or billing_config. code is a billing response code
     * or a local code (-2 disabled, -1 no client or disconnected, 5 empty link or product id, 6
     * link could not be opened). data is JSON or null.
     */
    public interface OnExternalPaymentLinkListener {
        void onExternalPaymentLinkResult(String action, int code, String message, String data);
    }

    /**
     * token is null whenever the availability check fails, the feature is disabled, or reporting
     * returns no details.
     */
    public interface OnExternalPaymentTokenListener {
        void onExternalPaymentTokenResult(int code, String message, String token);
    }

    /**
     * countryCode is non-null only when the response is OK and a config object came back.
     */
    public interface BillingConfigListener {
        void onBillingConfigReceived(int code, String message, String countryCode);
    }

    /**
     * Deferred work queued by ensureBillingClientReady; it runs only after an OK setup and is
     * dropped on failure or disconnect.
     */
    private interface BillingReadyCallback {
        void onReady();
    }

    /**
     * Snapshot of one external-link purchase request. It is stored in
     * pendingExternalPaymentLinkRequest after availability passes, and read back when the platform
     * order is built and when the user picks developer billing.
     */
    private static final class ExternalPaymentLinkRequest {
        final String linkUri;
        final int launchMode;
        final boolean showInformationDialog;
        /**
         * When true, the token is added to linkUri as query parameter pay_token before launch.
         */
        final boolean appendExternalTransactionToken;
        /**
         * A token supplied by the caller; when it is not empty the reporting-details call is
         * skipped and this value is used as is.
         */
        final String externalTransactionToken;

        ExternalPaymentLinkRequest(String linkUri, int launchMode, boolean showInformationDialog,
                                   boolean appendExternalTransactionToken, String externalTransactionToken) {
            this.linkUri = linkUri;
            this.launchMode = launchMode;
            this.showInformationDialog = showInformationDialog;
            this.appendExternalTransactionToken = appendExternalTransactionToken;
            this.externalTransactionToken = externalTransactionToken;
        }
    }

    /**
     * Holds the last listener passed to tryExternalPaymentLink or createExternalPaymentLinkToken.
     * Every external notification goes to it, so a later call redirects the results of an earlier
     * request that is still running.
     */
    private OnExternalPaymentLinkListener externalPaymentLinkListener;
    /**
     * A non-null value marks the current purchase as an external-link purchase for buildStarOrder;
     * tryPay clears it so that a normal purchase after an external one uses the ordinary flow.
     */
    private ExternalPaymentLinkRequest pendingExternalPaymentLinkRequest;
    /**
     * Read by initBillingClient to decide whether the billing program is enabled on the client;
     * while it is false, the external entry points refuse with code -2.
     */
    private boolean externalPaymentsEnabled = false;
    /**
     * True from the moment ensureBillingClientReady starts a connection until that connection's
     * setup or disconnect callback; it keeps a second connection from starting while one is
     * pending.
     */
    private boolean billingClientConnecting = false;
    /**
     * Callbacks waiting for the connection that ensureBillingClientReady started. The list is
     * guarded by the instance lock, and it is copied and cleared once per setup result.
     */
    private final List<BillingReadyCallback> pendingBillingReadyCallbacks = new ArrayList<>();

    private static final String EXTERNAL_ACTION_AVAILABILITY = "availability";
    private static final String EXTERNAL_ACTION_REPORTING_DETAILS = "reporting_details";
    private static final String EXTERNAL_ACTION_INFORMATION_DIALOG = "information_dialog";
    private static final String EXTERNAL_ACTION_LAUNCH = "launch";
    private static final String EXTERNAL_ACTION_USER_SELECTED = "user_selected_developer_billing";

    /**
     * In-app products from the last loadAllSku backend reply, each mapping a game product id to a
     * store product id with a sale type; only a new non-empty reply replaces it.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Subscription products from the last loadSubsDetail reply, in the same shape as products.
     * tryPay scans it after products.
     */
    private List<Product> sus_products = new ArrayList<>();
    /**
     * Called by the billing library when the user chooses developer billing in the external flow.
     * It always reports the details as a user_selected_developer_billing event with JSON data.
     */
    private final DeveloperProvidedBillingListener developerProvidedBillingListener = new DeveloperProvidedBillingListener() {
        @Override
        public void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails details) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_USER_SELECTED, 0,
                    "ok", buildDeveloperProvidedBillingDetailsJson(details));
            //launchMode为2时由SDK自行打开外部支付链接
            if (pendingExternalPaymentLinkRequest != null
                    && pendingExternalPaymentLinkRequest.launchMode == 2
                    && !TextUtils.isEmpty(details.getLinkUri())) {
                openExternalPaymentLink(details.getLinkUri());
            }
        }
    };

    /**
     * synchronized so that two threads reaching the first call together still get one instance.
     */
    public static synchronized ThirdGoogle getInstance() {
        if (instance == null) {
            instance = new ThirdGoogle();
        }
        return instance;
    }


    /**
     * The activity is stored before any check, so later calls have a context even when a check
     * below returns early. The client is built only when Play services are available, the app id
     * meta-data is set, and the billing library class can be found.
     */
    public void init(Activity activity) {
        mActivity = activity;

        if (!isGooglePlayServicesAvailable(activity)) {
            Logger.d("google service is not available");
            return;
        }

        // The value is only checked for presence here; this method does not use it further.
        String appId = StarUnionUtil.readMetaDataFromApplication(activity, "com.starunion.sdk.google_APP_ID");
        if (TextUtils.isEmpty(appId)) {
            Logger.d("请在AndroidManifest.xml配置com.starunion.sdk.google_APP_ID的值");
            return;
        }

        // A reflective class check, so the SDK can run in builds that leave out the billing
        // dependency without crashing here.
        boolean isPresent = StarUnionUtil.isPresent("com.android.billingclient.api.BillingClient");
        if (!isPresent) {
            Logger.e("没有找到Google支付相关的依赖！！");
            return;
        }

        initBillingClient();

    }

    /**
     * Enable or disable Google External Payments at runtime.
     * When the value changes and the SDK is initialized, the BillingClient is rebuilt with or without the ExternalPayments billing program.
     */
    public void setExternalPaymentsEnabled(boolean enabled) {
        if (externalPaymentsEnabled == enabled) {
            return;
        }
        externalPaymentsEnabled = enabled;
        // Before init there is no activity to build a client with, so only the flag is kept, and
        // the next init builds the client with it. Example: calling
        // setExternalPaymentsEnabled(true) and then init yields a client with the program enabled.
        if (mActivity == null
                || !StarUnionUtil.isPresent("com.android.billingclient.api.BillingClient")) {
            return;
        }
        initBillingClient();
    }

    public boolean isExternalPaymentsEnabled() {
        return externalPaymentsEnabled;
    }

    /**
     * Builds the client with the purchases-updated listener and pending one-time purchases, adds
     * the billing program and the developer billing listener only while the flag is set, replaces
     * any earlier client, and starts connecting with no callback.
     */
    private void initBillingClient() {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(mActivity)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
        if (externalPaymentsEnabled) {
            billingClientBuilder.enableBillingProgram(EnableBillingProgramParams.newBuilder()
                    .setBillingProgram(4)
                    .setDeveloperProvidedBillingListener(developerProvidedBillingListener)
                    .build());
        }
        // Reset before the old client goes away. Callbacks queued for the old connection are
        // dropped without being run or notified, and the flag is cleared so the new client may
        // start its own connection.
        billingClientConnecting = false;
        pendingBillingReadyCallbacks.clear();
        if (billingClient != null) {
            // Failures of endConnection are swallowed so that the rebuild always reaches the new
            // client.
            try {
                billingClient.endConnection();
            } catch (Throwable e) {
                //ignore
            }
        }
        billingClient = billingClientBuilder
                .build();
        // With a null callback, a failed setup is only logged, unless callbacks from other calls
        // were queued on this same connection in the meantime.
        ensureBillingClientReady("init", null);
    }

    /**
     * Recovers purchases made earlier, for example when a previous session ended mid-purchase. It
     * logs a start event and queries both in-app and subscription purchases, and each PURCHASED
     * result goes through handlePurchase. It does nothing when the billing library is absent.
     */
    public void orderBusniss() {
        if (StarUnionUtil.isPresent("com.android.billingclient.api.BillingClient")) {
            Map<String, Object> params = new HashMap<>();
            if (StarUnionSDK.getInstance().getAccountInfo() != null) {
                params.put("account_id", StarUnionSDK.getInstance().getAccountInfo().getAccount_id());
            }
            params.put("payment_event_name", "start_query_order");
            StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
            queryPurchase();
            querySusOrder();
        }
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including states the user could resolve
     * by updating.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Asynchronous; results arrive in the listener below, not when this method returns. A null
     * client only logs and returns.
     */
    public void queryPurchase() {
        Logger.d("开始查询未消耗的订单");
        if (billingClient == null) {
            Logger.d("billingClient未初始化");
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Logger.d("查询到订单信息：" + list.size());

                Map<String, Object> params = new HashMap<>();
                if (StarUnionSDK.getInstance().getAccountInfo() != null) {
                    params.put("account_id", StarUnionSDK.getInstance().getAccountInfo().getAccount_id());
                }
                // Tokens get indexed keys purchase_info0, purchase_info1 and so on, but
                // gpa_order_id and gpa_order_status are plain keys. With two purchases the map
                // therefore keeps both tokens but only the second purchase's order id and state.
                params.put("order_num", list.size() + "");
                for (int i = 0; i < list.size(); i++) {
                    params.put("purchase_info" + i, list.get(i).getPurchaseToken());
                    params.put("gpa_order_id", list.get(i).getOrderId());
                    params.put("gpa_order_status", list.get(i).getPurchaseState() + "");
                }
                params.put("payment_event_name", "query_order_result");
                StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);

                // Only PURCHASED entries are handled; PENDING ones are left with the store and are
                // not consumed or verified here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);     //处理购买结果
                        }
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(queryPurchasesParams, listener);

    }

    /**
     * 设置支付监听.
     *
     * @param payListener callback to pay result
     */
    public void setPayListener(OnPayListener payListener) {
        this.payListener = payListener;
    }

    /**
     * The subscription counterpart of queryPurchase, without the tracking event; a null client
     * returns silently.
     */
    public void querySusOrder() {
        Logger.d("开始查询未确认的订阅");
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Logger.d("查询到未确认的订阅：" + list.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);     //处理购买结果
                        }
                    }
                }
            }
        };

        billingClient.queryPurchasesAsync(queryPurchasesParams, listener);

    }

    /**
     * Starts a normal store purchase. It records the purchase context and resolves the store
     * product id from the cached lists. It then either connects with billingClientStateListener,
     * whose setup callback calls purchase, or first asks the backend through loadProductId, which
     * connects when it answers.
     */
    public void tryPay(String cpOrderId, String serverId, String roleId, String cpProductId, OnPayListener onPayListener) {
        // Cleared first because buildStarOrder reads this field later; a request left over from an
        // earlier external purchase would otherwise turn this purchase into an external one.
        pendingExternalPaymentLinkRequest = null;
        Map<String, Object> params = new HashMap<>();
        params.put("cp_orderId", cpOrderId);
        params.put("server_id", serverId);
        params.put("role_id", roleId);
        params.put("prodId", cpProductId);
        params.put("payment_event_name", "start_payment");
        StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);

        // This check fails only when a listener is given; with a null listener the purchase
        // continues even without Play services.
        if (!isGooglePlayServicesAvailable(mActivity) && onPayListener != null) {
            onPayListener.payFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
            return;
        }

        // Automatic purchase logging is switched back on only in onPurchasesUpdated, so it stays
        // off if the flow never reaches that listener.
        ThirdFB.getInstance().setAutoLogAppEventsEnabled(false);        //停用Facebook的Purchase事件自动上报

        isSub = false;
        this.cp_productId = cpProductId;
        this.mProductId = "";
        this.cpOrderId = cpOrderId;
        this.serverId = serverId;
        this.roleId = roleId;
        payListener = onPayListener;

        // The subscription list is scanned only when the in-app list is not empty, and a match
        // there overwrites an in-app match. Example: if products maps g1 to s1 and sus_products
        // maps g1 to s2, mProductId ends as s2. The second loop never resets isSub to false.
        if (products.size() != 0) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getCp_product_id().equals(cpProductId)) {
                    this.mProductId = products.get(i).getProduct_id();
                    if (products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }
            for (int i = 0; i < sus_products.size(); i++) {
                if (sus_products.get(i).getCp_product_id().equals(cpProductId)) {
                    this.mProductId = sus_products.get(i).getProduct_id();
                    if (sus_products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }

            // No cached match, so the backend is asked; its reply sets mProductId and isSub and
            // then connects.
            if (TextUtils.isEmpty(this.mProductId)) {
                loadProductId(cpProductId);
            } else {
                if (billingClient != null) {
                    // startConnection is called even when the client is already connected; the
                    // setup callback then calls purchase with mProductId.
                    billingClient.startConnection(billingClientStateListener);
                }
            }
        } else {
            loadProductId(cpProductId);
        }
    }

    /**
     * 拉起Google原生外链支付。
     */
    public void tryExternalPaymentLink(String cpOrderId, String serverId, String roleId,
                                       String productId, String linkUri, int launchMode,
                                       OnPayListener payListener, OnExternalPaymentLinkListener outExternalPaymentLinkListener) {
        // This overload defaults showInformationDialog to true.
        tryExternalPaymentLink(cpOrderId, serverId, roleId, productId, linkUri, launchMode,
                true, payListener, outExternalPaymentLinkListener);
    }

    /**
     * 拉起Google原生外链支付，并控制是否先展示Google信息弹窗。
     */
    public void tryExternalPaymentLink(String cpOrderId, String serverId, String roleId,
                                       String productId, String linkUri, int launchMode,
                                       boolean showInformationDialog,
                                       OnPayListener payListener, OnExternalPaymentLinkListener outExternalPaymentLinkListener) {
        // This overload defaults appendExternalTransactionToken to false.
        tryExternalPaymentLink(cpOrderId, serverId, roleId, productId, linkUri, launchMode,
                showInformationDialog, false, payListener, outExternalPaymentLinkListener);
    }

    /**
     * 拉起Google原生外链支付，并可在linkUri中自动拼接pay_token。
     * 游戏/网站可用 getQueryParameter("pay_token") 获取。
     */
    public void tryExternalPaymentLink(String cpOrderId, String serverId, String roleId,
                                       String productId, String linkUri, int launchMode,
                                       boolean showInformationDialog, boolean appendExternalTransactionToken,
                                       OnPayListener payListener, OnExternalPaymentLinkListener outExternalPaymentLinkListener) {
        // A null token makes the SDK request one through the reporting-details call.
        tryExternalPaymentLink(cpOrderId, serverId, roleId, productId, linkUri, launchMode,
                showInformationDialog, appendExternalTransactionToken, null, payListener, outExternalPaymentLinkListener);
    }

    /**
     * 拉起Google原生外链支付，并允许游戏传入自己的externalTransactionToken。
     * externalTransactionToken不为空时，SDK不再向Google创建token。
     */
    public void tryExternalPaymentLink(String cpOrderId, String serverId, String roleId,
                                       String productId, String linkUri, int launchMode,
                                       boolean showInformationDialog, boolean appendExternalTransactionToken,
                                       String externalTransactionToken,
                                       OnPayListener payListener, OnExternalPaymentLinkListener outExternalPaymentLinkListener) {
        // The listener is stored before any check, so even the disabled and empty-link failures
        // below reach it.
        externalPaymentLinkListener = outExternalPaymentLinkListener;
        if (!externalPaymentsEnabled) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_AVAILABILITY, -2,
                    "External payments are disabled. Call setExternalPaymentsEnabled(true) to enable.", null);
            return;
        }
        if (TextUtils.isEmpty(linkUri)) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH, 5, "external payment linkUri is empty", null);
            return;
        }
        //仅支持launchMode 2，其他值都按1处理
        if (launchMode != 2) {
            launchMode = 1;
        }

        // A copy is needed because launchMode is reassigned above and the lambda needs an
        // effectively final value.
        final int finalLaunchMode = launchMode;
        // The chain runs in this order: connect, check program availability, store the request,
        // map the product and connect again with the external state listener, whose setup calls
        // purchase; buildStarOrder then picks up the stored request.
        ensureBillingClientReady(EXTERNAL_ACTION_AVAILABILITY, new BillingReadyCallback() {
            @Override
            public void onReady() {
                billingClient.isBillingProgramAvailableAsync(
                        4,
                        (availabilityResult, availabilityDetails) -> {
                            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_AVAILABILITY,
                                    availabilityResult.getResponseCode(),
                                    availabilityResult.getDebugMessage(),
                                    buildBillingProgramAvailabilityJson(availabilityDetails));
                            // A non-OK availability result ends the flow after it is reported; the
                            // pending request is not set, so no order is built and nothing is
                            // launched.
                            if (availabilityResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            // Must be stored before startMappedProductPayment, because
                            // buildStarOrder reads it later from an asynchronous callback.
                            pendingExternalPaymentLinkRequest = new ExternalPaymentLinkRequest(
                                    linkUri, finalLaunchMode, showInformationDialog, appendExternalTransactionToken,
                                    externalTransactionToken);
                            startMappedProductPayment(cpOrderId, serverId, roleId, productId, payListener,
                                    externalPaymentBillingClientStateListener);
                        });
            }
        });
    }

    /**
     * 创建Google外部支付reporting details，并通过回调返回给游戏/网站使用。
     */
    public void createExternalPaymentLinkToken(OnExternalPaymentLinkListener outExternalPaymentLinkListener,
                                               OnExternalPaymentTokenListener tokenListener) {
        // Gets a token without starting a purchase: connect, check availability, then ask for
        // reporting details. Every outcome also reaches tokenListener, with a null token on
        // failure, except a failed or dropped connection, which reports only to the external
        // listener.
        externalPaymentLinkListener = outExternalPaymentLinkListener;
        if (!externalPaymentsEnabled) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_AVAILABILITY, -2,
                    "External payments are disabled. Call setExternalPaymentsEnabled(true) to enable.", null);
            if (tokenListener != null) {
                tokenListener.onExternalPaymentTokenResult(-2, "External payments are disabled", null);
            }
            return;
        }

        ensureBillingClientReady(EXTERNAL_ACTION_AVAILABILITY, new BillingReadyCallback() {
            @Override
            public void onReady() {
                billingClient.isBillingProgramAvailableAsync(
                        4,
                        (availabilityResult, availabilityDetails) -> {
                            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_AVAILABILITY,
                                    availabilityResult.getResponseCode(),
                                    availabilityResult.getDebugMessage(),
                                    buildBillingProgramAvailabilityJson(availabilityDetails));
                            if (availabilityResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                if (tokenListener != null) {
                                    tokenListener.onExternalPaymentTokenResult(availabilityResult.getResponseCode(),
                                            availabilityResult.getDebugMessage(), null);
                                }
                                return;
                            }
                            createExternalPaymentReportingDetails((code, message, token) -> {
                                if (tokenListener != null) {
                                    tokenListener.onExternalPaymentTokenResult(code, message, token);
                                }
                            });
                        });
            }
        });
    }

    /**
     * Asks the library for reporting details for program 4 with developer billing type 2. The
     * token is reported twice: as a reporting_details event whose JSON has an empty order, product
     * and link and launch mode 0, and to tokenListener as the raw token, which is null when no
     * details come back.
     */
    private void createExternalPaymentReportingDetails(OnExternalPaymentTokenListener tokenListener) {
        if (billingClient == null) {
            if (tokenListener != null) {
                tokenListener.onExternalPaymentTokenResult(-1, "BillingClient is null", null);
            }
            return;
        }
        BillingProgramReportingDetailsParams reportingDetailsParams =
                BillingProgramReportingDetailsParams.newBuilder()
                        .setBillingProgram(4)
                        .setDeveloperBillingType(2)
                        .build();
        billingClient.createBillingProgramReportingDetailsAsync(reportingDetailsParams,
                (reportingResult, reportingDetails) -> {
                    String externalTransactionToken = reportingDetails == null ? null
                            : reportingDetails.getExternalTransactionToken();
                    Logger.d("Google外部支付链接-pay_token-" + externalTransactionToken);
                    notifyExternalPaymentLinkResult(EXTERNAL_ACTION_REPORTING_DETAILS,
                            reportingResult.getResponseCode(),
                            reportingResult.getDebugMessage(),
                            buildExternalPaymentLaunchData("", "", "", externalTransactionToken, 0));
                    if (tokenListener != null) {
                        tokenListener.onExternalPaymentTokenResult(reportingResult.getResponseCode(),
                                reportingResult.getDebugMessage(), externalTransactionToken);
                    }
                });
    }

    /**
     * The same product mapping as tryPay, but with a caller-chosen state listener and without the
     * start event or the Play services check. The external path passes
     * externalPaymentBillingClientStateListener so that setup errors reach the external listener
     * instead of payListener.
     */
    private void startMappedProductPayment(String cpOrderId, String serverId, String roleId,
                                           String cpProductId, OnPayListener onPayListener,
                                           BillingClientStateListener clientStateListener) {
        ThirdFB.getInstance().setAutoLogAppEventsEnabled(false);

        isSub = false;
        this.cp_productId = cpProductId;
        this.mProductId = "";
        this.cpOrderId = cpOrderId;
        this.serverId = serverId;
        this.roleId = roleId;
        payListener = onPayListener;

        // The lookup order and the overwrite rule are the same as in tryPay.
        if (products.size() != 0) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getCp_product_id().equals(cpProductId)) {
                    this.mProductId = products.get(i).getProduct_id();
                    if (products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }
            for (int i = 0; i < sus_products.size(); i++) {
                if (sus_products.get(i).getCp_product_id().equals(cpProductId)) {
                    this.mProductId = sus_products.get(i).getProduct_id();
                    if (sus_products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }

            if (TextUtils.isEmpty(this.mProductId)) {
                loadProductId(cpProductId, clientStateListener);
            } else if (billingClient != null) {
                billingClient.startConnection(clientStateListener);
            }
        } else {
            loadProductId(cpProductId, clientStateListener);
        }
    }

    /**
     * 向SDK后台查询SKU Id.
     *
     * @param productId CP后台对应的商品Id
     */
    private void loadProductId(String productId) {
        // Uses the normal state listener, so setup errors go to payListener.
        loadProductId(productId, billingClientStateListener);
    }

    /**
     * Asks the backend for the mapping of one game product id. On success, the first matching
     * entry sets mProductId and isSub. On failure, the reply cached in shared preferences is used
     * instead. Either way the client connects only for a non-empty list, and the state listener's
     * setup callback continues the purchase.
     */
    private void loadProductId(String productId, BillingClientStateListener clientStateListener) {

        StarUnionSDK.getInstance().loadSkuIds(productId, "GooglePlay", new OnQuerySkuListener() {
            @Override
            public void result(PidResponse pidResponse) {
                if (pidResponse != null) {
                    if (pidResponse.getProduct_ids().size() == 0) {
                        if (payListener != null) {
                            payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat has no goods Ids");
                        }
                    } else if (pidResponse.getProduct_ids().size() > 0) {

                        // If no entry matches, mProductId stays empty but the connection still
                        // starts. The normal setup callback then does nothing, while the external
                        // one reports code 5.
                        for (int i = 0; i < pidResponse.getProduct_ids().size(); i++) {
                            if (pidResponse.getProduct_ids().get(i).getCp_product_id().equals(productId)) {
                                mProductId = pidResponse.getProduct_ids().get(i).getProduct_id();
                                if (pidResponse.getProduct_ids().get(i).getSale_type() == 2) {
                                    isSub = true;
                                }
                                break;
                            }
                        }

                        if (billingClient != null) {
                            billingClient.startConnection(clientStateListener);
                        }
                    }
                }
            }

            @Override
            public void failed(int code, String message) {
                // Falls back to the last backend reply cached by loadAllSku or loadSubsDetail.
                String pids = StarUnionUtil.getDataFromSharedPreferences(mActivity, "productIds");

                if (!TextUtils.isEmpty(pids)) {
                    Gson gson = new Gson();
                    PidResponse response = gson.fromJson(pids, PidResponse.class);

                    // A cached reply with an empty list ends here without starting a connection or
                    // calling payListener.
                    if (response != null) {
                        if (response.getProduct_ids().size() > 0) {
                            for (int i = 0; i < response.getProduct_ids().size(); i++) {
                                if (response.getProduct_ids().get(i).getCp_product_id().equals(productId)) {
                                    mProductId = response.getProduct_ids().get(i).getProduct_id();
                                    if (response.getProduct_ids().get(i).getSale_type() == 2) {
                                        isSub = true;
                                    }
                                    break;
                                }
                            }

                            if (billingClient != null) {
                                billingClient.startConnection(clientStateListener);
                            }
                        }
                    }
                } else {
                    if (payListener != null) {
                        payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids");
                    }

                }
            }
        });
    }


    /**
     * Uses GooglePlay as the store name.
     */
    public void loadAllSku(List<String> list) {
        loadAllSku(list, "GooglePlay");
    }

    /**
     * load all skuDetail.
     */
    public void loadAllSku(List<String> list, String storeName) {
        // Joins the game ids with commas and asks the backend for their store ids. It then caches
        // the reply, connects, queries in-app details, and has buildProductDetails send the JSON
        // to every registered listener. Each failing step calls notifyLoadSkuFailed with the store
        // name.
        Logger.d("开始加载所有商品信息，请稍等。" + "-storeName：" + storeName);
        if (TextUtils.isEmpty(storeName)) {
            storeName = "GooglePlay";
        }
        final String storeType = storeName;

        try {

            // A null or empty list returns without any callback.
            if (list != null && !list.isEmpty()) {
                String cp_skuIds = "";
                // Example: [a, b, c] becomes a,b,c. Leading empty ids are dropped because the
                // empty test starts the string over, so ["", b] becomes b.
                for (int i = 0; i < list.size(); i++) {
                    if (TextUtils.isEmpty(cp_skuIds)) {
                        cp_skuIds = list.get(i);
                    } else {
                        cp_skuIds = cp_skuIds + "," + list.get(i);
                    }
                }
                StarUnionSDK.getInstance().loadSkuIds(cp_skuIds, storeName, new OnQuerySkuListener() {
                    @Override
                    public void result(PidResponse pidResponse) {
                        if (pidResponse == null) {
                            StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids", storeType);
                            return;
                        }

                        if (pidResponse.getProduct_ids().isEmpty()) {
                            StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids", storeType);
                            return;
                        }

                        // Replaced only once the reply is known to be non-empty and before store
                        // details arrive, so tryPay can map ids even if the detail query later
                        // fails.
                        products.clear();
                        products.addAll(pidResponse.getProduct_ids());

                        StarUnionUtil.saveDataToSharedPreferences(mActivity, "productIds", new Gson().toJson(pidResponse));      //将productIds缓存到本地

                        List<String> productlist = new ArrayList<>();
                        List<Product> prs = pidResponse.getProduct_ids();
                        if (prs == null) {
                            StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids", storeType);
                            return;
                        }
                        for (int h = 0; h < prs.size(); h++) {
                            if (pidResponse.getProduct_ids().get(h) != null) {
                                productlist.add(prs.get(h).getProduct_id());
                            }
                        }
                        if (!productlist.isEmpty()) {
                            if (billingClient != null) {
                                // Each call registers a new listener; only an OK setup goes on to
                                // query details.
                                billingClient.startConnection(new BillingClientStateListener() {
                                    @Override
                                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Logger.d("使用ProductDetails API获取商品详细");
                                            // Every id is queried as INAPP, including ids the
                                            // backend marks with sale type 2; the store may return
                                            // no details for those.
                                            List<QueryProductDetailsParams.Product> pds = new ArrayList<>();
                                            for (int h = 0; h < productlist.size(); h++) {
                                                pds.add(QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(productlist.get(h))
                                                        .setProductType(BillingClient.ProductType.INAPP)
                                                        .build());
                                            }
                                            QueryProductDetailsParams.Builder qpdBuilder = QueryProductDetailsParams.newBuilder().setProductList(pds);
                                            billingClient.queryProductDetailsAsync(qpdBuilder.build(), new ProductDetailsResponseListener() {
                                                @Override
                                                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                                                        buildProductDetails(productDetailsList, storeType);
                                                    } else {
                                                        Logger.d("获取全部商品信息失败。" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                                                        // Code 204 with this message is reported for any
                                                        // non-OK detail query, not only for disconnects.
                                                        StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "BillingServiceDisconnected", storeType);
                                                    }
                                                }
                                            });

                                        }
                                    }

                                    @Override
                                    public void onBillingServiceDisconnected() {
                                        StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "BillingServiceDisconnected", storeType);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void failed(int code, String message) {
                        StarUnionSDK.getInstance().notifyLoadSkuFailed(code, message, storeType);
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
            StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "Billing Service connect error", storeName);
        }
    }

    /**
     * The subscription counterpart of loadAllSku. It fills sus_products, queries SUBS details, and
     * reports through loadSubSuccess or notifyLoadSubFailed, neither of which takes a store name.
     * A null or empty list returns without a callback.
     */
    public void loadSubsDetail(List<String> list) {
        Logger.d("start loadSubsDetail,please waiting...");
        try {
            if (list == null || list.size() == 0) {
                return;
            }
            String cp_skuIds = "";
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.isEmpty(cp_skuIds)) {
                    cp_skuIds = list.get(i);
                } else {
                    cp_skuIds = cp_skuIds + "," + list.get(i);
                }
            }

            StarUnionSDK.getInstance().loadSkuIds(cp_skuIds, "GooglePlay", new OnQuerySkuListener() {
                @Override
                public void result(PidResponse pidResponse) {
                    if (pidResponse == null) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids");
                        return;
                    }

                    if (pidResponse.getProduct_ids().size() == 0) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids");
                        return;
                    }

                    sus_products.clear();
                    sus_products.addAll(pidResponse.getProduct_ids());

                    // Writes the same cache key as loadAllSku, so the fallback in loadProductId
                    // sees only the list that was loaded most recently.
                    StarUnionUtil.saveDataToSharedPreferences(mActivity, "productIds", new Gson().toJson(pidResponse));      //将productIds缓存到本地

                    List<String> productlist = new ArrayList<>();
                    List<Product> prs = pidResponse.getProduct_ids();
                    if (prs == null) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code, "plat server not found goods ids");
                        return;
                    }
                    for (int h = 0; h < prs.size(); h++) {
                        if (pidResponse.getProduct_ids().get(h) != null) {
                            productlist.add(prs.get(h).getProduct_id());
                        }
                    }
                    if (productlist.size() != 0) {
                        if (billingClient != null) {
                            billingClient.startConnection(new BillingClientStateListener() {
                                @Override
                                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        List<QueryProductDetailsParams.Product> pds = new ArrayList<>();
                                        for (int h = 0; h < productlist.size(); h++) {
                                            pds.add(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(productlist.get(h))
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build());
                                        }
                                        QueryProductDetailsParams.Builder qpdBuilder = QueryProductDetailsParams.newBuilder().setProductList(pds);
                                        billingClient.queryProductDetailsAsync(qpdBuilder.build(), new ProductDetailsResponseListener() {
                                            @Override
                                            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                                                    buildProductSubsDetails(productDetailsList);
                                                } else {
                                                    Logger.d("获取全部商品信息失败。" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                                                    StarUnionSDK.getInstance().notifyLoadSubFailed(204, "BillingServiceDisconnected");
                                                }
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onBillingServiceDisconnected() {
                                    StarUnionSDK.getInstance().notifyLoadSubFailed(204, "BillingServiceDisconnected");
                                }
                            });
                        }
                    }
                }

                @Override
                public void failed(int code, String message) {
                    StarUnionSDK.getInstance().notifyLoadSubFailed(code, message);
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
            StarUnionSDK.getInstance().notifyLoadSubFailed(204, "Billing Service connect error");
        }
    }

    /**
     * Walks the store results instead of sus_products, and skips entries without a first offer
     * that has at least one pricing phase. Price, micros and currency all come from the first
     * pricing phase of the first offer, in the order the library returns them. Any exception
     * reports code 205.
     */
    private void buildProductSubsDetails(List<ProductDetails> productDetailsList) {
        try {
            List<StarSkuDetail> starSkuDetails = new ArrayList<>();
            for (int i = 0; i < productDetailsList.size(); i++) {
                if (productDetailsList.get(i) == null) {
                    continue;
                }
                if (productDetailsList.get(i).getSubscriptionOfferDetails() == null) {
                    continue;
                }

                if (productDetailsList.get(i).getSubscriptionOfferDetails().isEmpty()) {
                    continue;
                }

                //判断价格阶段列表是否有数据
                if (productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                    continue;
                }

                StarSkuDetail starSkuDetail = new StarSkuDetail();
                starSkuDetail.setDescription(productDetailsList.get(i).getDescription());        //商品描述

                //设置productId
                for (int h = 0; h < sus_products.size(); h++) {
                    if (sus_products.get(h).getProduct_id().equals(productDetailsList.get(i).getProductId())) {
                        starSkuDetail.setProductId(sus_products.get(h).getCp_product_id());      //获取到cp那边的productId,设置到StarSkuDetail对象中
                    }
                }

                starSkuDetail.setPrice(productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());    //设置当前商品在当前国家地区的价格
                starSkuDetail.setPrice_amount_micros(productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                starSkuDetail.setPrice_currency_code(productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                starSkuDetail.setTitle(productDetailsList.get(i).getTitle());     //商品标题
                starSkuDetail.setType(productDetailsList.get(i).getProductType());      //商品内购类型

                starSkuDetails.add(starSkuDetail);          //添加到StarSkuDetail的集合list中
            }

            SkuInfos skuInfos = new SkuInfos();
            // 20000 is the success code that listeners receive, the same code notifyPaySuccess
            // sends.
            skuInfos.setCode(20000);
            skuInfos.setData(starSkuDetails);
            skuInfos.setMessage("ok");
            Gson gson = new Gson();
            String data = gson.toJson(skuInfos);
            List<IStarUnionListener> iStarUnionListeners = StarUnionSDK.getInstance().getStarUnionListeners();
            // Locks the shared listener list while iterating. Unlike buildProductDetails, the
            // listeners are called directly on the current thread, not through runOnUiThread.
            synchronized (iStarUnionListeners) {
                for (int h = 0; h < iStarUnionListeners.size(); h++) {
                    iStarUnionListeners.get(h).loadSubSuccess(data);      //回调给cp，回传产品详细结构体的合集
                }
            }

        } catch (Throwable throwable) {
            StarUnionSDK.getInstance().notifyLoadSubFailed(205, "other error");
        }
    }

    /**
     * The result of the last buildProductDetails call, kept after delivery; loadRecommendSKU reads
     * its first entry as a price cache.
     */
    private List<StarSkuDetail> starSkuDetails = new ArrayList<>();

    /**
     * Walks products in backend order and attaches the first store result with the same store id
     * and a one-time offer. The output therefore keeps the backend order and drops ids the store
     * did not return. Example: products [p1, p2] with store results for p2 only give one entry,
     * for p2.
     */
    private void buildProductDetails(List<ProductDetails> productDetailsList, String storeType) {
        try {
            // Cleared up front so the list only ever holds entries from this one load.
            starSkuDetails.clear();
            for (int i = 0; i < products.size(); i++) {
                for (int j = 0; j < productDetailsList.size(); j++) {
                    if (productDetailsList.get(j) == null) {
                        continue;
                    }
                    if (productDetailsList.get(j).getOneTimePurchaseOfferDetails() == null) {
                        continue;
                    }

                    if (products.get(i).getProduct_id().equals(productDetailsList.get(j).getProductId())) {
                        StarSkuDetail starSkuDetail = new StarSkuDetail();
                        starSkuDetail.setDescription(productDetailsList.get(j).getDescription());        //商品描述
                        starSkuDetail.setPrice(productDetailsList.get(j).getOneTimePurchaseOfferDetails().getFormattedPrice());    //设置当前商品在当前国家地区的价格
                        starSkuDetail.setPrice_amount_micros(productDetailsList.get(j).getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        starSkuDetail.setPrice_currency_code(productDetailsList.get(j).getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        starSkuDetail.setTitle(productDetailsList.get(j).getTitle());     //商品标题
                        starSkuDetail.setType(productDetailsList.get(j).getProductType());      //商品内购类型
                        starSkuDetail.setProductId(products.get(i).getCp_product_id());      //获取到cp那边的productId,设置到StarSkuDetail对象中
                        starSkuDetail.setDiscount(products.get(i).getDiscount());       //设置当前商品的折扣

                        starSkuDetails.add(starSkuDetail);          //添加到StarSkuDetail的集合list中
                        break;
                    }
                }
            }

            SkuInfos skuInfos = new SkuInfos();
            skuInfos.setCode(20000);
            skuInfos.setData(starSkuDetails);
            skuInfos.setMessage("ok");
            Gson gson = new Gson();
            final String data = gson.toJson(skuInfos);

            // Delivered on the UI thread; mActivity must be non-null here, otherwise the catch
            // below reports error 205.
            mActivity.runOnUiThread(() -> {
                List<IStarUnionListener> iStarUnionListeners = StarUnionSDK.getInstance().getStarUnionListeners();
                synchronized (iStarUnionListeners) {
                    for (int h = 0; h < iStarUnionListeners.size(); h++) {
                        iStarUnionListeners.get(h).loadSkuSuccess(data, storeType);      //回调给cp，回传产品详细结构体的合集
                    }
                }
            });

        } catch (Throwable throwable) {
            StarUnionSDK.getInstance().notifyLoadSkuFailed(205, "other error", storeType);
        }

    }

    /**
     * 向SDK后台申请星联的订单号，拉起支付界面.
     *
     * @param currencyCode      带货币符号的商品价格，如US$1.99
     * @param priceAmountMicros 商品的价格（微单位）
     * @param priceCurrencyCode 商品的币种代码，如USD
     * @param productDetails    商品详情
     */
    private void buildStarOrder(String cpOrderId, String serverId, String roleId, String cp_productId, String currencyCode, long priceAmountMicros, String priceCurrencyCode, ProductDetails productDetails) {
        // Uses the pending external request, so whether this purchase launches normally or
        // externally depends on whether tryPay or tryExternalPaymentLink prepared it.
        buildStarOrder(cpOrderId, serverId, roleId, cp_productId, currencyCode, priceAmountMicros,
                priceCurrencyCode, productDetails, pendingExternalPaymentLinkRequest);
    }

    /**
     * @param externalPaymentRequest 外部支付参数，为空时使用普通GooglePlay支付
     */
    private void buildStarOrder(String cpOrderId, String serverId, String roleId, String cp_productId,
                                String currencyCode, long priceAmountMicros, String priceCurrencyCode,
                                ProductDetails productDetails, ExternalPaymentLinkRequest externalPaymentRequest) {
        Map<String, Object> params = new HashMap<>();
        params.put("cp_orderId", cpOrderId);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("prodId", cp_productId);
        params.put("payment_event_name", "start_build_plat_order");
        StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
        final int productType = isSub ? 26 : 1;
        StarUnionSDK.getInstance().buildOrder(cpOrderId, serverId, roleId, cp_productId,
                productType, "GOOGLE", currencyCode, priceAmountMicros, priceCurrencyCode, new OnBuildOrderListener() {
                    @Override
                    public void success(OrderInfo orderInfo) {

                        if (orderInfo != null) {

                            Map<String, Object> params = new HashMap<>();
                            params.put("cp_orderId", cpOrderId);
                            params.put("serverId", serverId);
                            params.put("roleId", roleId);
                            params.put("prodId", cp_productId);
                            params.put("plat_order", orderInfo.getOrder_id());
                            params.put("payment_event_name", "build_plat_order_result");
                            StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);

                            String orderId = orderInfo.getOrder_id();
                            plat_order_id = orderId;
                            // Launches only with a non-empty order id and a non-zero game id;
                            // otherwise payListener gets BUILD_ORDER_FAILED. A null orderInfo ends
                            // with no callback at all.
                            if (!TextUtils.isEmpty(orderId) && StarUnionSDK.getInstance().getSdkParams().getGameId() != 0) {
                                Logger.d("使用ProductDetails API拉起付款");
                                final BillingFlowParams.Builder bfpBuilder = buildBillingFlowParamsBuilder(orderId, roleId, productType, productDetails);
                                ttCheckoutEvent(productDetails);

                                // External requests take over the launch and return here, so the
                                // plain launchBillingFlow below never runs for them.
                                if (externalPaymentRequest != null) {
                                    createReportingDetailsAndLaunchExternalPayment(orderId, productDetails.getProductId(),
                                            externalPaymentRequest, bfpBuilder);
                                    return;
                                }

                                if (billingClient != null) {
                                    // The returned result is not checked here; the purchase
                                    // outcome arrives through purchaseUpdateListener.
                                    billingClient.launchBillingFlow(mActivity, bfpBuilder.build());
                                }
                            } else {
                                if (payListener != null) {
                                    payListener.payFailed(ErrorCode.Server.BUILD_ORDER_FAILED.code, ErrorCode.Server.BUILD_ORDER_FAILED.msg);
                                }
                            }

                        }
                    }

                    @Override
                    public void failed(int code, String message) {
                        if (payListener != null) {
                            payListener.payFailed(code, message);
                        }
                    }
                });


    }

    /**
     * For subscriptions, the token of the first offer is attached; one-time products get no offer
     * token. A logged-in account is required, because getAccountInfo() is dereferenced without a
     * null check.
     */
    private BillingFlowParams.Builder buildBillingFlowParamsBuilder(String orderId, String roleId,
                                                                    int productType, ProductDetails productDetails) {
        final BillingFlowParams.ProductDetailsParams.Builder pdpb = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (isSub && productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            pdpb.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> pds = new ArrayList<>();
        pds.add(pdpb.build());
        // The profile id carries the platform order id, and checkOrder reads it back. The account
        // id is "gameId_accountId_roleId_productType". handlePurchase splits it on "_" and takes
        // index 3 as the product type, so none of the first three parts may contain "_". Example:
        // game 7, account a1, role r9 and a one-time product give "7_a1_r9_1", whose fourth part
        // is "1".
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(pds)
                .setObfuscatedProfileId(orderId)
                .setObfuscatedAccountId(StarUnionSDK.getInstance().getSdkParams().getGameId() +"_" + StarUnionSDK.getInstance().getAccountInfo().getAccount_id() + "_" + roleId +"_" + productType);
    }

    /**
     * Uses the caller's token when one was given, otherwise creates one through reporting details.
     * A non-OK reply or an empty token is reported as reporting_details and ends the launch there.
     */
    private void createReportingDetailsAndLaunchExternalPayment(String orderId, String productId,
                                                                ExternalPaymentLinkRequest request,
                                                                BillingFlowParams.Builder bfpBuilder) {
        if (billingClient == null) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH, -1, "BillingClient is null", null);
            return;
        }
        if (!TextUtils.isEmpty(request.externalTransactionToken)) {
            launchExternalPaymentWithToken(orderId, productId, request, request.externalTransactionToken, bfpBuilder);
            return;
        }
        createExternalPaymentReportingDetails((reportingCode, reportingMessage, externalTransactionToken) -> {
            if (reportingCode != BillingClient.BillingResponseCode.OK
                    || TextUtils.isEmpty(externalTransactionToken)) {
                notifyExternalPaymentLinkResult(EXTERNAL_ACTION_REPORTING_DETAILS,
                        reportingCode, reportingMessage, null);
                return;
            }

            launchExternalPaymentWithToken(orderId, productId, request, externalTransactionToken, bfpBuilder);
        });
    }

    /**
     * Reports the final link and token as an OK reporting_details event. It builds the developer
     * billing option with that link, launch mode and token, then launches either at once or after
     * the information dialog returns OK. Example: a link with query x=1 and token t1, with append
     * on, ends in x=1&pay_token=t1.
     */
    private void launchExternalPaymentWithToken(String orderId, String productId,
                                                ExternalPaymentLinkRequest request,
                                                String externalTransactionToken,
                                                BillingFlowParams.Builder bfpBuilder) {
        Logger.d("Google外部支付链接-启动支付使用pay_token-" + externalTransactionToken);
        String launchUri = request.appendExternalTransactionToken
                ? appendQueryParameter(request.linkUri, "pay_token", externalTransactionToken)
                : request.linkUri;
        notifyExternalPaymentLinkResult(EXTERNAL_ACTION_REPORTING_DETAILS,
                BillingClient.BillingResponseCode.OK, "ok",
                buildExternalPaymentLaunchData(orderId, productId, launchUri,
                        externalTransactionToken, request.launchMode));

        DeveloperBillingOptionParams developerBillingOptionParams =
                DeveloperBillingOptionParams.newBuilder()
                        .setBillingProgram(4)
                        .setLinkUri(Uri.parse(launchUri))
                        .setLaunchMode(request.launchMode)
                        .setExternalTransactionToken(externalTransactionToken)
                        .build();

        // The dialog result is always reported as information_dialog, but only an OK result goes
        // on to launch the billing flow.
        if (request.showInformationDialog) {
            BillingProgramInformationDialogParams informationDialogParams =
                    BillingProgramInformationDialogParams.newBuilder()
                            .setBillingProgram(4)
                            .setExternalTransactionToken(externalTransactionToken)
                            .build();

            billingClient.showBillingProgramInformationDialog(
                    mActivity,
                    informationDialogParams,
                    billingResult -> {
                        notifyExternalPaymentLinkResult(EXTERNAL_ACTION_INFORMATION_DIALOG,
                                billingResult.getResponseCode(), billingResult.getDebugMessage(),
                                buildExternalPaymentLaunchData(orderId, productId, launchUri,
                                        externalTransactionToken, request.launchMode));
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            launchExternalPaymentBillingFlow(orderId, productId, launchUri,
                                    request, externalTransactionToken, bfpBuilder,
                                    developerBillingOptionParams);
                        }
                    });
        } else {
            launchExternalPaymentBillingFlow(orderId, productId, launchUri, request,
                    externalTransactionToken, bfpBuilder, developerBillingOptionParams);
        }
    }

    /**
     * Adds the developer billing option to the prepared flow and launches it. The launch result is
     * reported as the launch event, while the purchase outcome still arrives through
     * purchaseUpdateListener or, if the user chooses developer billing,
     * developerProvidedBillingListener.
     */
    private void launchExternalPaymentBillingFlow(String orderId, String productId, String launchUri,
                                                  ExternalPaymentLinkRequest request,
                                                  String externalTransactionToken,
                                                  BillingFlowParams.Builder bfpBuilder,
                                                  DeveloperBillingOptionParams developerBillingOptionParams) {
        BillingResult launchResult = billingClient.launchBillingFlow(mActivity,
                bfpBuilder.enableDeveloperBillingOption(developerBillingOptionParams).build());
        notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH, launchResult.getResponseCode(),
                launchResult.getDebugMessage(),
                buildExternalPaymentLaunchData(orderId, productId, launchUri,
                        externalTransactionToken, request.launchMode));
    }

    /**
     * Returns the link unchanged if any part is empty, so a missing token adds no empty pay_token
     * parameter. Otherwise Uri.Builder encodes the value and keeps the existing query parameters.
     */
    private String appendQueryParameter(String linkUri, String key, String value) {
        if (TextUtils.isEmpty(linkUri) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return linkUri;
        }
        Uri uri = Uri.parse(linkUri);
        return uri.buildUpon()
                .appendQueryParameter(key, value)
                .build()
                .toString();
    }

    /**
     * 调用checkout事件
     *
     * @param productDetails
     */
    private void ttCheckoutEvent(ProductDetails productDetails) {
        // Sends a checkout analytics event with the description, the store id, quantity 1, and the
        // currency of either the first subscription pricing phase or the one-time offer. Any
        // exception is only logged, so the purchase goes on.
        String contentName = "";
        String contentId = "";
        int quantity = 1;       //默认给1,目前为常量
        String currency = "";
        try {
            if (productDetails != null) {
                contentName = productDetails.getDescription();
                contentId = productDetails.getProductId();
                if (isSub) {
                    if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                        if (!productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                            currency = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();       //获取当前商品的显示货币的单位
                        }
                    }
                } else {
                    ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                    if (details != null) {
                        currency = details.getPriceCurrencyCode();       //获取当前商品的显示货币的单位
                    }
                }
            }

            StarUnionEvent.getInstance().ttCheckoutEvent(contentName, contentId, quantity, currency);
        } catch (Exception e) {
            Logger.d("Google-TikTok-Checkout异常：" + e.getMessage());
        }
    }

    /**
     * Fetches the product's details and builds the platform order for the matching id. The
     * comparison below uses the id passed in, as the field is cleared first.
     */
    private void purchase(String googleProductId) {
        Logger.d("本次购买的商品是否是订阅：" + isSub);
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // The product type follows isSub, so the store returns the product only if it really is of
        // that type.
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(googleProductId).setProductType(isSub ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP).build());
        paramsBuilder.setProductList(products);

        // Clearing the id means a repeated onBillingSetupFinished, such as after a reconnect,
        // finds it empty and does not build a second order for the same purchase.
        this.mProductId = "";

        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> detailsList = queryProductDetailsResult.getProductDetailsList();

                    Logger.d(billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Logger.d("query product failed!");
                        if (payListener != null) {
                            payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, billingResult.getDebugMessage());
                        }
                        return;
                    }
                    // An empty detail list fails with PAY_EXCEPTION and the library's debug
                    // message.
                    if (detailsList.isEmpty()) {
                        Logger.d("There not found goods ");
                        if (payListener != null) {
                            payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, billingResult.getDebugMessage());
                        }
                    } else {
                        for (int i = 0; i < detailsList.size(); i++) {
                            ProductDetails productDetails = detailsList.get(i);
                            // A null entry ends the whole search without a callback.
                            if (productDetails == null) {
                                return;
                            }

                            String productId = productDetails.getProductId();
                            if (productId.equals(googleProductId)) {
                                // A matching id without the expected offer type, such as a
                                // one-time product while isSub is true, breaks out of the loop
                                // with no order and no callback.
                                if (!isSub && productDetails.getOneTimePurchaseOfferDetails() != null) {
                                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                    buildStarOrder(cpOrderId, serverId, roleId, cp_productId, oneTimePurchaseOfferDetails.getFormattedPrice(),
                                            oneTimePurchaseOfferDetails.getPriceAmountMicros(), oneTimePurchaseOfferDetails.getPriceCurrencyCode(), productDetails);
                                } else if (isSub && productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                                    ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);     //取第一个订阅方案的第一个价格阶段
                                    buildStarOrder(cpOrderId, serverId, roleId, cp_productId, pricingPhase.getFormattedPrice(), pricingPhase.getPriceAmountMicros(), pricingPhase.getPriceCurrencyCode(), productDetails);
                                }

                                break;
                            }

                        }
                    }

                }
            });
        }

    }


    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged; the acknowledge
     * reply then runs checkOrder on subPurchase. An already acknowledged purchase still replaces
     * subPurchase but triggers nothing. init must have built the client, because it is used
     * without a null check.
     */
    public void ackPurchase(Purchase purchase) {
        subPurchase = purchase;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    //--  Inner Callbacks  start --//
    PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        // Receives the outcome of every launched billing flow. OK with purchases handles each
        // PURCHASED one, SERVICE_TIMEOUT and other codes call payFailed, and USER_CANCELED calls
        // payCancel. OK with a null or empty list falls into the last branch and calls payFailed
        // with code OK.
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Switched back on for every result, undoing the switch-off done in tryPay and
            // startMappedProductPayment.
            ThirdFB.getInstance().setAutoLogAppEventsEnabled(true);     //恢复Facebook的Purchase事件的上报

            if (purchases != null) {
                Map<String, Object> params = getUpdatePurchaseMap(billingResult, purchases);
                StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
            }

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchases.get(i));     //处理购买结果
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                //服务超时
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (payListener != null) {
                    payListener.payCancel();
                }
            } else {
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

        }

        // Uses the same key layout as queryPurchase: indexed tokens, but only the last purchase's
        // order id and state.
        private Map<String, Object> getUpdatePurchaseMap(BillingResult billingResult, List<Purchase> purchases) {
            Map<String, Object> purchaseMap = new HashMap<>();
            purchaseMap.put("billing_code", billingResult.getResponseCode() + "");

            for (int i = 0; i < purchases.size(); i++) {
                purchaseMap.put("purchase_info" + i, purchases.get(i).getPurchaseToken());
                purchaseMap.put("gpa_order_id", purchases.get(i).getOrderId());
                purchaseMap.put("gpa_order_status", purchases.get(i).getPurchaseState() + "");
            }
            purchaseMap.put("payment_event_name", "google_purchase_update");

            return purchaseMap;
        }
    };

    /**
     * The shared listener for normal purchases. An OK setup buys mProductId if it is set, and
     * other codes go to payFailed. On disconnect it reconnects with itself, and the next OK setup
     * buys only if mProductId was set again, because purchase clears it.
     */
    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Logger.d("将要购买的google商品id：" + mProductId);
                if (!TextUtils.isEmpty(mProductId)) {
                    purchase(mProductId);
                }
            } else {
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            if (billingClient != null) {
                billingClient.startConnection(billingClientStateListener);
            }
        }
    };

    /**
     * Like billingClientStateListener, but it reports to the external listener and does not
     * reconnect on disconnect. An empty mProductId is reported as code 5.
     */
    private BillingClientStateListener externalPaymentBillingClientStateListener =
            new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.d("外部支付链接将要购买的google商品id：" + mProductId);
                        if (!TextUtils.isEmpty(mProductId)) {
                            purchase(mProductId);
                        } else {
                            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH, 5,
                                    "google product id is empty", null);
                        }
                    } else {
                        notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH,
                                billingResult.getResponseCode(), billingResult.getDebugMessage(), null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    notifyExternalPaymentLinkResult(EXTERNAL_ACTION_LAUNCH, -1,
                            "BillingServiceDisconnected", null);
                }
            };

    /**
     * ITEM_ALREADY_OWNED is treated like OK, so verification still runs for a purchase that was
     * already acknowledged.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Logger.d("确认订单结果code=" + billingResult.getResponseCode() + "，" + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                checkOrder(subPurchase);
            }
        }
    };
    //-- Inner Callbacks   end --//

    /**
     * 处理购买结果
     *
     * @param purchase
     */
    private synchronized void handlePurchase(Purchase purchase) {

        // Tracks the start, verifies one-time purchases at once through checkOrder, notifies
        // payComplete with the current context, then consumes. The consume reply calls
        // ackPurchase, so purchases of other types reach checkOrder through consume, acknowledge,
        // then the acknowledge reply. Synchronized so that purchases from the query and update
        // listeners are handled one at a time.
        Map<String, Object> params = new HashMap<>();
        params.put("purchase_token", purchase.getPurchaseToken());
        params.put("gpa_order_id", purchase.getOrderId());
        params.put("payment_event_name", "start_consume_order");
        StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {

                ackPurchase(purchase);

                // NETWORK_ERROR is grouped with success and tracked as consume_order_success.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && billingResult.getResponseCode() != BillingClient.BillingResponseCode.NETWORK_ERROR) {
                    Logger.d("订单消耗失败：code=" + billingResult.getResponseCode() + "，purchaseToken：" + purchaseToken);
                    Map<String, Object> params = new HashMap<>();
                    params.put("purchase_token", purchaseToken);
                    params.put("payment_event_name", "consume_order_failed");
                    params.put("gpa_order_id", purchase.getOrderId());
                    params.put("failed_message", billingResult.getDebugMessage() + "_" + billingResult.getResponseCode());
                    StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
                } else {
                    Logger.d("订单消耗成功：" + purchaseToken);
                    Map<String, Object> params = new HashMap<>();
                    params.put("purchase_token", purchaseToken);
                    params.put("payment_event_name", "consume_order_success");
                    params.put("gpa_order_id", purchase.getOrderId());
                    StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
                }
            }
        };

        //通过透传字段判断商品类型，一次性商品直接向服务器验单
        if (purchase.getAccountIdentifiers() != null) {
            String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            if (!TextUtils.isEmpty(obfuscatedAccountId)) {
                String[] accountIdParts = obfuscatedAccountId.split("_");
                Logger.d("透传数据长度为：" + accountIdParts.length);
                if (accountIdParts.length > 3) {
                    String productType = accountIdParts[3];     //获取到商品类型
                    Logger.d("通过透传字段获取到商品类型为:" + productType);
                    //1:一次性商品  ，其他：订阅商品
                    if ("1".equals(productType)) {
                        checkOrder(purchase);       //开始向服务器发送验单
                    }
                }
            }
        }
        // Sent before verification and consumption with pid 0, so the listener gets payComplete;
        // the verified paySuccess comes later from checkOrder.
        notifyPaySuccess(purchase, cpOrderId, cp_productId, 0);

        //每次订单都进行消耗
        if (billingClient != null) {
            billingClient.consumeAsync(consumeParams, listener);       //消耗单次型商品
        }
    }

    private void checkOrder(Purchase purchase) {
        String obfuscatedProfileId = null;
        String originalJson = purchase.getOriginalJson();
        if (!TextUtils.isEmpty(originalJson)) {
            try {
                JSONObject jsonObject = new JSONObject(originalJson);
                if (jsonObject.has("obfuscatedProfileId")) {
                    obfuscatedProfileId = jsonObject.optString("obfuscatedProfileId", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (TextUtils.isEmpty(obfuscatedProfileId) && accountIdentifiers != null) {
            obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        }
        // Example: JSON without the key plus identifiers with profile id o5 give o5; when both are
        // empty, the last order built in this session is used.
        String orderId = TextUtils.isEmpty(obfuscatedProfileId) ? plat_order_id : obfuscatedProfileId;
        if (accountIdentifiers != null && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())) {
            Logger.d("不是推荐商品订单！");
            // Only the first product of the purchase is verified.
            String product_id = purchase.getProducts().get(0);

            Map<String, Object> psp = new HashMap<>();
            psp.put("cp_order_id", cpOrderId);
            psp.put("g_order_plat_orderId", orderId);
            psp.put("purchase_token", purchase.getPurchaseToken());
            psp.put("sku", product_id);
            psp.put("original_json", purchase.getOriginalJson());
            psp.put("payment_event_name", "start_check_order");
            StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", psp);

            StarUnionSDK.getInstance().orderVerify(
                    cpOrderId, orderId, product_id,
                    purchase.getPurchaseToken(),
                    purchase.getOriginalJson(), 0, "", "", new OnVerifyListener() {
                        @Override
                        public void result(VerifyResponse verifyResponse, String data, String jsonStr) {
                            // checkOrderResult receives the raw JSON only when data is non-empty;
                            // paySuccess follows whenever a response object exists.
                            if (payListener != null && !TextUtils.isEmpty(data)) {
                                payListener.checkOrderResult(jsonStr);
                            }
                            if (verifyResponse != null) {

                                // The server's game order id wins over the local field when
                                // present; the game product id always comes from the server.
                                if (TextUtils.isEmpty(verifyResponse.getCp_order_id())) {
                                    notifyPaySuccess(purchase, cpOrderId, verifyResponse.cp_product_id, 1);
                                } else {
                                    notifyPaySuccess(purchase, verifyResponse.getCp_order_id(), verifyResponse.cp_product_id, 1);
                                }

                                // Sandbox purchases are not sent to analytics or Facebook. The
                                // value reported is the server's USD price, and any tracking error
                                // is swallowed.
                                if (!verifyResponse.isSand_box()) {

                                    try {
                                        double consume_value = verifyResponse.getUsd_price();          //获取到Purchase的金额

                                        //将purchase事件上报并发送给facebook
                                        StarUnionEvent.getInstance().trackPay(mActivity, consume_value + "", verifyResponse.getProduct_id(), verifyResponse.getProduct_id(), "", "USD", verifyResponse.getOrder_id());
                                        ThirdFB.getInstance().purchase(verifyResponse.getProduct_id(), "", consume_value, "USD", verifyResponse.getTrans_date());
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }

                                }

                            }
                        }

                        @Override
                        public void failed(int code, String message) {
                            // A verification failure is only tracked; payListener is not told.
                            Map<String, Object> params = new HashMap<>();
                            params.put("code", code);
                            params.put("message", message);
                            params.put("payment_event_name", "check_order_finish");
                            StarUnionEvent.getInstance().trackEvent(mActivity, "sdk_payment_event", params);
                        }
                    });
        } else {
            Logger.d("是推荐商品订单！");
            loadRecommendSKU(purchase);
        }
    }


    /**
     * 打开订阅商品的订阅中心.
     *
     * @param productId Google商品Id.
     */
    public void openSubsCenter(String productId) {
        // The id is looked up in the in-app and subscription products lists. When it is absent,
        // the general subscriptions page opens instead of the deep link.
        String subsCenterUrl = null;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getProduct_id().equals(productId)) {
                // The deep link uses the matched id, which equals the argument, so the lists only
                // decide between the deep link and the general page.
                subsCenterUrl = products.get(i).getProduct_id();
            }
        }
        for (int i = 0; i < sus_products.size(); i++) {
            if (sus_products.get(i).getProduct_id().equals(productId)) {
                subsCenterUrl = sus_products.get(i).getProduct_id();
            }
        }

        if (subsCenterUrl == null) {
            subsCenterUrl = PLAY_STORE_SUBSCRIPTION_URL;
        } else {
            // The package name comes from the Facebook SDK's application context, so that SDK must
            // have been initialized.
            String packname = FacebookSdk.getApplicationContext().getPackageName();
            subsCenterUrl = String.format(PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL, subsCenterUrl, packname);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(subsCenterUrl);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }


    private void loadRecommendSKU(Purchase purchase) {
        Logger.d("推荐商品验单！！");
        String product_id = purchase.getProducts().get(0);
        long currencyValueLong = 0;
        String currencyCode = null;
        String priceCurrencyCode = null;

        if (starSkuDetails.size() > 0) {
            // Only index 0 is checked, and its stored id is the game product id while product_id
            // is the store id, so it matches only when both ids are the same string.
            if (starSkuDetails.get(0).getProductId().equals(product_id)) {
                Logger.d("缓存里面有推荐商品详情");
                currencyValueLong = starSkuDetails.get(0).getPrice_amount_micros();
                currencyCode = starSkuDetails.get(0).getPrice_currency_code();       //当前的货币类型
                // Three values go to orderVerify: the price in micros, the currency code, and the
                // formatted price under the name priceCurrencyCode.
                priceCurrencyCode = starSkuDetails.get(0).getPrice();
            }
        }

        // A cached entry with an empty currency falls through to the detail query.
        if (!TextUtils.isEmpty(currencyCode)) {
            Logger.d("直接验单");
            StarUnionSDK.getInstance().orderVerify(
                    cpOrderId, "", product_id,
                    purchase.getPurchaseToken(),
                    purchase.getOriginalJson(), currencyValueLong, currencyCode, priceCurrencyCode, new OnVerifyListener() {
                        @Override
                        public void result(VerifyResponse verifyResponse, String data, String jsonStr) {
                            if (payListener != null && !TextUtils.isEmpty(data)) {
                                payListener.checkOrderResult(jsonStr);
                            }
                            if (verifyResponse != null) {
                                if (TextUtils.isEmpty(verifyResponse.getCp_order_id())) {
                                    notifyPaySuccess(purchase, cpOrderId, verifyResponse.getCp_product_id(), 1);
                                } else {
                                    notifyPaySuccess(purchase, verifyResponse.getCp_order_id(), verifyResponse.getCp_product_id(), 1);
                                }

                                if (!verifyResponse.isSand_box()) {

                                    try {
                                        double consume_value = verifyResponse.getUsd_price();  //获取到Purchase的金额

                                        //将purchase事件上报并发送给facebook
                                        StarUnionEvent.getInstance().trackPay(mActivity, consume_value + "", verifyResponse.getProduct_id(), verifyResponse.getProduct_id(), "", "USD", verifyResponse.getOrder_id());
                                        ThirdFB.getInstance().purchase(verifyResponse.getProduct_id(), "", consume_value, "USD", verifyResponse.getTrans_date());
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }

                                }

                            }
                        }

                        @Override
                        public void failed(int code, String message) {

                        }
                    });
        } else {
            Logger.d("获取商品详情后验单");
            Logger.d("需要使用ProductDetails API获取商品详情后验单！！");
            List<QueryProductDetailsParams.Product> pds = new ArrayList<>();
            pds.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product_id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            QueryProductDetailsParams.Builder qpdBuilder = QueryProductDetailsParams.newBuilder().setProductList(pds);
            billingClient.queryProductDetailsAsync(qpdBuilder.build(), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    // A non-OK query, an empty list, or a product without a one-time offer ends
                    // with no verification and no callback.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    if (!productDetailsList.isEmpty()) {
                        ProductDetails productDetails = productDetailsList.get(0);
                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                            long currencyValueLong = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                            String currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();       //当前的货币类型
                            String priceCurrencyCode = oneTimePurchaseOfferDetails.getFormattedPrice();
                            StarUnionSDK.getInstance().orderVerify(
                                    cpOrderId, "", product_id,
                                    purchase.getPurchaseToken(),
                                    purchase.getOriginalJson(), currencyValueLong, currencyCode, priceCurrencyCode, new OnVerifyListener() {
                                        @Override
                                        public void result(VerifyResponse verifyResponse, String data, String jsonStr) {
                                            if (payListener != null && !TextUtils.isEmpty(data)) {
                                                payListener.checkOrderResult(jsonStr);
                                            }
                                            if (verifyResponse != null) {

                                                if (TextUtils.isEmpty(verifyResponse.getCp_order_id())) {
                                                    notifyPaySuccess(purchase, cpOrderId, verifyResponse.getCp_product_id(), 1);
                                                } else {
                                                    notifyPaySuccess(purchase, verifyResponse.getCp_order_id(), verifyResponse.getCp_product_id(), 1);
                                                }

                                                if (!verifyResponse.isSand_box()) {

                                                    try {
                                                        double consume_value = verifyResponse.getUsd_price();  //获取到Purchase的金额

                                                        //将purchase事件上报并发送给facebook
                                                        StarUnionEvent.getInstance().trackPay(mActivity, consume_value + "", verifyResponse.getProduct_id(), verifyResponse.getProduct_id(), "", "USD", verifyResponse.getOrder_id());
                                                        ThirdFB.getInstance().purchase(verifyResponse.getProduct_id(), "", consume_value, "USD", verifyResponse.getTrans_date());
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                }

                                            }
                                        }

                                        @Override
                                        public void failed(int code, String message) {

                                        }
                                    });
                        }
                    }


                }
            });
        }
    }

    /**
     * pid picks the callback: 1 means a server-verified purchase and calls paySuccess, anything
     * else is the unverified notice from handlePurchase and calls payComplete. The JSON carries
     * code 20000, the game order and product ids, the raw purchase JSON and the store order id.
     */
    private void notifyPaySuccess(Purchase purchase, String cpOrderId, String cp_productId, int pid) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", 20000);
            obj.put("cp_order_id", cpOrderId);
            obj.put("cp_product_id", cp_productId);
            obj.put("data", purchase.getOriginalJson());
            obj.put("google_order_id", purchase.getOrderId());
            if (payListener != null) {
                if (pid == 1) {
                    payListener.paySuccess(obj.toString());
                } else {
                    payListener.payComplete(obj.toString());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs the callback at once if the client is connected, otherwise queues it and starts at most
     * one connection at a time; callers that arrive during that connection only queue.
     * Synchronized on the instance, the same lock the connection callbacks take before touching
     * the queue.
     */
    private synchronized void ensureBillingClientReady(String action, BillingReadyCallback callback) {
        if (billingClient == null) {
            if (callback != null) {
                // Nothing is reported when the callback is null, so init with no client stays
                // silent.
                notifyExternalPaymentLinkResult(action, -1, "BillingClient is null", null);
            }
            return;
        }
        // A ready client needs no connection, so any stale connecting flag is cleared as well.
        if (billingClient.isReady()) {
            billingClientConnecting = false;
            if (callback != null) {
                callback.onReady();
            }
            return;
        }

        if (callback != null) {
            pendingBillingReadyCallbacks.add(callback);
        }
        if (billingClientConnecting) {
            Logger.d("BillingClient正在连接中，等待连接完成后再继续，action=" + action);
            return;
        }
        billingClientConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                List<BillingReadyCallback> callbacks;
                // The queue is copied and cleared under the lock, and the copy runs after the lock
                // is released, so a callback that queues new work does not change the list being
                // iterated.
                synchronized (ThirdGoogle.this) {
                    billingClientConnecting = false;
                    callbacks = new ArrayList<>(pendingBillingReadyCallbacks);
                    pendingBillingReadyCallbacks.clear();
                }
                Logger.d("Google Play Billing连接结果:" + billingResult.getResponseCode() + ","
                        + billingResult.getDebugMessage()
                        + ", action=" + action
                        + ", pendingCallbacks=" + callbacks.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (BillingReadyCallback readyCallback : callbacks) {
                        if (readyCallback != null) {
                            readyCallback.onReady();
                        }
                    }
                } else {
                    // The failure is reported once, under the action of the call that started this
                    // connection, even when the queued callbacks came from other actions; all of
                    // those callbacks are dropped.
                    if (!callbacks.isEmpty()) {
                        notifyExternalPaymentLinkResult(action, billingResult.getResponseCode(),
                                billingResult.getDebugMessage(), null);
                    } else {
                        Logger.d("Google Play Billing初始化结果:"
                                + billingResult.getResponseCode() + ","
                                + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Every queued callback is dropped and one disconnect is reported, so callers must
                // start again.
                synchronized (ThirdGoogle.this) {
                    billingClientConnecting = false;
                    pendingBillingReadyCallbacks.clear();
                }
                notifyExternalPaymentLinkResult(action, -1, "BillingServiceDisconnected", null);
            }
        });
    }

    /**
     * Does nothing when no external listener has been set, which is the case when only normal
     * purchases are used.
     */
    private void notifyExternalPaymentLinkResult(String action, int code, String message, String data) {
        if (externalPaymentLinkListener != null) {
            externalPaymentLinkListener.onExternalPaymentLinkResult(action, code, message, data);
        }
    }

    /**
     * available only says whether the library returned a details object; the response code is
     * reported separately. A JSON error returns an empty string.
     */
    private String buildBillingProgramAvailabilityJson(BillingProgramAvailabilityDetails details) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("billingProgram", 4);
            obj.put("available", details != null);
            return obj.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * pay_token repeats externalTransactionToken so that web pages can read either key. A null
     * token or id makes JSONObject.put leave that key out, and a JSON error returns an empty
     * string.
     */
    private String buildExternalPaymentLaunchData(String orderId, String productId, String linkUri, String externalTransactionToken, int launchMode) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("orderId", orderId);
            obj.put("googleProductId", productId);
            obj.put("linkUri", linkUri);
            obj.put("externalTransactionToken", externalTransactionToken);
            obj.put("pay_token", externalTransactionToken);
            obj.put("launchMode", launchMode);
            return obj.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Serializes what the library passed to the user-selected callback; a null product list
     * becomes an empty array, and a JSON error returns an empty string.
     */
    private String buildDeveloperProvidedBillingDetailsJson(
            DeveloperProvidedBillingDetails details) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("externalTransactionToken", details.getExternalTransactionToken());
            obj.put("linkUri", details.getLinkUri());
            obj.put("originalExternalTransactionId", details.getOriginalExternalTransactionId());
            JSONArray products = new JSONArray();
            if (details.getProducts() != null) {
                for (DeveloperProvidedBillingDetails.Product product : details.getProducts()) {
                    JSONObject productObj = new JSONObject();
                    productObj.put("id", product.getId());
                    productObj.put("type", product.getType());
                    productObj.put("offerToken", product.getOfferToken());
                    products.put(productObj);
                }
            }
            obj.put("products", products);
            return obj.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Opens the link in whatever app handles VIEW for it; any failure, such as no app to handle
     * it, is reported with code 6.
     */
    private void openExternalPaymentLink(String linkUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));
            mActivity.startActivity(intent);
        } catch (Throwable e) {
            notifyExternalPaymentLinkResult(EXTERNAL_ACTION_USER_SELECTED, 6,
                    "open external payment link failed: " + e.getMessage(), null);
        }
    }

    /**
     * 查询用户的结算配置信息
     *
     * @param listener 结果回调
     */
    public void getBillingConfigAsync(BillingConfigListener listener) {
        // Waits for a connection through ensureBillingClientReady. When the client is null or
        // setup fails, this listener is not called; the failure goes to the external payment
        // listener with action billing_config instead.
        ensureBillingClientReady("billing_config", new BillingReadyCallback() {
            @Override
            public void onReady() {
                if (billingClient == null) {
                    if (listener != null) {
                        listener.onBillingConfigReceived(-1, "BillingClient is null or not ready.", null);
                    }
                    return;
                }
                GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
                billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
                    Logger.d("查询用户的结算配置-billingResult:" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                        String countryCode = billingConfig.getCountryCode();
                        Logger.d("查询用户的结算配置-countryCode:" + countryCode);
                        if (listener != null) {
                            listener.onBillingConfigReceived(billingResult.getResponseCode(), billingResult.getDebugMessage(), countryCode);
                        }
                    } else {
                        if (listener != null) {
                            listener.onBillingConfigReceived(billingResult.getResponseCode(), billingResult.getDebugMessage(), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * A lifecycle hook kept for callers; it does nothing.
     */
    public void onResume() {
        //ignore
    }


}
