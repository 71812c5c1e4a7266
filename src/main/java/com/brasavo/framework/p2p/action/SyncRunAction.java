package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ServiceAction;

/**
 * 标记接口：该动作在接收线程中同步执行，不提交到工作线程池。
 */
public interface SyncRunAction extends ServiceAction {

}
