/*
 * Stand-in for com.kookong.app.data.IrData (infrared-code cloud SDK, not served by any registry):
 * one remote with its keys; pulses are on/off timings in microseconds, "&" between frames.
 */
package com.kookong.app.data;

import java.util.ArrayList;
import java.util.HashMap;

public class IrData {
    public int rid;
    /** Carrier frequency in Hz. */
    public int fre;
    public short type;
    public HashMap<Integer, String> exts;
    public ArrayList<IrKey> keys;

    public static class IrKey {
        public int fid;
        public String fkey;
        public String fname;
        public int format;
        public String scode;
        public String dcode;
        public String pulse;
        public HashMap<Integer, String> exts;
    }
}
