/*
 * Decodes one broadcast scale advertisement into a value object that callers can only read.
 * buildData pulls the manufacturer data out of the raw scan record, checks its length and category
 * family, then reads every field at fixed offsets in one pass. Each call builds a fresh object,
 * and only the static helpers family and u16 are used along the way. Callers get null, never a
 * partly filled object, whenever the bytes are too short or belong to another category.
 */
package com.dravanex.scale.model;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Date;

/**
 * One broadcast body scale advertisement (categories 120, 121, 122, 124). It sits in the
 * manufacturer data under company id 0xFFFF; offsets count from the byte after the company id
 * ([0..3] is the header ScaleBleUtils reads: category, model id, flags), numbers big-endian:
 * <pre>
 * [4..5]   weight: 0.1 kg units in the old format (category 120 without the new-broadcast flag),
 *          else 0.01 kg units
 * [6]      status: bit0 steady, bit1 stored record, bit2 the scale supports the st unit
 * [7]      unit shown on the scale: 0 kg, 1 lb, 2 jin, 3 st
 * [8..9]   resistance (ohm)
 * [10]     measure code, a new value for each new measurement
 * [11..13] the phone the scale is paired with: the last three bytes of its mac, reversed, read as
 *          6 hex digits; FFFFFF = free
 * [14]     BLE version, [15] scale version
 * [16]     stored record index (0 when none), [17] stored records left to send, this one
 *          included (1 = last)
 * [18..21] a stored record's measure time, epoch seconds
 * </pre>
 */
public class BaseBroadcastData {
    /**
     * Bytes needed through the last field read, offsets 0 to 21. A shorter block is rejected
     * before any offset is touched, so no read below can run past the array.
     */
    private static final int LENGTH = 22;
    private String appMac;
    private int bleVersion;
    private int scaleVersion;
    private int currentSendStoreDataCount;
    private int totalStoreDataCount;
    private int measureCode;
    private Date measureDate;
    private int resistanceValue;
    private int unitType;
    private double weight;
    private boolean steady;
    private boolean storeData;
    private boolean supportStUnit;

    /**
     * Reads a whole scan record. Null when the bytes are no advertisement of that category;
     * categories 120 and 121 (the same scale in its old and new format) count as one.
     */
    public static BaseBroadcastData buildData(byte[] data, int category) {
        ScanRecord record = ScanRecord.parseFromBytes(data);
        // The record is null-checked before use. The block under the scale company id starts with
        // the category byte, so every offset below counts from there.
        byte[] scaleData = record == null ? null : record.getManufacturerSpecificData(ScaleBleUtils.COMPANY_ID);
        if (scaleData == null || scaleData.length < LENGTH) {
            return null;
        }
        int advertised = scaleData[0] & 0xff;
        // Comparing families lets a caller asking for 120 accept a 121 advertisement, and the
        // other way round. Categories 122 and 124 must match exactly.
        if (family(advertised) != family(category)) {
            return null;
        }
        // Only a category-120 advert with flag bit 4 of byte [3] cleared uses the 0.1 kg step. A
        // 121 advert is always read in 0.01 kg.
        boolean oldFormat = advertised == 120 && (scaleData[3] & ScaleBleUtils.FLAG_NEW_BROADCAST) == 0;
        BaseBroadcastData broadcastData = new BaseBroadcastData();
        // Example: weight bytes 02 BC give 700, which is 70.0 kg in the old format and 7.00 kg
        // otherwise.
        broadcastData.weight = u16(scaleData, 4) / (oldFormat ? 10.0 : 100.0);
        broadcastData.steady = (scaleData[6] & 0x01) != 0;
        broadcastData.storeData = (scaleData[6] & 0x02) != 0;
        broadcastData.supportStUnit = (scaleData[6] & 0x04) != 0;
        broadcastData.unitType = scaleData[7] & 0xff;
        broadcastData.resistanceValue = u16(scaleData, 8);
        broadcastData.measureCode = scaleData[10] & 0xff;
        // Each byte is masked and printed as two upper-case hex digits, so bytes 0A 1B FF give
        // "0A1BFF". ScaleBleUtils compares this string with parts of the phone's mac.
        broadcastData.appMac = String.format("%02X%02X%02X", scaleData[11] & 0xff, scaleData[12] & 0xff, scaleData[13] & 0xff);
        broadcastData.bleVersion = scaleData[14] & 0xff;
        broadcastData.scaleVersion = scaleData[15] & 0xff;
        broadcastData.currentSendStoreDataCount = scaleData[16] & 0xff;
        broadcastData.totalStoreDataCount = scaleData[17] & 0xff;
        // The cast to long comes before the shift, so a first half of 0x8000 or more stays
        // positive. The seconds are multiplied by 1000 because Date takes milliseconds. Example:
        // bytes 00 00 0E 10 are 3600 s, which is 3 600 000 ms after the epoch.
        broadcastData.measureDate = new Date(((long) u16(scaleData, 18) << 16 | u16(scaleData, 20)) * 1000);
        return broadcastData;
    }

    /**
     * Folds 121 into 120 so that both format codes of that scale compare equal. Every other
     * category maps to itself.
     */
    private static int family(int category) {
        return category == 121 ? 120 : category;
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 1B 58 give 0x1B58 = 7000. The length check in
     * buildData keeps offset + 1 in range for every caller here.
     */
    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 8 | (bytes[offset + 1] & 0xff);
    }

    public String getAppMac() {
        return appMac;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public int getUnitType() {
        return unitType;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
    }

    public boolean isStoreData() {
        return storeData;
    }

    public boolean isSupportStUnit() {
        return supportStUnit;
    }
}
