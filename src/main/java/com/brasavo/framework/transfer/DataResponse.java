/*
 * Marker for a received reply; it adds nothing to the frame fields.
 */
package com.brasavo.framework.transfer;

public interface DataResponse extends DataFrame{
}
