/*
 * Incoming request frame that also exposes a context map of values.
 */
package com.brasavo.framework.transfer;

import java.util.Map;

public interface ServiceRequest extends DataFrame {
	
	public Map<String,Object> getContext();
}
