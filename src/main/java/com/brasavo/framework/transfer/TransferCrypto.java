/*
 * Encrypts outgoing payload strings and decrypts incoming data strings.
 */
package com.brasavo.framework.transfer;

public interface TransferCrypto {

    public String encrypt(String sendString);

    public String decrypt(String data);
}
