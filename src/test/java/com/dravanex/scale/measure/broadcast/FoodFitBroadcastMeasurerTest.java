/*
 * Checks that FoodFitBroadcastMeasurer turns kitchen and food scale advertisements into local
 * broadcasts with weight and status extras, one per advertisement and in arrival order. It also
 * checks that stopping the measurer removes its scan, including when stopMeasure comes before the
 * delayed scan start.
 */
package com.dravanex.scale.measure.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.qn.device.out.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdvertisingScale;

/**
 * Food and kitchen scales measured from their advertisements.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodFitBroadcastMeasurerTest {
    /**
     * Common prefix of the weight and status extra keys.
     */
    private static final String EXTRA = "com.dravanex.scale.constant.EXTRA_";

    @Test
    public void kitchenAdvertisementsSendFoodScaleDataUntilStopped() {
        Application app = TestSdk.phone();
        // Clears the measurer's static instance so that getInstance builds a new one for this
        // test.
        TestSdk.setStatic(FoodFitBroadcastMeasurer.class.getName(), "instance", null);
        List<String> sent = new ArrayList<>();
        // Each broadcast becomes one line. The defaults -1 and false make a missing extra visible
        // in the recorded text.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                sent.add(i.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS") + " " + i.getDoubleExtra(EXTRA + "WEIGHT", -1)
                        + " peel " + i.getBooleanExtra(EXTRA + "IS_WEIGHT_PEEL", false)
                        + " negative " + i.getBooleanExtra(EXTRA + "IS_WEIGHT_NEGATIVE", false)
                        + " overload " + i.getBooleanExtra(EXTRA + "IS_WEIGHT_OVERLOAD", false)
                        + " version " + i.getIntExtra(EXTRA + "SCALE_VERSION", -1)
                        + " steady " + i.getBooleanExtra(EXTRA + "IS_STEADY", false));
            }
        }, new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA"));

        FoodFitBroadcastMeasurer measurer = FoodFitBroadcastMeasurer.getInstance(app);
        measurer.startMeasure(false);
        // Waits long enough for the measurer's delayed scan start to run before anything is
        // advertised.
        TestSdk.idle(500);
        // food scale (125): 123.4 g, steady and tared, version 3; kitchen scale (123): 10.0 g, negative, overload, version 2
        new AdvertisingScale("C1:00:00:00:01:25", "KitchenScale", 125, 0x0125).advertise(new byte[]{0x04, (byte) 0xD2, 0x03, 0, 3});
        new AdvertisingScale("C1:00:00:00:01:23", "KitchenScale", 123, 0x0123).advertise(new byte[]{0x00, 0x64, 0x0C, 0, 2});
        // Runs queued main-looper work so the broadcasts reach the receiver before the asserts.
        TestSdk.idle(0);
        // The lines follow advertising order, and each advertiser's own mac comes back as the
        // device address.
        assertEquals("C1:00:00:00:01:25 123.4 peel true negative false overload false version 3 steady true", sent.get(0));
        assertEquals("C1:00:00:00:01:23 10.0 peel false negative true overload true version 2 steady false", sent.get(1));
        // Exactly two lines, so neither advertisement was reported twice.
        assertEquals(2, sent.size());

        measurer.stopMeasure();
        // No scan callback stays registered once stopped.
        assertTrue(shadowOf(AdvertisingScale.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Stopped before its delayed scan start: no scan starts afterwards.
        FoodFitBroadcastMeasurer.getInstance(app).startMeasure(false);
        FoodFitBroadcastMeasurer.getInstance(app).stopMeasure();
        // Waits past the delay, so a scan the stop failed to cancel would have started by now.
        TestSdk.idle(500);
        assertTrue(shadowOf(AdvertisingScale.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
