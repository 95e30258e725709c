package com.solrarix.appcore.task;

import com.solrarix.appcore.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 线程池管理
 */
public class ThreadPoolUtil {
    /**
     * Set only for THREAD_POOL_SCHEDULED and null for every other type.
     * getScheduledExecutorService and the schedule methods depend on it.
     */
    private ScheduledExecutorService scheduleExec;
    private ExecutorService exec;

    public static final int THREAD_POOL_SCHEDULED = 0;
    public static final int THREAD_POOL_NORMAL = 1;
    public static final int THREAD_POOL_FULL = 2;

    /**
     * Forces callers to pick a pool type through the public constructors.
     */
    private ThreadPoolUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 构造方法，初始化
     *
     * @param type      线程池类型
     * @param corePoolSize 核心线程数
     */
    public ThreadPoolUtil(int type, int corePoolSize) {
        // An empty name gives thread names with no prefix, such as "normal-pool-…".
        initThreadPool(type, corePoolSize, "");
    }

    /**
     * 构造方法，初始化
     *
     * @param type      线程池类型
     * @param corePoolSize 核心线程数
     * @param threadName 线程名
     */
    public ThreadPoolUtil(int type, int corePoolSize, String threadName) {
        initThreadPool(type, corePoolSize, threadName);
    }

    private void initThreadPool(int type, int corePoolSize, String threadName) {
        // A name of "io" becomes the prefix "io-", giving names such as "io-normal-pool-…". Null
        // or empty gives no prefix.
        if (StringUtil.isEmpty(threadName)) threadName = "";
        else threadName += "-";
        ThreadFactory threadFactory;
        switch (type) {
            case THREAD_POOL_SCHEDULED:
                // 定时任务
                threadFactory = new BasicThreadFactory.DefaultThreadBuilder()
                        .namingPattern(threadName + "schedule-pool-%d")
                        .daemon(true)
                        .build();
                // Assigned to both fields so that execute, submit and shutDown also work on a
                // scheduled pool.
                exec = scheduleExec = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
                break;
            case THREAD_POOL_FULL:
                // 线程池根据Io任务量自适应
                exec = Executors.newCachedThreadPool();
                break;
            case THREAD_POOL_NORMAL:
            default:
                threadFactory = new BasicThreadFactory.DefaultThreadBuilder()
                        .namingPattern(threadName + "normal-pool-%d")
                        .build();
                // The first corePoolSize tasks get their own threads. Further tasks queue, up to
                // 1024. Only when the queue is full do extra threads start, up to 200. With 200
                // running and 1024 queued, AbortPolicy throws RejectedExecutionException. A
                // corePoolSize below 0 or above 200 throws IllegalArgumentException here.
                exec = new ThreadPoolExecutor(
                        corePoolSize, // core pool size
                        200, // max pool size
                        0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(1024),
                        threadFactory,
                        new ThreadPoolExecutor.AbortPolicy());
                break;
        }
    }

    /**
     * 返回线程池管理类
     *
     * @return {@link ExecutorService}
     */
    public ExecutorService getExecutorService() {
        return exec;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduleExec;
    }

    /**
     * 向线程池添加一个线程
     */
    public void execute(Runnable runnable) {
        exec.execute(runnable);
    }

    /**
     * Stops at the first rejected task. Tasks before it stay submitted.
     */
    public void execute(List<Runnable> runnables) {
        for (Runnable runnable : runnables)
            exec.execute(runnable);
    }

    /**
     * 关闭并在之前提交的任务将被执行但不接受新任务
     */
    public void shutDown() {
        // On the static pools in ThreadPoolManager, this makes every later task for that pool fail
        // for all callers.
        exec.shutdown();
    }

    /**
     * 试图停止所有执行的任务和队列的等待任务暂停，
     * 停止任何主动执行的任务会通过中断做最大的努力
     * 返回汇报列表
     */
    public List<Runnable> shutDownNow() {
        // Returns the queued tasks that never started.
        return exec.shutdownNow();
    }

    /**
     * 如果线程池不运行，返回true
     */
    public boolean isShutDown() {
        return exec.isShutdown();
    }

    /**
     * 如果线程池所有任务都完成，返回true
     */
    public boolean isTerminated() {
        return exec.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        return exec.awaitTermination(timeout, unit);
    }

