/*
 * Sends a logout request for the given user token on a worker thread and returns the server's
 * answer as the task result. Because onPostExecute and onCancelled are empty, no caller is told
 * whether the logout succeeded.
 */
package com.solrarix.appcore.task;

import android.os.AsyncTask;

import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.util.HttpUtil;

public class TaskLogout extends AsyncTask<Void,Void, Boolean> {


    private final UserToken userToken;

    public TaskLogout(UserToken userToken){
        this.userToken = userToken;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpUtil httpUtil = HttpUtil.getInstance();
        return httpUtil.logout(userToken);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
