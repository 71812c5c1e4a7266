/*
 * An outgoing message that can render itself as the string sent on the wire.
 */
package com.brasavo.framework.transfer;

public interface DataRequest extends DataFrame{
	String toSendString(String signKey,TransferCrypto crypto);
}
