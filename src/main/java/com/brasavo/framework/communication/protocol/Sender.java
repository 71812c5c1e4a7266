package com.brasavo.framework.communication.protocol;

/**
 * 数据发送接口，实现该接口可以发送消息
 * 
 * 
 */
public interface Sender extends Receiver {
    /**
     * 添加一个head
     * 
     * @param key
     * @param value
     */
    void addHeader(String key, String value);

    /**
     * 添加或则覆盖一个head
     * 
     * @param key
     * @param value
     */
    void setHeader(String key, String value);

    /**
     * 重置header
     */
    void resetHeader();

    /**
     * 设置发送的数据
     * 
     * @param data
     */
    void setSendData(byte[] data);

    /**
     * 设置发送的数据
     * 
     * @param data
     * @param dataOffset
     * @param dataLength
     */
    void setSendData(byte[] data, int dataOffset, int dataLength);

    /**
     * 获取发送数据
     */
    byte[] getData();

    /**
     * 获取要发送数据的起始位置
     */
    int getDataOffset();

    /**
     * 获取要发送数据的长度
     */
    int getDataLength();

    /**
     * 设置字符集，回应客户端的编码字符集
     * 
     * @param charset
     */
    void setCharset(String charset);

    /**
     * 获取设置的字符集
     * 
     * @return
     */
    String getCharset();

    /**
     * 是否需要加密
     * 
     * @param needEncrypt
     */
    void setNeedEncrypt(boolean needEncrypt);

    /**
     * Reports the flag set by setNeedEncrypt; an HMP handler with its own crypto encrypts the payload
     * itself and sets send.need.encrypt to false afterwards; HMPAppProtocolHandler hands the flag on
     * as send.need.encrypt.
     */
    boolean isNeedEncrypt();

    /**
     * 发送的消息是否是广播
     * 
     * @return
     */
    boolean isBroadcast();

    /**
     * 设置发送的消息是否是广播
     * 
     * @param broadcast
     */
    void setBroadcast(boolean broadcast);
}
