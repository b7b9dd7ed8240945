/*
 * Carries the fields of one payment request as a data class; most start null and are set by the
 * caller, while os and version are fixed.
 */
package com.star.union.network.beans

import com.star.union.network.StarUnionSDK

/**
 * game_id and package_name defaults read StarUnionSDK at construction, becoming null if its
 * instance or sdkParams is missing.
 */
data class PayParamsBean(
    var channel: String? = null,
    var cp_product_id: String? = null,
    var product_name: String? = null,
    var cp_order_id: String? = null,
    var server_id: String? = null,
    var role_id: String? = null,
    var account_id: Long? = null,
    var client_id: String? = null,
    var country_code: String? = null,
    var game_id: Int? = StarUnionSDK.getInstance()?.sdkParams?.gameId,
    var language_code: String? = null,
    val os: String? = "ANDROID",
    val package_name: String? = StarUnionSDK.getInstance()?.sdkParams?.packageName,
    var pay_type: Int? = null,
    var price: String? = null,
    var price_amount_micros: Long? = null,
    var price_currency_code: String? = null,
    val version: String? = "1.8.7",
    var isWebPay: Boolean? = null,
    var appsflyer_id: String? = null,
    var pay_token: String? = null
)
