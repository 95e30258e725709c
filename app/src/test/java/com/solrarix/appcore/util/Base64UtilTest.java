package com.solrarix.appcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The image code of the account deletion arrives as a data URL that Base64Util decodes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Base64UtilTest {

    @Test
    public void decodesDataUrlAndRejectsBareText() {
        // a 2 x 1 PNG
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4z8AARAAI/gH/xp559wAAAABJRU5ErkJggg==";
        Bitmap bitmap = Base64Util.textToBitmap("data:image/png;base64," + png);
        assertEquals(2, bitmap.getWidth());
        assertEquals(1, bitmap.getHeight());
        assertNull(Base64Util.textToBitmap(png));
    }
}
