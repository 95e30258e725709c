/*
 * Stand-in for com.alibaba.sdk.android.feedback.util.IUnreadCountCallback (the feedback service
 * SDK, only on its vendor's repository): the answer to an unread-replies query.
 */
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {
    void onSuccess(int count);

    void onError(int code, String message);
}
