/*
 * Handles push callbacks. Incoming notifications and messages are parsed into MessageInfo, stored
 * in the local database and announced by broadcast. They are then checked for business types that
 * trigger logout, a user info reload, gateway status updates or a phone update broadcast. Taps on
 * notifications mark the message read and open either the device detail screen or the message
 * list. Read ids gather in a static list and are handed to one TaskMessageInfo task, either at
 * once or after a five second quiet period driven by a shared Timer, with the synchronized static
 * methods guarding both.
 */
package com.solrarix.iot.homepro.receiver;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.TaskMessageInfo;
import com.solrarix.appcore.task.TaskUserInfo;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.MessageListActivity;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.init.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyMessageReceiver extends MessageReceiver {
    public static final String REC_TAG = "MyMessageReceiver";
    /**
     * Ids waiting to be reported as read. readMessage fills it and sendReadIds empties it, both
     * under the class lock.
     */
    private static final List<String> readIds = new ArrayList<>();
    /**
     * Pending delayed flush. At most one exists, because readMessage cancels the previous one
     * before scheduling.
     */
    private static Timer timer;


    /**
     * 推送通知的回调方法
     *
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        LogUtil.e(REC_TAG, "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
        try {
            // The extras arrive as a map, so they are turned into JSON and parsed into
            // MessageInfo, and the title and summary come from the notification itself. Any
            // failure is only printed.
            String strJson = JSONObject.toJSONString(extraMap);
            MessageInfo info = JSONObject.parseObject(strJson, MessageInfo.class);
            info.setTitle(title);
            info.setBody(summary);
            dealWith(context, info, true);
            LogUtil.w(REC_TAG, info.toString());
        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * 应用处于前台时通知到达回调。
     *
     * @param title 通知标题
     * @param summary 通知内容
     * @param extraMap 额外参数
     * @param openType 通知打开动作类型
     * @param openActivity 通知打开动作Activity
     * @param openUrl 通知打开动作URL
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        LogUtil.e(REC_TAG, "onNotificationReceivedInApp, title: " + title + ", summary: "
            + summary + ", extraMap:" + extraMap + ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);
    }

    /**
     * 推送消息的回调方法
     *
     * @param message
     */
    @Override
    public void onMessage(Context context, CPushMessage message) {
        LogUtil.e(REC_TAG, "onMessage, messageId: " + message.getMessageId() + ", title: " + message.getTitle() +
            ", content:" + message.getContent());
        try {
            // Here the whole content is parsed as MessageInfo JSON, and the title and body are not
            // overwritten from the push.
            MessageInfo info = JSONObject.parseObject(message.getContent(), MessageInfo.class);
            dealWith(context, info, true);
            LogUtil.w(REC_TAG, info.toString());
        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * 从通知栏打开通知的扩展处理
     *
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        LogUtil.e(REC_TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
        try {
            MessageInfo info = JSONObject.parseObject(extraMap, MessageInfo.class);
            info.setTitle(title);
            info.setBody(summary);
            // Passing false reports the id at once instead of after the delay.
            readMessage(context,info,false);
            Intent intent = null;
            // Only type 1 messages whose target is not a scene can open the device detail screen.
            // Everything else falls through to the message list.
            if (info.getMessageType()==1 && !"scene".equals(info.getDeviceTarget())){
                intent = new Intent(context, DeviceDetailActivity.class);
                if ("control".equals(info.getDeviceTarget())){
                    // controlId is attached only if the control is found locally. Otherwise the
                    // message list opens instead.
                    if (DeviceImpl.getControlDeviceQuickly(info.getDeviceTargetValue()+"|"+info.getSnCode())!=null) {
                        intent.putExtra("controlId",info.getDeviceTargetValue()+"|"+info.getSnCode());
                    } else {
                        intent = null;
                    }
                }else {
                    // Local keys join the target value and the serial code, so target value 12 and
                    // serial code AB give 12|AB.
                    String deviceId = info.getDeviceTargetValue()+"|"+info.getSnCode();
                    if (DeviceImpl.getDeviceQuickly(deviceId) != null) {
                        intent.putExtra("deviceId",deviceId);
                    } else {
                        intent = null;
                    }
                }
            }
            // Reached for non-device messages and for devices not found locally, so a tap opens a
            // screen in either case.
            if (intent==null) {
                intent = new Intent(context, MessageListActivity.class);
                intent.putExtra("param", info);
            }
            // Starting an activity from a non-Activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * 无动作通知点击回调
     *
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        LogUtil.e(REC_TAG, "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
        try {
            MessageInfo info = JSONObject.parseObject(extraMap, MessageInfo.class);
            info.setTitle(title);
            info.setBody(summary);
            readMessage(context,info,false);
            // Same routing rule as onNotificationOpened, but without the local lookup or the
            // message list fallback. Other messages are only marked read, and a device message
            // without a serial code opens nothing.
            if (info.getMessageType()==1 && !"scene".equals(info.getDeviceTarget())) {
                if (StringUtil.isEmpty(info.getSnCode())){
                    return; //不跳转
                }
                Intent intent = new Intent(context, DeviceDetailActivity.class);
                if ("control".equals(info.getDeviceTarget())){
                    intent.putExtra("controlId",info.getDeviceTargetValue()+"|"+info.getSnCode());
                }else {
                    intent.putExtra("deviceId",info.getDeviceTargetValue()+"|"+info.getSnCode());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * 通知删除回调
     *
     * @param messageId
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        LogUtil.e(REC_TAG, "onNotificationRemoved");
    }



    /**
     * With isPush false, the pending timer is dropped and all queued ids, including this one, are
     * sent now. With isPush true, a new five second timer replaces any old one, so ids from a
     * burst of calls go out together once five seconds pass without another call.
     */
    public static synchronized void readMessage(Context context,MessageInfo info, boolean isPush) {
        readIds.add(info.getId());
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!isPush) {
            sendReadIds(context);
        } else {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    sendReadIds(context);
                }
            };
            // The timer thread calls sendReadIds, which takes the same class lock before touching
            // readIds.
            timer.schedule(task, 5 * 1000);
        }
    }

    private static synchronized void sendReadIds(Context context) {
        if (!readIds.isEmpty()) {
            JSONObject param = new JSONObject();
            // The list is copied before clear, so the task keeps its own snapshot of the ids.
            param.put("ids", new ArrayList<>(readIds));
            TaskMessageInfo task = new TaskMessageInfo(context, "task_read", param);
            task.execute();
            readIds.clear();
        }
    }

    /**
     * 处理推送过来的数据
     *
     * @param context
     * @param info
     * @param isPush
     */
    public static void dealWith(Context context, MessageInfo info, boolean isPush) {
        // The store method takes a list, so the single message is wrapped, and receivers of the
        // arrive broadcast are told only after the save.
        List<MessageInfo> infoList = new ArrayList<>();
        infoList.add(info);
        BaseApplication.sqHelper.saveMessageInfo(infoList);
        Intent intent = new Intent("android.msgArrive.action");
        context.sendBroadcast(intent);
        dealSpecialMessageInfo(context, info, isPush);
    }


    /**
     * Messages already marked read are skipped entirely, including the read report at the end.
     * Type 1 logs out with the body text, and types 2 to 4 start a user info task with a Chinese
     * reason text. Types 6 and 7 update a known gateway's status, and type 5 forwards the message
     * as JSON by broadcast. Other types only get the read report.
     */
    public static void dealSpecialMessageInfo(Context context, MessageInfo info,boolean isPush) {
        if (info.isAlreadyRead()) {
            return;
        }
        if (info.getBusinessType() == 1) {
            SqliteHelper.getInstance().sendLogout(info.getBody());
        } else if (info.getBusinessType() == 2 || info.getBusinessType() == 3 || info.getBusinessType() == 4) {
            String alias = "";
            if (info.getBusinessType()==2){
                alias = "组织被解散";
            }else if(info.getBusinessType()==3){
                alias = "账号被组织删除";
            }else {
                alias = "账号被组织停用";
            }
            TaskUserInfo userInfoTask = new TaskUserInfo(BaseApplication.getContext(), alias, info.getBusinessType());
            userInfoTask.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }  else if (info.getBusinessType() == 7 || info.getBusinessType() == 6){
            String snCode = info.getSnCode();
            if (!StringUtil.isEmpty(snCode)){
                UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                // Only gateways listed for the current user are updated, and only for pushed
                // messages. Type 7 sets the status true and type 6 sets it false, then the refresh
                // broadcast asks screens to reload.
                if (userInfo!=null && userInfo.snCodeMap().containsKey(snCode)) {
                    if (isPush) {
                        boolean status = info.getBusinessType()==7;
                        userInfo.resetGatewayStatus(snCode,status);
                        LogUtil.d(REC_TAG, "通知数据刷新，status="+status);
                        Intent intent = new Intent("android.data.refresh.action");
                        intent.putExtra("message", "update");
                        context.sendBroadcast(intent);
                    }
                }
            }
        }else if (info.getBusinessType()==5){
            Intent intent = new Intent("android.updatePhone.action");
            intent.putExtra("messageInfo",JSONObject.toJSONString(info));
            context.sendBroadcast(intent);
        }
        // The flag is inverted. The push callbacks here pass true through dealWith, so these
        // messages are reported read immediately rather than batched.
        readMessage(context,info,!isPush);
    }

}
