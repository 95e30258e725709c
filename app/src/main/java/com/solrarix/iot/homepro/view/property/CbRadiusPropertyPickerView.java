/*
 * Drives a control made of two half rings: the upper ring sets a color percentage and the lower
 * ring a brightness percentage, and both are mapped to device integers scaled by each property's
 * numeric maximum. init reads the properties from the PropertyBuildOptions, turns their device
 * values into percentages, places the pointers and attaches touch handling. A touch turns a screen
 * point into an angle, the angle into a percentage and the percentage into integers; each move
 * notifies the value-change callback, while a PushActionThread sends changed integers to each
 * device in the options list about every 100 ms until the finger lifts. The touch flag, preValue
 * and pushActionThread are shared between the UI thread and that push thread.
 */
package com.solrarix.iot.homepro.view.property;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.CBV;
import com.solrarix.iot.homepro.entity.Position;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CB-单圆环色温亮度半径控制设备属性视图
 */
public class CbRadiusPropertyPickerView extends BasePropertyPickerView {

    /**
     * Keys of the percentage map built by getCbValue, and the type argument of checkValue(String)
     * that selects which pointer to redraw.
     */
    public static final String COLOR = "color";
    public static final String BRIGHTNESS = "brightness";

    /**
     * Keys of the integer map built by getValueFromCb.
     */
    public static final String COLOR_VALUE = "coldValue";
    public static final String BRIGHTNESS_VALUE = "warmValue";

    /**
     * Pointer angles stay within 3 to 177 degrees, so percentage 0 sits at 3° and 100 at 177°
     * rather than at the ring ends.
     */
    private static final float OFFSET_ANGLE = 3f;
    /**
     * Pause in milliseconds between two rounds of PushActionThread.
     */
    private static final long SLEEP_MILLIS = 100;

    /**
     * Touches on these ring areas must pass the ring-band distance test in touchStart; touches on
     * the pointer images skip it.
     */
    View topHalfRadiusHolder;
    View bottomHalfRadiusHolder;

    View topRotatePointer;
    View bottomRotatePointer;

    ImageView ivTopPointer;
    ImageView ivBottomPointer;

    TextView tvBottomValue;

    /**
     * Non-null only while a push loop runs; created in touchStart and cleared by the thread
     * itself, both under the lock on this view.
     */
    PushActionThread pushActionThread;

    /**
     * Set while an accepted gesture lasts; volatile because PushActionThread reads it to decide
     * when to stop.
     */
    volatile boolean touch;

    /**
     * Index 0 belongs to the top half and 1 to the bottom; position holds each holder's screen
     * rectangle, filled after layout by initHalfRadiusPosition.
     */
    float[] rotate = new float[2];
    Position[] position = new Position[2];

    /**
     * Fallback percentages used when there is no device or no value: color at mid-range,
     * brightness at zero.
     */
    private final static float COLOR_DEFAULT_VALUE = 50f;
    private final static float BRIGHTNESS_DEFAULT_VALUE = 0f;

    /**
     * Last integers sent, or the baseline loaded by initValue; the push methods send only when the
     * current integers differ from it.
     */
    CBV preValue;

    AppProperty colorProperty;
    AppProperty brightnessProperty;

    /**
     * Brightness counted from the bottom ring's other end, kept at 100 minus brightness;
     * brightness 30 gives 70, and the bottom pointer angle is drawn from this value.
     */
    Float leftBrightness;

    public CbRadiusPropertyPickerView(PropertyBuildOptions propertyBuildOptions) throws Throwable {
        if (propertyBuildOptions == null) {
            // Every later step reads the options, so a null one is refused at once.
            throw new Throwable("构造 CbRadiusPropertyPickerView 时缺少配置");
        }
        init(propertyBuildOptions);
    }

