/*
 * Describes a remote host connected to the framework: how it is deployed, what kind of device it
 * is, its socket address and transport protocol, and reporting details such as OS and computer
 * name. It also carries a string-keyed attribute map that callers can set, read, remove and
 * enumerate.
 */
package com.brasavo.framework;

import java.net.SocketAddress;
import java.util.Enumeration;

public interface ConnectedNetHost {

	/**
	 * 获取当前主机部署类型
	 */
	public int getHostDeployType();

	/**
	 * 获取当前主机部署的名称
	 */
	public String getHostDeployName();

	public enum HostType {

		/**
		 * 电脑
		 * 
		 */
		COMPUTER,

		/**
		 * 手机
		 */
		HANDSET
	}


	/**
	 * 获取主机类型
	 */
	public HostType getHostType();

	public SocketAddress getRemoteAddress();

	public static enum Protocol {

		TCP,

		UDP,

		HTTP;
	}

	
	public Protocol getProtocol();

	
	public String getDataModel() ;

	public String getOsName();

	public String getComputerName();

	public String getParkingVersion();

	public String getProjectServiceId();

	public void setAttribute(String key, Object value);

	public Object getAttribute(String key);

	public Object removeAttribute(String key);

	public Enumeration<String> getAttributeNames();

}
