/*
 * Before every test, startGame clears the SDK's singletons, points the manifest meta-data at the
 * backend that is started once for the class, seeds Play services and the product catalogue, and
 * only then runs StarUnionSDK.init and sets the login state, since init reads the meta-data. Tests
 * then wait on other threads with await and inspect output with logs.
 */
package com.star.union;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.PlayConsole;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.star.union.backend.BackendServer;
import com.star.union.network.StarUnionEvent;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.starunion.Utils.data.StarDataReporter;
import com.star.union.starunion.event.SuEvent;
import com.star.union.starunion.third.ThirdGoogle;
import com.star.union.starunion.third.ThirdTikTokBusiness;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start, shared by the tests: the backend stand-in, the manifest's meta-data, Play
 * services and the Play catalogue, the SDK's init and the game's login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Static, so one server serves every test in a class; startBackend and stopBackend bracket the
     * class.
     */
    protected static BackendServer backend;
    protected Application app;
    protected Bundle metaData;
    protected Activity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startGame() throws Exception {
        // The singletons outlive a test in Robolectric's class loader: each test starts fresh.
        for (Class<?> c : new Class<?>[]{StarUnionSDK.class, StarUnionEvent.class, SuEvent.class, ThirdGoogle.class,
                ThirdTikTokBusiness.class, AppsFlyerLib.class}) {
            // A null target writes the static field; each listed class must declare a static field
            // named instance, or getDeclaredField throws and the test fails.
            setField(c, null, "instance", null);
        }
        // Clearing application makes reportLinkPayStart log and return until a test calls
        // StarDataReporter.init again.
        setField(StarDataReporter.class, null, "application", null);
        app = RuntimeEnvironment.getApplication();
        metaData = new Bundle();
        // Stored as an int, so readMetaDataFromApplication returns "7" and init parses it to game
        // id 7.
        metaData.putInt("com.starunion.sdk.GAME_ID", 7);
        metaData.putString("com.starunion.sdk.OPERATION", "Release");
        // Every SDK request goes to this URL with a path such as /order/create appended.
        metaData.putString("com.starunion.sdk.SERVER_URL", backend.url());
        metaData.putString("com.starunion.sdk.AF_APP_ID", "af-dev-key");
        metaData.putString("com.starunion.sdk.google_APP_ID", "google-app-id");
        metaData.putString("com.starunion.sdk.TT_APP_ID", "7001");
        // readMetaDataFromApplication sees these entries through getApplicationInfo with
        // GET_META_DATA.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        PlayConsole.reset();
        // Prices are in micros, a million per unit: 990000 USD matches $0.99.
        PlayConsole.addProduct("com.star.game.gem60", "inapp", "60 Gems", "A bag of gems", 990000, "USD", "$0.99");
        PlayConsole.addProduct("com.star.game.gem300", "inapp", "300 Gems", "A chest of gems", 4990000, "USD", "$4.99");
        PlayConsole.addProduct("com.star.game.vipmonth", "subs", "VIP", "A month of VIP", 9990000, "USD", "$9.99");
        // Needed before ThirdFB.purchase, which takes its context from FacebookSdk.
        FacebookSdk.sdkInitialize(app);
        // setup drives the activity through create, start and resume, giving tests a running
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        StarUnionSDK sdk = StarUnionSDK.getInstance();
        sdk.init(app);
        AccountInfo account = new AccountInfo();
        account.setAccount_id(1001L);
        // buildOrder and orderVerify read account_id 1001 from this account when they build their
        // bodies.
        sdk.setAccountInfo(account);
        sdk.setCp_account_id("cp-1001");
        sdk.setServer_id("s1");
        sdk.setRole_id("r9");
        // Drops init's log line so that logs() shows only what the test itself caused.
        ShadowLog.clear();
    }

    /** Reads a private field; a null target reads a static one. */
    protected static Object field(Class<?> c, Object target, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void setField(Class<?> c, Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Runs the main looper until the condition holds; the backend answers on another thread.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, counted from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the main looper's queued tasks, then sleeps 10 ms so that the other
            // thread can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs tasks posted between the last check and the return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a stand-in logged under its tag.
     */
    protected static List<String> logs(String tag) {
        // Messages only, in the order they were logged, for one tag such as StarUnion.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
