/*
 * Parses raw advertisement bytes once, in parseFromBytes, into flags, 16-bit service UUIDs, a name
 * and manufacturer data per company id, while keeping the original array for getBytes. Fields
 * whose types never appear keep their defaults: flags -1, a null name, an empty UUID list and no
 * manufacturer entries.
 */
package com.dravanex.qnble.scanner;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An advertisement read as a run of AD structures: length, type, data. Types read: 0x01 flags,
 * 0x02/0x03 16-bit service UUIDs, 0x08/0x09 local name, 0xFF manufacturer data (company id first,
 * little-endian).
 */
public class ScanRecord {
    private final byte[] bytes;
    private int advertiseFlags = -1;
    private String deviceName;
    private final List<Integer> serviceUuids = new ArrayList<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns null for null bytes; a structure that runs past the end ends the parse.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord(scanRecord);
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte counts the type byte plus the data, so a zero length, as in trailing
            // padding, ends the parse; fields found before it are kept.
            int length = scanRecord[pos++] & 0xff;
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xff;
            int start = pos + 1;
            int dataLength = length - 1;
            switch (type) {
                case 0x01:
                    if (dataLength > 0) {
                        record.advertiseFlags = scanRecord[start] & 0xff;
                    }
                    break;
                case 0x02:
                case 0x03:
                    // Each UUID is two little-endian bytes, so 03 03 0F 18 gives 0x180F; an odd
                    // last byte is ignored.
                    for (int i = 0; i + 1 < dataLength; i += 2) {
                        record.serviceUuids.add((scanRecord[start + i] & 0xff) | (scanRecord[start + i + 1] & 0xff) << 8);
                    }
                    break;
                case 0x08:
                case 0x09:
                    // Decoded with the platform's default charset; a later name structure replaces
                    // an earlier one.
                    record.deviceName = new String(scanRecord, start, dataLength);
                    break;
                case 0xFF:
                    if (dataLength >= 2) {
                        int company = (scanRecord[start] & 0xff) | (scanRecord[start + 1] & 0xff) << 8;
                        // Example: the structure 05 FF 34 12 AA BB stores AA BB under company
                        // 0x1234; a later entry for the same company replaces it.
                        record.manufacturerData.put(company, Arrays.copyOfRange(scanRecord, start + 2, start + dataLength));
                    }
                    break;
                default:
                    break;
            }
            pos += length;
        }
        return record;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<Integer> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerSpecificData(int companyId) {
        return manufacturerData.get(companyId);
    }
}
