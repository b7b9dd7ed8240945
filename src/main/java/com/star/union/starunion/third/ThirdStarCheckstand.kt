/*
 * Runs a web checkout for a purchase. It fills a PayParamsBean from the SDK session, takes a
 * country code from Google billing config, creates a checkstand order on the server, then adds a
 * redirect URI, app name, session id and an optional account token to the returned URL.
 * launchCheckstand opens that URL in an external browser. launchGoogleExternalPaymentLink first
 * gets a Google external payment link token and passes the URL to ThirdGoogle. Created orders are
 * kept in payMap by order id, so notifyPayResult can later report success with the stored params.
 * init, setLanguage, setAccessToken and setPayListener set state that each launch reads.
 */
package com.star.union.starunion.third

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import com.google.gson.Gson
import com.star.union.network.StarUnionEvent
import com.star.union.network.StarUnionSDK
import com.star.union.network.beans.PayParamsBean
import com.star.union.network.plugin.interfaces.OnBuildOrderListener
import com.star.union.network.plugin.interfaces.OnPayListener
import com.star.union.network.utils.Logger
import com.star.union.starunion.Utils.StarResUtil
import com.star.union.starunion.Utils.data.StarDataReporter
import com.star.union.starunion.act.StarLinkPayResultAct

import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean


import org.json.JSONObject

/**
 * Holds checkout state that every launch shares. Callers reach it through the companion's lazily
 * created instance, not by separate objects.
 */
class ThirdStarCheckstand {

    /**
     * Used only as a fallback when the caller's PayParamsBean has no language_code of its own.
     */
    private var languageCode: String?=null
    /**
     * Stays null until init succeeds, so launches made before init send whatever client_id the
     * caller set.
     */
    private var clientId: String?=null
    /**
     * Maps a server order id to the params it was created with. Entries are only added, on order
     * creation, and are looked up by notifyPayResult.
     */
    private val payMap = hashMapOf<String, PayParamsBean>()
    private var payListener: OnPayListener? = null
    /**
     * Appended to the checkout URL as account_token whenever it is set.
     */
    private var accessToken: String? = null
    private val gson by lazy { Gson() }

    /**
     * Picks the client id resource by environment. "Release" reads the release string, and any
     * other non-empty value reads the production string. An empty operation returns before
     * clientId is set. Data reporting starts only if an Application can be reached, either from
     * applicationContext or from the context itself.
     */
    fun init(context: Context?) {
        val operation = StarUnionSDK.getInstance().operation
        if(TextUtils.isEmpty(operation)){
            Logger.error("收银台-未设置环境")
            return
        }
        clientId = StarResUtil.getString(context,"string",
            if(operation == "Release") "star_checkstand_clientId_release" else "star_checkstand_clientId_production")
        val app = context?.applicationContext as? Application ?: (context as? Application)
        if (app == null) {
            Logger.d("StarDataReporter-init skipped: application unavailable")
            return
        }
        StarDataReporter.init(app, operation)
    }

    fun setLanguage(languageCode: String?){
        this.languageCode=languageCode
    }

    fun setPayListener(listener: OnPayListener){
        this.payListener=listener
    }

