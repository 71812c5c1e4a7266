/*
 * Response frame type that adds nothing beyond DataFrame.
 */
package com.brasavo.framework.transfer;

public interface ServiceResponse extends DataFrame {
	
}
