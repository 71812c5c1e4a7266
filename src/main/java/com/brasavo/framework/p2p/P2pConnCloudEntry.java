/*
 * Holds the settings for reaching the cloud over UDP: host, port, action name and op. Defaults
 * apply unless the four-argument constructor or a setter replaces them.
 */
package com.brasavo.framework.p2p;

public class P2pConnCloudEntry {
	private String cloudAddress;
	/**
	 * Default port, used unless the four-argument constructor or setCloudUdpPort sets another.
	 */
	private int cloudUdpPort = 5276;
	private String actionName = "/CloudWebClient_P2PUdpConnectAction";
	private String op = "connectHost";
	
	public P2pConnCloudEntry()
	{
	}
	
	public P2pConnCloudEntry(String cloudAddress)
	{
		// Goes through the setter so any port suffix is stripped here too.
		setCloudAddress(cloudAddress);
	}
	
	public P2pConnCloudEntry(String cloudAddress,int cloudUdpPort,String actionName,String op)
	{
		setCloudAddress(cloudAddress);
		this.cloudUdpPort = cloudUdpPort;
		this.actionName = actionName;
		this.op = op;
	}

	public String getCloudAddress() {
		return cloudAddress;
	}

	/**
	 * 设置云端地址，若带有端口则去掉端口部分
	 * 
	 * @param cloudAddress
	 */
	public void setCloudAddress(String cloudAddress) {
		// Cuts at the first colon, so "host:1234" is stored as "host", and null or empty input is
		// stored unchanged.
		if(cloudAddress != null && cloudAddress.length() > 0)
		{
			int index = cloudAddress.indexOf(':');
			if(index != -1)
			{
				cloudAddress = cloudAddress.substring(0, index);
			}
		}
		this.cloudAddress = cloudAddress;
	}

	public int getCloudUdpPort() {
		return cloudUdpPort;
	}

	public void setCloudUdpPort(int cloudUdpPort) {
		this.cloudUdpPort = cloudUdpPort;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}
	
}
