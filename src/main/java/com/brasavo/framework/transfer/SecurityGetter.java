/*
 * Supplies the sign key and cipher; DataProtocol skips signing or encryption when either is null.
 */
package com.brasavo.framework.transfer;

public interface SecurityGetter {
	String getSignKey();
	TransferCrypto getCrypto();
}
