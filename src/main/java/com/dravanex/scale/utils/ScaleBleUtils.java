/*
 * Each reader here fetches the manufacturer block afresh through getScaleData and picks out one
 * header byte, so a caller asking for category, model and flags parses the record three times.
 * Nothing is stored between calls. checkoutBroadCastConnected adds a full BaseBroadcastData decode
 * and a comparison with the phone's own mac.
 */
package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BaseBroadcastData;

/**
 * Reads the scale advertisement. A scale puts one manufacturer data structure (AD type 0xFF)
 * under company id 0xFFFF; after the company id come:
 * <pre>
 * [0]    category: 100 BLE scale, 120 broadcast scale, 121 broadcast scale in the new format,
 *        122 and 124 broadcast scales, 123 kitchen scale, 125 food scale, 130 dual-mode (WiFi)
 *        scale, 140 WSP scale, 160 height scale
 * [1..2] model id, big-endian, read as four hex digits
 * [3]    flags: bit0 WiFi, bit1 screen on, bit2 bow, bit3 eight electrodes, bit4 new broadcast
 *        format
 * [4..]  what the category's decoder reads (weights and states of broadcast and kitchen scales)
 * </pre>
 * The scale's mac is the advertiser address.
 */
public class ScaleBleUtils {
    public static final int COMPANY_ID = 0xFFFF;
    public static final int FLAG_WIFI = 0x01;
    public static final int FLAG_SCREEN_ON = 0x02;
    public static final int FLAG_BOW = 0x04;
    public static final int FLAG_EIGHT_ELECTRODES = 0x08;
    public static final int FLAG_NEW_BROADCAST = 0x10;
    private static final int[] CATEGORIES = {100, 120, 121, 122, 123, 124, 125, 130, 140, 160};

    /**
     * The manufacturer data after the company id, or null when the record holds none of ours.
     */
    public static byte[] getScaleData(ScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        ScanRecord record = scanResult.getScanRecord();
        if (record == null) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(COMPANY_ID);
        // At least four bytes, so the header reads at [0..3] in the other methods never run past
        // the array.
        return data == null || data.length < 4 ? null : data;
    }

    public static boolean isQNScale(ScanResult scanResult) {
        // -1 matches no entry, so a result without scale data gives false.
        int category = checkScaleType(scanResult);
        for (int c : CATEGORIES) {
            if (c == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * The advertised category, or -1 without scale data.
     */
    public static int checkScaleType(ScanResult scanResult) {
        byte[] data = getScaleData(scanResult);
        return data == null ? -1 : data[0] & 0xff;
    }

    public static String decodeInternalModel(ScanResult scanResult) {
        byte[] data = getScaleData(scanResult);
        // Example: bytes 12 AB give "12AB".
        return data == null ? null : String.format("%02X%02X", data[1] & 0xff, data[2] & 0xff);
    }

    public static int getFlags(ScanResult scanResult) {
        byte[] data = getScaleData(scanResult);
        return data == null ? 0 : data[3] & 0xff;
    }

    /**
     * True when a one-to-one broadcast scale is already paired with another phone.
     */
    public static boolean checkoutBroadCastConnected(ScanResult scanResult) {
        if (checkScaleType(scanResult) != 124) {
            return false;
        }
        // checkScaleType only returns 124 when there is a scan record, so getScanRecord is not
        // null here. buildData still rejects a block shorter than 22 bytes.
        BaseBroadcastData data = BaseBroadcastData.buildData(scanResult.getScanRecord().getBytes(), 124);
        if (data == null || data.getAppMac().equals("FFFFFF")) {
            return false;
        }
        // The phone's mac as the scale names it: its last three bytes, reversed.
        String[] split = MacUtils.getMacFromHardware().split(":");
        // Example: phone AA:BB:CC:DD:EE:FF gives "FFEEDD". A scale advertising FFEEDD is paired
        // with this phone and the result is false; any other value that is not free gives true.
        // With the placeholder address the string is "000000".
        return !data.getAppMac().equals(split[5] + split[4] + split[3]);
    }
}
