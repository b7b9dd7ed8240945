/*
 * Holds one shared instance that init fills from three manifest meta-data keys, plus login state
 * that the game sets through plain setters. The order and SKU methods build a map body from that
 * state and their arguments and hand it to post or call. Those serialize the body with Gson, POST
 * it on one background thread, and route the reply by its code to the given listener. init must
 * come first, because every request reads sdkParams and serverUrl. The listener list is notified
 * while holding the list's own lock.
 */
package com.star.union.network;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.star.union.network.beans.PayParamsBean;
import com.star.union.network.beans.SdkParams;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.entity.response.OrderInfo;
import com.star.union.network.entity.response.PidResponse;
import com.star.union.network.entity.response.VerifyResponse;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.network.plugin.interfaces.OnQuerySkuListener;
import com.star.union.network.plugin.interfaces.OnVerifyListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The SDK's start: the game's settings from the manifest, the state that the game's login hands
 * in, and the calls to the SDK's backend.
 */
public class StarUnionSDK {
    /**
     * The only reply code that reaches onResponse; call() sends every other code to onFailed.
     */
    private static final int CODE_SUCCESS = 20000;
    /**
     * Sent for transport and parse failures, and also used when a reply has no code, so a listener
     * cannot tell those cases apart.
     */
    private static final int CODE_NETWORK_ERROR = -1;

    private static StarUnionSDK instance;

    /**
     * Serializes request bodies and parses data objects into the response beans by field name.
     */
    private final Gson gson = new Gson();
    /**
     * Every backend call runs on this one thread, and its listener is called there.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Iterating a synchronized list needs its lock held by hand, which the notify methods do.
     */
    private final List<IStarUnionListener> starUnionListeners = Collections.synchronizedList(new ArrayList<>());

    private Application application;
    private SdkParams sdkParams;
    private String operation;
    private String serverUrl;

    /**
     * Set by the game's login; buildOrder and orderVerify read account_id from it at call time and
     * put null while it is unset.
     */
    private AccountInfo accountInfo;
    private String server_id, role_id, cp_account_id, device_id;

    public static synchronized StarUnionSDK getInstance() {
        if (instance == null) {
            instance = new StarUnionSDK();
        }
        return instance;
    }

    /**
     * A GAME_ID stored as 7 comes back as "7" and parses to 7; a missing one gives 0, and text
     * that is not a number throws NumberFormatException out of init. Calling init again replaces
     * all three values.
     */
    public void init(Application application) {
        this.application = application;
        String gameId = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.GAME_ID");
        operation = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.OPERATION");
        serverUrl = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.SERVER_URL");
        sdkParams = new SdkParams(TextUtils.isEmpty(gameId) ? 0 : Integer.parseInt(gameId), application.getPackageName());
        Logger.d("StarUnionSDK init: game_id=" + sdkParams.getGameId() + ", operation=" + operation + ", server=" + serverUrl);
    }

    public Application getApplication() {
        return application;
    }

    public SdkParams getSdkParams() {
        return sdkParams;
    }

    public String getOperation() {
        return operation;
    }