    public <T> java.util.concurrent.Future<T> submit(Callable<T> task) {
        return exec.submit(task);
    }

    public <T> java.util.concurrent.Future<T> submit(Runnable task, T result) {
        return exec.submit(task, result);
    }

    public java.util.concurrent.Future<?> submit(Runnable task) {
        return exec.submit(task);
    }

    public <T> List<java.util.concurrent.Future<T>> invokeAll(
            Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return exec.invokeAll(tasks);
    }

    public <T> List<java.util.concurrent.Future<T>> invokeAll(
            Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return exec.invokeAll(tasks, timeout, unit);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        return exec.invokeAny(tasks);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                           long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return exec.invokeAny(tasks, timeout, unit);
    }

    /**
     * 创建并执行在给定延迟后启用的ScheduledFuture。
     *
     * @param command 要执行的任务
     * @param delay   从现在开始延迟执行的时间
     * @param unit    延迟参数的时间单位
     * @return 表示挂起任务完成的ScheduledFuture，其{@code get()}方法在完成后将返回{@code null}
     * @throws RejectedExecutionException 如果无法安排任务执行
     * @throws NullPointerException
     * @see ScheduledExecutorService#schedule
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay,
                                       TimeUnit unit) {
        // Requires a pool built as THREAD_POOL_SCHEDULED.
        return scheduleExec.schedule(command, delay, unit);
    }

    /**
     * 创建并执行在给定延迟后启用的ScheduledFuture。
     *
     * @param callable 要执行的函数
     * @param delay    延迟后执行所需的时间
     * @param unit     延迟参数的时间单位
     * @param <V>      可调用结果的类型
     * @return 可用于提取结果或取消的ScheduledFuture。
     * @throws RejectedExecutionException 如果无法安排任务执行
     * @throws NullPointerException       ScheduledService#schedule
     */
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay,
                                           TimeUnit unit) {
        return scheduleExec.schedule(callable, delay, unit);
    }

    /**
     * 创建并执行一个定期操作，在给定初始延迟后首先启用，然后在给定期间启用; 也就是说，执行将在initialDelay之后开始，
     * 然后是initialDelay + period，然后是initialDelay + 2 * period，依此类推。
     *
     * @param command      要执行的任务
     * @param initialDelay 延迟第一次执行
     * @param period       连续执行之间的时间段
     * @param unit         初始延迟和期间参数的时间单位
     * @return 表示挂起任务完成的ScheduledFuture，其{@code get()}方法在取消后将抛出异常
     * @throws RejectedExecutionException 如果无法安排任务执行
     * @throws NullPointerException       if command is null
     * @throws IllegalArgumentException   if period less than or equal to zero
     */
    public ScheduledFuture<?> scheduleWithFixedRate(Runnable command,
                                                    long initialDelay, long period, TimeUnit unit) {
        // Delegates to scheduleAtFixedRate. Runs start on the period even if the previous run was
        // slow, and never overlap.
        return scheduleExec.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    /**
     * 创建并执行一个定期操作，该操作首先在给定的初始延迟之后启用，随后在一次执行终止和下一次执行开始之间给定的延迟;
     * 也就是执行将以initialDelay开始，然后是initialDelay +延迟，然后是initialDelay +2 *延迟。
     * <p>
     * 如果任何任务的执行遇到异常，则后续的执行被禁止。
     * 否则，任务只能通过取消或终止执行人来终止。
     *
     * @param command      要执行的任务
     * @param initialDelay 延迟第一次执行的时间
     * @param delay        一次执行终止和下一次执行开始之间的延迟
     * @param unit         初始延迟和延迟参数的时间单位
     * @return 表示挂起任务完成的ScheduledFuture，其{@code get()}方法在取消后将抛出异常
     * @throws RejectedExecutionException 如果无法安排任务执行
     * @throws NullPointerException       if command is null
     * @throws IllegalArgumentException   if delay less than or equal to zero
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,
                                                     long initialDelay, long delay, TimeUnit unit) {
        // The delay is measured from the end of one run to the start of the next.
        return scheduleExec.scheduleWithFixedDelay(command, initialDelay,
                delay, unit);
    }
}
