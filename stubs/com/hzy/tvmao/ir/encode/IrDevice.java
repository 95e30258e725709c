/*
 * Stand-in for com.hzy.tvmao.ir.encode.IrDevice (the infrared SDK's native IR encoder, not served by
 * any registry): a plain Java pulse-distance encoder. createRemote loads the parameters of one
 * remote: carrier frequency in Hz, then header mark, header space, bit mark, zero space, one space
 * and trailing mark in carrier cycles, each as 2 bytes big-endian. getTimePattern turns one frame
 * of that remote into on/off durations in microseconds: the header, a mark and a space per bit
 * (most significant bit first), the trailing mark.
 */
package com.hzy.tvmao.ir.encode;

public class IrDevice {
    private static final int FREQUENCY = 0, HEADER_MARK = 1, HEADER_SPACE = 2, BIT_MARK = 3, ZERO_SPACE = 4, ONE_SPACE = 5, TRAIL_MARK = 6;

    /** Durations of the loaded remote in microseconds, indexed as the parameters (FREQUENCY unused). */
    private static int[] micros;

    public static void createRemote(int id, byte[] param) {
        int frequency = ((param[0] & 0xFF) << 8) | (param[1] & 0xFF);
        micros = new int[7];
        for (int i = HEADER_MARK; i <= TRAIL_MARK; i++) {
            int cycles = ((param[2 * i] & 0xFF) << 8) | (param[2 * i + 1] & 0xFF);
            micros[i] = Math.round(cycles * 1000000f / frequency);
        }
    }

    public static int[] getTimePattern(byte[] frame) {
        int[] pattern = new int[2 + frame.length * 16 + 1];
        int n = 0;
        pattern[n++] = micros[HEADER_MARK];
        pattern[n++] = micros[HEADER_SPACE];
        for (byte b : frame) {
            for (int bit = 7; bit >= 0; bit--) {
                pattern[n++] = micros[BIT_MARK];
                pattern[n++] = ((b >> bit) & 1) == 1 ? micros[ONE_SPACE] : micros[ZERO_SPACE];
            }
        }
        pattern[n] = micros[TRAIL_MARK];
        return pattern;
    }
}