    /**
     * Reports to the listener, and does nothing if none is set. A null id always reports failure.
     * A non-null id reports only if payMap holds it, so an unknown id is dropped silently. Success
     * sends the stored params as Gson JSON. Exceptions thrown by the listener are caught and
     * printed.
     */
    fun notifyPayResult(sysOrderId: String?,isSuccess: Boolean,code: Int = -1,msg: String? = null){
        Logger.d("收银台-通知支付结果：sysOrderId-$sysOrderId,isSuccess-$isSuccess,code-$code,msg-$msg")
        if (payListener == null) return

        try {
            if (sysOrderId != null){
                val payParamsBean = payMap[sysOrderId]
                if(payParamsBean != null){
                    if (isSuccess)payListener?.paySuccess( gson.toJson(payParamsBean))
                    else payListener?.payFailed(code,msg)
                }
            }else{
                payListener?.payFailed(code,msg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * callback(true) signals that work has started, and callback(false) signals that the order
     * attempt has ended, whatever its outcome. Order failures are reported through
     * notifyPayResult, not through the callback.
     */
    fun launchCheckstand(activity: Activity, payParamsBean: PayParamsBean,callback:(failed:Boolean)->Unit){
        callback(true)
        val unionSdk = StarUnionSDK.getInstance()
        if(unionSdk!=null){
            payParamsBean.account_id=unionSdk.accountInfo.account_id
            payParamsBean.server_id=unionSdk.server_id
            payParamsBean.role_id=unionSdk.role_id
            // client_id and language_code are filled only when the caller left them empty.
            // Account, server and role are always overwritten from the SDK.
            if(TextUtils.isEmpty(payParamsBean.client_id))payParamsBean.client_id=clientId
            if(TextUtils.isEmpty(payParamsBean.language_code))payParamsBean.language_code=languageCode
            payParamsBean.appsflyer_id=StarUnionEvent.getInstance().getAppsFlyerId(activity)
        }
        //获取Google国家码
        ThirdGoogle.getInstance().getBillingConfigAsync { billingResultCode, billingResultMessage, countryCode ->

            if (!TextUtils.isEmpty(countryCode)) payParamsBean.country_code = countryCode
            //2.创建订单
            createOrder(activity,payParamsBean) { orderId, finalUrl ->

                if (orderId != null) {
                    // Stored before the UI work, so a later result for this order can be matched
                    // even if the activity is gone.
                    payMap[orderId] = payParamsBean
                    activity.runOnUiThread {
                        // A destroyed or finishing activity stops the launch here, with no failure
                        // notice, while the order stays in payMap.
                        if (activity.isDestroyed || activity.isFinishing) {
                            return@runOnUiThread
                        }

                        //3.支付参数，拼接loadUrl
                        val paymentSessionId = java.util.UUID.randomUUID().toString()
                        // createOrder only passes a non-null order id together with a non-empty
                        // URL.
                        val finalUrl = buildWebPayUrl(activity, finalUrl!!, paymentSessionId)
                        Logger.d("finalUrl-${maskAccountToken(finalUrl)}")

                        //4.调用支付：浏览器打开网页
                        val openedInExternalBrowser = openInBrowser(activity, finalUrl)
                        if (!openedInExternalBrowser) {
                            // The browser could not be started, so this reports failure with code
                            // 0 for the order just stored.
                            notifyPayResult(orderId, false, 0, "跳转支付页面失败")
                            return@runOnUiThread
                        }
                        // Start analytics are sent only after the browser launch succeeded.
                        reportLinkPayStartSafely(finalUrl, paymentSessionId, payParamsBean.language_code)
                    }
                }
                // Runs on the createOrder callback thread, so it can fire before the runOnUiThread
                // block has run.
                callback(false)
            }
        }
    }

    /**
     * The same order flow as launchCheckstand, but the payment URL is handed to Google's external
     * payment link flow instead of a browser.
     */
    fun launchGoogleExternalPaymentLink(
        activity: Activity,
        payParamsBean: PayParamsBean,
        launchMode: Int,
        showInformationDialog: Boolean,
        googlePayListener: OnPayListener,
        externalPaymentLinkListener: ThirdGoogle.OnExternalPaymentLinkListener,
        callback:(failed:Boolean)->Unit
    ) {
        callback(true)
        preparePayParams(activity, payParamsBean)

        ThirdGoogle.getInstance().getBillingConfigAsync { billingResultCode, billingResultMessage, countryCode ->

            val sdkNotSupport = billingResultCode != 0 &&
                !TextUtils.isEmpty(billingResultMessage) &&
                billingResultMessage!!.contains("does not support get billing config", ignoreCase = true)
            // If billing config is unsupported and the caller gave no country code, the attempt
            // ends with callback(false) and no pay result is reported.
            if (sdkNotSupport && TextUtils.isEmpty(payParamsBean.country_code)) {
                Logger.d("Google外部支付链接-当前Play商店不支持BillingConfig，降级普通Google内购-$billingResultMessage")
                callback(false)
                return@getBillingConfigAsync
            }

            //获取Google国家码
            if (!TextUtils.isEmpty(countryCode)) {
                // A country code from Google overrides one the caller set. The caller's code is
                // kept only when Google returns none.
                payParamsBean.country_code = countryCode
            } else if(!TextUtils.isEmpty(payParamsBean.country_code)){
                Logger.d("Google外部支付链接-使用外部传入国家码-${payParamsBean.country_code}")
            }
            //2.创建Google外部支付链接token
            ThirdGoogle.getInstance().createExternalPaymentLinkToken(externalPaymentLinkListener){
                resultCode,resultMessage,linkToken->
                if (resultCode != 0 || TextUtils.isEmpty(linkToken)) {
                    // A failed token request is reported with a null order id, so the listener
                    // always receives payFailed.
                    notifyPayResult(null, false, resultCode, resultMessage)
                    callback(false)
                    return@createExternalPaymentLinkToken
                }
                Logger.d("Google外部支付链接-pay_token-$linkToken")

                payParamsBean.pay_token=linkToken
                //3.创建订单
                createOrder(activity,payParamsBean) {
                    orderId, finalUrl ->
                    val orderCreated = !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(finalUrl)
                    if (orderCreated) {
                        payMap[orderId!!] = payParamsBean
                        val paymentSessionId = java.util.UUID.randomUUID().toString()
                        //4.支付参数，拼接loadUrl
                        val finalUrl = buildWebPayUrl(activity, finalUrl!!, paymentSessionId)

                        Logger.d("Google外部支付链接-收银台finalUrl-${maskAccountToken(finalUrl)}")

                        //5.调用Google支付链接
                        val linkLaunchStarted = AtomicBoolean(false)
                        val linkResultListener = object : ThirdGoogle.OnExternalPaymentLinkListener {
                            override fun onExternalPaymentLinkResult(
                                event: String,
                                code: Int,
                                message: String?,
                                data: String?
                            ) {
                                // Every event is passed to the caller's listener first, before
                                // this class acts on it.
                                externalPaymentLinkListener.onExternalPaymentLinkResult(event, code, message, data)
                                if ("launch" == event && code == 0 && linkLaunchStarted.compareAndSet(false, true)) {
                                    // Prefers the link URI that Google reports in the event data,
                                    // and falls back to the checkout URL.
                                    val paymentUrl = extractExternalPaymentLink(data, finalUrl)
                                    reportLinkPayStartSafely(paymentUrl, paymentSessionId, payParamsBean.language_code)
                                }
                            }
                        }
                        ThirdGoogle.getInstance().tryExternalPaymentLink(
                            payParamsBean.cp_order_id, payParamsBean.server_id, payParamsBean.role_id,payParamsBean.cp_product_id,
                            finalUrl, launchMode, showInformationDialog, true,
                            linkToken, googlePayListener, linkResultListener
                        )
                    }
                    callback(false)
                }
            }
        }
    }

    /**
     * Applies the same filling rules as launchCheckstand: account, server and role are
     * overwritten, while client and language are filled only when empty.
     */
    private fun preparePayParams(activity: Activity, payParamsBean: PayParamsBean) {
        val unionSdk = StarUnionSDK.getInstance()
        if(unionSdk!=null){
            payParamsBean.account_id=unionSdk.accountInfo.account_id
            payParamsBean.server_id=unionSdk.server_id
            payParamsBean.role_id=unionSdk.role_id
            if(TextUtils.isEmpty(payParamsBean.client_id))payParamsBean.client_id=clientId
            if(TextUtils.isEmpty(payParamsBean.language_code))payParamsBean.language_code=languageCode
            payParamsBean.appsflyer_id=StarUnionEvent.getInstance().getAppsFlyerId(activity)
        }
    }

    /**
     * Each failure path calls notifyPayResult with a null id, then calls back with (null, null).
     * Success calls back with the order id and URL.
     */
    private fun createOrder(context: Context,payParamsBean: PayParamsBean,callback:(orderid:String?, url: String?)->Unit){
        //2.创建订单
        StarUnionSDK.getInstance().createCheckstandOrder(payParamsBean, object :
            OnBuildOrderListener {
            override fun buildOrderFailed(resultCode: Int, resultMessage: String?) {
                notifyPayResult(null, false, resultCode, resultMessage)
                callback(null, null)
            }

            override fun buildOrderSuccess(payInfo: String?) {
                //2.1 解析返回的url地址
                var finalUrl: String? = null
                var orderid: String?

                try {
                    // A null payInfo throws here and is handled as a parse failure. getString
                    // throws if "order_id" or "url" is missing.
                    val jsonObject = JSONObject(payInfo!!)
                    orderid = jsonObject.getString("order_id")
                    val jsonurl = jsonObject.getString("url")
                    if (TextUtils.isEmpty(jsonurl)) {
                        notifyPayResult(null, false, 0, "支付链接为空")
                        callback(null, null)
                        return
                    }

                    finalUrl = jsonurl
                } catch (e: Exception) {
                    notifyPayResult(null, false, 0, "解析支付数据失败")
                    callback(null, null)
                    return
                }

                callback(orderid, finalUrl)
            }
        })
    }

    fun setAccessToken(token: String?) {
        // Blank tokens are stored as null.
        accessToken = token?.takeIf { it.isNotBlank() }
    }

    /**
     * For a checkoutUrl of "pay?a=1", the result is
     * "pay?a=1&redirect_uri=R&app_name=N&session_id=S", plus "&account_token=T" when a token is
     * set. Each value is URL-encoded.
     */
    private fun buildWebPayUrl(context: Context, checkoutUrl: String, sessionId: String): String {
        val redirectUri = StarLinkPayResultAct.getPayRedirectUri(context)
        // The session id is encoded inside the redirect URI, and then the whole redirect URI is
        // encoded again as a query value.
        val redirectUriFinal = redirectUri + "?session_id=" + URLEncoder.encode(sessionId, "UTF-8")
        val appName = getAppName(context)

        var finalUrl = checkoutUrl
        val hasQuery = checkoutUrl.contains("?")
        // Uses "&" when the URL already has a query string, so existing parameters are kept.
        finalUrl += if (hasQuery) "&" else "?"
        finalUrl += "redirect_uri=" + URLEncoder.encode(redirectUriFinal, "UTF-8") +
            "&app_name=" + URLEncoder.encode(appName, "UTF-8") +
            "&session_id=" + URLEncoder.encode(sessionId, "UTF-8")

        if (!accessToken.isNullOrBlank()) {
            finalUrl += "&account_token=" + URLEncoder.encode(accessToken, "UTF-8")
        }
        return finalUrl
    }

    // Hides the account token value so the URL can be logged.
    private fun maskAccountToken(url: String): String {
        // For example, "a=1&account_token=abc&b=2" becomes "a=1&account_token=***&b=2".
        return url.replace(Regex("account_token=[^&]*"), "account_token=***")
    }

    /**
     * For data {"linkUri":"L"} this returns L. For blank data, invalid JSON or a blank linkUri, it
     * returns fallbackUrl.
     */
    private fun extractExternalPaymentLink(data: String?, fallbackUrl: String): String {
        if (data.isNullOrBlank()) return fallbackUrl
        return try {
            val payload = JSONObject(data)
            payload.optString("linkUri").takeIf { it.isNotBlank() } ?: fallbackUrl
        } catch (_: Exception) {
            fallbackUrl
        }
    }

    /**
     * Reporting failures are logged and swallowed, so analytics can never abort a payment that has
     * already started.
     */
    private fun reportLinkPayStartSafely(paymentUrl: String, sessionId: String, language: String?) {
        try {
            StarDataReporter.reportLinkPayStart(paymentUrl, sessionId, language)
        } catch (e: Exception) {
            Logger.d("收银台-LinkPay跳转埋点上报失败：${e.message}")
        }
    }

    /**
     * Returns an empty string on any lookup failure, which yields an empty app_name parameter.
     */
    private fun getAppName(context: Context): String {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            context.packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            ""
        }
    }
    private fun openInBrowser(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                // NEW_TASK lets the intent start from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // Add the NEW_TASK flag
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // Any failure, such as no app able to handle the URL, returns false, and the caller
            // reports that as a failed payment launch.
            false
        }
    }

    companion object {

        /**
         * The synchronized lazy builds exactly one instance, even when it is first accessed from
         * several threads.
         */
        val instance: ThirdStarCheckstand by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
            ThirdStarCheckstand()
        }
    }
}
