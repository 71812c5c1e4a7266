/*
 * Adds and strips a one-byte routing header on UDP datagrams, so data can go straight to a peer or
 * be relayed through a cloud host when peers cannot reach each other. On read, it turns the
 * message into a ByteBuffer, consumes the header, and records in the context whether the datagram
 * came direct (0), needs cloud coordination (1) or was relayed (2). For relayed data it also swaps
 * in the real peer address and keeps the relay address and token. On write, it reads the same
 * context attributes back and wraps each outgoing packet with the matching header, pointing
 * relayed packets at the relay.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * <p>P2p Cloud代理，在P2P不可达的情况下，使用cloud转发数据</p>
 * <p>以及该协议处理对于Cloud行为的封装</p>
 */
public class P2pUdpCloudProxyProtocolHandler extends AbstractProtocolHandler {

    /**
     * Returns false to drop input it cannot use. Returns true with the buffer positioned just past
     * the header, so later handlers read only the payload.
     */
    @Override
    protected boolean handleRead(ProtocolContext ctx)
            throws Exception {
        // Stays null when the context holds no message, and the null check below then rejects the
        // datagram with a warning.
        ByteBuffer byteBuf = null;
        Object message = ctx.getMessage();
        if (message != null) {// 从消息中取出ByteBuffer
            if (message instanceof ByteArrayPacket) {// byte[] 消息
                ByteArrayPacket packet = (ByteArrayPacket) message;
                if (packet instanceof ByteBufferPacket) {
                    byteBuf = ((ByteBufferPacket) packet).getByteBuffer();
                } else {
                    // ByteBuffer.wrap with offset and length shares the packet's array, and its
                    // position and limit cover just that window.
                    byteBuf = ByteBuffer.wrap(packet.getByteArray(),
                            packet.getByteArrayOffset(),
                            packet.getByteArrayLength());
                }
            } else if (message instanceof ByteBuffer) {// ByteBuffer消息
                byteBuf = (ByteBuffer) message;
            } else {
                ctx.getCommunicationHandle().getLogger()
                        .warning(new StringBuilder(" unknown receive message type!").append(message.getClass()).toString());
                return false;
            }
        }

        // 若byteBuf == null
        if (byteBuf == null) {
            ctx.getCommunicationHandle().getLogger().warning("receive bytebuffer is null!");
            return false;
        }

        // For a relayed datagram this is the relay host's address; it is kept as the proxy address
        // before being overwritten with the real peer.
        InetSocketAddress receiveAddress = (InetSocketAddress) ctx.getAttribute("receive.source.address");
        if (receiveAddress == null) {
            ctx.getCommunicationHandle().getLogger().warning("receive source address is null!");
            return false;
        }

        // 对头字节进行解析
        if (!byteBuf.hasRemaining()) {
            return false;
        }

        // 更新ctx
        ctx.setMessage(byteBuf);
        // 类型字节，无符号
        int handleType = byteBuf.get() & 0xff;
        if (handleType == 0x00) { //直接可达
            ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 0);
            return true;
        }
        if (handleType == 0x40) { // 需要CLOUD 数据协调
            ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 1);
            return true;
        }
        if (handleType == 0x80) { // CLOUD代理转发数据
            if (!byteBuf.hasRemaining()) {
                return false;
            }
            // address部分
            // 真实的源地址
            int byteMask = 0x00ff;
            // The length counts the address bytes plus the two port bytes: 6 for an IPv4 peer and
            // 18 for IPv6. Values below 3 leave no address byte and are rejected, as are lengths
            // longer than the bytes left.
            int srcAddressPortLen = byteBuf.get() & byteMask; // 地址长度 + 2字节端口长度
            if (srcAddressPortLen < 3) { // 至少包含一个字节
                return false;
            }
            if (byteBuf.remaining() < srcAddressPortLen) {
                return false;
            }
            byte[] srcAddressBytes = new byte[srcAddressPortLen - 2]; // 数据长度
            byteBuf.get(srcAddressBytes); // 实际的地址数据
            int srcPortHigh = byteBuf.get() & byteMask; // 端口高位
            int srcPortLow = byteBuf.get() & byteMask; // 端口低位
            // Big-endian port, for example high 0x1F and low 0x90 give 0x1F90 = 8080.
            int srcPort = (srcPortHigh << 8) | srcPortLow;
            if (!byteBuf.hasRemaining()) {
                return false;
            }
            // token部分
            int responseTokenLen = byteBuf.get() & byteMask;
            // The token is 1 to 255 bytes, and the whole token must be present in the buffer.
            if (responseTokenLen < 1) {
                return false;
            }
            if (byteBuf.remaining() < responseTokenLen) {
                return false;
            }
            byte[] responseTokenBytes = new byte[responseTokenLen];
            byteBuf.get(responseTokenBytes);

            // address 部分，key address = new InetSocketAddress(ipBytes, port)
            InetSocketAddress srcAddr;
            try {
                // InetAddress.getByAddress throws unless the array is 4 or 16 bytes long, so any
                // other address length drops the datagram.
                srcAddr = new InetSocketAddress(InetAddress.getByAddress(srcAddressBytes), srcPort);
            } catch (Exception ex) {
                return false;
            }

            // 至少还有一个字节
            if (!byteBuf.hasRemaining()) {
                // A relayed datagram that carries only a header and no payload is dropped.
                return false;
            }
            ctx.setAttribute("MSG_FROM_SOURCE_TYPE", 2);
            // Later handlers see the real peer as the sender, while the relay's address stays
            // under DISPATH_PROXY_ADDRESS.
            ctx.setAttribute("receive.source.address", srcAddr);
            // 记录 CLOUD 代理地址，供后续使用
            ctx.setAttribute("DISPATH_PROXY_ADDRESS", receiveAddress);
            // handleWrite reads this entry's key and value to send replies back through the same
            // relay with the same token.
            ctx.setAttribute("USE_CLOUD_PROXY_ENTRY",
                    new KeyValueEntry<InetSocketAddress, byte[]>(receiveAddress, responseTokenBytes));
            return true;
        }
        // Any other type byte, such as 0x01, is rejected.
        return false;
    }

    /**
     * Expects a ByteBufferPacket array and builds a new packet for each one: header plus the
     * original's remaining bytes. CLOUD_ACTION_HANDLE true gives header 0x40. If NO_CLOUD_PROXY is
     * true or there is no complete relay entry, the header is 0x00. Otherwise the packet gets the
     * full 0x80 relay header and is addressed to the relay.
     */
    @Override
    protected boolean handleWrite(ProtocolContext context)
            throws Exception {
        ByteBufferPacket[] packets = (ByteBufferPacket[]) context.getMessage();
        if (packets == null || packets.length == 0) {
            return false;
        }
        // 是否为cloud动作
        Boolean isCloudAction = (Boolean) context.getAttribute("CLOUD_ACTION_HANDLE");
        // 不需要协调
        Boolean noCloudProxy = null;
        // 使用cloud代理
        boolean needCloudProxy = false;
        // 代理地址
        InetSocketAddress cloudAddress = null;
        // 以便返回CLOUD之用
        byte[] proxyToken = null;
        // NO_CLOUD_PROXY wins over a stored relay entry. A cloud action skips both checks.
        if (isCloudAction == null || !isCloudAction) { // 不是CLOUD动作，需要协议协调
            noCloudProxy = (Boolean) context.getAttribute("NO_CLOUD_PROXY");
            if (noCloudProxy != null && noCloudProxy) {
                needCloudProxy = false;
            } else {
                KeyValueEntry<?, ?> cloudProxyEntry = (KeyValueEntry<?, ?>) context.getAttribute(
                        "USE_CLOUD_PROXY_ENTRY");
                // The key and the value must both be present, so cloudAddress and proxyToken are
                // set whenever needCloudProxy is true.
                if (cloudProxyEntry != null && cloudProxyEntry.getKey() != null && cloudProxyEntry.getValue() != null) {
                    needCloudProxy = true;
                    cloudAddress = (InetSocketAddress) cloudProxyEntry.getKey();
                    proxyToken = (byte[]) cloudProxyEntry.getValue();
                }
            }
        }

        ByteBufferPacket[] copies = new ByteBufferPacket[packets.length];
        for (int i = 0; i < packets.length; i++) {
            ByteBufferPacket old = packets[i];
            ByteBuffer original = old.getByteBuffer();
            // Position and limit are saved because buf.put(original) moves the original to its
            // limit. Restoring them below leaves the caller's buffers as they were.
            int pos = original.position();
            int limit = original.limit();
            InetSocketAddress destAddr = (InetSocketAddress) old.getSocketAddress();
            ByteBuffer buf;
            if (isCloudAction != null && isCloudAction) {
                buf = ByteBuffer.allocate(original.remaining() + 1);
                buf.put((byte) 0x40);
            } else if (!needCloudProxy) { // 不是CloudAction并且不需要代理
                buf = ByteBuffer.allocate(original.remaining() + 1);
                buf.put((byte) 0x00);
            } else {
                // $$$$$$$$$ protocolHead $$$$$
                // 目的地址字节
                byte[] destAddressBytes = destAddr.getAddress().getAddress();
                // 目的地址端口
                int destPort = destAddr.getPort();
                // Layout mirrors handleRead: type, length, address, two port bytes, token length,
                // token. That makes 5 fixed bytes; an IPv4 destination with an 8-byte token needs
                // 5 + 4 + 8 = 17 bytes.
                byte[] proxyHeader = new byte[5 + destAddressBytes.length + proxyToken.length];
                int index = 0;
                proxyHeader[index++] = (byte) 0x80; // 类型标记
                // 6 for IPv4 and 18 for IPv6, the same value handleRead expects as the
                // address-plus-port length.
                proxyHeader[index++] = (byte) (destAddressBytes.length + 2); // 地址+端口的长度
                System.arraycopy(destAddressBytes, 0, proxyHeader, index, destAddressBytes.length); // 地址
                index += destAddressBytes.length;
                // The byte casts keep the low 8 bits, so port 8080 is written as 0x1F then 0x90.
                proxyHeader[index++] = (byte) (destPort >> 8); //端口高位
                proxyHeader[index++] = (byte) destPort; //端口低位
                proxyHeader[index++] = (byte) proxyToken.length; // token len
                System.arraycopy(proxyToken, 0, proxyHeader, index, proxyToken.length);
                // $$$$$$$$$ protocolHead $$$$$
                buf = ByteBuffer.allocate(original.remaining() + proxyHeader.length);
                buf.put(proxyHeader);
                // 最后使用Cloud 主机地址转发
                destAddr = cloudAddress;
            }
            buf.put(original);
            // flip sets the limit to the bytes written and the position to 0, so the whole
            // datagram is readable.
            buf.flip();
            original.position(pos);
            original.limit(limit);
            copies[i] = new ByteBufferPacket(buf, destAddr);
        }
        // The context now holds the new array, and the original packets stay unchanged.
        context.setMessage(copies);
        return true;
    }
}
