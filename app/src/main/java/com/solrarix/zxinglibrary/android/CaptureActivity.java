/*
 * Sets up one ZXing MultiFormatReader from the config's formats and decodes luminance data from
 * two sources: camera frames passed to decodeFrame, and images picked through the system content
 * chooser. Both paths build a LuminanceSource and run it through the shared decode. On success
 * they go to onDecoded, which gives feedback and then calls handleResult. The scanning flag, set
 * in onResume and cleared in onPause, gates only the frame path. The tone generator is created on
 * first use and released in onDestroy.
 */
package com.solrarix.zxinglibrary.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solrarix.iot.homepro.R;
import com.solrarix.zxinglibrary.bean.ZxingConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Code scanner screen. It takes its settings from the "zxingConfig" extra. There is no camera
 * here: the screen shows the scan frame and its hint, and codes are read from frames handed to
 * {@link #decodeFrame(byte[], int, int)} (camera preview bytes, NV21/YUV) or from an image picked
 * with {@link #openImages()}. A read code beeps/vibrates as configured and goes to
 * {@link #handleResult(Result)}, which by default returns its text to the caller as the
 * "codedContent" extra. While paused, frames are ignored.
 */
public class CaptureActivity extends AppCompatActivity {
    /**
     * Request code that ties the picker's answer in onActivityResult to openImages.
     */
    private static final int REQUEST_IMAGE = 0x5C;
    /** Longest side a picked image is scaled down to before decoding. */
    private static final int MAX_IMAGE_SIDE = 1024;

    protected ZxingConfig config;
    private MultiFormatReader reader;
    private boolean scanning;
    private ToneGenerator tone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent().getSerializableExtra("zxingConfig");
        // A missing extra, or one that is not a ZxingConfig, falls back to the defaults, so config
        // is never null after onCreate.
        config = extra instanceof ZxingConfig ? (ZxingConfig) extra : new ZxingConfig();
        reader = new MultiFormatReader();
        // Hints are set once here; every decode reuses them through decodeWithState.
        reader.setHints(decodeHints(config));
        setContentView(buildContentView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanning = true;
    }

    @Override
    protected void onPause() {
        scanning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the generator's native resources; it exists only if a beep has played.
        if (tone != null) {
            tone.release();
            tone = null;
        }
        super.onDestroy();
    }

    /**
     * Decodes one camera frame (luminance plane first, as in NV21). Only the middle square that
     * the scan frame shows is read unless full-screen scanning is on.
     */
    public void decodeFrame(byte[] data, int width, int height) {
        if (!scanning || data == null) {
            return;
        }
        int left = 0;
        int top = 0;
        int frameWidth = width;
        int frameHeight = height;
        // Crops to a centred square of 70% of the shorter side: a 1280x720 frame gives side 504,
        // left 388, top 108.
        if (!config.isFullScreenScan()) {
            int side = Math.min(width, height) * 7 / 10;
            left = (width - side) / 2;
            top = (height - side) / 2;
            frameWidth = side;
            frameHeight = side;
        }
        // The final false means no horizontal flip; the source reads only the luminance bytes, so
        // the chroma part of NV21 is ignored.
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, left, top,
                frameWidth, frameHeight, false));
        // A frame with no code passes silently, so scanning goes on with the next frame.
        if (result != null) {
            onDecoded(result);
        }
    }

    /**
     * Lets the user pick an image; a code in it is read like a scanned one.
     */
    public void openImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or an empty answer are ignored without a
        // message.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = loadBitmap(data.getData());
        // An unreadable image and an image without a code both end in the same toast.
        Result result = bitmap != null ? decodeBitmap(bitmap) : null;
        if (result != null) {
            onDecoded(result);
        } else {
            Toast.makeText(this, R.string.zxing_no_code_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with every code read. Returns its text to the caller as "codedContent".
     */
    public void handleResult(Result rawResult) {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // next to codedContent.
        Intent intent = getIntent();
        intent.putExtra("codedContent", rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onDecoded(Result result) {
        if (config.isPlayBeep()) {
            if (tone == null) {
                // Created once at volume 80 on ToneGenerator's 0 to 100 scale, on the music
                // stream, and reused for later beeps.
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            // A 150 ms beep, then a 200 ms vibration when enabled, both before handleResult
            // finishes the screen.
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (config.isShake()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
        handleResult(result);
    }

    private Result decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, width*height in all; loadBitmap's down-scaling keeps this array
        // bounded.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private Result decode(LuminanceSource source) {
        try {
            // HybridBinarizer turns luminance into black and white by local thresholds before the
            // reader looks for a code.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs after every attempt, found or not, so no reader state carries into the next
            // frame or image.
            reader.reset();
        }
    }

    private Bitmap loadBitmap(Uri uri) {
        try {
            // The first pass reads only the image bounds, without allocating pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            // Doubles the sample until the longest side fits: a 4000x3000 image tries 1 and 2 and
            // stops at 4, decoding to about 1000x750.
            while (longest / sample > MAX_IMAGE_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The stream is opened again because the bounds pass used up the first one.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * QR codes only, or also the common bar codes when the config asks for them.
     */
    private static Map<DecodeHintType, Object> decodeHints(ZxingConfig config) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // QR is always accepted; the bar-code switch adds eight one-dimensional formats.
        formats.add(BarcodeFormat.QR_CODE);
        if (config.isDecodeBarCode()) {
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.CODABAR);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // TRY_HARDER trades speed for accuracy; the character set applies to code text that does
        // not declare its own encoding.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    /**
     * Dark screen with the scan frame in the middle, the hint under it, and "back" and "album"
     * at the top.
     */
    private FrameLayout buildContentView(Context context) {
        // Sizes below are dp values scaled by density, so 16 becomes 32 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.parseColor("#CC000000"));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        int barPadding = (int) (16 * density);
        topBar.setPadding(barPadding, (int) (32 * density), barPadding, barPadding);
        TextView back = createText(context, getString(R.string.zxing_back), 16);
        back.setOnClickListener(v -> finish());
        // Weight 1 lets back take the spare width, which pushes album to the right edge.
        topBar.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView album = createText(context, getString(R.string.zxing_album), 16);
        album.setOnClickListener(v -> openImages());
        topBar.addView(album);
        root.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        // The square shows the no-camera text centred inside a stroked border.
        TextView frame = createText(context, getString(R.string.zxing_no_camera), 13);
        frame.setGravity(Gravity.CENTER);
        GradientDrawable border = new GradientDrawable();
        border.setStroke((int) (2 * density), Color.parseColor("#FF1E88E5"));
        frame.setBackground(border);
        // The side is 70% of the shorter screen side, the same share decodeFrame crops from each
        // frame when full-screen scanning is off.
        int side = (int) (Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) * 0.7f);
        center.addView(frame, new LinearLayout.LayoutParams(side, side));
        if (config.getDrawText() != null) {
            TextView hint = createText(context, config.getDrawText(), 14);
            LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintLp.topMargin = (int) (16 * density);
            center.addView(hint, hintLp);
        }
        root.addView(center, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * White text at the given sp size, used for every label on this screen.
     */
    private static TextView createText(Context context, String text, int sp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return textView;
    }
}
