package com.brasavo.framework;

/**
 * 应用框架上下文，由应用实现并通过FrameworkContextUtil设置。
 */
public interface FrameworkContext extends EnvContext {

}
