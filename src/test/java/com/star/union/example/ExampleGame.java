/*
 * Plays one game session against a local BackendServer on Robolectric and prints each SDK callback
 * with a "[game]" prefix; it asserts nothing. The manifest metadata points the SDK at the
 * backend's URL, and two products are added to the Play catalogue. After that the SDK, the
 * logged-in account, events, Google billing and the checkstand are initialised in that order. The
 * session then loads SKUs, tries a Play purchase and launches the checkstand. After each step, run
 * idles the main looper so that queued callbacks and backend answers are printed before the next
 * step.
 */
package com.star.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.PlayConsole;
import com.facebook.FacebookSdk;
import com.star.union.backend.BackendServer;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.beans.PayParamsBean;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.starunion.event.SuEvent;
import com.star.union.starunion.third.ThirdGoogle;
import com.star.union.starunion.third.ThirdStarCheckstand;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game that embeds the SDK, on Robolectric as its Android host:
 * mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void play() throws Exception {
        // The backend is stopped as the last step.
        BackendServer backend = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // What the game's manifest and device hold.
        Bundle metaData = new Bundle();
        metaData.putInt("com.starunion.sdk.GAME_ID", 7);
        metaData.putString("com.starunion.sdk.OPERATION", "Release");
        metaData.putString("com.starunion.sdk.SERVER_URL", backend.url());
        metaData.putString("com.starunion.sdk.AF_APP_ID", "af-dev-key");
        metaData.putString("com.starunion.sdk.google_APP_ID", "google-app-id");
        // The metadata is written straight into the installed package info, so the SDK reads it as
        // the app's manifest meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        PackageInfo gms = new PackageInfo();
        // The shadow package manager is given a package under the Play services name.
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The price is given in micros: 990000 / 1,000,000 = 0.99 USD, shown as "$0.99"; 4990000
        // gives $4.99.
        PlayConsole.addProduct("com.star.game.gem60", "inapp", "60 Gems", "A bag of gems", 990000, "USD", "$0.99");
        PlayConsole.addProduct("com.star.game.gem300", "inapp", "300 Gems", "A chest of gems", 4990000, "USD", "$4.99");
        FacebookSdk.sdkInitialize(app);
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The game's start and login.
        StarUnionSDK sdk = StarUnionSDK.getInstance();
        sdk.init(app);
        AccountInfo account = new AccountInfo();
        account.setAccount_id(1001L);
        // The account id 1001 together with server s1 and role r9 is what later appears in the pay
        // payloads.
        sdk.setAccountInfo(account);
        sdk.setCp_account_id("cp-1001");
        sdk.setServer_id("s1");
        sdk.setRole_id("r9");
        sdk.getStarUnionListeners().add(new IStarUnionListener() {
            public void loadSkuSuccess(String data, String storeType) { print("loadSkuSuccess " + storeType + " " + data); }
            public void loadSkuFailed(int code, String message, String storeType) { print("loadSkuFailed " + code + " " + message); }
            public void loadSubSuccess(String data) { print("loadSubSuccess " + data); }
            public void loadSubFailed(int code, String message) { print("loadSubFailed " + code + " " + message); }
        });
        SuEvent.getInstance().init(app, activity);
        ThirdGoogle.getInstance().init(activity);
        ThirdStarCheckstand.Companion.getInstance().init(activity);
        OnPayListener payListener = new OnPayListener() {
            public void paySuccess(String data) { print("paySuccess " + data); }
            public void payFailed(int code, String message) { print("payFailed " + code + " " + message); }
            public void payCancel() { print("payCancel"); }
            public void payComplete(String data) { print("payComplete " + data); }
            public void checkOrderResult(String data) { print("checkOrderResult " + data); }
        };

        SuEvent.getInstance().trackLogin(app);
        print("trackLogin sent, AppsFlyer id " + SuEvent.getInstance().getAppsFlyerId(app));
        // SKUs are asked for by the game's ids, gem_60 and gem_300, while the catalogue holds
        // com.star.game.gem60 and com.star.game.gem300.
        ThirdGoogle.getInstance().loadAllSku(List.of("gem_60", "gem_300"));
        run(2000);
        ThirdGoogle.getInstance().tryPay("cp-order-1", "s1", "r9", "gem_60", payListener);
        run(2000);

        PayParamsBean bean = new PayParamsBean();
        bean.setCp_product_id("gem_60");
        bean.setCp_order_id("cp-order-2");
        ThirdStarCheckstand.Companion.getInstance().setPayListener(payListener);
        // The callback gets the busy flag once when the launch begins and again when it ends; it
        // must return a value, so it returns null.
        ThirdStarCheckstand.Companion.getInstance().launchCheckstand(activity, bean, busy -> {
            print("launchCheckstand busy=" + busy);
            return null;
        });
        run(2000);
        // This shows the checkout URL the checkstand sent to the browser.
        print("browser opens " + shadowOf(activity).getNextStartedActivity().getDataString());
        backend.stop();
    }

    /** Lets the main looper run while the backend answers. */
    private static void run(long millis) throws InterruptedException {
        // The end time is taken once. The loop then idles the main looper about every 20 ms, so
        // run(2000) makes roughly 100 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
