/*
 * Walks a firmware image like a cursor. loadFirmware sets it up, nextPacket builds each packet
 * while adding its bytes to the running block sum, and shouldSendChecksum tells the caller when to
 * pause and send that sum. Calls must follow that order. getChecksum must be read before the next
 * nextPacket call, because that call opens a new block and clears the sum.
 */
package com.dravanex.scale.ota;

/**
 * Splits firmware into OTA packets with a checksum after each block. Little-endian like the
 * start (01 FF) and checksum (02 FF ...) frames ScaleBleServiceManager writes:
 * a packet is [0] 0x03, [1..2] packet index, [3..] up to 16 firmware bytes; a block is 16 packets
 * (the last block may be shorter) and its checksum is the 16-bit sum of its firmware bytes.
 * fillChecksum puts the length of the block's last packet in bytes [6..7] of the checksum frame.
 */
public class OtaPacketManager {
    private static final int DATA_SIZE = 16;
    private static final int BLOCK_PACKETS = 16;

    private byte[] firmware;
    private int totalCount;
    private int index;
    private int checksum;

    public void loadFirmware(byte[] firmware) {
        this.firmware = firmware;
        // Rounds up: 40 bytes give (40 + 15) / 16 = 3 packets of 16, 16 and 8 bytes. Empty
        // firmware gives 0, and hasNext is false at once.
        totalCount = (firmware.length + DATA_SIZE - 1) / DATA_SIZE;
        index = 0;
        checksum = 0;
    }

    public boolean hasNext() {
        return index < totalCount;
    }

    public byte[] nextPacket() {
        if (index % BLOCK_PACKETS == 0) {
            checksum = 0;
        }
        int offset = index * DATA_SIZE;
        int length = Math.min(DATA_SIZE, firmware.length - offset);
        byte[] packet = new byte[3 + length];
        packet[0] = 0x03;
        // Index low byte first: index 300 is written as 2C 01.
        packet[1] = (byte) index;
        packet[2] = (byte) (index >> 8);
        for (int i = 0; i < length; i++) {
            packet[3 + i] = firmware[offset + i];
            // Bytes are added unsigned and masked to 16 bits, so the sum wraps past 0xFFFF.
            checksum = (checksum + (firmware[offset + i] & 0xff)) & 0xffff;
        }
        index++;
        return packet;
    }

    /**
     * True right after the packet that ends a block.
     */
    public boolean shouldSendChecksum() {
        // With 40 bytes this is false after packets 1 and 2, and true after packet 3 because index
        // reached totalCount. With 300 packets it is true after 16, 32 and so on.
        return index > 0 && (index % BLOCK_PACKETS == 0 || index == totalCount);
    }

    public int getChecksum() {
        return checksum;
    }

    public int getDataLength(byte[] packet) {
        return packet.length - 3;
    }

    public void fillChecksum(byte[] frame, int length) {
        // The length is written low byte first at [6..7], so the frame must have at least 8 bytes.
        frame[6] = (byte) length;
        frame[7] = (byte) (length >> 8);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void release() {
        firmware = null;
        totalCount = 0;
        index = 0;
        checksum = 0;
    }
}
