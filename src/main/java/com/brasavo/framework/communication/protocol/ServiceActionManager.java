package com.brasavo.framework.communication.protocol;

import java.util.Enumeration;

/**
 * 服务方法管理器接口
 * 
 * 
 */
public interface ServiceActionManager extends ServiceActionGetter {

    /**
     * 注册action
     * 
     * @param action
     */
    void register(ServiceAction action);

    /**
     * 注销action
     * 
     * @param clazz
     */
    void unRegister(Class<?> clazz);

    /**
     * 注册action，actionName需要跟 ServiceAction.getActionName() 返回值一致。
     * 
     * @param actionName
     * @param action
     */
    void register(String actionName, ServiceAction action);

    /**
     * 注销action，actionName需要和 ServiceAction.getActionName() 方法返回值一致。
     * 
     * @param actionName
     */
    void unRegister(String actionName);

    /**
     * 获取已经注册请求响应的action名称
     *
     * @return
     */
    Enumeration<String> getActionNames();
}
