/*
 * Converts between raw buffers and HMPAppPacket objects in both directions. handleWrite lays out
 * the charset, URL-encoded headers and body via toDataByteBuffer, encrypts that block with the
 * HMPActionCrypto for the action, and prefixes the action name in clear; handleRead reverses this
 * via getString and handleDataPacket. The R header separates requests from responses. A response
 * is matched to the ReceiveCallback that handleWrite put in the timeout pool under an XWaitKey for
 * its send id, and a request goes to the ServiceAction of that name. Both run on the framework
 * work thread pool when one exists, otherwise inline.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 应用层协议解析, 扩展已有的{@link AbstractProtocolHandler}类，支持响应某一个返回数据的请求处理
 * 
 * 
 */
public class HMPActionProtocolHandler extends AbstractProtocolHandler {


    /**
     * The action name is always encoded in this charset on the wire. It is also the fallback when
     * a packet or toDataByteBuffer has no charset, and when a charset name exceeds 255 bytes.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Charset names themselves are encoded in this single-byte charset, so their byte length
     * equals their character count.
     */
    private static final String ISO_8859_1 = "ISO-8859-1";

    // param separator
    private static final String PARAM_SEPARATOR = "&";

    // separation in key-value pairs
    private static final char KEY_VALUE_SEPARATOR = '=';

    /**
     * Char form of PARAM_SEPARATOR, used when building the header string; parsing tokenizes on the
     * String form.
     */
    private static final char PARAM_SEPARATOR_CHAR = '&';
    
    /**
     * Header key whose value is HEAD_TRUE on responses and HEAD_FALSE on requests; handleRead
     * removes it before the packet reaches a callback or action.
     */
    private static final String HEAD_RESPONSE = "R";
    
    /**
     * Header key that, on a response, carries the id of the request it answers; handleRead parses
     * it back to an int to rebuild the wait key.
     */
    private static final String HEAD_REQUESTID = "D";
    
    private static final String HEAD_TRUE = "1";
    
    private static final String HEAD_FALSE = "0";

    /**
     * 发送数据包的工厂类
     */
    private HMPResponseSenderFactory senderFactory;

    /**
     * Looked up by action name for incoming requests; when it is null, every request is dropped.
     */
    private ServiceActionManager actionManager;

    /**
     * Called on every packet in both directions, inside try blocks that turn any exception into a
     * logged warning and a dropped packet.
     */
    private HMPActionCrypto crypto;

    // 缓存wait key的统一前缀名称，为null时使用缺省值
    private final String waitKeyPrefix;

