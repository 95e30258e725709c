/*
 * Builds the rows of a swipeable list of scheduled timer events, turning each IntervalEventDTO
 * into a time line and a summary line made of the repeat rule, the action text and the name. The
 * constructor and setDataSet append one blank DTO to the list, which getView draws as a
 * placeholder row and getSwipeEnableByPosition keeps from swiping. Row text comes from
 * getExecuteTimeStr, getIntervalStr and getEventStr. getEventStr looks up the device through
 * DeviceImpl according to the source given to setSource, so setSource should be called before rows
 * are drawn. Turning a row's switch sends a status update through TaskIntervalEvent.
 */
package com.solrarix.iot.homepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.entity.ServiceGroupInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskIntervalEvent;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BeanUtil;
import com.solrarix.swipemenulistview.BaseSwipeListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntervalEventListAdapter extends BaseSwipeListAdapter {

    private static final String TAG = "IntervalEventListAdapter";

    private final LayoutInflater layoutinflater;
    private final Context mContext;
    /**
     * Kept by reference, not copied; a blank IntervalEventDTO is appended on each assignment, so
     * getCount includes that extra placeholder row.
     */
    private List<IntervalEventDTO> listItems;
    private final String mUserId;
    /**
     * Compared with 1 in the swipe and switch permission checks; read once at construction from
     * the stored user's home.
     */
    private final int mUserType;
    /**
     * Selects how getEventStr resolves devices: SCENE yields no action text, CONTROL uses the
     * control-device lookup, and anything else, including null, uses the plain device lookup.
     */
    private String mSource;
    /**
     * Weekday options loaded from an asset JSON; each bean's paraValue is matched against the cron
     * day-of-week field and its paraName is shown. It starts as an empty list, so a failed parse
     * leaves weekly rules with an empty label rather than a null list.
     */
    private List<SpinnerBean> mSpinnerWeekdayList;

    public IntervalEventListAdapter(Context mContext, List<IntervalEventDTO> listItems) {
        this.mContext = mContext;
        this.listItems = listItems;
        if (this.listItems != null) {
            // Appends the placeholder row; a null list is left null.
            this.listItems.add(new IntervalEventDTO());
        }

        layoutinflater = LayoutInflater.from(mContext);
        mSpinnerWeekdayList = new ArrayList<>();
        // Reads the user info once, so later permission checks keep this id and type until a new
        // adapter is made.
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        this.mUserId = userInfo.getId();
        this.mUserType = userInfo.home().getUserType();

        try {
            mSpinnerWeekdayList = BeanUtil.parseJsonArray(mContext, "spinners_weekday.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call appends one more blank entry to the list it is given, which is kept by reference.
     */
    public void setDataSet(List<IntervalEventDTO> listItems) {
        this.listItems = listItems;
        if (this.listItems != null) {
            this.listItems.add(new IntervalEventDTO());
        }
    }

    /**
     * 获取某一位置的条目是否可以响应滑动删除等手势
     *
     * @param position 条目位置
     * @return true：可以响应滑动手势，反之，则不能
     */
    @Override
    public boolean getSwipeEnableByPosition(int position) {
        // Rows without an id, including the trailing placeholder, can't be swiped; others can if
        // the user type is 1 or the event's userId equals the current user's id.
        IntervalEventDTO dto = this.listItems.get(position);
        if (StringUtil.isEmpty(dto.getId())) {
            return false;
        }

        return mUserType == 1 || StringUtil.isEqual(this.mUserId, dto.getUserId());
    }

    @Override
    public int getCount() {
        return this.listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup Viewgroup) {
        ViewHolder viewHolder;
        View rowView;
        IntervalEventDTO dto = this.listItems.get(position);
        // Inflates and caches child views only when no recycled row is passed in; a recycled row's
        // ViewHolder comes back from its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            rowView = layoutinflater.inflate(R.layout.interval_event_list_item, null);
            viewHolder.contentView = rowView.findViewById(R.id.content_view);
            viewHolder.placeholderView = rowView.findViewById(R.id.placeholder);
            viewHolder.executeTimeTextView = (TextView) rowView.findViewById(R.id.tv_title);
            viewHolder.intervalEventTextView = (TextView) rowView.findViewById(R.id.tv_sub_title);
            viewHolder.aSwitch = rowView.findViewById(R.id.switcher);
            viewHolder.switchLabel = rowView.findViewById(R.id.switcher_label);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            rowView = view;
        }

        // A non-empty id marks a real event; the placeholder entry shows only the placeholder
        // view.
        if (!StringUtil.isEmpty(dto.getId())) {
            viewHolder.contentView.setVisibility(View.VISIBLE);
            viewHolder.placeholderView.setVisibility(View.GONE);

            String targetStr = dto.getName();
            String executeTimeStr = getExecuteTimeStr(dto);
            viewHolder.executeTimeTextView.setText(executeTimeStr);
            String eventStr = getEventStr(dto);
            // Joins the repeat rule with the action text and the name, adding each of the last two
            // after a ' | ' only when non-empty; for example a weekly rule, empty action text and
            // name 'Lamp' give '<weekdays> | Lamp'.
            String str = getIntervalStr(dto) + (StringUtil.isEmpty(eventStr) ? "" : " | " + eventStr) + (StringUtil.isEmpty(targetStr) ? "" : " | " + targetStr);
            viewHolder.intervalEventTextView.setText(str);
            // The switch is on when the event is not stopped, and the time text colour follows the
            // same state.
            boolean isChecked = !dto.isStop();
            if (isChecked) {
                viewHolder.executeTimeTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black_on));
            } else {
                viewHolder.executeTimeTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black_off));
            }

            // The new listener is attached before setChecked, so on a recycled row the call
            // reaches this position's listener, whose guard sees no change and sends nothing; in
            // the reverse order the previous position's listener would receive the new state.
            viewHolder.aSwitch.setOnCheckedChangeListener(new MyListener(position));
            viewHolder.aSwitch.setChecked(isChecked);
            viewHolder.aSwitch.setEnabled(true);
            viewHolder.aSwitch.setTag(position);
            // Ownership for the switch holds when the user type is 1 and the event has no userId,
            // or when the event's userId equals the current user's.
            boolean isMe = mUserType == 1 && StringUtil.isEmpty(dto.getUserId()) ||
                    StringUtil.isEqual(this.mUserId, dto.getUserId());
            // Reset first because a recycled row may still show the label from another item.
            viewHolder.switchLabel.setVisibility(View.GONE);
            if (!isMe) {
                viewHolder.switchLabel.setVisibility(View.VISIBLE);
                if (mUserType != 1) {
                    // Events owned by someone else keep an enabled switch only for user type 1.
                    viewHolder.aSwitch.setEnabled(false);
                }
            }
        } else {
            viewHolder.contentView.setVisibility(View.GONE);
            viewHolder.placeholderView.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * ONCE events format year and cron through StringUtil; DIY events show the raw cron; other
     * frequencies read space-separated fields 2 and 1 as hour and minute, so '0 5 8 * * ?' gives
     * '08:05'. A null dto, an empty cron or fewer than three fields give an empty string.
     */
    private String getExecuteTimeStr(IntervalEventDTO dto) {
        String result = "";
        if (dto == null) return result;

        String frequency = dto.getFrequency();
        if ("ONCE".equals(frequency)) {
            result = StringUtil.getFormatDateStrFrom(dto.getYear(), dto.getCron());
        } else {
            String cron = dto.getCron();
            if (!StringUtil.isEmpty(cron)) {
                if ("DIY".equals(frequency)) {
                    result = cron;
                } else {
                    String[] cronArr = cron.split(" ");
                    if (cronArr.length > 2) {
                        result = formatStr(cronArr[2]) + ":" + formatStr(cronArr[1]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Left-pads one-character values with a zero, so '5' becomes '05'; null is returned as is and
     * an empty string becomes '0'.
     */
    private String formatStr(String s) {
        if (s != null && s.length() < 2) {
            return "0" + s;
        }

        return s;
    }

    /**
     * Describes the repeat rule from the frequency and the cron fields split on spaces; ONCE gets
     * its own label without reading the cron, and an empty cron leaves the result empty.
     */
    private String getIntervalStr(IntervalEventDTO dto) {
        String result = "";
        if (dto == null) return result;

        String frequency = dto.getFrequency();
        if ("ONCE".equals(frequency)) {
            result = "一次";
        } else {
            String cron = dto.getCron();
            if (!StringUtil.isEmpty(cron)) {
                String[] cronArr = cron.split(" ");
                switch (frequency) {
                    case "D":
                        if (cronArr.length > 3 && !"?".equals(cronArr[2])) {
                            if (cronArr[3].contains("/")) {
                                String[] ddArr = cronArr[3].split("/");
                                if (ddArr.length > 1) {
                                    int betDays = Integer.parseInt(ddArr[1]);
                                    if (betDays > 1) {
                                        result = "每" + betDays + "天";
                                    } else {
                                        result = "每天";
                                    }
                                }
                            } else if (cronArr[3].equals("*")) {
                                result = "每天";
                            }
                        }
                        break;
                    case "W":
                        // The week rule reads day-of-week field 5: '*' shows every day. Otherwise
                        // a comma list such as '2,4' is matched against the beans' paraValue, and
                        // the matching paraNames are joined with spaces in the bean list's order,
                        // not the cron's; an empty bean list leaves the result empty.
                        if (cronArr.length > 5 && !"?".equals(cronArr[5])) {
                            if ("*".equals(cronArr[5])) {
                                result = "每周 每天";
                            } else {
                                List<String> list = Arrays.asList(cronArr[5].split(","));
                                if (mSpinnerWeekdayList.size() > 0) {
                                    List<String> wList = new ArrayList<>();
                                    for (int i = 0; i < mSpinnerWeekdayList.size(); i++) {
                                        SpinnerBean bean = mSpinnerWeekdayList.get(i);
                                        if (list.contains(bean.getParaValue())) {
                                            wList.add(bean.getParaName());
                                        }
                                    }
                                    result = StringUtil.join(" ", wList);
                                }
                            }
                        }
                        break;
                    case "M":
                        result = "按月份";
                        break;
                    // DIY and any frequency not listed above get the custom-cron label.
                    case "DIY":
                    default:
                        result = "cron自定义";
                        break;
                }
            }
        }

        return result;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    /**
     * Builds the action text from the event's property settings and service groups, checked
     * against the device found by sourceId and snCode joined with '|'. Returns empty for the SCENE
     * source or when no device is found.
     */
    public String getEventStr(IntervalEventDTO dto) {
        String result = "";
        if (!"SCENE".equals(this.mSource)) {// 设备的定时
            AppDevice device;
            String did = dto.getSourceId();
            String name = did + "|" + dto.getSnCode();
            if ("CONTROL".equals(this.mSource)) {
                device = DeviceImpl.getControlDeviceQuickly(name);
            } else {
                device = DeviceImpl.getDeviceQuickly(name);
            }

            if (device == null) return result;
            int powerState = device.powerStateTag();
            List<PropertyInfo> proList = dto.createPropertyInfoList();
            List<ServiceGroupInfo> serList = dto.createServiceGroupInfoList();

            // Power state tag 0 or 1 puts property text before service group text, and any other
            // tag reverses the order. A space follows the first part whenever its list is
            // non-empty, even if that part's text comes out empty.
            if (powerState == 0 || powerState == 1) {
                if (proList != null && proList.size() > 0) {
                    String proStr = getProEventStr(device, proList);
                    result = result + proStr + " ";
                }

                if (serList != null && serList.size() > 0) {
                    String serStr = getSerEventStr(device, serList);
                    result = result + serStr;
                }
            } else {
                if (serList != null && serList.size() > 0) {
                    String serStr = getSerEventStr(device, serList);
                    result = result + serStr + " ";
                }
                if (proList != null && proList.size() > 0) {
                    String proStr = getProEventStr(device, proList);
                    result = result + proStr;
                }
            }
        }

        return result;
    }

    /**
     * For each property setting found on the device, writes the grouping name plus the property
     * name, a colon, the parsed value and the unit. The device property's own name is used first,
     * with the product property name as a fallback. Items with an empty parsed value are skipped,
     * and unknown ids are logged.
     */
    private String getProEventStr(AppDevice device, List<PropertyInfo> proList) {
        StringBuilder result = new StringBuilder();
        if (proList != null && proList.size() > 0) {
            for (int i = 0; i < proList.size(); i++) {
                PropertyInfo info = proList.get(i);
                AppProperty prop = device.getProperty(info.getId());
                if (prop != null) {
                    String proName = prop.getDeviceProperty().getName();
                    if (StringUtil.isEmpty(proName)) {
                        proName = prop.getProductProperty().getName();
                    }
                    proName = device.getGroupingName(prop.getProductProperty().getGrouping()) + proName;
                    String value = prop.parseTextWith(info.getIdentifierValue());
                    String unit = prop.getPropertyValues().getUnit();
                    unit = unit == null ? "" : unit;
                    if (!StringUtil.isEmpty(value)) {
                        result.append(proName);
                        result.append(":");
                        result.append(value);
                        result.append(unit);
                        // The separator depends on the index, not on whether a later item is
                        // written, so a skipped last item can leave a trailing space.
                        if (i < proList.size() - 1) {
                            result.append(" ");
                        }
                    }
                } else {
                    // The log text says device or group depending on whether the device has a
                    // control id.
                    LogUtil.e(TAG, (StringUtil.isEmpty(device.getControlId()) ? "设备" : "群组") + device.getName() + "找不到属性id=" + info.getId());
                }
            }
        }

        return result.toString();
    }

    /**
     * Follows the same pattern for service groups: grouping name plus group name, a colon, and the
     * value text for the chosen serviceId. Entries with no serviceId, empty value text or an
     * unknown group id are skipped without logging.
     */
    private String getSerEventStr(AppDevice device, List<ServiceGroupInfo> serList) {
        StringBuilder result = new StringBuilder();
        if (serList != null && serList.size() > 0) {
            for (int i = 0; i < serList.size(); i++) {
                ServiceGroupInfo info = serList.get(i);
                AppProductServiceGroup serviceGroup = device.getServiceGroupById(info.getId());
                if (serviceGroup != null) {
                    String groupName = device.getGroupingName(serviceGroup.getGrouping()) + serviceGroup.getGroupName();
                    String groupValueStr = "";
                    if (!StringUtil.isEmpty(info.getServiceId())) {
                        groupValueStr = serviceGroup.getValueStr(info.getServiceId());
                    }
                    if (!StringUtil.isEmpty(groupValueStr)) {
                        result.append(groupName);
                        result.append(":");
                        result.append(groupValueStr);

                        if (i < serList.size() - 1) {
                            result.append(" ");
                        }
                    }

                }
            }
        }

        return result.toString();
    }

    /**
     * Child views cached in each row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        private View contentView;
        private View placeholderView;
        private TextView executeTimeTextView;
        private TextView intervalEventTextView;
        private Switch aSwitch;
        private TextView switchLabel;
    }

    /**
     * Switch listener tied to one list position when the row is bound.
     */
    private class MyListener implements CompoundButton.OnCheckedChangeListener {
        int mPosition;

        public MyListener(int inPosition) {
            mPosition = inPosition;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            IntervalEventDTO dto = (IntervalEventDTO) FileUtil.deeplyCopy((Serializable) listItems.get(mPosition));
            // Acts only when the switch state disagrees with the stored stop flag, so the
            // setChecked call in getView with the matching value sends nothing. The flag is set on
            // the object returned by FileUtil.deeplyCopy, and that object goes to a
            // TaskIntervalEvent with the task_update_status action; a null result skips the
            // update.
            if (dto != null && dto.isStop() == isChecked) {
                dto.setStop(!isChecked);
                new TaskIntervalEvent(mContext, "task_update_status", dto).execute();
            }
        }
    }
}
