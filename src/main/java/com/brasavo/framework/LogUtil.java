/*
 * Hands out one shared commons-logging Log named "com.brasavo.framework", created once when the
 * class loads.
 */
package com.brasavo.framework;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 框架统一的日志入口（commons-logging）。
 */
public class LogUtil {

	private static final Log log = LogFactory.getLog("com.brasavo.framework");

	public static Log getLog() {
		return log;
	}

}
