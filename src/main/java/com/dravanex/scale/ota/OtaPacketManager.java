package com.dravanex.scale.ota;

/**
 * Splits firmware into OTA packets with periodic checksums.
 */
public class OtaPacketManager {

    public void loadFirmware(byte[] firmware) {
        // TODO issue 4
    }

    public boolean hasNext() {
        // TODO issue 4
        return false;
    }

    public byte[] nextPacket() {
        // TODO issue 4
        return null;
    }

    public boolean shouldSendChecksum() {
        // TODO issue 4
        return false;
    }

    public int getChecksum() {
        // TODO issue 4
        return 0;
    }

    public int getDataLength(byte[] packet) {
        // TODO issue 4
        return 0;
    }

    public void fillChecksum(byte[] frame, int length) {
        // TODO issue 4
    }

    public int getTotalCount() {
        // TODO issue 4
        return 0;
    }

    public void release() {
        // TODO issue 4
    }
}
