package com.alibaba.sdk.android.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pushes reach the app's receiver callbacks by action (H3, H4). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageReceiverTest {

    @Test
    public void intentsReachTheirCallbacks() {
        List<String> calls = new ArrayList<>();
        MessageReceiver receiver = new MessageReceiver() {
            @Override
            protected void onMessage(Context context, CPushMessage message) {
                calls.add("message " + message.getMessageId() + " " + message.getContent());
            }

            @Override
            protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
                calls.add("notification " + title + " " + extraMap.get("messageType"));
            }

            @Override
            protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
                calls.add("opened " + extraMap);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        receiver.onReceive(context, new Intent(MessageReceiver.ACTION_MESSAGE)
                .putExtra(MessageReceiver.EXTRA_MESSAGE_ID, "m1")
                .putExtra(MessageReceiver.EXTRA_CONTENT, "{\"businessType\":1}"));
        receiver.onReceive(context, new Intent(MessageReceiver.ACTION_NOTIFICATION)
                .putExtra(MessageReceiver.EXTRA_TITLE, "t")
                .putExtra(MessageReceiver.EXTRA_MAP, "{\"messageType\":\"1\"}"));
        receiver.onReceive(context, new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED)
                .putExtra(MessageReceiver.EXTRA_MAP, "{\"messageType\":\"1\"}"));

        assertEquals(List.of("message m1 {\"businessType\":1}", "notification t 1", "opened {\"messageType\":\"1\"}"), calls);
    }
}
