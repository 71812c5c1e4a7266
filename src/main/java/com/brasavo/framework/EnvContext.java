/*
 * Declares the shared runtime environment passed around the framework. It offers service lookup by
 * name or class, a clock in epoch milliseconds, and one-shot and periodic scheduling of JobTask
 * instances that return ScheduledFuture handles. It also provides a worker thread pool, a shared
 * timeout object pool, a factory for OperationFutureHandler instances and the KeyManager.
 */
package com.brasavo.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 上下文环境
 * <p/>
 * 用于管理部分运行过程中共享的的对象、资源、状态等信息
 *
 */
public interface EnvContext {

    /**
     * 获取服务
     */
    public <T> T getService(String serviceName);

    /**
     * 获取服务
     */
    public <T> T getService(Class<T> serviceClass);

    /**
     * 当前时间<br/>
     * （1970-1-1到现在的毫秒数）
     */
    public long currentTimeMillis();
    
    
    /**
     * 延迟任务
     */
    public ScheduledFuture<?> delay(JobTask task, long delay, TimeUnit unit);

    /**
     * 指定规则任务
     */
    public ScheduledFuture<?> schedule(final JobTask rule, final long period, final long delay, TimeUnit unit);

    /**
     * 工作线程池
     */
    public ExecutorService getWorkThreadPool();

    /**
     * 一个通用的操作超时的对象池
     */
    public TimeoutObjectPool getTimeoutObjectPool();

    /**
     * 创建操作未来对象
     *
     * @param <R> 操作返回类型
     */
    public <R> OperationFutureHandler<R> createOperationFuture();

    public KeyManager getKeyManager();

}
