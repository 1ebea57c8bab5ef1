/*
 * Tests the QNBleApi calls that work without a connected scale: initSdk and its refusals, user
 * building and checks, configuration reaching scan and connect, unit conversion, log and
 * Bluetooth-state listeners, device registration against a local config server, and licence-data
 * decoding. Several calls answer on a worker thread, so the Answer callback records the code
 * behind a latch, and the answers helper waits for it. setUp starts each test from an
 * uninitialised api with no log listener. tearDown clears the server property that one test sets.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.QNBLEState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.ScaleConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.filedata.FileData;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.receiver.BluetoothStateReceiver;
import com.qn.device.utils.FileDataDecoder;
import com.qn.device.utils.RegisterParamBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import standin.AdvertisingScale;
import standin.ConfigServer;

/**
 * The QNBleApi calls that need no scale.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiSetupTest {
    /**
     * Birthday at the epoch, far enough in the past to pass the birthday check.
     */
    private static final Date BORN = new Date(0);
    private Application app;
    private QNBleApi api;

    /** Records the answer, which may come from a worker thread. */
    static class Answer implements QNResultCallback {
        /**
         * Counted down once by onResult, so await can block the test thread until a worker thread
         * answers.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because onResult may run on a worker thread while the test thread reads the
         * fields; -1 means no answer yet.
         */
        volatile int code = -1;
        volatile Thread thread;

        @Override
        public void onResult(int c, String msg) {
            code = c;
            thread = Thread.currentThread();
            done.countDown();
        }

        int await() {
            try {
                // Waits at most 10 seconds and fails the test on timeout instead of returning -1.
                assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return code;
        }
    }

    @Before
    public void setUp() {
        // An api that is not initialised; tests that need one replace it with
        // TestSdk.initialisedApi().
        api = TestSdk.api();
        app = TestSdk.phone();
        api.setLogListener(null);
    }

    @After
    public void tearDown() {
        // Cleared so the local server's address set in one test does not reach later tests.
        System.clearProperty(RegisterParamBuilder.SERVER_PROPERTY);
    }

    private File file(String text) throws IOException {
        // Always the same file name, so a second call in a test overwrites the first file's text.
        File f = new File(app.getFilesDir(), "licence.txt");
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private boolean stateReceiverRegistered() {
        // True once a BluetoothStateReceiver is registered with the application, which initSdk
        // does only after the app id passes.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof BluetoothStateReceiver);
    }

    private static QNBleDevice scale(int category, int flags) {
        // The last MAC digit is flags + 1, so scales made with different flags get different MACs.
        String mac = "C0:00:00:00:00:0" + (flags + 1);
        byte[] record = new AdvertisingScale(mac, "QN-Scale", category, 0x0102).flags(flags).record(new byte[0]);
        // Parsed directly with parseAdvertisement, with no discovery or api involved.
        return new QNBleDevice().parseAdvertisement(AdvertisingScale.adapter().getRemoteDevice(mac), -60, record);
    }

    /** A listener that keeps the first argument of each call to the named method. */
    private static <T> T listener(Class<T> type, String method, List<Object> calls) {
        // A proxy for any single-interface listener; calls to other methods are ignored and return
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals(method)) {
                calls.add(args[0]);
            }
            return null;
        }));
    }

    /**
     * initSdk reads the licence off the caller's thread, logs what it read, and the licence then
     * refuses the text with ERROR_INIT_FILE. The same happens through each overload; the SDK stays
     * uninitialised but its Bluetooth state receiver is registered.
     */
    @Test
    public void initSdkReadsTheFileAndTheLicenceRefusesIt() throws Exception {
        File licence = file("any licence text");
        List<String> log = new CopyOnWriteArrayList<>();
        api.setLogListener(log::add);
        Answer path = new Answer();
        api.initSdk("app1", licence.getPath(), path);
        assertEquals(ERROR_INIT_FILE.getCode(), path.await());
        // Read off the caller's thread, then handed to the licence.
        assertNotEquals(Thread.currentThread(), path.thread);
        // The log line must hold the file's exact text, which shows the file was read before the
        // refusal.
        assertTrue(log.toString(), log.toString().contains("读取数据:any licence text"));
        answers(ERROR_INIT_FILE, c -> api.initSdk("app1", licence.toURI(), c));
        // The boolean overload takes the licence text itself instead of a path.
        answers(ERROR_INIT_FILE, c -> api.initSdk("app1", "any licence text", true, c));
        assertFalse(QNBleApi.sdkInitialized);
        assertTrue(stateReceiverRegistered());
    }

    @Test
    public void buildUserHoldsWhatWasGiven() {
        // buildUser refuses everything before init, so this test needs an initialised api.
        api = TestSdk.initialisedApi();
        Answer a = new Answer();
        QNUser u = api.buildUser("u1", 172, "female", BORN, 1, UserShape.SHAPE_NORMAL, UserGoal.GOAL_LOSE_FAT, 0.5, 3, 1234, null, a);
        assertEquals(OK.getCode(), a.await());
        // The fields read back in argument order: athlete type 1, shape, goal, clothes weight 0.5,
        // index 3 and secret 1234.
        assertEquals("u1 172 female 1 3 1234 0.5 SHAPE_NORMAL GOAL_LOSE_FAT " + BORN, u.getUserId() + " " + u.getHeight() + " "
                + u.getGender() + " " + u.getAthleteType() + " " + u.getIndex() + " " + u.getSecret() + " " + u.getClothesWeight()
                + " " + u.getUserShape() + " " + u.getUserGoal() + " " + u.getBirthDay());
        // The short overload leaves the shape as SHAPE_NONE.
        assertEquals(UserShape.SHAPE_NONE, api.buildUser("u2", 160, "male", BORN, new Answer()).getUserShape());
    }

    /**
     * Settings made on getConfig are read at use time: duplicates allowed lets the same device
     * through twice, and the lb unit reaches the scale config on connect.
     */
    @Test
    public void configTheAppSetsIsWhatScanAndConnectRead() throws Exception {
        api = TestSdk.initialisedApi();
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_LB);
        api.getConfig().setAllowDuplicates(true);
        List<Object> found = new ArrayList<>();
        api.setBleDeviceDiscoveryListener(listener(QNBleDeviceDiscoveryListener.class, "onDeviceDiscover", found));
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Announces a started scan for the SDK's scan id on LocalBroadcastManager, the channel
        // through which the SDK receives scan broadcasts.
        lbm.sendBroadcast(new Intent("action_start_scan").putExtra("extra_scan_id", QNBleApi.SCAN_ID));
        String mac = "C0:00:00:00:00:09";
        byte[] record = new AdvertisingScale(mac, "QN-Scale", 100, 0x0102).record(new byte[0]);
        ScanResult seen = new ScanResult(AdvertisingScale.adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60);
        lbm.sendBroadcast(new Intent("action_device_appear").putExtra("extra_device_appear", seen));
        // The same result twice; with duplicates allowed, both reach onDeviceDiscover.
        lbm.sendBroadcast(new Intent("action_device_appear").putExtra("extra_device_appear", seen));
        TestSdk.idle(10);
        assertEquals(2, found.size());

        // The method name "" matches no method, so this listener records nothing; it only
        // satisfies connectDevice's need for a data listener.
        api.setDataListener(listener(QNScaleDataListener.class, "", found));
        answers(OK, c -> api.connectDevice((QNBleDevice) found.get(0), null, c));
        // The lb unit set on the config arrives in the scale config as unit 2.
        assertEquals(2, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    @Test
    public void convertWeightWithTargetUnitFormatsEachUnit() {
        assertEquals("70.5kg", api.convertWeightWithTargetUnit(70.5, QNUnit.WEIGHT_UNIT_KG));
        // 70.5 kg is about 155.43 lb, shown to one decimal. jin is twice the kilograms (141.0).
        // For st, 155.4 lb is 11 × 14 = 154 lb plus 1.4 lb.
        assertEquals("155.4lb", api.convertWeightWithTargetUnit(70.5, QNUnit.WEIGHT_UNIT_LB));
        assertEquals("141.0jin", api.convertWeightWithTargetUnit(70.5, QNUnit.WEIGHT_UNIT_JIN));
        assertEquals("11st1.4lb", api.convertWeightWithTargetUnit(70.5, QNUnit.WEIGHT_UNIT_ST));
        // 63.5 kg is 139.99 lb: the pounds round up to a whole 10 st, never "9st14.0lb".
        assertEquals("10st0.0lb", api.convertWeightWithTargetUnit(63.5, QNUnit.WEIGHT_UNIT_ST));
    }

    @Test
    public void sdkLogLinesReachTheLogListener() {
        List<String> lines = new ArrayList<>();
        api.setLogListener(lines::add);
        api.buildUser("u1", 170, "male", BORN, new Answer());
        // Calling buildUser before init writes an SDK log line, which must reach the listener.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("buildUser--还未初始化SDK")));
        api.setLogListener(null);
        int before = lines.size();
        api.buildUser("u1", 170, "male", BORN, new Answer());
        // After the listener is set to null, the same call adds nothing to the old list.
        assertEquals(before, lines.size());
    }

    /**
     * setNotificationInfo answers with the status the last initSdk left: not initialised, then the
     * licence refusal, then OK on an initialised api.
     */
    @Test
    public void setNotificationInfoAnswersTheStatusUntilInit() {
        answers(ERROR_NOT_INIT_SDK, c -> api.setNotificationInfo("t", "c", c));
        api.initSdk("app1", "any licence text", false, new Answer());
        answers(ERROR_INIT_FILE, c -> api.setNotificationInfo("t", "c", c));
        QNBleApi ready = TestSdk.initialisedApi();
        answers(OK, c -> ready.setNotificationInfo("t", "c", c));
    }

    @Test
    public void bleStateIsReadAndAdapterChangesReachTheListener() throws Exception {
        // The BLE state is returned as a QNBLEState ordinal; the test adapter starts on.
        assertEquals(PoweredOn.ordinal(), api.getCurSystemBleState());
        File licence = file("x");
        List<QNBLEState> states = new ArrayList<>();
        // before initSdk too, and initSdk keeps that receiver: each change arrives once
        api.setBleStateListener(states::add);
        // A refused initSdk still registers the state receiver, and the listener set again
        // afterwards replaces the earlier one instead of being added twice.
        answers(ERROR_INIT_FILE, c -> api.initSdk("app1", licence.getPath(), c));
        api.setBleStateListener(states::add);
        // TURNING_OFF has no state of its own and is reported as Unknown; OFF and ON map to
        // PoweredOff and PoweredOn.
        for (int s : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, s));
        }
        TestSdk.idle(0);
        assertEquals(List.of(Unknown, PoweredOff, PoweredOn), states);

        shadowOf(AdvertisingScale.adapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(PoweredOff.ordinal(), api.getCurSystemBleState());
        // A missing BLUETOOTH permission outranks the adapter being off: the state is
        // Unauthiorized.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(Unauthiorized.ordinal(), api.getCurSystemBleState());
        // Setting a listener reports the current state to it at once, which is how Unauthiorized
        // and then Unsupported are added at positions 3 and 4.
        api.setBleStateListener(states::add);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(Unsupported.ordinal(), api.getCurSystemBleState());
        api.setBleStateListener(states::add);
        assertEquals(List.of(Unauthiorized, Unsupported), states.subList(3, 5));
    }

    /**
     * Registration sends the app id, the scale's MAC and its mode id to the server named by
     * SERVER_PROPERTY. The server's refusal gives ERROR_REGISTER_DEVICE, and other categories are
     * refused with ERROR_DEVICE_TYPE.
     */
    @Test
    public void registerWiFiBleDeviceAsksTheServerWhichRefuses() throws Exception {
        ConfigServer server = new ConfigServer();
        try {
            // The property must be set before initSdk, so the SDK reaches the local server and not
            // another one.
            System.setProperty(RegisterParamBuilder.SERVER_PROPERTY, server.url());
            api.initSdk("app1", "any licence text", false, new Answer());
            QNBleDevice dual = scale(130, 0);
            answers(ERROR_REGISTER_DEVICE, c -> api.registerWiFiBleDevice(dual, c));
            // Exactly one request for the category-130 scale.
            assertEquals(1, server.requests.size());
            String request = server.requests.get(0);
            assertTrue(request, request.contains("app1") && request.contains(dual.getMac()) && request.contains("0102"));
            answers(ERROR_DEVICE_TYPE, c -> api.registerWiFiBleDevice(scale(140, 1), c));
            answers(ERROR_DEVICE_TYPE, c -> api.registerWiFiBleDevice(scale(100, 0), c));
        } finally {
            server.stop();
        }
    }

    @Test
    public void generateScaleDataEndsAtTheLicence() {
        QNUser user = new QNUser().create("u1", 170, "male", BORN, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
        // Even on an initialised api, this input yields null instead of scale data.
        assertNull(TestSdk.initialisedApi().generateScaleData(user, "0102", 70.5, 500, 450, 70, "encrypted", new Date()));
    }

    /**
     * The checks run in order: the app id before anything is registered, then the licence source,
     * then BLE support. Only a null app id leaves the state receiver unregistered.
     */
    @Test
    public void initSdkRejectsBadArgumentsAndStillRegistersReceivers() throws Exception {
        String missing = new File(app.getFilesDir(), "none").getPath(), blank = file("\n  \n").getPath();
        answers(ERROR_INVALIDATE_APP_ID, c -> api.initSdk(null, "f", c));
        answers(ERROR_INVALIDATE_APP_ID, c -> api.initSdk(null, URI.create("file:/f"), c));
        answers(ERROR_INVALIDATE_APP_ID, c -> api.initSdk(null, "f", true, c));
        // All three null-app-id refusals happen before receiver registration.
        assertFalse(stateReceiverRegistered());
        answers(ERROR_FIRST_DATA_FILE_URI, c -> api.initSdk("app1", missing, c));
        assertTrue(stateReceiverRegistered());
        answers(ERROR_FIRST_DATA_FILE_URI, c -> api.initSdk("app1", blank, c));
        answers(ERROR_ILLEGAL_ARGUMENT, c -> api.initSdk("app1", URI.create("content://licence"), c));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The BLE feature check comes after the file path is accepted, so "f" reaches it.
        answers(ERROR_BLUETOOTH_UNSUPPORTED, c -> api.initSdk("app1", "f", c));
    }

    /** The call answers the status, waited for. */
    private static void answers(CheckStatus expected, Consumer<QNResultCallback> call) {
        // Waits for the answer, for calls that may reply on a worker thread.
        Answer a = new Answer();
        call.accept(a);
        assertEquals(expected.name(), expected.getCode(), a.await());
    }

    private void assertRejected(CheckStatus expected, Function<QNResultCallback, QNUser> call) {
        Answer a = new Answer();
        // Reads code without waiting, so these buildUser refusals must answer before the call
        // returns, along with returning null.
        assertNull(expected.name(), call.apply(a));
        assertEquals(expected.name(), expected.getCode(), a.code);
    }

    /**
     * Each value is refused with its own status, starting with ERROR_NOT_INIT_SDK before init.
     * Arguments follow the long overload's order: athlete type, shape, goal, clothes weight,
     * index, secret.
     */
    @Test
    public void buildUserRejectsEachBadValue() {
        Date tomorrow = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        UserShape noShape = UserShape.SHAPE_NONE;
        UserGoal noGoal = UserGoal.GOAL_NONE;
        assertRejected(ERROR_NOT_INIT_SDK, c -> api.buildUser("u", 170, "male", BORN, c));
        api = TestSdk.initialisedApi();
        // The gender check is case-sensitive: "Male" is refused where "male" passes.
        assertRejected(ERROR_USER_GENDER, c -> api.buildUser("u", 170, "Male", BORN, c));
        assertRejected(ERROR_USER_ID_EMPTY, c -> api.buildUser(null, 170, "male", BORN, c));
        assertRejected(ERROR_USER_BIRTHDAY, c -> api.buildUser("u", 170, "male", tomorrow, c));
        assertRejected(ERROR_USER_ATHLETE_TYPE, c -> api.buildUser("u", 170, "male", BORN, 2, c));
        assertRejected(ERROR_USER_SHAPE_GOAL_TYPE, c -> api.buildUser("u", 170, "male", BORN, UserShape.SHAPE_SLIM, noGoal, c));
        // A shape together with a goal is still refused, so shape and goal must match each other,
        // not just both be set.
        assertRejected(ERROR_USER_SHAPE_GOAL_TYPE, c -> api.buildUser("u", 170, "male", BORN, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, c));
        assertRejected(ERROR_ILLEGAL_ARGUMENT, c -> api.buildUser("u", 170, "male", BORN, 0, noShape, noGoal, -0.1, c));
        // Index -1 is refused; the next line refuses secret -1.
        assertRejected(ERROR_ILLEGAL_ARGUMENT, c -> api.buildUser("u", 170, "male", BORN, 0, noShape, noGoal, 0, -1, 0, c));
        assertRejected(ERROR_ILLEGAL_ARGUMENT, c -> api.buildUser("u", 170, "male", BORN, 0, noShape, noGoal, 0, 0, -1, c));
        // A birthday later today is still today.
        Calendar lateToday = Calendar.getInstance();
        // The birthday is compared by day, so 23:59 today passes while tomorrow is refused.
        lateToday.set(Calendar.HOUR_OF_DAY, 23);
        lateToday.set(Calendar.MINUTE, 59);
        answers(OK, c -> api.buildUser("u", 170, "male", lateToday.getTime(), c));
    }

    @Test
    public void fileDataDecoderReadsFieldNamedKeysAndRefusesBadText() {
        // Keys are matched by field name: appId, updateTimeStamp and models with model and method.
        // An absent defaultModel stays null.
        FileData data = FileDataDecoder.decode("{\"appId\":\"a\",\"updateTimeStamp\":200,\"models\":[{\"model\":\"0102\",\"method\":5}]}");
        assertEquals("a 200 0102 5 null", data.getAppId() + " " + data.getUpdateTimeStamp() + " " + data.getModels().get(0).getModel()
                + " " + data.getModels().get(0).getMethod() + " " + data.getDefaultModel());
        assertNull(FileDataDecoder.decode(null));
        // Null or non-JSON text gives null rather than an exception.
        assertNull(FileDataDecoder.decode("not json"));
    }
}
