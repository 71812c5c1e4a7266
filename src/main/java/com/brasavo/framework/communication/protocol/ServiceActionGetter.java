package com.brasavo.framework.communication.protocol;

/**
 * 获取服务方法处理类
 * 
 *
 */
public interface ServiceActionGetter {
    /**
     * 根据action名取得执行器
     *
     * @param actionName
     * @return
     */
    ServiceAction getAction(String actionName);
}
