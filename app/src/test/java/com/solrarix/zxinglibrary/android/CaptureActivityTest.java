/*
 * Checks that CaptureActivity decodes a QR code from an image picked through openImages and
 * returns it to its caller. The test writes a PNG made by CodeCreator to a temp file and answers
 * the pick request with that file's Uri. It then expects the activity to finish with RESULT_OK and
 * the decoded text in the codedContent extra.
 */
package com.solrarix.zxinglibrary.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solrarix.zxinglibrary.encode.CodeCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptureActivityTest {

    @Test
    public void codeInAPickedImageIsReturnedAsCodedContent() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        File image = File.createTempFile("qrcode", ".png");
        // The temp file is removed when the JVM exits.
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            CodeCreator.createQRCode("info:SN0001", 300, 300, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.openImages();
        // openImages starts a request for result, and its intent is needed to deliver the answer.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // No looper idle is needed: decoding and finishing have already happened by the time
        // receiveResult returns.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("info:SN0001", shadowOf(activity).getResultIntent().getStringExtra("codedContent"));
    }
}
