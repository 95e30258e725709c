/*
 * Checks CodeCreator.createQRCode: a 300 × 300 code with a solid red 40 × 40 logo in it still
 * decodes to its input text with ZXing's QRCodeReader, and empty content yields null instead of a
 * bitmap.
 */
package com.solrarix.zxinglibrary.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CodeCreatorTest {

    @Test
    public void encodedQrCodeWithLogoDecodesToTheText() throws Exception {
        String text = "https://example.com/qrcode?ticket=gQH47joAAAAAAAAAASxodHRw";
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A solid logo covers part of the code, so decoding depends on the QR error correction
        // tolerating it.
        logo.eraseColor(Color.RED);

        Bitmap qr = CodeCreator.createQRCode(text, 300, 300, logo);

        // Copies the ARGB pixels row by row with a stride of 300 into the int array
        // RGBLuminanceSource takes; HybridBinarizer turns them into black and white for the
        // reader.
        int[] pixels = new int[300 * 300];
        qr.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(text, new QRCodeReader().decode(binaryBitmap).getText());
    }

    @Test
    public void emptyContentGivesNull() {
        assertNull(CodeCreator.createQRCode("", 300, 300, null));
    }
}
