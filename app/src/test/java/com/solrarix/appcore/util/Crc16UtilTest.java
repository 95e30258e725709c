/*
 * Checks Crc16Util against the standard CRC-16/MODBUS check value. It also shows that a frame
 * built by getData passes the trailing-CRC check in frameOk, and fails it once a single bit
 * changes.
 */
package com.solrarix.appcore.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Binary MQTT frames carry a CRC-16/MODBUS, checked the way BaseMqService checks incoming frames. */
public class Crc16UtilTest {

    /**
     * Recomputes the CRC over all but the last two bytes and compares it, low byte first, with the
     * two trailing bytes; data needs at least two bytes.
     */
    private static boolean frameOk(byte[] data) {
        byte[] crc = Crc16Util.getCrc16(data, data.length - 2);
        return crc[0] == data[data.length - 2] && crc[1] == data[data.length - 1];
    }

    @Test
    public void standardCheckValue() {
        // CRC-16/MODBUS of "123456789" is 0x4B37, sent low byte first.
        byte[] text = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{0x37, 0x4B}, Crc16Util.getCrc16(text, text.length));
    }

    @Test
    public void frameWithItsCrcPassesAndACorruptedOneFails() {
        Byte[] command = {0x01, 0x10, (byte) 0xA3, 0x00, 0x7F, (byte) 0xFF};
        byte[] frame = Crc16Util.getData(command);
        assertTrue(frameOk(frame));

        // Flipping one bit must change the CRC, because CRC-16 detects every single-bit error.
        frame[2] ^= 0x01;
        assertFalse(frameOk(frame));
    }
}
