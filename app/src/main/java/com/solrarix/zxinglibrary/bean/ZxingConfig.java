package com.solrarix.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Settings of the scanner screen, passed to it as the "zxingConfig" extra.
 */
public class ZxingConfig implements Serializable {
    /** Beep on a successful scan. */
    private boolean playBeep = true;
    /** Vibrate on a successful scan. */
    private boolean shake = true;
    /** Also decode one-dimensional bar codes, not only QR codes. */
    private boolean decodeBarCode = true;
    /** Hint shown under the scan frame. */
    private String drawText;
    /** Decode the whole frame, not only the part inside the scan frame. */
    private boolean fullScreenScan = true;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public String getDrawText() {
        return drawText;
    }

    public void setDrawText(String drawText) {
        this.drawText = drawText;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
