/*
 * Declares the extended encryption contract layered over CryptoFactory and TransferCrypto. Decrypt
 * variants accept ciphertext as a byte range, hex, the compress form or Base64, and return raw
 * bytes, a ByteBuffer or UTF-8 text. Encrypt variants accept text or a byte range, and return
 * bytes, hex, the compress form, Base64 or a ByteBuffer. In BasicCrypto these overloads all funnel
 * into the ranged decrypt(byte[], int, int) and encryptToBytes(byte[], int, int), so an
 * implementation can supply just those two.
 */
package com.brasavo.framework;

import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.transfer.TransferCrypto;

import java.nio.ByteBuffer;

/**
 * 
 * 通用加密解密接口，在CryptoFactory基础上提供了更多的加密解密的方法。
 * 
 *
 */
public interface CommonCrypto extends CryptoFactory,TransferCrypto{

	
	/**
	 * Charset name used wherever decrypted bytes are turned into text.
	 */
	public static final String charset_utf8 = "UTF-8";
	

	public String decryptToHex(byte[] encryptData);

  public String decryptToCompress(byte[] encryptData);
  
  public String decryptToUtf8(byte[] encryptData) ;

  public byte[] decryptToBytes(byte[] encryptData);

  public byte[] decryptToBytes(byte[] encryptData, int offset, int length);

  public byte[] decryptToBytesHex(String encryptHex);

  public byte[] decryptToBytesCompress(String encryptCompress);

  public byte[] decryptToBytesBase64(String encryptBase64);

  public String decryptCompressToUtf8(String encryptCompressStr);

  public String decryptHexToUtf8(String encryptHexStr) ;

  public String decryptBase64ToUtf8(String encryptBase64Str);
  
  public ByteBuffer decrypt(byte[] encryptData);

  public ByteBuffer decrypt(byte[] encryptData, int offset, int length);

  public ByteBuffer decryptHex(String encryptHex);

  public ByteBuffer decryptCompress(String encryptCompress);
  
  public ByteBuffer decryptBase64(String encryptBase64);

  
	
	
	
	
	public byte[] encryptToBytes(String data);
	
	public byte[] encryptToBytes(byte[] data);
	
	public byte[] encryptToBytes(byte[] data,int offset,int length);
	

	public String encryptToHex(String data);
	
	public String encryptToHex(byte[] data);
	
	public String encryptToHex(byte[] data,int offset,int length);
	

	public String encryptCompress(String data);
	
	public String encryptCompress(byte[] data);
	
	public String encryptCompress(byte[] data,int offset,int length);
	

	public String encryptToBase64(String data);
	
	public String encryptToBase64(byte[] data);
	
	public String encryptToBase64(byte[] data,int offset,int length);
	
	

	
	
	
	
	/**
	 * Encodes the text as UTF-8 before encrypting. The distinct name sets it apart from
	 * encrypt(String), which returns text.
	 */
	public ByteBuffer encryptToBytesBuffer(String data);
	
	public ByteBuffer encrypt(byte[] data);
	
	public ByteBuffer encrypt(byte[] data,int offset,int length);
	

	
}
