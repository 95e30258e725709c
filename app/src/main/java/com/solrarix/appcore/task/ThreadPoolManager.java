/*
 * Holds three process-wide pools, built from ThreadPoolUtil when the class loads: a normal pool
 * with one core thread, a normal pool with thirty, and a cached pool. Each is also exposed as a
 * raw ExecutorService. putExecutableTasks routes a runnable by task type, and exceptions from
 * handing it over, such as rejection, are printed rather than thrown. The pools are static, so
 * they work without getInstance.
 */
package com.solrarix.appcore.task;

import java.util.concurrent.ExecutorService;

/**
 * 线程池管理
 */
public class ThreadPoolManager {
    public static final int SINGLE_TASK = 1, NORMAL_TASK = 2, FULL_TASK = 3;
    private static final String TAG = "ThreadPoolManager";
    /**
     * A normal pool queues up to 1024 tasks before starting threads beyond its core size, up to
     * 200. With one core thread, tasks therefore run one at a time until the queue is full.
     */
    public static ThreadPoolUtil SINGLE_TASK_UTIL = new ThreadPoolUtil(ThreadPoolUtil.THREAD_POOL_NORMAL, 1);
    public static ThreadPoolUtil NORMAL_TASK_UTIL = new ThreadPoolUtil(ThreadPoolUtil.THREAD_POOL_NORMAL, 30);
    public static ThreadPoolUtil FULL_TASK_UTIL = new ThreadPoolUtil(ThreadPoolUtil.THREAD_POOL_FULL, -1);
    public static ExecutorService SINGLE_TASK_EXECUTOR = SINGLE_TASK_UTIL.getExecutorService();
    public static ExecutorService NORMAL_TASK_EXECUTOR = NORMAL_TASK_UTIL.getExecutorService();
    public static ExecutorService FULL_TASK_EXECUTOR = FULL_TASK_UTIL.getExecutorService();

    private static ThreadPoolManager instance = null;

    public static ThreadPoolManager getInstance() {
        // 单例
        synchronized (ThreadPoolManager.class) {
            if (instance == null) {
                synchronized (ThreadPoolManager.class) {
                    if (instance == instance) {
                        instance = new ThreadPoolManager();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * 普通任务
     */
    public void putExecutableTasks(Runnable runnable) {
        try {
            // submit keeps any exception thrown by the runnable inside the discarded Future, so
            // only failures to hand the task over reach the catch below.
            NORMAL_TASK_UTIL.submit(runnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putExecutableTasks(Runnable runnable, int taskTyp) {
        try {
            // Unknown type values fall through to the thirty-thread normal pool, the same one
            // NORMAL_TASK uses.
            switch (taskTyp) {
                case SINGLE_TASK:
                    SINGLE_TASK_UTIL.execute(runnable);
                    break;
                case FULL_TASK:
                    FULL_TASK_UTIL.execute(runnable);
                    break;
                case NORMAL_TASK:
                default:
                    NORMAL_TASK_UTIL.execute(runnable);
                    break;


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
