/*
 * Stand-in for com.alibaba.sdk.android.push.AndroidPopupActivity (the push service SDK, only on its
 * vendor's repository): the activity a tapped system notification opens. Once the subclass's
 * onCreate has run, it hands the notification from its intent extras to onSysNoticeOpened:
 * "title", "summary" and "extraMap" (a JSON object of strings, as MessageReceiver's
 * ACTION_NOTIFICATION carries it).
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        onSysNoticeOpened(intent.getStringExtra(MessageReceiver.EXTRA_TITLE),
                intent.getStringExtra(MessageReceiver.EXTRA_SUMMARY),
                MessageReceiver.toMap(intent.getStringExtra(MessageReceiver.EXTRA_MAP)));
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