    private void init(PropertyBuildOptions setOptions) {
        propertyBuildOptions = setOptions;
        View rootView = propertyBuildOptions.rootView;

        topHalfRadiusHolder = rootView.findViewById(R.id.topHalfRadiusHolder);
        bottomHalfRadiusHolder = rootView.findViewById(R.id.bottomHalfRadiusHolder);
        topRotatePointer = rootView.findViewById(R.id.topRotatePointer);
        bottomRotatePointer = rootView.findViewById(R.id.bottomRotatePointer);
        ivTopPointer = rootView.findViewById(R.id.ivTopPointer);
        ivBottomPointer = rootView.findViewById(R.id.ivBottomPointer);
        tvBottomValue = rootView.findViewById(R.id.tvBottomValue);

        // Order matters: initProperty must fill colorProperty and brightnessProperty before
        // initListener reads their value ranges, and freshView needs the found views and the
        // computed percentages.
        initProperty();
        initListener();
        freshView();
    }

    private void initProperty(){
        if (propertyBuildOptions.brightnessProperty != null && propertyBuildOptions.colorProperty != null) {
            // Works on deep copies; freshPropertyView writes device values into the options' own
            // properties and calls initProperty again, so the copies are taken afresh each time.
            brightnessProperty = (AppProperty) FileUtil.deeplyCopy(propertyBuildOptions.brightnessProperty);
            colorProperty = (AppProperty) FileUtil.deeplyCopy(propertyBuildOptions.colorProperty);

            // Device value strings are parsed as integers; a missing device property or an empty
            // value counts as 0.
            propertyBuildOptions.colorValue = colorProperty.getDeviceProperty() != null && !StringUtil.isEmpty(colorProperty.getDeviceProperty().getValue()) ? Integer.parseInt(colorProperty.getDeviceProperty().getValue()) : 0;
            propertyBuildOptions.brightnessValue = brightnessProperty.getDeviceProperty() != null && !StringUtil.isEmpty(brightnessProperty.getDeviceProperty().getValue()) ? Integer.parseInt(brightnessProperty.getDeviceProperty().getValue()) : 0;
        }
        initValue();
    }

    private void initValue() {
        //初始化颜色
        if (propertyBuildOptions.device != null) {
            // With a device, integers become percentages, e.g. colorValue 128 with a maximum of
            // 255 gives 128/255*100 = 50.196, rounded to 50.2; without a device the fixed defaults
            // are used.
            Map<String, Float> colorAndBrightness = getCbValue(propertyBuildOptions.colorValue, propertyBuildOptions.brightnessValue);
            propertyBuildOptions.color = colorAndBrightness.get(COLOR);
            propertyBuildOptions.brightness = colorAndBrightness.get(BRIGHTNESS);
        } else {
            propertyBuildOptions.brightness = BRIGHTNESS_DEFAULT_VALUE;
            propertyBuildOptions.color = COLOR_DEFAULT_VALUE;
        }

        // The freshly loaded integers become the baseline, so pushes only carry what the user
        // changes after this point.
        if (preValue == null) {
            preValue = new CBV(propertyBuildOptions.colorValue, propertyBuildOptions.brightnessValue);
        } else {
            preValue.colorValue = propertyBuildOptions.colorValue;
            preValue.brightnessValue = propertyBuildOptions.brightnessValue;
        }

        // Positions are measured again on every value load, not only at construction.
        initColor();
        initHalfRadiusPosition();
    }

