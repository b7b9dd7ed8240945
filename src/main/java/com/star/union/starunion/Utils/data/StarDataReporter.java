/*
 * Sends one event, link_pay_start, through StarUnionSDK.post, which queues it on the SDK's thread;
 * success and failure are only logged. init must come before reporting or the event is dropped
 * with a log line. StarUnionSDK.init must also have run, since the game id and package name come
 * from its SdkParams.
 */
package com.star.union.starunion.Utils.data;

import android.app.Application;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.beans.SdkParams;
import com.star.union.network.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports checkout events to the SDK's backend (/report).
 */
public class StarDataReporter {
    private static Application application;
    private static String operation;

    public static void init(Application app, String op) {
        application = app;
        operation = op;
    }

    public static void reportLinkPayStart(String paymentUrl, String sessionId, String language) {
        if (application == null) {
            Logger.d("StarDataReporter未初始化，link_pay_start未上报");
            return;
        }
        SdkParams sdkParams = StarUnionSDK.getInstance().getSdkParams();
        Map<String, Object> body = new HashMap<>();
        body.put("event", "link_pay_start");
        body.put("payment_url", paymentUrl);
        body.put("session_id", sessionId);
        body.put("language", language);
        // operation is whatever init received, which can differ from the manifest value that
        // StarUnionSDK reads.
        body.put("operation", operation);
        body.put("game_id", sdkParams.getGameId());
        body.put("package_name", sdkParams.getPackageName());
        StarUnionSDK.getInstance().post("/report", body,
                data -> Logger.d("link_pay_start上报成功"),
                (code, message) -> Logger.d("link_pay_start上报失败：" + code + "," + message));
    }
}
