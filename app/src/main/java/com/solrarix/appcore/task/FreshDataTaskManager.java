/*
 * Coordinates a full data refresh for the logged-in user. It checks the stored token and user,
 * refreshes the token if needed and syncs gateway data. For each sn code whose server update time
 * is newer than the stored one, it queries areas, labels and smart items, plus controls, scenes
 * and device lists. requestCount tracks outstanding queries and successCountMap counts successes
 * per sn code; an sn code that reaches totalCount successes has its server update time saved under
 * "update_time". When the last query returns, the saved times are checked, an extra data refresh
 * runs unless every sn code changed, and the callback and a broadcast report the end.
 */
package com.solrarix.appcore.task;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreshDataTaskManager {

    // 多个sn码，每个sn码成功的计数
    Map<String,Integer> successCountMap = new HashMap<>();

    /**
     * Successes an sn code needs before its update time is saved; set to 6 for a batch, one per
     * query kind.
     */
    int totalCount;

    /**
     * Queries started but not yet reported; each getX method increments it once per task, and
     * subRequestCount decrements it.
     */
    int requestCount;

    /**
     * True from the start of a refresh until its callback is reported.
     */
    private boolean refreshing;

    /**
     * Sn codes selected by the last isDataUpdate call; the query methods and the final check in
     * subRequestCount iterate this list.
     */
    List<String> snCodeList;

    /**
     * True when every sn code in the server map was found changed, which makes finishCallback skip
     * the extra TaskRefreshData run.
     */
    boolean queryAllSnCode;

    Context mContext;

    Intent intent;

    private final static String TAG = FreshDataTaskManager.class.getSimpleName();

    public FreshDataTaskManager(Context context) {
        mContext = context;
    }

    public FreshDataTaskManager(Context context, Intent intent) {
        mContext = context;
        this.intent = intent;
    }

    /**
     * Recomputes snCodeList as a side effect, so calling it also changes which sn codes a
     * following batch queries.
     */
    public boolean isDataUpdate(){
        snCodeList = getChangedSnCode();
        return !snCodeList.isEmpty();
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Reports false at once without starting work when no user is logged in or a refresh is
     * already running.
     */
    public void refreshData(RefreshAllCallback callback) {
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            LogUtil.d(TAG, "未登录，放弃刷新数据");
            if (callback != null)
                callback.onFinish(false);
            return;
        }
        // requestCount covers a query batch in flight; refreshing covers the token, gateway and
        // smart steps before and after it.
        if (requestCount > 0 || refreshing) {
            LogUtil.d(TAG, "还在请求中 直接返回");
            if (callback != null)
                callback.onFinish(false);
            return;
        }
        // wrapCallback sets refreshing now; the returned callback clears it when the refresh
        // reports, so the paths below report through done.
        final RefreshAllCallback done = wrapCallback(callback);
        long nowTime = System.currentTimeMillis() / 1000;
        // Times are in seconds. Example: expiresIn 7200 and maturityTime now+3000 gives 3000 <
        // 3600, so the token is refreshed first.
        if (userToken.getMaturityTime() - nowTime < userToken.getExpiresIn() * 0.5f) {
            // 当token进入失效时间的后半程时 刷新token
            TaskRefreshToken taskRefreshToken = new TaskRefreshToken(userToken.getAuthType());
            LogUtil.d(TAG, "开始刷新token");
            taskRefreshToken.setCallback(new TaskRefreshToken.Callback() {
                @Override
                public void onFinish(boolean state) {
                    LogUtil.d(TAG, "刷新token" + (state ? "成功" : "失败"));
                    if (state) {
                        prepareGetData(done);
                    } else {
                        done.onFinish(false);
                    }
                }

                @Override
                public void onCancel() {
                    LogUtil.d(TAG, "放弃请求");
                    done.onFinish(false);
                }
            });
            taskRefreshToken.execute(new Void[0]);
        } else {
            prepareGetData(done);
        }
    }

    /**
     * The returned callback clears refreshing before forwarding, so a new refresh can start from
     * inside the caller's onFinish.
     */
    private RefreshAllCallback wrapCallback(final RefreshAllCallback callback) {
        refreshing = true;
        return new RefreshAllCallback() {
            @Override
            public void onFinish(boolean isSuccess) {
                refreshing = false;
                if (callback != null)
                    callback.onFinish(isSuccess);
            }
        };
    }

    private void prepareGetData(RefreshAllCallback callback) {
        UserToken userToken = SqliteHelper.getInstance().getUserToken();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        if (userToken == null || userInfo == null) {
            // 未登录
            if (callback != null)
                callback.onFinish(false);
            return;
        }
        // 先同步网关数据
        TaskGatewaySync taskRame = new TaskGatewaySync(mContext, new TaskGatewaySync.Callback() {
            @Override
            public void onFinish(boolean state) {
                if (state) {
                    getData(callback);
                } else {
                    if (callback != null)
                        callback.onFinish(false);
                }
            }
        });
        // The data queries in getData start only after the gateway sync reports success; on
        // failure the refresh ends with false.
        taskRame.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
    }

    /**
     * Stores the wrapped callback in a field, because finishCallback and subRequestCount report
     * through it once the asynchronous queries end.
     */
    private void getData(RefreshAllCallback callback){
        this.callback = callback;
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        IotHomeDTO iotHomeDTO = null;
        if (userInfo != null) {
            iotHomeDTO = userInfo.home();
        }
        if (iotHomeDTO != null) {
            iotHomeDTO.getUserType();
        }

        // With n changed sn codes this starts 3 shared queries plus 3 per sn code, so 2 sn codes
        // give 9 requests.
        if (isDataUpdate()) {
            successCountMap.clear();
            // Matches the six query kinds: each successful one adds one to an sn code's count.
            totalCount = 6;
            getAreas();
            getLabels();
            getControls();
            getScenes();
            getDeviceList();
            if (totalCount == 6)
                getSmarts();
        } else {
            // With nothing changed only smart items are queried, and its result goes straight to
            // finishCallback.
            TaskSmart taskSmart = new TaskSmart(new QueryCallback() {
                @Override
                public void onFinish(boolean state, String snCode) {
                    finishCallback(state);
                }
            });
            taskSmart.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        }

    }

    RefreshAllCallback callback;
    /**
     * Unless every sn code was queried, also runs TaskRefreshData and reports success only if both
     * it and state succeeded. The refresh broadcast is sent right after the tasks start, not after
     * they report.
     */
    private void finishCallback(boolean state){
        if (!queryAllSnCode) {
            TaskRefreshData taskRefreshData = new TaskRefreshData(new TaskRefreshData.Callback() {
                @Override
                public void onFinish(boolean state1) {
                    if (callback != null)
                        callback.onFinish(state1 && state);
                }

                @Override
                public void onCancel() {
                    if (callback != null)
                        callback.onFinish(false);
                }
            });
            taskRefreshData.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        } else {
            if (callback != null)
                callback.onFinish(state);
        }
        Intent dataAllRefreshIntent = new Intent("android.data.all.refresh.action");
        mContext.sendBroadcast(dataAllRefreshIntent);
    }

    /**
     * Missing entries count as zero.
     */
    private Integer getSuccessCount(String snCode) {
        Integer i = successCountMap.get(snCode);
        return (i != null ? i : 0);
    }

    /**
     * Adds one success for snCode; on reaching totalCount, copies the server's updateTime for it
     * into the dict. Errors reading that entry are printed and leave the dict unchanged.
     */
    private void addSuccessCount(String snCode) {

        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        // Without a user or sn map the success is not counted, so that sn code cannot reach
        // totalCount.
        if (userInfo == null) {
            // subRequestCount reports the failure once when the last query completes.
            return;
        }
        JSONObject root = userInfo.snCodeMap();
        if (root == null) {
            return;
        }
        successCountMap.put(snCode, getSuccessCount(snCode) + 1);
        // Equality, not "at least", so the time is written once, when the sixth success arrives.
        if (getSuccessCount(snCode) == totalCount) {
            try {
                JSONObject jsonObject = root.getJSONObject(snCode);
                SqliteHelper.getInstance().setDict("update_time", snCode,
                        jsonObject.getString("updateTime"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when each query reports; only the call that brings requestCount to zero finishes the
     * batch.
     */
    private void subRequestCount() {
        --requestCount;
        if (requestCount == 0) {
            boolean successAll = true;
            UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
            if (userInfo == null) {
                if (callback != null)
                    callback.onFinish(false);
                return;
            }
            JSONObject root = userInfo.snCodeMap();
            String updateTime;
            // The batch counts as fully successful only if each changed sn code now has a stored
            // time equal to the server's, which happens only when all six of its queries
            // succeeded.
            for (String snCode : snCodeList) {
                updateTime = SqliteHelper.getInstance().getDict("update_time", snCode);
                if (!StringUtil.isEqual(updateTime, root.getJSONObject(snCode).getString("updateTime"))) {
                    successAll = false;
                    break;
                }
            }
            finishCallback(successAll);
        }
    }

    /**
     * 获取数据有更新的sn码
     */
    private List<String> getChangedSnCode() {
        List<String> snCodes = new ArrayList<>();
        UserInfo userInfo = SqliteHelper.getInstance().getUserInfo();
        JSONObject root = userInfo == null ? null : userInfo.snCodeMap();
        if (root == null) {
            return snCodes;
        }
        boolean change;
        String updateTime;
        // An sn code counts as changed if no time is stored for it, or if the server time is
        // larger than the stored one as numbers.
        for (String snCode : root.keySet()) {
            change = false;
            updateTime = SqliteHelper.getInstance().getDict("update_time", snCode);
            if (StringUtil.isEmpty(updateTime)) {
                change = true;
            } else {
                try {
                    // If either value fails to parse, the exception is printed and the sn code is
                    // treated as unchanged.
                    change = (root.getJSONObject(snCode).getLongValue("updateTime") > Long.parseLong(updateTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (change) {
                snCodes.add(snCode);
            }
        }
        // Example: 3 sn codes on the server with 1 changed gives false, so finishCallback later
        // adds a TaskRefreshData run.
        queryAllSnCode = root.size() == snCodes.size();
        return snCodes;
    }

    /**
     * Labels are shared data, so one success counts toward every sn code in snCodeList.
     */
    private void getLabels() {
        TaskLabel taskLabel = new TaskLabel(new QueryCallback() {
            @Override
            public void onFinish(boolean state, String nothing) {
                if (state) {
                    for (String snCode : snCodeList) {
                        addSuccessCount(snCode);
                    }
                }
                subRequestCount();
            }
        });
        taskLabel.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        // Counted after the task is handed to the executor; the count must include every task
        // before the last one reports.
        ++requestCount;
    }

    private void getAreas() {
        TaskArea taskArea = new TaskArea(mContext, new QueryCallback() {
            @Override
            public void onFinish(boolean state, String nothing) {
                if (state) {
                    for (String snCode : snCodeList) {
                        addSuccessCount(snCode);
                    }
                }
                subRequestCount();
            }
        });
        taskArea.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        ++requestCount;
    }

    private void getSmarts() {
        TaskSmart taskSmart = new TaskSmart(new QueryCallback() {
            @Override
            public void onFinish(boolean state, String nothing) {
                if (state) {
                    for (String snCode : snCodeList) {
                        addSuccessCount(snCode);
                    }
                }
                subRequestCount();
            }
        });
        taskSmart.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        ++requestCount;
    }

    private void getControls() {
        // One callback is shared by all per-sn-code tasks; each task reports its own sn code, and
        // only that sn code's count goes up.
        QueryCallback callback = new QueryCallback() {
            @Override
            public void onFinish(boolean state, String snCode) {
                if (state)
                    addSuccessCount(snCode);
                subRequestCount();
            }
        };
        for (String snCode : snCodeList) {
            TaskControl taskControl = new TaskControl(mContext, snCode, callback);
            taskControl.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
            ++requestCount;
        }
    }

    private void getScenes() {
        QueryCallback callback = new QueryCallback() {
            @Override
            public void onFinish(boolean state, String snCode) {
                if (state)
                    addSuccessCount(snCode);
                subRequestCount();
            }
        };
        for (String snCode : snCodeList) {
            TaskScene taskControl = new TaskScene(snCode, callback);
            taskControl.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
            ++requestCount;
        }
    }

    private void getDeviceList() {
        QueryCallback callback = new QueryCallback() {
            @Override
            public void onFinish(boolean state, String snCode) {
                if (state)
                    addSuccessCount(snCode);
                subRequestCount();
            }
        };
        for (String snCode : snCodeList) {
            TaskDeviceList taskControl = new TaskDeviceList(mContext, snCode, callback);
            taskControl.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
            ++requestCount;
        }
    }

    /**
     * 刷新所有的回调
     */
    public interface RefreshAllCallback {

        void onFinish(boolean isSuccess);
    }

    /**
     * Result of one query task; shared queries pass null for the sn code.
     */
    public interface QueryCallback {
        /**
         * 查询后的回调
         *
         * @param success true，成功；false，失败
         * @param snCode  产生changed数据的sn码
         */
        public void onFinish(boolean success, String snCode);
    }
}
