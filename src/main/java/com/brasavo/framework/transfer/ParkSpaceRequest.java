/*
 * A plain bean holding a park id and total and idle counts, all as strings, with only getters and
 * setters.
 */
package com.brasavo.framework.transfer;

public class ParkSpaceRequest {
    private String totalCount;
    private String idleCount;
    private String parkId;
	public String getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}
	public String getIdleCount() {
		return idleCount;
	}
	public void setIdleCount(String idleCount) {
		this.idleCount = idleCount;
	}
	public String getParkId() {
		return parkId;
	}
	public void setParkId(String parkId) {
		this.parkId = parkId;
	}
   
}
