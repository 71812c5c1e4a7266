/*
 * Holds the primary-key value read from a delete log entry's record JSON.
 */
package com.brasavo.framework.db.sync;

public class DelOp {
	private String pk_value;

	public String getPk_value() {
		return pk_value;
	}

	public void setPk_value(String pk_value) {
		this.pk_value = pk_value;
	}

}
