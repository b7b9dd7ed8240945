// Stand-in for the AppsFlyer SDK (com.appsflyer): the members the SDK calls, for this machine.
package com.appsflyer.share.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
