/*
 * Holds one process-wide FrameworkContext in a static field. getFrameworkContext returns null
 * until setFrameworkContext is called, and each later set replaces the previous value.
 */
package com.brasavo.framework;

/**
 * 应用框架上下文帮助类
 *
 */
public class FrameworkContextUtil {

	private static FrameworkContext context;
	
	/**
	 * 获取应用的上下文
	 */
	public static FrameworkContext getFrameworkContext(){
		return context;
	}
	
	
	/**
	 * 设置应用的上下文
	 */
	public static void setFrameworkContext(FrameworkContext frameworkContext){
		context=frameworkContext;
	}
	

}