    /**
     * 主要是在构建进行传入初始值进行构建
     * 
     * @param senderFactory
     * @param actionManager
     */
    public HMPActionProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager,
            HMPActionCrypto crypto, String waitKeyPrefix) {
        this.senderFactory = senderFactory;
        this.actionManager = actionManager;
        // A null prefix is replaced by a fixed default, so XWaitKey always gets a non-null name
        // from this handler.
        if (waitKeyPrefix == null) {
            waitKeyPrefix = "abcd";
        }
        this.waitKeyPrefix = waitKeyPrefix;
        this.crypto = crypto;
    }

    /*
     * 解析接收到的应用层数据，响应交给等待的接收器处理，请求交给对应的action处理
     */
    @Override
    protected boolean handleRead(ProtocolContext ctx) throws Exception {
        // The source address is used only in log messages and as the packet's remote address.
        SocketAddress receiveAddress = (SocketAddress) ctx.getAttribute("receive.source.address");
        ByteBuffer appBuf = (ByteBuffer) ctx.getMessage();
        // An absent or empty message has nothing to parse, so it is logged and dropped.
        if (appBuf == null || appBuf.remaining() == 0) {
            ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": data is empty!");
            return false;
        }
        // The incoming request id is required; it becomes the packet's remote send id.
        Integer id = (Integer) ctx.getAttribute("receive.request.id");
        if (id == null) {
            ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": request id is empty!");
            return false;
        }
        // 如下解析应用协议数据
        // 第一个字节，表示调用方法名称的长度
        int actionNameBytesLen = appBuf.get() & 0xFF;
        // Bounds the name read so getString cannot run past the end of the buffer.
        if(actionNameBytesLen > appBuf.remaining()){
            ctx.getCommunicationHandle().getLogger().warning(
                    receiveAddress + ": parsing protocol error, illegal ACTION_NAME length: " + actionNameBytesLen);
            return false;
        }
        String actionName = getString(appBuf, actionNameBytesLen, DEFAULT_CHARSET);
        // At least one byte must follow the name, because the block that follows holds the
        // charset, header and body.
        if (!appBuf.hasRemaining()) {
            ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": missing data!");
            return false;
        }
        try {
            // Only the part after the action name is decrypted, since the name travels in clear
            // and is passed to the crypto together with the encrypted remainder.
            appBuf = crypto.decrypt(appBuf, actionName, ctx);
        }
        catch (Exception ex) {
            ctx.getCommunicationHandle().getLogger().warning("Decryption error!");
            return false;
        }
        // Everything the packet needs beyond the payload is copied from ctx and from this
        // handler's fields.
        HMPAppPacket appPacket = new HMPAppPacket();
        appPacket.setRemoteSendId(id);
        appPacket.setTransportProtocol(ctx.getCommunicationHandle().protocol());
        appPacket.setLocalAddress(ctx.getCommunicationHandle().getLocalAddress());
        appPacket.setActionName(actionName);
        appPacket.setRemoteAddress(receiveAddress);
        appPacket.setSenderFactory(senderFactory);
        // These two optional attributes are copied only when present, so downstream code can read
        // them from the packet.
        Object sourceType = ctx.getAttribute("MSG_FROM_SOURCE_TYPE");
        if (sourceType != null) {
            appPacket.setAttribute("MSG_FROM_SOURCE_TYPE", sourceType);
        }
        // 放进设置是否使用代理
        Object proxyEntry = ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
        if (proxyEntry != null) {
            appPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", proxyEntry);
        }
        // On success, handleDataPacket also replaces the context message with appPacket.
        if(!handleDataPacket(appPacket, ctx, appBuf,receiveAddress)){
            return false;
        }
        // 1表示响应，0表示请求
        String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);
        if (HEAD_TRUE.equals(responseFlag)) {// 响应，将其加入到线程池，进行接收器执行
            String requestIdText = appPacket.removeFirstHeaderValue(HEAD_REQUESTID);
            // A missing or non-numeric D header makes parseInt throw NumberFormatException out of
            // handleRead.
            int sendId = Integer.parseInt(requestIdText);
            // removeObject both finds and unregisters the callback, so a second response with the
            // same id finds nothing and is ignored. The key includes this handler's hashCode, so
            // it matches only keys built by the same handler.
            ReceiveCallback callback = (ReceiveCallback) ctx.getCommunicationHandle().getTimeoutObjectPool()
                    .removeObject(getWaitKey(sendId));
            if (callback != null) {
                if(FrameworkContextUtil.getFrameworkContext()!=null
                		&& FrameworkContextUtil.getFrameworkContext().getWorkThreadPool()!=null){
                    FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(
                            newTask(ctx.getCommunicationHandle().getLogger(),callback, sendId, null, appPacket));
                }else{
                    // 执行接收器处理
                    callback.doReceiver(appPacket, sendId);
                }
            }
            // handleRead returns false on every path, whether it dispatched the packet or dropped
            // it.
            return false;
        }
        else {// 请求，将其加入到线程池，进行action执行
            // Requests are dropped silently when there is no manager or no action registered under
            // the name.
            if (actionManager != null) {
                ServiceAction action = actionManager.getAction(appPacket.getActionName());
                if (action != null) {
                    if(FrameworkContextUtil.getFrameworkContext()!=null
                    		&& FrameworkContextUtil.getFrameworkContext().getWorkThreadPool()!=null){
                        FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(
                                newTask(ctx.getCommunicationHandle().getLogger(),null, null, action, appPacket));
                    }else{
                        action.service(appPacket);
                    }
                    
                }
            }
            return false;
        }
    }
    
    /**
     * Builds the pool task: a callback with a send id takes precedence over an action. Throwable
     * is caught and logged at SEVERE, so a failing handler does not propagate out of the pool
     * thread.
     */
    private static Runnable newTask(final Logger logger,final ReceiveCallback callback,final Integer sendId,
            final ServiceAction action, final HMPAppPacket appPacket) {
        return new Runnable() {
            @Override
            public void run() {
                try{
                    if(callback!=null && sendId!=null){
                        // 执行接收器处理
                        callback.doReceiver(appPacket, sendId);
                    }else if (action != null) {
                        action.service(appPacket);
                    }
                }catch(Throwable ex){
                    if(logger!=null){
                        logger.log(Level.SEVERE, "", ex);
                    }
                }
                 
            }
        };
    }
    
    /**
     * A new key object is made on each call. Lookup works because XWaitKey defines value equality,
     * so the key built in handleWrite from getSendId matches the one built in handleRead from the
     * D header.
     */
    protected Object getWaitKey(int id){
        return new XWaitKey(waitKeyPrefix, this.hashCode(),id);
    }
    
    /**
     * Value key over prefix, handler hash and id. For example, the same prefix and handler with id
     * 7 on both sides give equal hashes and equals returns true, while id 8 does not match.
     */
    private static final class XWaitKey{
        private String name;
        private int handlerHash;
        private int id;
        public XWaitKey(String name,int handlerHash,int id){
            this.name = name;
            this.handlerHash = handlerHash;
            this.id = id;
        } 
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines the fields with the usual 31 multiplier: result =
            // 31*(31*(31+id)+nameHash)+handlerHash, where a null name contributes 0.
            result = prime * result + id;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + handlerHash;
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Compares the exact class rather than using instanceof; the class is final, so the
            // two checks agree.
            if (getClass() != obj.getClass()) return false;
            XWaitKey other = (XWaitKey) obj;
            if (id != other.id) return false;
            if (name == null) {
                if (other.name != null) return false;
            }
            else if (!name.equals(other.name)) return false;
            if (handlerHash != other.handlerHash) return false;
            return true;
        }
        
        
    }

    /**
     * 根据长度获取字符串
     * 
     * @param packet
     * @param len
     * @param charset
     * @return
     */

    private String getString(ByteBuffer packet, int len, String charset) throws UnsupportedEncodingException {
        // Both branches advance the position by len. The array path skips the copy by decoding
        // straight from the backing array, adding arrayOffset for sliced buffers. For example,
        // arrayOffset 0, position 3 and len 5 decode array[3..8) and leave the position at 8.
        byte[] array;
        int offset;
        if (packet.hasArray()) {
            array = packet.array();
            offset = packet.arrayOffset() + packet.position();
            packet.position(packet.position() + len);
        }
        else {
            array = new byte[len];
            packet.get(array);
            offset = 0;
        }

        return new String(array, offset, len, charset);
    }

    /**
     * Parses the decrypted block in this order: an unsigned byte charset length and the charset in
     * ISO-8859-1; a four-byte int header length and the header text in that charset; then an
     * optional four-byte body length and the body. It returns false when the charset or header
     * section is malformed.
     */
    protected boolean handleDataPacket(HMPAppPacket appPacket, ProtocolContext ctx, ByteBuffer packet,SocketAddress receiveAddress)
            throws Exception {
        // 第一个字节表示 CHARSET 的长度，CHARSET 按ISO-8859-1解码
        if (!packet.hasRemaining()) {
            ctx.getCommunicationHandle().getLogger().warning(
                    receiveAddress + ": Parsing protocol error, missing field CHARSET length");
            return false;
        }
        // Reads the length as unsigned, as for the action name.
        int len = packet.get() & 0xFF;
        if(len > packet.remaining()){
            ctx.getCommunicationHandle().getLogger().warning(
                    receiveAddress + ": Error parsing protocol, illegal CHARSET length: " + len);
            return false;
        }
        String charset = getString(packet, len, ISO_8859_1);
        appPacket.setCharset(charset);
        // 第2部分是head的长度（4个字节）+内容
        if (packet.remaining() < 4) {
            ctx.getCommunicationHandle().getLogger().warning(
                    receiveAddress + ": Parsing protocol error, missing field HEAD length");
            return false;
        }
        // getInt uses the buffer's byte order, which is big-endian unless changed, matching putInt
        // in toDataByteBuffer.
        len = packet.getInt();
        // A header length of zero or less skips header parsing.
        if (len > 0) {
            if (len > packet.remaining()) {
                ctx.getCommunicationHandle().getLogger().warning(
                        receiveAddress + ": Parsing protocol error, illegal HEAD length: " + len);
                return false;
            }
            String headString = getString(packet, len, charset);
            // StringTokenizer skips empty tokens between repeated '&', and entries without '=' are
            // dropped as well. For example, "R=1&&D=42&x" yields R→1 and D→42.
            StringTokenizer tokens = new StringTokenizer(headString, PARAM_SEPARATOR);
            while (tokens.hasMoreTokens()) {

                String entry = tokens.nextToken();
                if (entry.length() == 0) {
                    continue;
                }
                int eqIndex = entry.indexOf(KEY_VALUE_SEPARATOR);
                if (eqIndex == -1) {
                    continue;
                }
                // Keys and values are URL-decoded with the packet's charset, undoing the
                // URLEncoder calls in handleWrite; each repeated key is passed to addHeader again.
                String key = URLDecoder.decode(entry.substring(0, eqIndex), charset);
                String value = URLDecoder.decode(entry.substring(eqIndex + 1, entry.length()), charset);
                appPacket.addHeader(key, value);
            }
        }
        // 第三部分是数据体
        if(packet.remaining() >= 4){
            int plen = packet.getInt();
            if(plen <= packet.remaining()){
                byte[] data;
                int offset;
                if (!packet.hasArray()) {
                    data = new byte[plen];
                    packet.get(data);
                    offset = 0;
                }
                else {
                    // An array-backed buffer is shared rather than copied, and its position is not
                    // advanced past the body, so the packet's data aliases the buffer's backing
                    // array.
                    data = packet.array();
                    offset = packet.arrayOffset() + packet.position();
                }
                appPacket.setData(data, offset, plen);
            }
        }
        // From here on, the pipeline's message is the parsed packet rather than the buffer.
        ctx.setMessage(appPacket);
        return true;
    }

    @Override
    protected boolean handleWrite(ProtocolContext ctx) throws Exception {
        // A null message stops the write; any other message that is not an HMPAppPacket passes
        // through untouched.
        Object message = ctx.getMessage();
        if (message == null) {
            return false;
        }
        else if (!(message instanceof HMPAppPacket)) {
            return true;
        }
        HMPAppPacket appPacket = (HMPAppPacket) ctx.getMessage();
        if (appPacket.getCharset() == null) {
            appPacket.setCharset(DEFAULT_CHARSET);
        }
        // The R header, and on responses the D header, is added on every write before encoding, so
        // the peer's handleRead can tell requests from replies and find the waiting callback.
        if (appPacket.isResponse()) {// 响应某一个请求，在head中写入请求的序列号
            appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
            appPacket.addFirstHeader(HEAD_REQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
        }else{
            appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
        }
        
        if (appPacket.getActionName() == null || appPacket.getActionName().length() == 0) {
            ctx.getCommunicationHandle().getLogger().warning(
                    "ActionName sent is null or empty, discard and do not send");
            return false;
        }
        // action名称按UTF-8编码
        byte[] actionNameBytes = appPacket.getActionName().getBytes(DEFAULT_CHARSET);
        int actionNameLen = actionNameBytes.length;
        // The length goes into a single unsigned byte, so names longer than 255 UTF-8 bytes are
        // discarded.
        if (actionNameLen > 255) {
            ctx.getCommunicationHandle().getLogger().warning(
                    "actionName length is too large, greater than 255 bytes, discard and not send");
            return false;
        }
        
        StringBuilder headBuf = new StringBuilder(128);
        // 拼接head
        if (appPacket.getHeaderMap() != null && !appPacket.getHeaderMap().isEmpty()) {
            for (Map.Entry<String, Object> entry : appPacket.getHeaderMap().entrySet()) {
                if(entry.getValue() instanceof String){
                    if (headBuf.length() > 0) {
                        headBuf.append(PARAM_SEPARATOR_CHAR);
                    }
                    headBuf.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset())).append(KEY_VALUE_SEPARATOR)
                    .append(URLEncoder.encode((String)entry.getValue(), appPacket.getCharset()));
                }else if(entry.getValue() instanceof Collection<?>){
                    Collection<?> values = (Collection<?>)entry.getValue();
                    for(Object o : values){
                        if (headBuf.length() > 0) {
                            headBuf.append(PARAM_SEPARATOR_CHAR);
                        }
                        headBuf.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset())).append(KEY_VALUE_SEPARATOR)
                        .append(URLEncoder.encode(o.toString(), appPacket.getCharset()));
                    }
                }
            }
        }
        ByteBuffer buf = toDataByteBuffer(headBuf.toString(), appPacket.getData(), appPacket.getDataOffset(), appPacket
                .getDataLength(), appPacket.getCharset());
        try {
            // Only the charset, header and body block is encrypted; the action-name prefix stays
            // in clear because handleRead must read it before decrypting.
            buf = crypto.encrypt(buf, appPacket.getActionName(), ctx);  
        }
        catch (Exception ex) {
            ctx.getCommunicationHandle().getLogger().warning(
                    new StringBuilder("Encryption error! ").append(ex.getMessage()).toString());
            return false;
        }
        // Final layout: one length byte, the UTF-8 action name, then the encrypted block.
        ByteBuffer sendBuf = ByteBuffer.allocate(actionNameLen + 1 + buf.remaining());
        sendBuf.put((byte) actionNameLen);
        sendBuf.put(actionNameBytes);
        sendBuf.put(buf);
        sendBuf.flip();
        ctx.setMessage(sendBuf);
        // 发送id，用于和接收器进行关联
        ctx.setAttribute("send.id", appPacket.getSendId());
        // 数据已在此处加密，后续不需要再进行加密处理
        ctx.setAttribute("send.need.encrypt", Boolean.FALSE);
        // The callback is stored under the wait key for this send id. It is removed by the
        // matching response in handleRead, or the pool's TimeoutCallback calls onWaitTimeout after
        // getWaitTimeoutMills milliseconds.
        final ReceiveCallback rcallback = appPacket.getReceiveCallback();
        if (rcallback != null) {
            ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(getWaitKey(appPacket.getSendId()), rcallback, new TimeoutObjectPool.TimeoutCallback(){
                @Override
                public void onTimeout(Object k, Object object) throws Exception {
                    rcallback.onWaitTimeout();
                }}, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /**
     * 转换头信息和对应的数据为一个ByteBuffer.
     * 
     * @param headString
     *            拼接好的head字符串
     * @param data
     * @param charset
     *            header编码
     * @return
     */
    protected ByteBuffer toDataByteBuffer(String headString, byte[] data, int offset, int length, String charset)
            throws IllegalArgumentException {
        // 未指定字符集时缺省使用UTF-8
        if (charset == null) {
            charset = DEFAULT_CHARSET;
        }
        // 处理header
        byte[] headBytes;
        if (headString != null && headString.length() > 0) {
            try {
                headBytes = headString.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        else {
            headBytes = new byte[0];
        }
        byte[] charsetBytes;
        try {
            charsetBytes = charset.getBytes(ISO_8859_1);
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        // The receiver reads the charset length from one byte, so a name longer than 255 bytes is
        // replaced by the DEFAULT_CHARSET name.
        if (charsetBytes.length > 255) {
            charsetBytes = DEFAULT_CHARSET.getBytes();
        }
        // Size is the length byte, plus the charset, plus the four-byte header length, plus the
        // header, plus the body and its four-byte length when data is non-null. For example,
        // "UTF-8", header "R=0" and 10 data bytes give 1+5+4+3+10+4 = 27.
        int len = 1 + charsetBytes.length + 4 + headBytes.length + (data == null ? 0 : (length + 4));
        ByteBuffer result = ByteBuffer.allocate(len);
        // 第1部分 charset的长度（1个字节）+内容
        result.put((byte) charsetBytes.length);
        result.put(charsetBytes);
        // 第2部分 head的长度+内容
        result.putInt(headBytes.length);
        if (headBytes.length > 0) {
            result.put(headBytes);
        }
        // 第3部分 数据体的长度+内容
        if (data != null) {
            result.putInt(length);
            result.put(data, offset, length);
        }
        // flip makes the buffer readable from 0 up to the written length before it is passed to
        // encrypt.
        result.flip();
        return result;
    }

}