    /**
     * Makes sure both percentages are set, then derives the device integers from them so the two
     * stay in step; with a maximum of 255, color 50 gives 127.5, rounded to 128.
     */
    private void initColor() {
        // Both percentages missing: everything falls back to defaults and zero integers.
        if (propertyBuildOptions.color == null && propertyBuildOptions.brightness == null) {
            propertyBuildOptions.brightnessValue = 0;
            propertyBuildOptions.colorValue = 0;
            propertyBuildOptions.brightness = BRIGHTNESS_DEFAULT_VALUE;
            propertyBuildOptions.color = COLOR_DEFAULT_VALUE;
        } else {

            if (propertyBuildOptions.color == null) {
                propertyBuildOptions.color = COLOR_DEFAULT_VALUE;
            }
            if (propertyBuildOptions.brightness == null) {
                propertyBuildOptions.brightness = BRIGHTNESS_DEFAULT_VALUE;
            }

            if (propertyBuildOptions.device != null) {
                // The round trip through percentages can shift an integer, since getCbValue rounds
                // to one decimal before this rescales; with a maximum of 10000, value 1234 becomes
                // 12.34, then 12.3, then 1230.
                Map<String, Integer> propertyValue = getValueFromCb(propertyBuildOptions.color, propertyBuildOptions.brightness);
                propertyBuildOptions.colorValue = propertyValue.get(COLOR_VALUE);
                propertyBuildOptions.brightnessValue = propertyValue.get(BRIGHTNESS_VALUE);
            } else {
                propertyBuildOptions.brightnessValue = 0;
                propertyBuildOptions.colorValue = 0;
            }
        }
        leftBrightness = 100 - propertyBuildOptions.brightness;
    }

    /**
     * COLOR redraws only the top pointer, BRIGHTNESS only the bottom pointer and its label, and
     * any other type, such as the null from freshView, redraws both.
     */
    private void checkValue(String type) {
        if (COLOR.equals(type)) {
            // Color 20 gives 20*174/100+3 = 37.8°, or 142.2° when leftHigh mirrors it to 80.
            rotate[0] = calculateAngleWith(propertyBuildOptions.color, propertyBuildOptions.leftHigh);
            topRotatePointer.setRotation(rotate[0]);
        } else if (BRIGHTNESS.equals(type)) {
            rotate[1] = calculateAngleWith(leftBrightness, false);
            // Clamped to 3..177 for percentages outside 0..100, then turned by 180° so the pointer
            // sits on the lower half.
            float value = rotate[1] < OFFSET_ANGLE ? OFFSET_ANGLE : (rotate[1] > 180f - OFFSET_ANGLE ? 180f - OFFSET_ANGLE : rotate[1]);
            bottomRotatePointer.setRotation(value + 180f);
            float displayBrightness = propertyBuildOptions.brightness;
            // Rounds brightness but keeps fractions off the ends: 0.4 shows 1%, 99.6 shows 99%,
            // 50.5 shows 51%, so 0% and 100% appear only for exact values.
            tvBottomValue.setText((displayBrightness < 1 && displayBrightness > 0 ? 1 : (displayBrightness > 99 && displayBrightness < 100) ? 99 : Math.round(displayBrightness)) + "%");
        } else {
            rotate[0] = calculateAngleWith(propertyBuildOptions.color, propertyBuildOptions.leftHigh);
            topRotatePointer.setRotation(rotate[0]);

            rotate[1] = calculateAngleWith(leftBrightness, false);
            float value = rotate[1] < OFFSET_ANGLE ? OFFSET_ANGLE : (rotate[1] > 180f - OFFSET_ANGLE ? 180f - OFFSET_ANGLE : rotate[1]);
            bottomRotatePointer.setRotation(value + 180f);
            float displayBrightness = propertyBuildOptions.brightness;
            tvBottomValue.setText((displayBrightness < 1 && displayBrightness > 0 ? 1 : (displayBrightness > 99 && displayBrightness < 100) ? 99 : Math.round(displayBrightness)) + "%");
        }
    }

