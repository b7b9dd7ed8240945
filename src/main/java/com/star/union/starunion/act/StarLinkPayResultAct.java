/*
 * Shows nothing: it reads the returning URI, passes the order id and outcome to the checkstand
 * singleton, and finishes at once.
 */
package com.star.union.starunion.act;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.star.union.network.utils.Logger;
import com.star.union.starunion.third.ThirdStarCheckstand;

/**
 * The web checkout returns here (starunion://<package>/linkpay?order_id=..&status=..) and the
 * result goes to ThirdStarCheckstand.
 */
public class StarLinkPayResultAct extends Activity {

    public static String getPayRedirectUri(Context context) {
        return "starunion://" + context.getPackageName() + "/linkpay";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        Logger.d("收银台-支付返回：" + uri);
        if (uri != null) {
            String status = uri.getQueryParameter("status");
            // Only a status of exactly success counts as paid; any other value, or none, is passed
            // on as false with the raw status.
            ThirdStarCheckstand.Companion.getInstance().notifyPayResult(uri.getQueryParameter("order_id"),
                    "success".equals(status), -1, status);
        }
        finish();
    }
}
