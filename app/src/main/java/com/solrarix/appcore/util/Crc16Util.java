package com.solrarix.appcore.util;

/**
 * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF) over binary MQTT frames. The
 * two CRC bytes follow the payload, low byte first.
 */
public class Crc16Util {

    /**
     * The payload followed by its two CRC bytes.
     */
    public static byte[] getData(Byte[] msg) {
        byte[] data = new byte[msg.length + 2];
        for (int i = 0; i < msg.length; i++) {
            data[i] = msg[i];
        }
        byte[] crc = getCrc16(data, msg.length);
        data[msg.length] = crc[0];
        data[msg.length + 1] = crc[1];
        return data;
    }

    /**
     * The two CRC bytes (low, high) of data[0..len).
     */
    public static byte[] getCrc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
    }
}
