/*
 * Sends the SDK's analytics calls to AppsFlyer and Firebase Analytics, and hands purchase and
 * TikTok calls to the ThirdFB and ThirdTikTokBusiness helpers. init must run first: it starts
 * AppsFlyer from the AF_APP_ID manifest value, creates the Firebase instance that the Firebase
 * methods check for null, and starts TikTok. Each AppsFlyer event gets the same three identity
 * keys: a device id, the CP account id and the role id, all read from StarUnionSDK at call time.
 * When the manifest turns on the ROI360 purchase connector and it starts, AppsFlyer's purchase
 * observer records Google Play purchases and trackPay stops sending af_purchase.
 */
package com.star.union.starunion.event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.attribution.AppsFlyerRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.plugin.interfaces.IStarUnionEvent;
import com.star.union.network.utils.DeviceUtils;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.star.union.starunion.third.ThirdFB;
import com.star.union.starunion.third.ThirdTikTokBusiness;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callers should use the one shared instance from getInstance, because the AppsFlyer init flag and
 * the ROI360 flag are instance fields and a second object would start with both set to false.
 */
public class SuEvent implements IStarUnionEvent {
    /**
     * Stays null until init runs; both fireBaseEvent overloads and setProtocolState check it and
     * drop their call while it is null.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Manifest meta-data key that initAppsFlyerRoi360 reads as a boolean; a missing or unreadable
     * key counts as disabled.
     */
    private static final String META_AF_ROI360_ENABLED = "com.starunion.sdk.AF_ROI360_ENABLED";
    private static final String META_AF_ROI360_SANDBOX = "com.starunion.sdk.AF_ROI360_SANDBOX";
    private static final String META_AF_ROI360_LOG_IN_APPS = "com.starunion.sdk.AF_ROI360_LOG_IN_APP_PURCHASES";
    private static final String META_AF_ROI360_LOG_SUBSCRIPTIONS = "com.starunion.sdk.AF_ROI360_LOG_SUBSCRIPTIONS";

    /**
     * Set to true only after the purchase client starts observing without throwing; while it is
     * true, trackPay returns before building or logging af_purchase.
     */
    private boolean afRoi360PurchaseConnectorStarted = false;

    private static SuEvent instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SuEvent getInstance() {
        if (instance == null) {
            instance = new SuEvent();
        }
        return instance;
    }

    /**
     * 记录事件
     *
     * @param eventName 事件名称
     * @param params    事件参数
     */
    @Override
    public void trackEvent(Context context, String eventName, Map<String, Object> params) {
        // The identity keys are written into the caller's map before logging, so the map must be
        // non-null and mutable, and any caller values under st_distinct_id, st_account_id or
        // st_role_id are replaced. The StarUnionSDK device id is used when it is non-empty;
        // otherwise DeviceUtils derives one from the SDK application, the same fallback every
        // event in this class uses.
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            params.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            params.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        params.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        params.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        AppsFlyerLib.getInstance().logEvent(context, eventName, params);
    }

    /**
     * 注册事件
     *
     * @param afRegistrationMethod 注册方式
     */
    @Override
    public void trackRegister(Context context, String afRegistrationMethod) {
        // Logged under the af_complete_registration name, with the registration method as
        // af_registration_method next to the identity keys.
        Map<String, Object> params = new HashMap<>();
        params.put("af_registration_method", afRegistrationMethod);
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            params.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            params.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        params.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        params.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", params);
    }

