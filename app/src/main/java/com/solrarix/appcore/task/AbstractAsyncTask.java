/*
 * Thread-based background task that runs on a pooled executor instead of being started directly.
 * Subclasses implement doInBackground; execute stores the params and hands the task to
 * ThreadPoolManager under poolType. When run finishes, the result goes either through a Handler to
 * onPostExecute, or straight to the Callback on the worker thread, depending on
 * setCallbackHandler. setCallbackHandler must therefore be called before execute.
 */
package com.solrarix.appcore.task;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AbstractAsyncTask extends Thread {

    protected Callback callback;
    protected MyHandler handler;
    Void[] mParams;
    /**
     * Pool selector passed to ThreadPoolManager; it is 2 unless setPoolType changes it before
     * execute.
     */
    protected int poolType = 2;


    /**
     * The Handler is created with the calling thread's Looper, so call this on a thread that has
     * one (for example the main thread) if useHandler is true.
     */
    public AbstractAsyncTask setCallbackHandler(boolean useHandler, Callback callback) {
        if (useHandler)
            handler = new MyHandler(this);
        this.callback = callback;
        return this;
    }

    public AbstractAsyncTask setPoolType(int poolType) {
        this.poolType = poolType;
        return this;
    }

    @Override
    public void run() {
        // A null result becomes message 0, so the handler path reports false, while the direct
        // callback path passes null on unchanged.
        Boolean result = doInBackground(mParams);
        if (handler != null)
            handler.sendEmptyMessage((result != null && result) ? 1 : 0);
        else if (callback != null)
            callback.onFinish(result);
    }

    public void execute(Void[] params) {
        mParams = params;
        ThreadPoolManager.getInstance().putExecutableTasks(this,poolType);
    }


    public void execute() {
        mParams = null;
        ThreadPoolManager.getInstance().putExecutableTasks(this,poolType);
    }

    protected abstract Boolean doInBackground(Void... voids);

    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onFinish(result);
    }

    protected void onCancelled() {
        if (callback != null)
            callback.onCancel();
    }


    public static class MyHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a finished task alive; if the task was
         * collected, the message is dropped.
         */
        WeakReference<AbstractAsyncTask> taskWeakReference;

        MyHandler(AbstractAsyncTask task) {
            taskWeakReference = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            if (taskWeakReference.get() != null) {
                AbstractAsyncTask task = taskWeakReference.get();
                task.onPostExecute(msg.what == 1);
            }
        }
    }

    public interface Callback{
        void onFinish(Boolean state);
        void onCancel();
    }
}
