/*
 * Shows how an app wires QNBleApi: every listener is a proxy that prints each call, initSdk is
 * tried with a licence file written on the spot, and calls that need no initialisation then print
 * their results. Output goes to standard out and nothing is asserted, so the test passes whatever
 * the SDK answers.
 */
package example;

import android.app.Application;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, on a Robolectric phone with BLE on. Run it with
 * mvn -q -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 * (its name keeps it out of the ordinary test run).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** A listener that prints every call the SDK makes on it. */
    private static <T> T printing(Class<T> type) {
        // One dynamic proxy implements the interface and logs each method name with its arguments.
        // It returns null for every call, which fits only methods that return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    System.out.println(type.getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
    }

    private static QNResultCallback print(String call) {
        return (code, msg) -> System.out.println(call + ": " + code + " " + msg);
    }

    @Test
    public void run() throws Exception {
        Application app = TestSdk.phone();
        QNBleApi api = QNBleApi.getInstance(app);
        api.setLogListener(line -> System.out.println("  [sdk log] " + line));
        api.setBleDeviceDiscoveryListener(printing(QNBleDeviceDiscoveryListener.class));
        api.setBleConnectionChangeListener(printing(QNBleConnectionChangeListener.class));
        api.setDataListener(printing(QNScaleDataListener.class));

        // Stands where the vendor's licence file for the app id would be; none can be decrypted here.
        File licence = new File(app.getFilesDir(), "licence.txt");
        Files.write(licence.toPath(), "the app's licence file".getBytes());
        CountDownLatch answered = new CountDownLatch(1);
        api.initSdk("my-app-id", licence.getPath(), (code, msg) -> {
            System.out.println("initSdk: " + code + " " + msg);
            answered.countDown();
        });
        // The await's result is ignored, so after ten seconds without an answer the run goes on.
        // The BLE state printed next is used as an index into QNBLEState.values(), so it must be a
        // valid ordinal.
        answered.await(10, TimeUnit.SECONDS);

        // Calls that need no init.
        System.out.println("getCurSystemBleState: " + QNBLEState.values()[api.getCurSystemBleState()]);
        // The same 70.5 is converted into each of the four weight units the API defines.
        for (int unit : new int[]{QNBleApi.WEIGHT_UNIT_KG, QNBleApi.WEIGHT_UNIT_LB, QNBleApi.WEIGHT_UNIT_JIN, QNBleApi.WEIGHT_UNIT_ST}) {
            System.out.println("convertWeightWithTargetUnit(70.5, " + unit + "): " + api.convertWeightWithTargetUnit(70.5, unit));
        }
        api.setNotificationInfo("Scale", "measuring", print("setNotificationInfo"));
        // This buildUser form takes only id, height, gender and birthday; both its return value
        // and its callback are printed.
        System.out.println("buildUser returned " + api.buildUser("user-1", 170, "male", new Date(0), print("buildUser")));
    }
}
