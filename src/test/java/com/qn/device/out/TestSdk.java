/*
 * Puts Robolectric's shared application into a BLE-ready state and builds QNBleApi singletons from
 * scratch, by resetting private statics through reflection and setting the SDK's static flags by
 * hand. phone is the base step and api adds a fresh instance on top of it. The two other factories
 * build on api, and idle runs the main looper's queued work that SDK callbacks wait on.
 */
package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.qn.device.constant.CheckStatus;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A phone with BLE on and the permissions granted, and a fresh QNBleApi. Robolectric keeps static
 * state between tests, so each test starts from here.
 */
public final class TestSdk {

    private TestSdk() {
    }

    /**
     * Also ends scans and drops receivers left from earlier tests.
     */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Stopping scans and clearing the LocalBroadcastManager singleton keep a scan or receiver
        // from an earlier test from reaching this one, and the next getInstance builds a new
        // manager.
        BleScanService.stop(app);
        setStatic("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /**
     * A new QNBleApi, not initialised.
     */
    public static QNBleApi api() {
        Application app = phone();
        // Without nulling the holder's instance, getInstance would return the previous test's
        // object with its listeners still attached.
        setStatic(QNBleApi.class.getName() + "$InstanceHolder", "instance", null);
        // These statics belong to the class, so replacing the instance does not reset them.
        QNBleApi.sdkInitialized = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        return QNBleApi.getInstance(app);
    }

    /**
     * A new QNBleApi behind the licence: the test itself marks it initialised.
     */
    public static QNBleApi initialisedApi() {
        QNBleApi api = api();
        QNBleApi.sdkInitialized = true;
        return api;
    }

    /**
     * Like initialisedApi, with initSdk's connection receivers registered: a missing file is
     * refused first, then the test marks the SDK initialised.
     */
    public static QNBleApi connectableApi() {
        QNBleApi api = api();
        CountDownLatch refused = new CountDownLatch(1);
        // The path names no file, so initSdk answers with a refusal; the callback counts down
        // whatever code it gets.
        api.initSdk("app", "/no/licence", (code, msg) -> refused.countDown());
        try {
            // The five-second cap turns a missing answer into a failed test instead of a hang.
            if (!refused.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("initSdk did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(10);
        QNBleApi.sdkInitialized = true;
        return api;
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            // A null target in set works only because the field is static.
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs what the main looper has due after the given time.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
