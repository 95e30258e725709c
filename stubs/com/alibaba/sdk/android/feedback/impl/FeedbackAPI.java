/*
 * Stand-in for com.alibaba.sdk.android.feedback.impl.FeedbackAPI (the feedback service SDK, only on
 * its vendor's repository). There is no feedback service here: there are never unread replies, and
 * openFeedbackActivity offers the mail apps (a chooser over ACTION_SENDTO mailto:) holding the user's nick,
 * contact and the app's extra info, once init has given it the application.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

public class FeedbackAPI {
    private static Application application;
    private static String userNick;
    private static String contactInfo;
    private static JSONObject appExtInfo;

    private FeedbackAPI() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setUserNick(String nick) {
        userNick = nick;
    }

    public static void setDefaultUserContactInfo(String contact) {
        contactInfo = contact;
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        callback.onSuccess(0);
    }

    public static void openFeedbackActivity() {
        if (application == null) {
            return;
        }
        StringBuilder body = new StringBuilder("\n\n");
        if (userNick != null) {
            body.append("nick: ").append(userNick).append('\n');
        }
        if (contactInfo != null) {
            body.append("contact: ").append(contactInfo).append('\n');
        }
        if (appExtInfo != null) {
            body.append(appExtInfo).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        application.startActivity(Intent.createChooser(intent, "Feedback").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
