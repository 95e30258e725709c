/*
 * Holds every setting a property picker builder can pass to a picker view as public mutable
 * fields, plus small holder types for toggle images, value-text pairs, image pairs and slider
 * drawables. The shown builders create one instance, fill only the fields their picker uses and
 * hand that instance to the view. Unset fields keep the defaults declared here: null for objects,
 * false or 0 for primitives, and the explicit values below.
 */
package com.solrarix.iot.homepro.configure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.GroupOnProperties;
import com.solrarix.iot.homepro.entity.HSB;
import com.solrarix.iot.homepro.entity.RGB;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;

import java.math.BigDecimal;
import java.util.List;

/**
 * 描述：各种选择器的构造配置类
 */
public class PropertyBuildOptions {
    /**
     * These values share 1 and 2 with SIZE_SMALL and SIZE_BIG, so enumViewType and
     * itemViewSizeType must each be compared only against their own constants.
     */
    public static final int DIY_BUTTON = 3;
    public static final int TEXT_IMAGE_BUTTON = 2;
    public static final int TEXT_BUTTON = 1;
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_BIG = 2;
    public Context context;//上下文
    public SliderDrawable sliderDrawable;//进度圆点Drawable
    public int boolOnTextColor;
    public int boolOffTextColor;
    public AppDevice device;  //选中的设备以及属性
    public AppProperty property;
    public AppProductServiceGroup serviceGroup;//选中的设备以及属性

    public List<String> forceEnableItems;

    /**
     * The shown builders fill this list from device when it is left null, so the view can read a
     * list even when only one device was set.
     */
    public List<AppDevice> devices;  //选中的设备以及属性
    public boolean disabled;  //控件状态控制（是否禁用）
    /**
     * delay and rangingAction start as true, so a builder that never sets them passes true.
     */
    public boolean delay = true;
    public boolean rangingAction = true;
    public boolean showUnit;
    public boolean flex;
    public BasePropertyPickerView.IValueChange valueChangeCallback;
    public BasePropertyPickerView.IServiceChange serviceChangeCallback;
    public View turnOnBtn;
    public View turnOffBtn;
    public ImageView deviceImage;
    public View rootView;
    public View containerView;
    public float alpha;
    public int itemMarginHer;
    public int itemMarginVer;
    public int recoverDelay = 500;
    public int enumViewType = PropertyBuildOptions.TEXT_BUTTON;
    public int itemViewSizeType = SIZE_SMALL;
    public int rowLimit = 4;
    public List<ValueTextPair> valueTextPairs;
    public List<ImagePair> menuImages;
    public boolean editable = true;
    public List<Integer> ignoreIndexes;
    public BigDecimal min;//最小值
    public BigDecimal max;//最大值
    public BigDecimal step;//步长
    public boolean leftHigh = false;
    public GroupOnProperties groupOnProperties;//并联属性
    /**
     * These boxed Float and Integer fields start at 0 rather than null, so unboxing them does not
     * throw unless a caller stores null.
     */
    public Float color = 0F;
    public Float brightness = 0F;
    public Integer colorValue = 0;
    public Integer brightnessValue = 0;
    public String hex;
    public RGB rgb;//RGB值
    public HSB hsb;
    public ScrollView parentScrollview;//父类的scrollview
    public AppProperty redProperty;//红色属性
    public AppProperty greenProperty;//绿色属性
    public AppProperty blueProperty;//蓝色属性

    public ToggleImage toggleImage;

    //ToggleImage
    public static class ToggleImage {
        /**
         * TurnOnOffPropertyBuilder fills both bitmaps from drawable resources when no ToggleImage
         * was supplied.
         */
        public Bitmap onImage;
        public Bitmap offImage;
    }
    public AppProperty colorProperty;//色值属性
    public AppProperty brightnessProperty;


    public static class ValueTextPair {

        public String key;
        public String value;
        public String text;
        public boolean removeAble;
        public boolean ignore;

        public ValueTextPair() {
        }

        /**
         * Explicitly clears removeAble and ignore; the no-argument constructor leaves all three
         * strings null.
         */
        public ValueTextPair(String key, String value, String text) {
            this.key = key;
            this.value = value;
            this.text = text;
            removeAble = false;
            ignore = false;
        }
    }

    public static class ImagePair {

        public Bitmap normalImage;
        public Bitmap selectedImage;

        public ImagePair() {
        }

        public ImagePair(Bitmap normalImage, Bitmap selectedImage) {
            this.normalImage = normalImage;
            this.selectedImage = selectedImage;
        }
    }
    //sliderDrawable
    public static class SliderDrawable {
        public Drawable thumb;
        public Drawable progress;
    }
}