    /**
     * 登录事件
     */
    @Override
    public void trackLogin(Context context) {
        Logger.d("AppsFlyer trackLogin");
        Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            params.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            params.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        params.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        params.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        // Unlike trackEvent, this call passes a listener, but its callbacks only write the outcome
        // to the log and a failed event is not retried.
        AppsFlyerLib.getInstance().logEvent(context, "af_login", params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Logger.d("AppsFlyer onSuccess");
            }

            @Override
            public void onError(int code, String desc) {
                Logger.d("AppsFlyer onError，code=" + code + ",desc=" + desc);
            }
        });
    }

    @Override
    public void adjustEvent(String eventToken, String orderId) {

    }

    @Override
    public void ajPurchase(String productId, String productName, double price, String currency, String orderId) {

    }


    /**
     * 充值事件
     *
     * @param revenue     收入
     * @param contentType 内容类型
     * @param contentId   内容 id
     * @param content     内容
     * @param currency    币种
     * @param orderId     订单号
     */
    @Override
    public void trackPay(Context context, String revenue, String contentType, String contentId, String content, String currency, String orderId) {
        // 如果ROI360 Purchase Connector已启用，跳过CP手动af_purchase事件，避免重复统计
        if (afRoi360PurchaseConnectorStarted) {
            Logger.d("AppsFlyer ROI360 Purchase Connector已启用，跳过手动af_purchase收入上报，避免重复统计");
            return;
        }
        // Reaching this point means the ROI360 connector is not running. The revenue string is
        // passed through as given, for example "4.99" with currency "USD", with no parsing or
        // rounding.
        Map<String, Object> params = new HashMap<>();
        params.put("af_revenue", revenue);
        params.put("af_content_type", contentType);
        params.put("af_content_id", contentId);
        params.put("af_content", content);
        params.put("af_currency", currency);
        params.put("af_order_id", orderId);
        // Epoch milliseconds at the moment trackPay runs, which can differ from when the purchase
        // itself completed.
        params.put("platform_time", System.currentTimeMillis());
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            params.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            params.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        params.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        params.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        // The listener only logs success or failure, and the error code and description are not
        // included in the failure log.
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Logger.d("AppsFlyer trackPay onSuccess");
            }

            @Override
            public void onError(int code, String desc) {
                Logger.d("AppsFlyer trackPay onError");
            }
        });
    }

    /**
     * 达成任务
     */
    @Override
    public void trackLevel(Context context, String levelValue, String score) {
        // Level and score are sent as the caller's strings under af_level and af_score, together
        // with the identity keys.
        Map<String, Object> levelParams = new HashMap<>();
        levelParams.put("af_level", levelValue);
        levelParams.put("af_score", score);
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            levelParams.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            levelParams.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        levelParams.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        levelParams.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        AppsFlyerLib.getInstance().logEvent(context, "af_level_achieved", levelParams);
    }

    /**
     * 分享事件
     */
    @Override
    public void trackShare(Context context, String description) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_description", description);
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            params.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            params.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        params.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        params.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        AppsFlyerLib.getInstance().logEvent(context, "af_share", params);
    }

    /**
     * 邀请事件
     */
    @Override
    public void trackInvite(Context context) {
        // The invite event carries only the three identity keys and no invite details.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            eventValue.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            eventValue.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        eventValue.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        eventValue.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        AppsFlyerLib.getInstance().logEvent(context, "af_invite", eventValue);
    }

    @Override
    public String getAppsFlyerId(Context context) {
        // Reads the AppsFlyer id for this device from the AppsFlyer library on each call; nothing
        // is cached here.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    @Override
    public void init(Application application, Activity activity) {
        // AppsFlyer is started from the Application, Firebase is bound to the Activity, and TikTok
        // gets both. Only this step makes firebaseAnalytics non-null. If initAfInApplication
        // already ran, initAf returns at once.
        initAf(application);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        ThirdTikTokBusiness.getInstance().initTikTok(application, activity);
    }

    // Adjust init
    private void initAdjust(Application application, Activity activity) {

    }


    /**
     * Shared by initAf and initAfInApplication, so whichever runs first does the setup and the
     * other returns early. It is set only at the very end, so a missing AF_APP_ID leaves it false
     * and a later call tries again.
     */
    private boolean isInitAFSDK = false;


    // AppsFlyer init
    public void initAf(final Application application) {
        if (isInitAFSDK) {
            Logger.d("AF SDK已经初始化！！");
            return;
        }

        // Successful conversion data is handed to StarUnionSDK.buildAfConversionData; on failure
        // the message is only logged.
        AppsFlyerConversionListener mConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                StarUnionSDK.getInstance().buildAfConversionData(conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Logger.d("error getting conversion data: " + errorMessage);
            }
        };

        //从配置里面获取参数
        String afAppId = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.AF_APP_ID");
        // With no app id configured, AppsFlyer is never set up and the method returns before the
        // flag is set.
        if (TextUtils.isEmpty(afAppId)) {
            Logger.d("AF统计参数未配置,统计功能不可用");
            return;
        }
        AppsFlyerLib.getInstance().setHost("", "af-sdk.net");
        AppsFlyerLib.getInstance().init(afAppId, mConversionListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(true);
        // start is not called directly here; it runs inside the listener given to
        // registerSessionReadyListener, after the host override and init above.
        AppsFlyerLib.getInstance().registerSessionReadyListener(() -> {
            AppsFlyerLib.getInstance().start();
        });

        // ROI360 setup runs only after AppsFlyer init, so the purchase connector can start only
        // when an app id is configured.
        initAppsFlyerRoi360(application);

        Logger.d("AF版本号：" + AppsFlyerLib.getInstance().getSdkVersion());

        isInitAFSDK = true;
    }

    /**
     * AppsFlyer 初始化提前到application
     */
    public void initAfInApplication(final Application application) {
        // Runs the same steps as initAf with extra start and end log lines. Because both check and
        // set isInitAFSDK, whichever is called first does the work.
        if (isInitAFSDK) {
            Logger.d("AFSDK已经初始化！！");
            return;
        }
        Logger.d("AFSDK在application初始化开始...");
        AppsFlyerConversionListener mConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                StarUnionSDK.getInstance().buildAfConversionData(conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Logger.d("error getting conversion data: " + errorMessage);
            }
        };

        //从配置里面获取参数
        String afAppId = StarUnionUtil.readMetaDataFromApplication(application, "com.starunion.sdk.AF_APP_ID");
        if (TextUtils.isEmpty(afAppId)) {
            Logger.d("AF统计参数未配置,统计功能不可用");
            return;
        }
        AppsFlyerLib.getInstance().setHost("", "af-sdk.net");
        AppsFlyerLib.getInstance().init(afAppId, mConversionListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerLib.getInstance().registerSessionReadyListener(() -> {
            AppsFlyerLib.getInstance().start();
        });

        initAppsFlyerRoi360(application);

        Logger.d("AF版本号：" + AppsFlyerLib.getInstance().getSdkVersion());

        isInitAFSDK = true;
        Logger.d("AFSDK在application初始化结束....");
    }

    /**
     * Reads the enable switch from the manifest and, if it is true, builds a Google Play purchase
     * client that logs in-app purchases and subscriptions with sandbox mode off. Any Throwable
     * during build or start leaves the flag false, so trackPay keeps reporting purchases by hand.
     */
    public void initAppsFlyerRoi360(Application application) {
        boolean roi360Enabled = readBooleanMetaData(application, META_AF_ROI360_ENABLED, false);
        if (!roi360Enabled) {
            Logger.d("AppsFlyer ROI360 Purchase Connector未启用");
            return;
        }
        try {
            PurchaseClient purchaseClient = new PurchaseClient.Builder(application.getApplicationContext(), Store.GOOGLE)
                    .autoLogInApps(true)
                    .logSubscriptions(true)
                    .setSandbox(false)
                    .setInAppPurchaseEventDataSource(latestPurchases -> buildRoi360EventValues())
                    .setSubscriptionPurchaseEventDataSource(latestPurchases -> buildRoi360EventValues())
                    .build();
            purchaseClient.startObservingTransactions();
            afRoi360PurchaseConnectorStarted = true;
            Logger.d("AppsFlyer ROI360 Purchase Connector启动成功");
        } catch (Throwable throwable) {
            afRoi360PurchaseConnectorStarted = false;
            Logger.e("AppsFlyer ROI360 Purchase Connector启动失败: " + throwable.getMessage());
        }
    }

    /**
     * Builds a new map on each call with the same three identity keys the manual events carry, so
     * purchases reported by the connector can be matched to users the same way.
     */
    private Map<String, Object> buildRoi360EventValues() {
        Map<String, Object> eventValues = new HashMap<>();
        if (!TextUtils.isEmpty(StarUnionSDK.getInstance().getDevice_id())) {
            eventValues.put("st_distinct_id", StarUnionSDK.getInstance().getDevice_id());
        } else {
            eventValues.put("st_distinct_id", DeviceUtils.getDeviceId(StarUnionSDK.getInstance().getApplication()));
        }
        eventValues.put("st_account_id", StarUnionSDK.getInstance().getCp_account_id());
        eventValues.put("st_role_id", StarUnionSDK.getInstance().getRole_id());
        return eventValues;
    }

    /**
     * Returns defaultValue when the meta-data bundle is absent, the key is missing, or the package
     * lookup throws; for example, an absent key with a default of false gives false.
     */
    private boolean readBooleanMetaData(Application application, String key, boolean defaultValue) {
        try {
            PackageManager packageManager = application.getPackageManager();
            android.content.pm.ApplicationInfo applicationInfo = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                // A key that is present but holds a non-boolean value, such as a string, also
                // gives defaultValue, because Bundle.getBoolean does not convert types.
                return metaData.getBoolean(key, defaultValue);
            }
        } catch (Throwable throwable) {
            Logger.e("读取Manifest配置失败: " + key + ", " + throwable.getMessage());
        }
        return defaultValue;
    }

    @Override
    public void purchase(String productId, String productName, double revenue, String currency, String orderId) {
        // Passes the purchase unchanged to ThirdFB; AppsFlyer is not called here, and the ROI360
        // flag has no effect on this path.
        ThirdFB.getInstance().purchase(productId, productName, revenue, currency, orderId);
    }

    @Override
    public void fireBaseEvent(String event_type, String item_name, String content) {
        // The event carries exactly two string parameters, item_name and content, and is dropped
        // if init has not yet set firebaseAnalytics.
        Bundle selectContentParams = new Bundle();
        selectContentParams.putString("item_name", item_name);
        selectContentParams.putString("content", content);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event_type, selectContentParams);
        }
    }

    @Override
    public void fireBaseEvent(String event_type, String params) {
        try {
            Bundle bundle = new Bundle();
            // Each top-level JSON key becomes one bundle entry; for example {"level":5,"vip":true}
            // becomes level="5" and vip="true". Nested objects or arrays become their JSON text,
            // and a JSON null becomes the string "null". An empty object {} still logs the event
            // with no parameters.
            JSONObject jsonObject = new JSONObject(params);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                // A value that is not a string, such as a number or a boolean, is logged as its
                // text. Invalid JSON lands in the catch, and nothing is logged for the whole event.
                String key = iterator.next();
                Object value = jsonObject.get(key);
                if (value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            }
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(event_type, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProtocolState(boolean analytics_storage, boolean ad_storage, boolean ad_user_data, boolean ad_personalization) {
        // All four consent types are always sent, each GRANTED when its flag is true and DENIED
        // otherwise; for example (true, false, false, false) grants only analytics storage. Before
        // init has run, the settings are dropped and not applied later.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        if (analytics_storage) {
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        } else {
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        }
        if (ad_storage) {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        } else {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        }
        if (ad_user_data) {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        } else {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        }
        if (ad_personalization) {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        } else {
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setConsent(consentSettings);
        }
    }

    @Override
    public void trackTTEvent(String event, String params) {
        // Passes the event name and the raw params string to ThirdTikTokBusiness without parsing
        // them here.
        ThirdTikTokBusiness.getInstance().trackTTEvent(event, params);
    }

    @Override
    public void ttCheckoutEvent(String currency, String iapId, int quantity, String transaction_id) {
        // Passes the checkout fields unchanged to ThirdTikTokBusiness; this path is independent of
        // the AppsFlyer and ROI360 purchase reporting.
        ThirdTikTokBusiness.getInstance().ttCheckoutEvent(currency, iapId, quantity, transaction_id);
    }

}
