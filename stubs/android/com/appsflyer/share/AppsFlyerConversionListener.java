// Stand-in for the AppsFlyer SDK (com.appsflyer): the members the SDK calls, for this machine.
package com.appsflyer.share;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);
}