    private void initListener() {
        // While disabled, false leaves each event unconsumed; ACTION_DOWN passes on touchStart's
        // result, and when that is false Android sends the rest of the gesture elsewhere.
        View.OnTouchListener onTouchListener = (view, motionEvent) -> {
            if (propertyBuildOptions.disabled) {
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return touchStart(view, motionEvent);
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchEnd(view, motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(view, motionEvent);
                    break;
            }
            return true;
        };

        // Both ring holders listen only when the color property has a value range, both pointer
        // images only when the brightness property has one.
        if (colorProperty.getPropertyValues() != null) {
            topHalfRadiusHolder.setOnTouchListener(onTouchListener);
            bottomHalfRadiusHolder.setOnTouchListener(onTouchListener);
        }
        if (brightnessProperty.getPropertyValues() != null) {
            ivTopPointer.setOnTouchListener(onTouchListener);
            ivBottomPointer.setOnTouchListener(onTouchListener);
        }
    }

    /**
     * Accepts one gesture at a time, picks the half from the view id, tests ring touches against
     * the band, applies the first point and starts the push loop.
     */
    private boolean touchStart(View view, MotionEvent motionEvent) {
        if (touch) {
            return false;
        }
        float rawX = motionEvent.getRawX();
        float rawY = motionEvent.getRawY();

        // The top holder and top pointer map to index 0; any other view is treated as the bottom
        // half.
        boolean forTopHalf = view.getId() == R.id.topHalfRadiusHolder || view.getId() == R.id.ivTopPointer;

        int index = forTopHalf ? 0 : 1;
        touch = true;

        // Only the ring holders are distance-tested; a touch anywhere on a pointer image is
        // accepted.
        boolean testBoolean = view.getId() != R.id.topHalfRadiusHolder && view.getId() != R.id.bottomHalfRadiusHolder;
        if (!testBoolean) {
            int top = position[index].top;
            int left = position[index].left;
            int width = position[index].width;
            int height = position[index].height;

            // The circle center is the holder's horizontal middle, on its bottom edge for the top
            // half and its top edge for the bottom half.
            Point center = new Point(Math.round(left + width * 0.5f), Math.round(top + (forTopHalf ? height : 0)));

            // ignore touches outside the ring band around the half circle
            double distance = Math.sqrt((rawX - center.x) * (rawX - center.x) + (rawY - center.y) * (rawY - center.y));
            // The band runs from 0.7 to 1.1 times the radius, which is half the width: width 400
            // accepts 140 to 220 px; outside it the flag is cleared and the gesture refused.
            if (distance > (width * 0.5) * 1.1 || distance < (width * 0.5) * 0.7) {
                touch = false;
                return false;
            }

        }

        setRotate(rawX, rawY, forTopHalf);

        // Uses the same lock as the thread's stop check, so a loop that is just ending is not
        // taken for a running one; pushCurrentAction sends the first change at once instead of
        // after 100 ms.
        synchronized (this) {
            if (pushActionThread == null) {
                pushCurrentAction();
                pushActionThread = new PushActionThread();
                pushActionThread.start();
            }
        }
        return true;
    }

    /**
     * Moves of a refused gesture are ignored; each accepted move updates percentages and integers,
     * then notifies the callback if an integer changed.
     */
    private void touchMove(View view, MotionEvent motionEvent) {
        if (!touch) {
            return;
        }
        setRotate(motionEvent.getRawX(), motionEvent.getRawY(), view.getId() == R.id.topHalfRadiusHolder || view.getId() == R.id.ivTopPointer);
        checkValue();
    }

    /**
     * Sends the final callback before clearing the flag; the push thread then makes one more push
     * and stops.
     */
    private void touchEnd(View view, MotionEvent motionEvent) {
        if (touch) {
            checkValue();
            touch = false;
        }
    }

    /**
     * Notifies only when an integer changed, a callback is set and noCallBack is false; the id
     * comes from the single device in the options.
     */
    private void checkValue() {

        boolean updateResult = updateCbProperty(propertyBuildOptions.color, propertyBuildOptions.brightness);
        if (updateResult
                && propertyBuildOptions.valueChangeCallback != null
                && !noCallBack) {
            PropertyChangeValue cbv = new PropertyChangeValue();
            cbv.setDeviceId(propertyBuildOptions.device.getId());
            cbv.setData(new CBV(propertyBuildOptions.colorValue, propertyBuildOptions.brightnessValue));
            propertyBuildOptions.valueChangeCallback.onValueChange(cbv);
        }
    }

    public void freshView() {
        checkValue(null);

        // Disabled dims the whole view; otherwise each half whose property has no value range is
        // dimmed.
        if (propertyBuildOptions.disabled) {
            propertyBuildOptions.rootView.setAlpha(0.6f);
        } else {
            propertyBuildOptions.rootView.setAlpha(1f);
            if (colorProperty.getPropertyValues() == null) {
                topHalfRadiusHolder.setAlpha(0.6f);
                topRotatePointer.setAlpha(0.6f);
            }
            if (brightnessProperty.getPropertyValues() == null) {
                bottomHalfRadiusHolder.setAlpha(0.6f);
                bottomRotatePointer.setAlpha(0.6f);
            }
        }
    }

    /**
     * Converts percentages to integers and stores them; returns true when either differs from the
     * stored value, and false when a property is missing.
     */
    public boolean updateCbProperty(float colorValue, float brightnessValue) {
        boolean valueChangeTap = false;
        if (brightnessProperty == null || colorProperty == null) {
            return false;
        }
        Map<String, Integer> propertyValue = getValueFromCb(colorValue, brightnessValue);
        if (!propertyBuildOptions.brightnessValue.equals(propertyValue.get(BRIGHTNESS_VALUE))) {
            propertyBuildOptions.brightnessValue = propertyValue.get(BRIGHTNESS_VALUE);
            valueChangeTap = true;
        }
        if (!propertyBuildOptions.colorValue.equals(propertyValue.get(COLOR_VALUE))) {
            propertyBuildOptions.colorValue = propertyValue.get(COLOR_VALUE);
            valueChangeTap = true;
        }
        return valueChangeTap;
    }

    /**
     * Immediate push at touch start: when both integers changed it sends one combined list, when
     * only color changed and color has a range it sends color, otherwise brightness if that has a
     * range; preValue is updated even without a device list, so the change counts as sent.
     */
    private void pushCurrentAction() {
        if (brightnessProperty == null || colorProperty == null) {
            return;
        }
        int colorVal = propertyBuildOptions.colorValue != null ? propertyBuildOptions.colorValue : 0;
        int brightnessVal = propertyBuildOptions.brightnessValue != null ? propertyBuildOptions.brightnessValue : 0;
        CBV cbv = new CBV(colorVal, brightnessVal);
        if (!preValue.equals(cbv)) {
            if (propertyBuildOptions.devices != null) {
                if (preValue.colorValue != cbv.colorValue && preValue.brightnessValue != cbv.brightnessValue) {
                    List<PropertyInfo> list = new ArrayList<>();
                    if (colorProperty.getPropertyValues() != null) {
                        list.add(new PropertyInfo(colorProperty.getId(), cbv.colorValue + ""));
                    }
                    if (brightnessProperty.getPropertyValues() != null) {
                        list.add(new PropertyInfo(brightnessProperty.getId(), cbv.brightnessValue + ""));
                    }
                    for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                        propertyBuildOptions.devices.get(i).sendPropertyCommand(list, null);
                    }
                } else if (preValue.colorValue != cbv.colorValue && colorProperty.getPropertyValues() != null) {
                    for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                        propertyBuildOptions.devices.get(i).sendPropertyCommand(colorProperty.getId(), cbv.colorValue + "");
                    }
                } else {
                    if (brightnessProperty.getPropertyValues() != null) {
                        for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                            propertyBuildOptions.devices.get(i).sendPropertyCommand(brightnessProperty.getId(), cbv.brightnessValue + "");
                        }
                    }
                }
            }
            preValue.colorValue = cbv.colorValue;
            preValue.brightnessValue = cbv.brightnessValue;
        }
    }

    /**
     * Periodic push run by PushActionThread; unlike pushCurrentAction, the combined case passes
     * the previous values as the first list and the new values as the second.
     */
    private void pushAction() {
        if (brightnessProperty == null || colorProperty == null) {
            return;
        }
        int colorVal = propertyBuildOptions.colorValue != null ? propertyBuildOptions.colorValue : 0;
        int brightnessVal = propertyBuildOptions.brightnessValue != null ? propertyBuildOptions.brightnessValue : 0;
        CBV cbv = new CBV(colorVal, brightnessVal);
        if (!preValue.equals(cbv)) {
            if (propertyBuildOptions.devices != null) {
                if (preValue.colorValue != cbv.colorValue && preValue.brightnessValue != cbv.brightnessValue) {
                    List<PropertyInfo> offList = new ArrayList<>();
                    List<PropertyInfo> onList = new ArrayList<>();
                    if (colorProperty.getPropertyValues() != null) {
                        offList.add(new PropertyInfo(colorProperty.getId(), preValue.colorValue + ""));
                        onList.add(new PropertyInfo(colorProperty.getId(), cbv.colorValue + ""));
                    }
                    if (brightnessProperty.getPropertyValues() != null) {
                        offList.add(new PropertyInfo(brightnessProperty.getId(), preValue.brightnessValue + ""));
                        onList.add(new PropertyInfo(brightnessProperty.getId(), cbv.brightnessValue + ""));
                    }
                    for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                        propertyBuildOptions.devices.get(i).sendPropertyCommand(offList, onList);
                    }
                } else if (preValue.colorValue != cbv.colorValue && colorProperty.getPropertyValues() != null) {
                    for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                        propertyBuildOptions.devices.get(i).sendPropertyCommand(colorProperty.getId(), cbv.colorValue + "");
                    }
                } else {
                    if (brightnessProperty.getPropertyValues() != null) {
                        for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                            propertyBuildOptions.devices.get(i).sendPropertyCommand(brightnessProperty.getId(), cbv.brightnessValue + "");
                        }
                    }
                }
            }
            preValue.colorValue = cbv.colorValue;
            preValue.brightnessValue = cbv.brightnessValue;
        }
    }

    /**
     * Rounds half-up to one decimal through BigDecimal, e.g. 39.2157 becomes 39.2.
     */
    private float parseValue(float value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * post defers measuring until after layout, when size and screen location are real; screen
     * coordinates match the getRawX and getRawY values used by the touch code.
     */
    private void initHalfRadiusPosition() {
        topHalfRadiusHolder.post(() -> {
            Position position = new Position();
            int[] pos = new int[2];
            topHalfRadiusHolder.getLocationOnScreen(pos);
            position.left = pos[0];
            position.top = pos[1];
            position.width = topHalfRadiusHolder.getWidth();
            position.height = topHalfRadiusHolder.getHeight();
            this.position[0] = position;
        });

        bottomHalfRadiusHolder.post(() -> {
            Position position = new Position();
            int[] pos = new int[2];
            bottomHalfRadiusHolder.getLocationOnScreen(pos);
            position.left = pos[0];
            position.top = pos[1];
            position.width = bottomHalfRadiusHolder.getWidth();
            position.height = bottomHalfRadiusHolder.getHeight();
            this.position[1] = position;
        });
    }

    /**
     * Turns a screen point into a percentage for one half; deltaY is taken as center.y - y so that
     * up is positive, and mirroring applies only to the top half with leftHigh.
     */
    private void setRotate(float x, float y, boolean forTopHalf) {

        int index = forTopHalf ? 0 : 1;

        int top = position[index].top;
        int left = position[index].left;
        int width = position[index].width;
        int height = position[index].height;

        Point center = new Point(Math.round(left + width * 0.5f), Math.round(top + (forTopHalf ? height : 0)));
        float c = calculateCbWith(calculateAngle(x - center.x, center.y - y, forTopHalf), forTopHalf && propertyBuildOptions.leftHigh);

        if (forTopHalf) {
            propertyBuildOptions.color = c;
            initColor();
            checkValue(COLOR);
        } else {
            // The bottom ring counts from its other end: angle 3° gives c = 0 and brightness 100,
            // while 177° gives brightness 0.
            leftBrightness = c;
            propertyBuildOptions.brightness = 100 - leftBrightness;
            initColor();
            checkValue(BRIGHTNESS);
        }
    }

    /**
     * Top half: 0° at the left horizon, 90° straight up, 180° at the right, with points below the
     * center snapped to 0 (left) or 180 (right); bottom half: 0° right, 90° straight down, 180°
     * left, with points above snapped likewise. A top point 100 px left and 100 px up gives
     * asin(0.707) = 45°; results are clamped to 3..177.
     */
    private float calculateAngle(float deltaX, float deltaY, boolean forTopHalf) {
        double a = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        double arc = 0;
        if (forTopHalf) {
            if (deltaX < 0 && deltaY >= 0) {
                arc = Math.asin(deltaY / a);
            }
            if (deltaX >= 0 && deltaY >= 0) {
                arc = Math.PI - Math.asin(deltaY / a);
            }
            if (deltaX >= 0 && deltaY < 0) {
                arc = Math.PI;
            }
            if (deltaX < 0 && deltaY < 0) {
                arc = 0;
            }
        } else {
            if (deltaX >= 0 && deltaY <= 0) {
                arc = Math.asin(Math.abs(deltaY) / a);
            }
            if (deltaX < 0 && deltaY <= 0) {
                arc = Math.PI - Math.asin(Math.abs(deltaY) / a);
            }
            if (deltaX < 0 && deltaY > 0) {
                arc = Math.PI;
            }
            if (deltaX >= 0 && deltaY > 0) {
                arc = 0;
            }
        }
        float value = (float) (arc / Math.PI * 180);
        if (value < OFFSET_ANGLE) {
            value = OFFSET_ANGLE;
        }
        if (value > 180f - OFFSET_ANGLE) {
            value = 180f - OFFSET_ANGLE;
        }
        return value;
    }

    /**
     * Maps a percentage to an angle: 0 gives 3°, 50 gives 90°, 100 gives 177°, with the percentage
     * mirrored first when asked.
     */
    private float calculateAngleWith(float percent, boolean defaultNeedRevert) {
        float percentResult = defaultNeedRevert ? 100 - percent : percent;
        return percentResult * (180f - 2 * OFFSET_ANGLE) / 100f + OFFSET_ANGLE;
    }

    /**
     * Inverse of calculateAngleWith: 90° gives 50, 3° gives 0 and 177° gives 100; a mirrored top
     * angle of 45° becomes 135° and gives (135-3)/174*100 ≈ 75.9.
     */
    private float calculateCbWith(float angle, boolean defaultNeedRevert) {
        // Folds negative or over-180 angles into 0..180 before mapping.
        angle = Math.abs(angle);
        if (angle > 180f) {
            angle -= 180f;
        }
        if (defaultNeedRevert) {
            angle = 180f - angle;
        }
        return (angle - OFFSET_ANGLE) / (180f - 2 * OFFSET_ANGLE) * 100f;
    }

    /**
     * Scales percentages by each property's numberMax, so 50 with a maximum of 255 gives 127.5,
     * rounded to 128; a property without a value range yields 0.
     */
    private Map<String, Integer> getValueFromCb(float cValue, float bValue) {
        Map<String, Integer> map = new HashMap<>(2);

        int coldValue = colorProperty.getPropertyValues() != null ? Math.round(cValue / 100f * colorProperty.getPropertyValues().getNumberMax().intValue()) : 0;
        int warmValue = brightnessProperty.getPropertyValues() != null ? Math.round(bValue / 100f * brightnessProperty.getPropertyValues().getNumberMax().intValue()) : 0;
        map.put(BRIGHTNESS_VALUE, warmValue);
        map.put(COLOR_VALUE, coldValue);
        return map;
    }

    /**
     * Falls back to the device value strings when an integer is null; a color integer of 0 or less
     * maps to 50 rather than 0, while brightness maps linearly, and both are rounded to one
     * decimal.
     */
    private Map<String, Float> getCbValue(Integer coldValue, Integer warmValue) {

        coldValue = coldValue == null ? StringUtil.isEmpty(colorProperty.getDeviceProperty().getValue()) ? 0 : Integer.parseInt(colorProperty.getDeviceProperty().getValue()) : coldValue;
        warmValue = warmValue == null ? StringUtil.isEmpty(brightnessProperty.getDeviceProperty().getValue()) ? 0 : Integer.parseInt(brightnessProperty.getDeviceProperty().getValue()) : warmValue;

        Map<String, Float> cValues = new HashMap<>(2);

        cValues.put(COLOR, 50f);
        cValues.put(BRIGHTNESS, 0f);

        if (colorProperty.getPropertyValues() != null) {
            float colorMax = colorProperty.getPropertyValues().getNumberMax().floatValue();
            cValues.put(COLOR, parseValue(coldValue > 0 ? coldValue / colorMax * 100f : 50f));
        }
        if (brightnessProperty.getPropertyValues() != null) {
            cValues.put(BRIGHTNESS, parseValue(warmValue / brightnessProperty.getPropertyValues().getNumberMax().floatValue() * 100f));
        }
        return cValues;
    }

    /**
     * Empty strings count as 0; reloading resets the preValue baseline and redraws, without
     * pushing or calling the callback.
     */
    public void refreshWithCbv(String coldValue, String warmValue) {
        propertyBuildOptions.colorValue = !StringUtil.isEmpty(coldValue) ? Integer.parseInt(coldValue) : 0;
        propertyBuildOptions.brightnessValue = !StringUtil.isEmpty(warmValue) ? Integer.parseInt(warmValue) : 0;
        initValue();
        freshView();
    }

    @Override
    public void freshPropertyView(String propertyId, String propertyValue, boolean fromDevice) {
        // Applies device-originated updates only; the brightness id is checked first, the matching
        // value is written into the options' own property, and initProperty then copies and
        // derives again; an id matching neither property is ignored.
        if (fromDevice) {
            boolean needFreshBaseCbv = false;
            if (propertyBuildOptions.brightnessProperty != null && propertyBuildOptions.brightnessProperty.getId().equals(propertyId) && propertyBuildOptions.brightnessProperty.getDeviceProperty() != null) {
                propertyBuildOptions.brightnessProperty.getDeviceProperty().setValue(propertyValue);
                needFreshBaseCbv = true;
            } else if (propertyBuildOptions.colorProperty != null && propertyBuildOptions.colorProperty.getId().equals(propertyId) && propertyBuildOptions.colorProperty.getDeviceProperty() != null) {
                propertyBuildOptions.colorProperty.getDeviceProperty().setValue(propertyValue);
                needFreshBaseCbv = true;
            }
            if (needFreshBaseCbv) {
                initProperty();
                freshView();
            }
        }
    }

    @Override
    public void onPowerStateChange(boolean powerOn) {
        // Disabling makes the touch listener ignore events and dims the view.
        this.propertyBuildOptions.disabled = !powerOn;
        freshView();
    }

    @Override
    public void refresh() {
        // Reloads values from the options' properties and redraws.
        initProperty();
        freshView();
    }

    /**
     * Background loop that keeps pushing changed integers while a gesture lasts.
     */
    private class PushActionThread extends Thread {

        boolean isPushRunning;

        @Override
        public void run() {
            // Each round sleeps, pushes any change, then, under the view's lock, stops and clears
            // pushActionThread once touch is false, so the last change after lifting still goes
            // out; an interrupt only prints its trace and the loop goes on.
            while (isPushRunning) {
                try {
                    Thread.sleep(SLEEP_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pushAction();
                synchronized (CbRadiusPropertyPickerView.this) {
                    if (!touch) {
                        end();
                        pushActionThread = null;
                    }
                }
            }

        }

        @Override
        public void start() {
            // The flag is set before the thread starts, so run's loop condition holds on its first
            // check.
            isPushRunning = true;
            super.start();
        }

        public void end() {
            isPushRunning = false;
        }
    }
}
