/*
 * Supplies one shared commons-logging Log named after the communication package, created once at
 * class load.
 */
package com.brasavo.framework.communication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通信模块日志
 */
public class CommunicationLog {

	private static final Log log = LogFactory.getLog("com.brasavo.framework.communication");

	public static Log getLog() {
		return log;
	}

}
