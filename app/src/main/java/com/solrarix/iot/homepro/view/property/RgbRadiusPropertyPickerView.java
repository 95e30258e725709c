/*
 * Runs a circular color picker and a brightness slider that edit a device's red, green and blue
 * properties. The angle around the ring sets hue, the distance from the center sets saturation,
 * and the slider sets brightness. The shared PropertyBuildOptions holds the current color as rgb,
 * hsb and hex, and initColor and checkColor keep the three in step. Each edit writes scaled
 * channel values into the three properties and notifies the value callback, while a
 * PushActionThread started by a touch sends changed values to every listed device about every 200
 * ms until both touches end. Construction runs initProperty, initListener and freshView in that
 * order, and refresh and freshPropertyView rerun initProperty and freshView.
 */
package com.solrarix.iot.homepro.view.property;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.util.ConvertUtils;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.HSB;
import com.solrarix.iot.homepro.entity.Position;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;
import com.solrarix.iot.homepro.entity.RGB;
import com.solrarix.iot.homepro.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class RgbRadiusPropertyPickerView extends BasePropertyPickerView {
  private static final String TAG = RgbRadiusPropertyPickerView.class.getSimpleName();
  /**
   * These three strings select which color form checkColor treats as the source; HSB is also the
   * dictionary key under which a hue and saturation are saved per device.
   */
  private static final String RGB = "rgb";
  private static final String HSB = "hsb";
  private static final String HEX = "hex";

  /**
   * Pause between pushes in PushActionThread, so a drag sends at most about five command batches
   * per second instead of one per touch event.
   */
  private static final long SLEEP_MILLIS = 200;

  /**
   * Centre of the pointer in the parent's coordinates, computed from the touch or from hsb and
   * then applied as the pointer's margins.
   */
  Position site; // 坐标
  /**
   * Hit rectangle of the ring; it stays null until refreshRadiusPosition first runs, and a width
   * of 0 means layout has not happened yet.
   */
  Position position; // 圆环位置
  Position pointerPos; // 小圆点位置
  /**
   * Last channel values sent to the devices; both push methods compare it with the current
   * property values so an unchanged color is not sent again.
   */
  RGB preValue; // 推送完成后的状态
  /**
   * Both touch flags are set on the UI thread and read by PushActionThread under the view's lock
   * to decide when to stop pushing.
   */
  boolean isSeekBarTouch;
  boolean isCircleTouch;
  PushActionThread pushActionThread;
  ScrollView mParentScrollview;

  View colorRadiusLayout;
  SeekBar seekBar;
  View pointer;
  View colorRadius;
  TextView tvBrightnessValue;
  AppProperty redProperty;
  AppProperty greenProperty;
  AppProperty blueProperty;

  /**
   * Rejects null options by throwing, because every later step reads views and properties from
   * them.
   */
  public RgbRadiusPropertyPickerView(PropertyBuildOptions options) throws Throwable {
    if (options == null) {
      throw new Throwable("构造 RgbRadiusPropertyPickerView 时缺少配置");
    }
    this.init(options);
  }

  /**
   * The seek bar maximum of 255 must be set before freshView, because refreshSeekBar maps
   * brightness 0–100 onto progress 0–255.
   */
  private void init(PropertyBuildOptions options) {
    this.propertyBuildOptions = options;
    final View view = propertyBuildOptions.rootView;
    mParentScrollview = propertyBuildOptions.parentScrollview;
    this.colorRadiusLayout = view.findViewById(R.id.color_radius_layout);
    this.colorRadius = view.findViewById(R.id.color_radius);
    this.pointer = view.findViewById(R.id.pointer);
    this.seekBar = view.findViewById(R.id.seek_bar);
    this.seekBar.setMax(255);
    this.tvBrightnessValue = view.findViewById(R.id.tv_value);
    initProperty();
    initListener();
    freshView();
  }

  /**
   * Only when all three channel properties exist does it take them over, read the device's color
   * into rgb (black when there is no device), and record the current channel values as preValue so
   * the first push only happens after a real change.
   */
  private void initProperty() {
    if (propertyBuildOptions.redProperty != null
        && propertyBuildOptions.greenProperty != null
        && propertyBuildOptions.blueProperty != null) {
      redProperty = (AppProperty) FileUtil.deeplyCopy(propertyBuildOptions.redProperty);
      greenProperty = (AppProperty) FileUtil.deeplyCopy(propertyBuildOptions.greenProperty);
      blueProperty = (AppProperty) FileUtil.deeplyCopy(propertyBuildOptions.blueProperty);

      if (propertyBuildOptions.device != null) {
        propertyBuildOptions.rgb = getRgbValue();
      } else {
        /// 虚拟设备
        propertyBuildOptions.rgb = new RGB(0, 0, 0);
      }
      int redValue = parseInt(redProperty);
      int greenValue = parseInt(greenProperty);
      int blueValue = parseInt(blueProperty);
      preValue = new RGB(redValue, greenValue, blueValue);
    }
    site = new Position();
    initColor();
  }

  // 初始化颜色值
  private void initColor() {
    if (propertyBuildOptions.rgb != null) {
      // 优先按照 rgb 三原色来计算
      propertyBuildOptions.hsb = ColorUtil.rgbToHsb(propertyBuildOptions.rgb);
      propertyBuildOptions.hex = ColorUtil.rgbToHex(propertyBuildOptions.rgb);
    } else if (propertyBuildOptions.hsb != null) {
      // 其次按照 hsb 来计算
      propertyBuildOptions.rgb = ColorUtil.hsbToRgb(propertyBuildOptions.hsb);
      propertyBuildOptions.hex = ColorUtil.rgbToHex(propertyBuildOptions.rgb);
    } else if (propertyBuildOptions.hex != null) {
      // 其次按照 hex 来计算
      propertyBuildOptions.rgb = ColorUtil.hexToRgb(propertyBuildOptions.hex);
      propertyBuildOptions.hsb = ColorUtil.rgbToHsb(propertyBuildOptions.rgb);
    } else {
      // 默认初始化
      propertyBuildOptions.hsb = new HSB(0, 0, 0);
      propertyBuildOptions.rgb = ColorUtil.hsbToRgb(propertyBuildOptions.hsb);
      propertyBuildOptions.hex = ColorUtil.rgbToHex(propertyBuildOptions.rgb);
    }
  }

  /// 刷新亮度条的背景梯度色 & 指针位置
  private void refreshSeekBar() {

    // 1.刷新亮度条
    final int[] colors = new int[2];
    {
      HSB fixedHsb = new HSB(propertyBuildOptions.hsb.h, propertyBuildOptions.hsb.s, 0);
      colors[0] = ColorUtil.hsbToInt(fixedHsb);
    }
    {
      HSB fixedHsb = new HSB(propertyBuildOptions.hsb.h, propertyBuildOptions.hsb.s, 100);
      colors[1] = ColorUtil.hsbToInt(fixedHsb);
    }

    // Only the layer tagged android.R.id.background is swapped, and it keeps the old layer's
    // bounds so it draws at the same size right away.
    final LayerDrawable background = (LayerDrawable) seekBar.getProgressDrawable();
    int count = background.getNumberOfLayers();
    for (int i = 0; i < count; i++) {
      if (android.R.id.background == background.getId(i)) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // 梯度边框肉眼可见
        drawable.setCornerRadius(propertyBuildOptions.context.getResources().getDimensionPixelSize(R.dimen.dp_4));
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setStroke(propertyBuildOptions.context.getResources().getDimensionPixelSize(R.dimen.dp_1), 0x33000000);
        drawable.setBounds(background.getDrawable(i).getBounds());
        background.setDrawableByLayerId(android.R.id.background, drawable);
        break;
      }
    }
    seekBar.invalidate();

    // 2.自动校正指针位置
    final int value = Math.round(propertyBuildOptions.hsb.b * 2.55f);
    seekBar.setProgress(value);
    String brightness = Math.round(propertyBuildOptions.hsb.b) + "%";
    tvBrightnessValue.setText(brightness);
  }

  /**
   * Centres the pointer on site by subtracting half its size; for example a 40 px pointer at site
   * (300, 120) gets margins (280, 100).
   */
  private void setPointerPosition() {
    //3 设置小白点的位置
    ViewGroup.MarginLayoutParams params =
        new ViewGroup.MarginLayoutParams(pointer.getLayoutParams());
    params.leftMargin = site.left - Math.round(pointerPos.width * 0.5f);
    params.topMargin = site.top - Math.round(pointerPos.height * 0.5f);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
    pointer.setLayoutParams(layoutParams);

    //4 小白点的颜色，显示当前位置颜色
    final View view = pointer.findViewById(R.id.color_circle);
    if (view != null) {
      GradientDrawable drawable = (GradientDrawable) view.getBackground();
      // The pointer's dot always shows full brightness at the current hue and saturation, so it
      // stays visible even when brightness is 0.
      HSB fixedHsb = new HSB(propertyBuildOptions.hsb.h, propertyBuildOptions.hsb.s, 100);
      drawable.setColor(ColorUtil.hsbToInt(fixedHsb));
    }
  }

  /**
   * Recomputes the other two color forms from the chosen one, then calls checkPropertyValue to
   * write the channels into the properties and returns the ids that changed. A method that matches
   * none of the constants, such as null, converts nothing.
   */
  private List<String> checkColor(String method) { // 从 rgb 到 hex 到 hsb 都转换一遍
    if (RGB.equals(method)) { // 以 rgb 为准
      // 当 rgb 全 0 时，沿用之前保存的 hsb
      final RGB rgb = propertyBuildOptions.rgb;
      // Black has no hue, so converting it would lose the ring position; instead the hsb saved
      // when brightness reached 0 is restored. If it is missing or fails to parse, the hsb is
      // derived from rgb.
      if (rgb.r == 0 && rgb.g == 0 && rgb.b == 0 && this.propertyBuildOptions.device != null) {
        String hsb = SqliteHelper.getInstance().getDict(HSB, this.propertyBuildOptions.device.getId());
        if (!StringUtil.isEmpty(hsb)) {
          try {
            propertyBuildOptions.hsb = JSONObject.parseObject(hsb, com.solrarix.iot.homepro.entity.HSB.class);
          }
          catch (Exception e) {
            e.printStackTrace();
            propertyBuildOptions.hsb = ColorUtil.rgbToHsb(rgb);
          }
        }
        else {
          propertyBuildOptions.hsb = ColorUtil.rgbToHsb(rgb);
        }
      }
      else {
        propertyBuildOptions.hsb = ColorUtil.rgbToHsb(rgb);
      }
      propertyBuildOptions.hex = ColorUtil.rgbToHex(rgb);
    } else if (HSB.equals(method)) { // 以 hsb 为准
      propertyBuildOptions.rgb = ColorUtil.hsbToRgb(propertyBuildOptions.hsb);
      propertyBuildOptions.hex = ColorUtil.rgbToHex(propertyBuildOptions.rgb);
    } else if (HEX.equals(method)) { // 以 hex 为准
      propertyBuildOptions.rgb = ColorUtil.hexToRgb(propertyBuildOptions.hex);
      propertyBuildOptions.hsb = ColorUtil.rgbToHsb(propertyBuildOptions.rgb);
    }
    return checkPropertyValue();
  }

  /**
   * Sets noCallBack while it runs so the value callback is not fired for a color change the code
   * made itself.
   */
  private void checkValue(String method){
    noCallBack = true;
    checkColor(method);
    // Before layout the ring and pointer have no size, so the pointer is hidden and placement is
    // posted to run after layout. noCallBack is cleared before that runnable runs, but the
    // runnable fires no callbacks.
    if (position == null || position.width == 0 || pointerPos == null || pointerPos.width == 0) {
      pointer.setVisibility(View.INVISIBLE);
      colorRadius.post(()->{
        refreshRadiusPosition();
        refreshPointerPosition();
        refreshPointerAndSeekBar();
        pointer.setVisibility(View.VISIBLE);
      });
    }
    else {
      refreshPointerAndSeekBar();
    }
    noCallBack = false;
  }

  /**
   * Does the reverse of setPosition, turning hue into an angle and saturation into a radius.
   * Example: width 400, h = 90 and s = 50 give angle π/2 and distance 100, which puts site 100 px
   * above the centre.
   */
  private void refreshPointerAndSeekBar() {
    final int py = position.top;
    final int px = position.left;
    final int width = position.width;
    final int height = position.height;

    double angle = calculateAngleWithH(propertyBuildOptions.hsb.h);
    double distance = calculateR(propertyBuildOptions.hsb.s);
    // 圆心坐标
    Point origin = new Point(Math.round(px + 0.5f * width), Math.round(py + 0.5f * height));
    // 弧度， x = k * r * cos, y = k * r * sin, k=1, 修改成直接计算 x 与 y 的值
    site.left = (int) (origin.x + calculateX(angle, distance));
    site.top = (int) (origin.y - calculateY(angle, distance));
    setPointerPosition();
    refreshSeekBar();
  }

  /**
   * Loops until end() clears isPushRunning, and checks the touch flags only after each push, so
   * the final color is still sent once after both touches end. The reference is then cleared under
   * the same lock that touchStart and onStartTrackingTouch use, so the next touch starts a fresh
   * thread.
   */
  private class PushActionThread extends Thread {

    boolean isPushRunning = false;

    @Override
    public void run() {
      while (isPushRunning) {
        try {
          Thread.sleep(SLEEP_MILLIS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        pushAction();
        synchronized (RgbRadiusPropertyPickerView.this) {
          if (!isCircleTouch && !isSeekBarTouch) {
            end();
            pushActionThread = null;
          }
        }
      }
    }

    @Override
    public void start() {
      isPushRunning = true;
      super.start();
    }

    public void end() {
      isPushRunning = false;
    }
  }

  private void initListener() {
    // Returning false while disabled, or on a down outside the ring, leaves the touch sequence to
    // other views.
    final View.OnTouchListener listener =
        (view, event) -> {
          if (this.propertyBuildOptions.disabled) {
            return false;
          }

          // While a press is in progress the parent scroll view is told not to take over the touch
          // events, so dragging inside the ring does not scroll the page; this is released on the
          // up event.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mParentScrollview != null) {
              mParentScrollview.requestDisallowInterceptTouchEvent(false);
            }
          } else {
            if (mParentScrollview != null) {
              mParentScrollview.requestDisallowInterceptTouchEvent(true);
            }
          }

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 按下事件
              {
                return touchStart(view, event);
              }
            case MotionEvent.ACTION_CANCEL: // 取消事件
            case MotionEvent.ACTION_UP: // 结束事件
              {
                touchEnd(view, event);
                return true;
              }
            case MotionEvent.ACTION_MOVE: // 移动事件
              {
                touchMove(view, event);
                return true;
              }
          }
          return true;
        };
    colorRadiusLayout.setOnTouchListener(listener);

    final SeekBar.OnSeekBarChangeListener brightnessListener =
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 仅响应用户拖动操作改变亮度
            if (!isSeekBarTouch) {
              return;
            }
            // Maps progress back to percent; for example progress 128 gives 50.196, shown as
            // "50%".
            propertyBuildOptions.hsb.b = progress / 255f * 100;
            String brightness = Math.round(propertyBuildOptions.hsb.b) + "%";
            tvBrightnessValue.setText(brightness);
            final List<String> identifiers = checkColor(HSB);
            triggerChangeEvent(identifiers);

            // 当亮度为 0 时，保存当前的 hsb 以便之后恢复色相与饱和度
            if (propertyBuildOptions.hsb.b == 0 && propertyBuildOptions.device != null) {
              SqliteHelper.getInstance().setDict(HSB, propertyBuildOptions.device.getId(), JSONObject.toJSONString(propertyBuildOptions.hsb));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            isSeekBarTouch = true;
            synchronized (RgbRadiusPropertyPickerView.this) {
              if (pushActionThread == null) {
                pushActionThread = new PushActionThread();
                pushActionThread.start();
              }
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            isSeekBarTouch = false;
          }
        };
    seekBar.setOnSeekBarChangeListener(brightnessListener);
  }

  /**
   * Reads the ring and pointer size again on every press, because layout can change between
   * touches. Presses outside the ring plus half the pointer are rejected; for example width 400
   * and pointer 40 give a limit of 220 px from the centre.
   */
  private boolean touchStart(View view, MotionEvent je) {
    // 获取按下的位置
    final float x = je.getX();
    final float y = je.getY();
    // 校正一次圆形的位置坐标
    refreshRadiusPosition();
    refreshPointerPosition();
    final int py = position.top;
    final int px = position.left;
    final int width = position.width;
    final int height = position.height;

    isCircleTouch = true;
    Point origin = new Point(Math.round(px + 0.5f * width), Math.round(py + 0.5f * height));
    double dis = Math.sqrt((x - origin.x) * (x - origin.x) + (y - origin.y) * (y - origin.y));
    if (dis > (width + pointerPos.width) * 0.5f) {
      isCircleTouch = false;
      return false;
    }
    setPosition(x, y);
    // A push is made at once on the first press, and the thread then keeps pushing while the
    // finger moves. A press that arrives while a thread is still running just reuses it.
    synchronized (this) {
      if (pushActionThread == null) {
        pushCurrentAction();
        pushActionThread = new PushActionThread();
        pushActionThread.start();
      }
    }
    return true;
  }

  private void touchMove(View view, MotionEvent je) {
    // Moves that follow a press rejected by touchStart are ignored.
    if (!isCircleTouch) {
      return;
    }
    // 获取按下的位置
    final float x = je.getX();
    final float y = je.getY();
    // 设置坐标,对应数据
    setPosition(x, y);
  }

  private void touchEnd(View view, MotionEvent je) {
    if (isCircleTouch) {
      isCircleTouch = false;
    }
  }

  /**
   * Recomputes the channels from the current rgb, then dims the controls to 0.6 alpha and blocks
   * the slider while the device is off.
   */
  public void freshView(){
    checkValue(null);
    if (propertyBuildOptions.disabled){
      colorRadius.setAlpha(0.6f);
      seekBar.setAlpha(0.6f);
      pointer.setAlpha(0.6f);
      seekBar.setEnabled(false);
    }
    else{
      colorRadius.setAlpha(1f);
      seekBar.setAlpha(1f);
      pointer.setAlpha(1f);
      seekBar.setEnabled(true);
    }
  }

  /**
   * Scales a 0–255 channel into the property's range; for example min 0, max 100 and value 128
   * give round(50.196) = 50.
   */
  private int parseToPropertyValue(int numberMin, int numberMax, int value){
    return numberMin + Math.round(value/255f * (numberMax - numberMin));
  }

  /**
   * Does the reverse of parseToPropertyValue; for example min 0, max 100 and "50" give
   * round(127.5) = 128. An empty value counts as 0.
   */
  private int parseToRgbValue(int numberMin, int numberMax, String propertyValue){
    float value = 0f;
    if(!StringUtil.isEmpty(propertyValue)){
      value = Float.parseFloat(propertyValue);
    }
    return Math.round((value - numberMin) * 255 / (numberMax - numberMin));
  }

  /**
   * Returns null unless all three properties are set. A channel without range metadata stays 0.
   */
  public RGB getRgbValue(){
    if(redProperty == null || greenProperty == null || blueProperty == null){
      return null;
    }
    int r = 0,g = 0,b = 0;
    //get r
    AppDevicePropertyValues propertyValues = redProperty.getPropertyValues();
    if(propertyValues != null){
      r = parseToRgbValue(propertyValues.getNumberMin().intValue(),propertyValues.getNumberMax().intValue(),checkPropertyValue(redProperty));
    }

    //get g
    propertyValues = greenProperty.getPropertyValues();
    if(propertyValues != null){
      g = parseToRgbValue(propertyValues.getNumberMin().intValue(),propertyValues.getNumberMax().intValue(),checkPropertyValue(greenProperty));
    }

    //get b
    propertyValues = blueProperty.getPropertyValues();
    if(propertyValues != null){
      b = parseToRgbValue(propertyValues.getNumberMin().intValue(),propertyValues.getNumberMax().intValue(),checkPropertyValue(blueProperty));
    }
    return new RGB(r,g,b);
  }

  public void refreshWithRgb(RGB rgb){
    propertyBuildOptions.rgb = rgb;
    checkValue(RGB);
    int redValue = parseInt(redProperty);
    int greenValue = parseInt(greenProperty);
    int blueValue = parseInt(blueProperty);
    if(preValue == null){
      preValue = new RGB(redValue, greenValue, blueValue);
    }
    else{
      preValue.r = redValue;
      preValue.g = greenValue;
      preValue.b = blueValue;
    }
  }

  /**
   * Writes each channel into its property only when the scaled value differs from the stored
   * string. The returned ids are just those that changed, so an unchanged color yields an empty
   * list.
   */
  private List<String> checkPropertyValue(){
    List<String> identifiers = new ArrayList<>();
    final RGB rgb = propertyBuildOptions.rgb;
    if(redProperty.getPropertyValues() != null){
      int value = parseToPropertyValue(redProperty.getPropertyValues().getNumberMin().intValue(),redProperty.getPropertyValues().getNumberMax().intValue(),rgb.r);
      if(!(value + "").equals(checkPropertyValue(redProperty))){
        redProperty.getDeviceProperty().setValue(value + "");
        identifiers.add(redProperty.getId());

      }
    }

    if(greenProperty.getPropertyValues() != null){
      int value = parseToPropertyValue(greenProperty.getPropertyValues().getNumberMin().intValue(),greenProperty.getPropertyValues().getNumberMax().intValue(),rgb.g);
      if(!(value + "").equals(checkPropertyValue(greenProperty))) {
        greenProperty.getDeviceProperty().setValue(value + "");
        identifiers.add(greenProperty.getId());
      }
    }

    if(blueProperty.getPropertyValues() != null){
      int value = parseToPropertyValue(blueProperty.getPropertyValues().getNumberMin().intValue(),blueProperty.getPropertyValues().getNumberMax().intValue(),rgb.b);
      if(!(value + "").equals(checkPropertyValue(blueProperty))) {
        blueProperty.getDeviceProperty().setValue(value + "");
        identifiers.add(blueProperty.getId());
      }
    }

    return identifiers;
  }

  /**
   * Passes the property's range bounds when it has range metadata, and null bounds otherwise.
   */
  private int parseInt(AppProperty property){
    AppDevicePropertyValues propertyValues = property.getPropertyValues();
    return ConvertUtils.parseInt(property.getDeviceProperty().getValue(),
        propertyValues != null ? propertyValues.getNumberMin() : null,
        propertyValues != null ? propertyValues.getNumberMax() : null);
  }

  // 推送最新的色彩数据
  private void pushCurrentAction() {
    if (redProperty == null || greenProperty == null || blueProperty == null) {
      return;
    }

    int redValue = parseInt(redProperty);
    int greenValue = parseInt(greenProperty);
    int blueValue = parseInt(blueProperty);
    final RGB rgb = new RGB(redValue, greenValue, blueValue);
    List<PropertyInfo> cmdList = new ArrayList<>();
    cmdList.add(new PropertyInfo(redProperty.getId(),rgb.r + ""));
    cmdList.add(new PropertyInfo(greenProperty.getId(),rgb.g + ""));
    cmdList.add(new PropertyInfo(blueProperty.getId(),rgb.b + ""));
    if (!preValue.equals(rgb)) {
      if(propertyBuildOptions.devices != null){
        for(int i=0;i<propertyBuildOptions.devices.size();i++){
          propertyBuildOptions.devices.get(i).sendPropertyCommand(cmdList, null);
        }
      }
      preValue = rgb;
    }
  }

  // 推送最新的色彩数据
  private void pushAction() {
    if (redProperty == null || greenProperty == null || blueProperty == null) {
      return;
    }

    int redValue = parseInt(redProperty);
    int greenValue = parseInt(greenProperty);
    int blueValue = parseInt(blueProperty);
    final RGB rgb = new RGB(redValue, greenValue, blueValue);
    List<PropertyInfo> cmdListOld = new ArrayList<>();
    cmdListOld.add(new PropertyInfo(redProperty.getId(),preValue.r + ""));
    cmdListOld.add(new PropertyInfo(greenProperty.getId(),preValue.g + ""));
    cmdListOld.add(new PropertyInfo(blueProperty.getId(),preValue.b + ""));
    List<PropertyInfo> cmdList = new ArrayList<>();
    cmdList.add(new PropertyInfo(redProperty.getId(),rgb.r + ""));
    cmdList.add(new PropertyInfo(greenProperty.getId(),rgb.g + ""));
    cmdList.add(new PropertyInfo(blueProperty.getId(),rgb.b + ""));
    if (!preValue.equals(rgb)) {
      if(propertyBuildOptions.devices != null){
        for(int i=0;i<propertyBuildOptions.devices.size();i++){
          propertyBuildOptions.devices.get(i).sendPropertyCommand(cmdListOld, cmdList);
        }
      }
      preValue = rgb;
    }
  }

  // 刷新view元素的大小位置
  private void refreshRadiusPosition() {
    if (position == null) {
      position = new Position();
    }
    final Rect hitRect = new Rect();
    colorRadius.getHitRect(hitRect);
    position.left = hitRect.left;
    position.top = hitRect.top;
    position.width = hitRect.right - hitRect.left;
    position.height = hitRect.bottom - hitRect.top;
  }

  // 刷新view元素的大小位置
  private void refreshPointerPosition() {
    if (pointerPos == null) {
      pointerPos = new Position();
    }
    final Rect hitRect = new Rect();
    pointer.getHitRect(hitRect);
    pointerPos.left = hitRect.left;
    pointerPos.top = hitRect.top;
    pointerPos.width = hitRect.right - hitRect.left;
    pointerPos.height = hitRect.bottom - hitRect.top;
  }

  /**
   * Turns a touch point into hue and saturation. Points beyond the ring are clamped to its edge,
   * so saturation tops out at 100.
   */
  private void setPosition(float px, float py) {
    refreshRadiusPosition();
    refreshPointerPosition();
    final int top = position.top;
    final int left = position.left;
    final int width = position.width;
    final int height = position.height;
    // 圆心坐标
    Point origin = new Point(Math.round(left + 0.5f * width), Math.round(top + 0.5f * height));
    // 弧度
    double angle = calculateAngle(px - origin.x, origin.y - py);
    // 计算主动触发的距离，是否超出了最大半径
    double radius = Math.sqrt((px - origin.x) * (px - origin.x) + (py - origin.y) * (py - origin.y));
    // 取大圆的半径
    double radiusMax = width * 0.5;
    // 距离不超过大圆半径
    double distance = Math.min(radius, radiusMax);

    // 弧度， x = k * r * cos, y = k * r * sin, k=1, 修改成直接计算 x 与 y 的值
    site.left = (int) (origin.x + calculateX(angle, distance));
    site.top = (int) (origin.y - calculateY(angle, distance));
    HSB hs = calculateHs(angle, distance);
    propertyBuildOptions.hsb.h = hs.h;
    propertyBuildOptions.hsb.s = hs.s;
    // Choosing a hue while brightness is 0 raises brightness to 100, otherwise the picked color
    // would stay black.
    if (propertyBuildOptions.hsb.b == 0f) {
      propertyBuildOptions.hsb.b = 100;
    }

    /// 设置内容
    setPointerPosition();
    refreshSeekBar();
    // Properties and the callback are updated only when the move changed at least one channel.
    if(setColor()) {
      final List<String> identifiers = checkPropertyValue();
      triggerChangeEvent(identifiers);
    }
  }

  /// 当发送数据时，输出 view 结构中真正需要变化的数据内容
  private void triggerChangeEvent(List<String> identifiers) {
    LogUtil.d(TAG, "identifiers:" + identifiers.toString());
    if (!noCallBack && propertyBuildOptions.valueChangeCallback != null) {
      final PropertyChangeValue vo = new PropertyChangeValue();
      if (propertyBuildOptions.device != null) {
        vo.setDeviceId(propertyBuildOptions.device.getId());
      }
      vo.setData(propertyBuildOptions.rgb);
      propertyBuildOptions.valueChangeCallback.onValueChange(vo);
    }
  }

  /**
   * Returns an angle from 0 to 2π measured counter-clockwise from the positive x axis, found from
   * asin of |y| over the distance in each quadrant. For example x = -10 and y = 10 give 3π/4,
   * which is hue 135.
   */
  private double calculateAngle(double x, double y) {
    double arc = 0;
    // 距离
    double dis = Math.sqrt(x * x + y * y);
    // 第一象限
    if (x >= 0 && y >= 0) {
      arc = Math.asin(y / dis);
    }
    // 第二象限
    if (x < 0 && y >= 0) {
      arc = Math.PI - Math.asin(y / dis);
    }
    // 第三象限
    if (x < 0 && y < 0) {
      arc = Math.PI + Math.asin(Math.abs(y) / dis);
    }
    // 第四象限
    if (x >= 0 && y < 0) {
      arc = 2 * Math.PI - Math.asin(Math.abs(y) / dis);
    }
    return (float) arc;
  }

  /**
   * Each branch equals cos(angle) rewritten for its quadrant, so the result is distance ×
   * cos(angle). Angles outside 0 to 2π give 0.
   */
  private double calculateX(double angle, double distance) {
    double x = 0;
    // 第一象限
    if (angle >= 0 && angle <= Math.PI / 2) {
      x = Math.cos(angle);
    }
    // 第二象限
    else if (angle > Math.PI / 2 && angle <= Math.PI) {
      x = -Math.cos(Math.PI - angle);
    }
    // 第三象限
    else if (angle > Math.PI && angle <= 3 * Math.PI / 2) {
      x = -Math.cos(angle - Math.PI);
    }
    // 第四象限
    else if (angle > 3 * Math.PI / 2 && angle <= 2 * Math.PI) {
      x = Math.cos(2 * Math.PI - angle);
    } else {
      return 0;
    }
    return x * distance;
  }

  /**
   * Each branch equals sin(angle) rewritten for its quadrant, so the result is distance ×
   * sin(angle). Angles outside 0 to 2π give 0.
   */
  private double calculateY(double angle, double distance) {
    double y = 0;
    // 第一象限
    if (angle >= 0 && angle <= Math.PI / 2) {
      y = Math.sin(angle);
    }
    // 第二象限
    else if (angle > Math.PI / 2 && angle <= Math.PI) {
      y = Math.sin(Math.PI - angle);
    }
    // 第三象限
    else if (angle > Math.PI && angle <= 3 * Math.PI / 2) {
      y = -Math.sin(angle - Math.PI);
    }
    // 第四象限
    else if (angle > 3 * Math.PI / 2 && angle <= 2 * Math.PI) {
      y = -Math.sin(2 * Math.PI - angle);
    } else {
      return 0;
    }
    return y * distance;
  }

  /// 计算色相与饱和度的值
  private HSB calculateHs(double angle, double distance) {
    double radius = 0.5 * position.width;
    long h = Math.round(360 * angle / (2 * Math.PI));
    // Works out to distance / radius × 100; for example radius 200 and distance 100 give s = 50.
    // Brightness is returned as 0 because the caller keeps its own.
    long s = Math.round((1 - (radius - distance) / radius) * 100);
    return new HSB(h, s, 0);
  }

  /// 计算饱和度的半径
  private double calculateR(double s) {
    // 最大半径
    double radius = 0.5 * position.width;
    return (s / 100) * radius;
  }

  private double calculateAngleWithH(double h) {
    return 2 * Math.PI * h / 360;
  }

  /**
   * Updates rgb channel by channel rather than replacing it, and reports whether any channel
   * changed. The hex form is refreshed either way.
   */
  private boolean setColor() {
    boolean flag = false;
    final RGB rgb = ColorUtil.hsbToRgb(propertyBuildOptions.hsb);

    if (propertyBuildOptions.rgb.r != rgb.r) {
      propertyBuildOptions.rgb.r = rgb.r;
      flag = true;
    }

    if (propertyBuildOptions.rgb.g != rgb.g) {
      propertyBuildOptions.rgb.g = rgb.g;
      flag = true;
    }

    if (propertyBuildOptions.rgb.b != rgb.b) {
      propertyBuildOptions.rgb.b = rgb.b;
      flag = true;
    }

    propertyBuildOptions.hex = ColorUtil.rgbToHex(propertyBuildOptions.rgb);
    return flag;
  }

  @Override
  public void freshPropertyView(String identifier, String propertyValue, boolean needRefresh) {
    // The incoming value is written into the options' own properties, which initProperty then
    // takes over again, so the picker reflects the device's latest state.
    if(needRefresh){
      if(propertyBuildOptions.redProperty != null && propertyBuildOptions.redProperty.getId().equals(identifier)){
        propertyBuildOptions.redProperty.getDeviceProperty().setValue(propertyValue);
      }
      else if(propertyBuildOptions.greenProperty != null && propertyBuildOptions.greenProperty.getId().equals(identifier)){
        propertyBuildOptions.greenProperty.getDeviceProperty().setValue(propertyValue);
      }
      else if(propertyBuildOptions.blueProperty != null && propertyBuildOptions.blueProperty.getId().equals(identifier)){
        propertyBuildOptions.blueProperty.getDeviceProperty().setValue(propertyValue);
      }
      initProperty();
      freshView();
    }
  }

  @Override
  public void onPowerStateChange(boolean isTurnOn) {
    // Turning the device off sets disabled, so touches on the ring are refused and freshView dims
    // the controls.
    propertyBuildOptions.disabled = !isTurnOn;
    freshView();
  }

  @Override
  public void refresh() {
    initProperty();
    freshView();
  }

}