    public List<IStarUnionListener> getStarUnionListeners() {
        return starUnionListeners;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getCp_account_id() {
        return cp_account_id;
    }

    public void setCp_account_id(String cp_account_id) {
        this.cp_account_id = cp_account_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * Keeps AppsFlyer's conversion data as JSON under "afConversionData".
     */
    public void buildAfConversionData(Map<String, Object> conversionData) {
        // Each call overwrites the previous JSON under the same key in the SDK's preferences file.
        StarUnionUtil.saveDataToSharedPreferences(application, "afConversionData", gson.toJson(conversionData));
    }

    public void notifyLoadSkuFailed(int code, String message, String storeType) {
        // The lock is held for the whole loop, so listeners added meanwhile on other threads wait;
        // a listener that changes this list from inside its callback breaks the iteration.
        synchronized (starUnionListeners) {
            for (IStarUnionListener listener : starUnionListeners) {
                listener.loadSkuFailed(code, message, storeType);
            }
        }
    }

    public void notifyLoadSubFailed(int code, String message) {
        synchronized (starUnionListeners) {
            for (IStarUnionListener listener : starUnionListeners) {
                listener.loadSubFailed(code, message);
            }
        }
    }

    /**
     * Maps the game's product ids ("a,b") to the store's ids.
     */
    public void loadSkuIds(String cpProductIds, String storeName, OnQuerySkuListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("game_id", sdkParams.getGameId());
        body.put("cp_product_ids", cpProductIds);
        body.put("store", storeName);
        // When the reply has no data object, String.valueOf turns the null into the text null and
        // Gson parses that to null, so result receives null.
        post("/sku/ids", body,
                data -> listener.result(gson.fromJson(String.valueOf(data), PidResponse.class)),
                listener::failed);
    }

    /**
     * Makes the platform order for a Google Play purchase.
     */
    public void buildOrder(String cpOrderId, String serverId, String roleId, String cpProductId, int productType,
                           String payType, String price, long priceAmountMicros, String priceCurrencyCode,
                           OnBuildOrderListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("game_id", sdkParams.getGameId());
        body.put("account_id", accountInfo == null ? null : accountInfo.getAccount_id());
        body.put("cp_order_id", cpOrderId);
        body.put("server_id", serverId);
        body.put("role_id", roleId);
        body.put("cp_product_id", cpProductId);
        body.put("product_type", productType);
        body.put("pay_type", payType);
        body.put("price", price);
        // Micros are millionths of a currency unit: 990000 with USD is $0.99.
        body.put("price_amount_micros", priceAmountMicros);
        body.put("price_currency_code", priceCurrencyCode);
        post("/order/create", body,
                data -> listener.success(gson.fromJson(String.valueOf(data), OrderInfo.class)),
                listener::failed);
    }

    /**
     * Has the backend verify a Google Play purchase.
     */
    public void orderVerify(String cpOrderId, String orderId, String productId, String purchaseToken, String originalJson,
                            long priceAmountMicros, String priceCurrencyCode, String price, OnVerifyListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("game_id", sdkParams.getGameId());
        body.put("account_id", accountInfo == null ? null : accountInfo.getAccount_id());
        body.put("cp_order_id", cpOrderId);
        body.put("order_id", orderId);
        body.put("product_id", productId);
        body.put("purchase_token", purchaseToken);
        body.put("original_json", originalJson);
        body.put("price_amount_micros", priceAmountMicros);
        body.put("price_currency_code", priceCurrencyCode);
        body.put("price", price);
        // Uses call rather than post because the listener also gets the whole reply as text; a
        // missing data object again arrives as the string null and a null VerifyResponse.
        call("/order/verify", body, response -> {
            String data = String.valueOf(response.optJSONObject("data"));
            listener.result(gson.fromJson(data, VerifyResponse.class), data, response.toString());
        }, listener::failed);
    }

    /**
     * Makes a web checkout order; the data ({order_id, url}) goes to buildOrderSuccess as JSON.
     */
    public void createCheckstandOrder(PayParamsBean payParamsBean, OnBuildOrderListener listener) {
        // Gson serializes payParamsBean by its field names; with no data object buildOrderSuccess
        // receives the string null.
        post("/checkstand/order", payParamsBean, data -> listener.buildOrderSuccess(String.valueOf(data)),
                listener::buildOrderFailed);
    }

    /**
     * POSTs body as JSON to SERVER_URL + path on the SDK's thread. A code 20000 answer hands its
     * data to onData; any other code, or an I/O error, goes to onFailed.
     */
    public void post(String path, Object body, Consumer<JSONObject> onData, BiConsumer<Integer, String> onFailed) {
        // Public so other classes, such as StarDataReporter, share the same queue and code check;
        // onData gets null when data is absent or not an object.
        call(path, body, response -> onData.accept(response.optJSONObject("data")), onFailed);
    }

    private void call(String path, Object body, Consumer<JSONObject> onResponse, BiConsumer<Integer, String> onFailed) {
        // Serialized here on the caller's thread, so changes to body after this call do not reach
        // the request.
        String json = gson.toJson(body);
        // The single thread runs requests one at a time in submission order, so a later call never
        // overtakes an earlier one.
        executor.execute(() -> {
            JSONObject response;
            try {
                // Plain concatenation of base and path; before init serverUrl is null, the text
                // null/order/create has no protocol, the URL constructor throws, and onFailed gets
                // -1.
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                // Connect and read each give up after 10 seconds, which lands in the catch as a -1
                // failure.
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Writing the body opens the connection; the stream is closed before the status is
                // read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Status 400 and above is read from the error stream, so a 500 whose body is
                // {"code":50000,"message":"x"} still reaches onFailed(50000, "x"); a null stream
                // leaves the bytes empty.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        stream.transferTo(bytes);
                    }
                }
                connection.disconnect();
                Logger.d("POST " + path + " -> " + status + " " + bytes);
                // An empty or non-JSON body makes this throw, which the catch reports as -1 with
                // the parser's message.
                response = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                Logger.e("POST " + path + " failed: " + e);
                onFailed.accept(CODE_NETWORK_ERROR, String.valueOf(e.getMessage()));
                return;
            }
            // A reply without a usable code defaults to -1 and is treated as a failure.
            int code = response.optInt("code", CODE_NETWORK_ERROR);
            if (code != CODE_SUCCESS) {
                // optString gives an empty string when message is missing.
                onFailed.accept(code, response.optString("message"));
                return;
            }
            // A throw from onResponse happens outside the try and is not turned into onFailed.
            onResponse.accept(response);
        });
    }
}
