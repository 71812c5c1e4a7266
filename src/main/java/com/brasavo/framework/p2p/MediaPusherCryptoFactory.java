/*
 * Single-byte XOR cipher over a ByteBuffer, using one key byte derived from the key bytes given at
 * construction.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.nio.ByteBuffer;

public class MediaPusherCryptoFactory implements CryptoFactory {
	
	private byte key;
	public MediaPusherCryptoFactory(){
		
	}
	public void setKey(byte[] keyBytes){
		int v=1;
		for(int i=0;i<keyBytes.length;i++){
			v=v ^ keyBytes[0];
		}
		key=(byte)v;
	}
	public MediaPusherCryptoFactory(byte[] keyBytes){
		this.setKey(keyBytes);
	}
	/**
	 * XORs every byte from position to limit in place and then restores position and limit, so
	 * encrypt and decrypt are the same call, and both change and return the buffer passed in.
	 */
	private ByteBuffer crypto(ByteBuffer buf){
		int pos=buf.position();
		int limit=buf.limit();
		while(buf.hasRemaining()){
			byte crypto=(byte)(buf.get()^this.key);
			buf.position( buf.position()-1 );
			buf.put(crypto);
		}
		buf.position(pos);
		buf.limit(limit);
		return buf;
	}
	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) {
		return this.crypto(encryptBuffer);
	}
	@Override
	public ByteBuffer encrypt(ByteBuffer dataBuf) {
		return this.crypto(dataBuf);
	}

}
