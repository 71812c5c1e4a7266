/*
 * Splits outgoing application blocks into numbered UDP frames and reassembles incoming frames into
 * blocks, acknowledging each frame in both directions. On the send path, handleWrite optionally
 * encrypts the block and frames it with toSendBuffers. It then registers a SendTotalpacketsEntry
 * (per-frame ACK state) and a SendTask (resend timer) in the connection's timeout pool, and hands
 * the frames on. On the receive path, handlePacket checks the CRC and decodes the type flags; ACK
 * frames update the matching entry, while data frames are acknowledged, deduplicated for 60
 * seconds and collected in a BufferInputStream until every index up to the end frame has arrived.
 * All shared state lives in the timeout pool under keys built from the peer address and block id.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.CRC16;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.SimpleAttributeHolder;
import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 *  Splits a UDP data block into protocol frames no longer than the max frame length.
 *  Each frame is acknowledged by the receiver; frames without ACK are sent again
 *  until all are acknowledged or the attempts run out. Frames may arrive out of order.
 * </pre>
 * <br>
 * 协议帧结构：
 *  <table>
 *  <caption></caption>
 *    <tr>
 *      <th>block？</th>
 *      <th>bit:32</th>
 *      <th>bit:32</th>
 *      <th>bit:?</th>
 *      <th>bit:16</th>
 *    </tr>
 *    <tr>
 *      <td>param</td>
 *      <td>block_id</td>
 *      <td>type</td>
 *      <td>data</td>
 *      <td>crc</td>
 *    </tr>
 *    <tr>
 *      <td>description</td>
 *      <td>unique id</td>
 *      <td>type sign</td>
 *      <td>data</td>
 *      <td>crc result</td>
 *    </tr>
 *  </table>
 * <br>
 * struct:[block_id:int][type:int][data][crc:short]<br>
 * <b>type:</b><br>
 * bit 32,30,29,28: flag [1][2][3][4]<br>
 * 24~1 index<br>
 * <br>
 * flag区间说明：<br>
 * 1:block是否加密<br>
 * 2:block最后一帧标识<br>
 * 3:服务端需返回ACK<br>
 * 4:block是ACK<br>
 */
public class UDPFrameProtocolHandler extends AbstractProtocolHandler {

    /**
     * Data bytes per frame when no length or a non-positive length is given; each datagram carries
     * 10 more bytes (4 id, 4 type, 2 CRC), so 1024 gives 1034-byte datagrams.
     */
    public static final int DEFAULTLENTH = 1024;
    /**
     * Upper bound on payload bytes per frame, fixed at construction and read through
     * getMaxFrameLength so subclasses can override it.
     */
    private int maxFrameLength;
    private CryptoFactory cryptoFactory;

    public UDPFrameProtocolHandler() {
        this(DEFAULTLENTH);
    }

    public UDPFrameProtocolHandler(int maxFrameLength) {
        this(maxFrameLength, null);
    }

    /**
     * A non-positive length falls back to DEFAULTLENTH, and a null factory falls back to
     * newDefaultCryptoFactory, so both fields are set once the constructor returns.
     */
    public UDPFrameProtocolHandler(int maxFrameLength, CryptoFactory cryptoFactory) {
        if (maxFrameLength <= 0) maxFrameLength = DEFAULTLENTH;
        this.maxFrameLength = maxFrameLength;
        if (cryptoFactory == null) {
            cryptoFactory = newDefaultCryptoFactory();
        }
        this.cryptoFactory = cryptoFactory;
    }

    /**
     * Returns a factory whose encrypt and decrypt hand back the same buffer unchanged, so the
     * encrypted flag is still set and checked but the bytes pass through as they are.
     */
    protected CryptoFactory newDefaultCryptoFactory() {
        return new CryptoFactory() {
            @Override
            public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
                return dataBuf;
            }

            @Override
            public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
                return encryptBuffer;
            }
        };
    }

    /**
     * Extracts a ByteBuffer from the three accepted message shapes and returns false, which stops
     * the read, for any other type, a null buffer or a missing source address.
     */
    @Override
    protected boolean handleRead(ProtocolContext ctx) throws Exception {
        ByteBuffer byteBuf = null;
        Object message = ctx.getMessage();
        if (message != null) {
            if (message instanceof ByteArrayPacket) {
                ByteArrayPacket packet = (ByteArrayPacket) message;
                if (packet instanceof ByteBufferPacket) {
                    byteBuf = ((ByteBufferPacket) packet).getByteBuffer();
                } else {
                    byteBuf = ByteBuffer.wrap(packet.getByteArray(), packet.getByteArrayOffset(), packet.getByteArrayLength());
                }
            } else if (message instanceof ByteBuffer) {
                byteBuf = (ByteBuffer) message;
            } else {
                ctx.getCommunicationHandle().getLogger().warning(new StringBuilder(" unknown receive message type!").append(message.getClass()).toString());
                return false;
            }
        }
        if (byteBuf == null) {
            ctx.getCommunicationHandle().getLogger().warning("receive bytebuffer is null!");
            return false;
        }
        // The source address is required because ACK lookup, reassembly and duplicate suppression
        // are all keyed by peer address plus block id.
        SocketAddress receiveAddress = (SocketAddress) ctx.getAttribute("receive.source.address");
        if (receiveAddress == null) {
            ctx.getCommunicationHandle().getLogger().warning("receive source address is null!");
            return false;
        }
        return handlePacket(ctx.getCommunicationHandle().getLogger(), byteBuf, receiveAddress, ctx);
    }

    /**
     * Turns one application block into frames, registers its ACK tracking and resend timer, and
     * replaces the context message with the frame array; DirctSendAppPacket messages skip all of
     * this.
     */
    @Override
    protected boolean handleWrite(ProtocolContext ctx) throws Exception {
        Object msg = ctx.getMessage();
        // Resends and ACK replies arrive already framed inside DirctSendAppPacket, so only their
        // packet array is passed on, with no new framing, encryption or ACK tracking.
        if (msg instanceof DirctSendAppPacket) {
            ctx.setMessage(((DirctSendAppPacket) msg).packet);
            return true;
        }
        SocketAddress communicationAddress = (SocketAddress) ctx.getAttribute("send.target.address");
        Integer sendId = (Integer) ctx.getAttribute("send.id");
        if (sendId == null) {
            ctx.getCommunicationHandle().getLogger().warning("send id is null!");
            return false;
        }
        // The message must be a ByteBuffer holding the block from its position to its limit; any
        // other type makes this cast throw.
        ByteBuffer appByteBuf = (ByteBuffer) ctx.getMessage();
        if (appByteBuf == null) {
            ctx.getCommunicationHandle().getLogger().warning("send appByteBuf is null!");
            return false;
        }
        // The per-send attribute wins; otherwise getDefaultNeedEncrypt decides, and the result
        // also sets the encrypted flag in every frame header.
        Boolean isNeedEncrypt = (Boolean) ctx.getAttribute("send.need.encrypt");
        if (isNeedEncrypt == null) isNeedEncrypt = getDefaultNeedEncrypt();
        if (isNeedEncrypt) {
            appByteBuf = encrypt(appByteBuf);
        }

        // Frames are built after encryption, so the receiver reassembles the encrypted bytes in
        // full before decrypting.
        ByteArrayPacket[] frames = toSendBuffers(appByteBuf, sendId, isNeedEncrypt, getMaxFrameLength());

        CommunicationHandle communicationHandle = ctx.getCommunicationHandle();
        Integer attemptTimesAttr = (Integer) ctx.getAttribute("send.attempt.times");
        int attemptTimes;
        if (attemptTimesAttr != null) {
            attemptTimes = attemptTimesAttr.intValue();
        } else {
            attemptTimes = communicationHandle.getAttemptsToSend();
        }
        // At least one transmission is always made; SendTask counts this first send as one of the
        // attempts.
        if (attemptTimes < 1) attemptTimes = 1;

        Long timeoutAttr = (Long) ctx.getAttribute("send.wait.ack.timeout");
        long timeout;
        TimeUnit unit;
        if (timeoutAttr != null) {
            timeout = timeoutAttr.longValue();
            unit = TimeUnit.MILLISECONDS;
        } else {
            timeout = communicationHandle.getWaitAckTimeout();
            unit = communicationHandle.getWaitAckTimeoutTimeUnit();
        }
        // A negative wait falls back to 250 ms; the attribute value is always read as
        // milliseconds, while the handle's default carries its own unit.
        if (timeout < 0) {
            timeout = 250;
            unit = TimeUnit.MILLISECONDS;
        }
        final SendCallbackHandler userCallback = (SendCallbackHandler) ctx.getAttribute("send.callback.handler");
        // Wraps the caller's callback so it is invoked at most once
        final SendCallbackHandler sendCallbackHandler = new SendCallbackHandler() {
            // Set on the first callback of any kind, so later completion, timeout or exception
            // signals from the ACK path, the resend task or the pool expiry are dropped.
            AtomicBoolean recall = new AtomicBoolean(false);

            @Override
            public void onSendCompleted(CommunicationHandle handle) {
                if (recall.compareAndSet(false, true)) {
                    if (userCallback != null) userCallback.onSendCompleted(handle);
                }
            }

            @Override
            public void onSendException(Throwable exception, CommunicationHandle handle) {
                if (recall.compareAndSet(false, true)) {
                    if (userCallback != null) userCallback.onSendException(exception, handle);
                }
                // Exceptions are logged only when no user callback exists, so they are not
                // silently lost; this happens even if another callback already fired.
                if(userCallback == null)
                    handle.getLogger().log(Level.SEVERE, "", exception);
            }

            @Override
            public void onSendTimeout(CommunicationHandle handle) {
                if (recall.compareAndSet(false, true)) {
                    if (userCallback != null) userCallback.onSendTimeout(handle);
                }                
            }
        };
        
        // The ACK handler rebuilds this key from the reply's source address and id, so ACKs are
        // matched only when they come from the same address the frames were sent to.
        WriteWaitKey writekey = new WriteWaitKey(communicationAddress, sendId);
        SendTotalpacketsEntry entry = new SendTotalpacketsEntry();
        entry.frames = frames;
        entry.sendCallbackHandler = sendCallbackHandler;
        entry.communicationHandle = communicationHandle;
        entry.acks = new byte[frames.length];
        // Per-round ACK wait converted to milliseconds; for example, the default 250 ms means
        // SendTask checks for missing ACKs every 250 ms.
        entry.eachWaitACKTimeoutMills = unit.toMillis(timeout);
        entry.socketAddress = communicationAddress;
        // Overall lifetime of the entry in the pool: with 250 ms and 3 attempts it is 250*3+8000 =
        // 8750 ms, after which SendTotalpacketsEntry.onTimeout reports a timeout if the entry is
        // still there.
        final long maxWaitTimeoutmills = entry.eachWaitACKTimeoutMills * attemptTimes + 8000;

        // All acks are still zero here, so this wraps every frame; a null result means the block
        // was empty (zero frames) and is reported complete at once.
        ByteBufferPacket[] sendBuf = entry.toRemainSendPackets();
        if (sendBuf == null || sendBuf.length == 0) {
            sendCallbackHandler.onSendCompleted(communicationHandle);
            return false;
        }
        // The entry is registered before the frames are handed on, so ACKs for these frames and
        // the resend task can find it; if registration fails, the send is aborted through the
        // wrapped callback.
        boolean added = communicationHandle.getTimeoutObjectPool().addObject(writekey, entry, entry, maxWaitTimeoutmills, TimeUnit.MILLISECONDS);
        if (!added) {
            sendCallbackHandler.onSendException(new Exception("Failed to join timeout pool!"), communicationHandle);
            return false;
        }
        final WaitACKKey waitACKKey = new WaitACKKey(sendId, communicationAddress);
        SendTask task = new SendTask();
        task.writekey = writekey;
        task.maxReSendTimes = attemptTimes;
        task.handle = communicationHandle;

        // This handler tracks acknowledgement itself, frame by frame, through the timeout pool.
        ctx.setAttribute("send.need.ack", Boolean.FALSE);

        // Starts the first ACK wait round; when it expires, SendTask.onTimeout resends the
        // unacknowledged frames or gives up.
        communicationHandle.getTimeoutObjectPool().addObject(waitACKKey, task, task, entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);

        // Replaces the caller's callback for the transport-level send: completion of the raw
        // datagrams is ignored because success is decided by ACKs, while an exception or timeout
        // removes both pool entries and reports through the wrapped callback.
        ctx.setAttribute("send.callback.handler", new SendCallbackHandler() {

            @Override
            public void onSendCompleted(CommunicationHandle handle) {
            }

            @Override
            public void onSendException(Throwable exception, CommunicationHandle handle) {
                handle.getTimeoutObjectPool().removeObject(waitACKKey);
                SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
                if (entry != null) entry.sendCallbackHandler.onSendException(exception, handle);
            }

            @Override
            public void onSendTimeout(CommunicationHandle handle) {
                handle.getTimeoutObjectPool().removeObject(waitACKKey);
                SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
                if (entry != null) entry.sendCallbackHandler.onSendTimeout(handle);
            }
        });
        // The framed packets become the message for the next stage in the chain.
        ctx.setMessage(sendBuf);
        return true;
    }

    /** Frames of one block being sent and the ACK state of each frame */
    static class SendTotalpacketsEntry implements TimeoutObjectPool.TimeoutCallback {
        private ByteArrayPacket[] frames;
        private SocketAddress socketAddress;
        SendCallbackHandler sendCallbackHandler;
        private CommunicationHandle communicationHandle;
        private long eachWaitACKTimeoutMills;
        /**
         * One slot per frame, set to 1 when that frame's ACK arrives; its length equals
         * frames.length and bounds the indices accepted from ACKs.
         */
        private byte[] acks;

        private SendTotalpacketsEntry() {
        }

        @Override
        public void onTimeout(Object key, Object value) throws Exception {
            // Fires when the whole-block lifetime set in handleWrite expires before the entry is
            // removed by completion or failure.
            sendCallbackHandler.onSendTimeout(communicationHandle);
        }

        public synchronized void onReceiveACK(int index) {
            acks[index] = 1;
        }

        public synchronized boolean isAllReceiveACK() {
            for (int i = 0; i < acks.length; i++) {
                if (acks[i] != 1) return false;
            }
            return true;
        }

        /**
         * Builds fresh ByteBuffer wrappers over the stored frame arrays for every frame not yet
         * acknowledged, so each resend starts from a full buffer whatever earlier sends did to
         * their buffers.
         */
        public synchronized ByteBufferPacket[] toRemainSendPackets() {
            List<ByteBufferPacket> remaining = new ArrayList<ByteBufferPacket>(acks.length);
            for (int i = 0; i < acks.length; i++) {
                if (acks[i] != 1) {
                    remaining.add(new ByteBufferPacket(ByteBuffer.wrap(frames[i].getByteArray(), frames[i].getByteArrayOffset(), frames[i].getByteArrayLength()), socketAddress));
                }
            }
            // Null signals that every frame is acknowledged (or there were none); callers treat
            // this as completion.
            if (remaining.isEmpty()) return null;
            return remaining.toArray(new ByteBufferPacket[remaining.size()]);
        }
    }

    /**
     * Resends the frames not yet acknowledged each time the ACK wait times out
     */
    static class SendTask implements TimeoutObjectPool.TimeoutCallback {
        WriteWaitKey writekey;
        /**
         * Remaining transmissions; with 3 attempts, the first and second timeouts resend (3 to 2,
         * 2 to 1), and the third timeout reaches 0 and reports a timeout, giving three
         * transmissions in total.
         */
        private volatile int maxReSendTimes;
        private CommunicationHandle handle;

        private SendTask() {
        }

        /**
         * Does nothing once the entry is gone, which happens after completion, failure or expiry,
         * so a late timer cannot report twice.
         */
        @Override
        public void onTimeout(Object key, Object value) throws Exception {
            TimeoutObjectPool timeoutObjectPool = handle.getTimeoutObjectPool();
            SendTotalpacketsEntry entry = (SendTotalpacketsEntry) timeoutObjectPool.getObject(writekey);
            if (entry != null) {
                // Decremented before the check, so the initial send made in handleWrite counts as
                // the first attempt.
                maxReSendTimes--;
                if (maxReSendTimes <= 0) {
                    entry = (SendTotalpacketsEntry) timeoutObjectPool.removeObject(writekey);
                    if (entry != null) entry.sendCallbackHandler.onSendTimeout(handle);
                } else {// send
                    ByteBufferPacket[] packets = entry.toRemainSendPackets();
                    if (packets != null && packets.length > 0) {
                        DirctSendAppPacket dirPacket = new DirctSendAppPacket();
                        dirPacket.packet = packets;
                        dirPacket.setAttribute("send.target.address", entry.socketAddress);
                        dirPacket.setAttribute("send.need.ack", Boolean.FALSE);
                        dirPacket.setAttribute("send.need.encrypt", Boolean.FALSE);
                        dirPacket.setAttribute("send.attempt.times", 1);

                        dirPacket.setAttribute("send.direct.priority", 1);
                        final WaitACKKey waitACKKey = new WaitACKKey(writekey.id, writekey.socketAddress);
                        // Re-registers itself for the next ACK wait round before sending, so a
                        // resend whose ACKs never arrive still triggers another round.
                        timeoutObjectPool.addObject(waitACKKey, this, this, entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);
                        // Sent as a DirctSendAppPacket so handleWrite passes the frames through
                        // unchanged; a transport failure clears both pool entries and reports
                        // through the wrapped callback.
                        handle.send(dirPacket, new SendCallbackHandler() {
                            @Override
                            public void onSendCompleted(CommunicationHandle handle) {
                            }

                            @Override
                            public void onSendException(Throwable exception, CommunicationHandle handle) {
                                TimeoutObjectPool timeoutObjectPool = handle.getTimeoutObjectPool();
                                timeoutObjectPool.removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
                                SendTotalpacketsEntry entry = (SendTotalpacketsEntry) timeoutObjectPool.removeObject(writekey);
                                if (entry != null) entry.sendCallbackHandler.onSendException(exception, handle);
                            }

                            @Override
                            public void onSendTimeout(CommunicationHandle handle) {
                                TimeoutObjectPool timeoutObjectPool = handle.getTimeoutObjectPool();
                                timeoutObjectPool.removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
                                SendTotalpacketsEntry entry = (SendTotalpacketsEntry) timeoutObjectPool.removeObject(writekey);
                                if (entry != null) entry.sendCallbackHandler.onSendTimeout(handle);
                            }
                        });
                    } else {
                        // No frames left unacknowledged, so the block is finished even if the ACK
                        // handler has not yet removed the entry.
                        entry = (SendTotalpacketsEntry) timeoutObjectPool.removeObject(writekey);
                        if (entry != null) entry.sendCallbackHandler.onSendCompleted(handle);
                    }
                }
            }
        }
    }

    /**
     * Timeout pool key of the resend task
     */
    static class WaitACKKey {
        private int id;
        private SocketAddress address;
        /**
         * The seed only shifts the hash code; equality already requires the same class, id and
         * address.
         */
        private int seed = 987;

        public WaitACKKey(int id, SocketAddress address) {
            super();
            this.id = id;
            this.address = address;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + seed;
            result = prime * result + ((address == null) ? 0 : address.hashCode());
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            WaitACKKey other = (WaitACKKey) obj;
            if (seed != other.seed) return false;
            if (address == null) {
                if (other.address != null) return false;
            } else if (!address.equals(other.address)) return false;
            if (id != other.id) return false;
            return true;
        }
    }

    /**
     * build sendId,frame 
     */
    private ByteArrayPacket[] toSendBuffers(ByteBuffer dataBuf, int id, boolean isEncrypted, int multiLen) {
        // Example: 2500 bytes with multiLen 1024 gives 3 frames of 1024, 1024 and 452 data bytes,
        // each framed as id, type, data and a 2-byte CRC.
        int startPos = dataBuf.position();
        int flags = 0;
        if (isEncrypted) flags |= 0x80;

        int len = dataBuf.remaining();
        int endLimit = dataBuf.limit();
        // Ceiling division of len by multiLen; an empty buffer yields zero frames and an empty
        // array.
        int frameCount = len % multiLen;
        frameCount = frameCount == 0 ? len / multiLen : len / multiLen + 1;

        ByteArrayPacket[] bufs = new ByteArrayPacket[frameCount];
        int pos = startPos;
        for (int i = 0; i < frameCount; i++) {
            dataBuf.position(pos);
            if (i == frameCount - 1) {
                // Flags accumulate in the same variable across iterations, so only the last frame
                // gets 0x20; 0x80 (encrypted) and 0x10 (needs ACK) are set on every frame.
                flags |= 0x20;// 最后一帧的标识
                dataBuf.limit(endLimit);
            } else {
                pos += multiLen;
                dataBuf.limit(pos);
            }
            flags |= 0x10;// 需要ACK
            // Flags fill the top byte and the frame index the low 24 bits; for example, the last
            // of 3 encrypted frames (i = 2) gets 0xB0000002.
            int indexField = (flags << 24) | ((i << 8) >>> 8);
            // Ten extra bytes hold the 4-byte id, the 4-byte type field and the 2-byte CRC.
            byte[] data = new byte[dataBuf.remaining() + 10];
            int offset = 0;
            data[offset++] = (byte) (id >> 24);
            data[offset++] = (byte) (id >> 16);
            data[offset++] = (byte) (id >> 8);
            data[offset++] = (byte) (id >> 0);

            data[offset++] = (byte) (indexField >> 24);
            data[offset++] = (byte) (indexField >> 16);
            data[offset++] = (byte) (indexField >> 8);
            data[offset++] = (byte) (indexField >> 0);

            while (dataBuf.hasRemaining()) {
                data[offset++] = dataBuf.get();
            }
            // The CRC covers id, type and data, and is appended high byte first; handlePacket
            // checks it over the same bytes.
            int crc = CRC16.calculate(data, 0, offset);
            data[offset++] = (byte) (crc >> 8);
            data[offset++] = (byte) (crc);
            bufs[i] = new ByteArrayPacket.SimpleByteArrayPacket(data, 0, offset);
        }
        // Restores the caller's position; the limit is already back at its original value from the
        // last iteration, so the buffer looks untouched.
        dataBuf.position(startPos);
        return bufs;
    }

    /**
     * Collects the frames of one block keyed by index, so they can arrive in any order and still
     * be joined in index order.
     */
    protected static class BufferInputStream {
        int pos;// 当前位置
        ByteBuffer currentBuffer;
        int limit;// 所有bytebuffer的remaining和
        /**
         * TreeMap keeps frames sorted by index, so both read and toByteBuffer walk them in block
         * order.
         */
        TreeMap<Integer, ByteBuffer> list = new TreeMap<Integer, ByteBuffer>();
        /**
         * Index of the frame carrying the end flag, or -1 until that frame arrives.
         */
        private int endIndex = -1;

        public synchronized boolean isComplete() {
            if (endIndex < 0) return false;
            // Since map keys are distinct integers, size endIndex+1 with first key 0 and last key
            // endIndex means every index from 0 to endIndex is present; for example, indices 2
            // (end), 0 and 1 arriving in that order complete the block on the third append.
            if (list.isEmpty() || list.size() != endIndex + 1) return false;
            return list.firstKey() == 0 && list.lastKey() == endIndex;
        }

        public synchronized int read(byte b[]) {
            return read(b, 0, b.length);
        }

        /**
         * Follows InputStream semantics: it returns -1 if no byte is available at the start,
         * otherwise the count read, which may be less than len when the frames run out.
         */
        public synchronized int read(byte b[], int off, int len) {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            } else {
                int ch = read();
                if (ch == -1) {
                    return -1;
                }
                b[off] = (byte) ch;
                int i = 1;
                for (; i < len; i++) {
                    ch = read();
                    if (ch == -1) {
                        break;
                    }
                    b[off + i] = (byte) ch;
                }
                return i;
            }
        }

        public synchronized int read() {
            // Consumes frames from the map as it goes, skipping empty ones; after reading, the map
            // no longer holds the consumed buffers.
            while (currentBuffer == null || !currentBuffer.hasRemaining()) {
                if (list.isEmpty()) return -1;
                Map.Entry<Integer, ByteBuffer> entry = list.pollFirstEntry();
                if (entry == null) return -1;
                currentBuffer = entry.getValue();
                if (currentBuffer.hasRemaining()) break;
            }
            int value = currentBuffer.get() & 0xff;
            pos++;
            return value;
        }

        public synchronized int available() throws IOException {
            return limit - pos;
        }

        public synchronized BufferInputStream append(int index, ByteBuffer buffer, boolean isEndIndex) {
            // Frames with an index past a known end index are ignored; a repeated index replaces
            // the earlier buffer in the map.
            if (endIndex >= 0 && index > endIndex) return this;
            list.put(index, buffer);
            limit += buffer.remaining();
            if (isEndIndex) this.endIndex = index;
            return this;
        }

        public synchronized int getBufferSize() {
            return list.size();
        }

        /**
         * Joins all held frames in index order into one new buffer without consuming them; each
         * frame's position is restored after copying.
         */
        public synchronized ByteBuffer toByteBuffer() {
            ByteBuffer result = ByteBuffer.allocate(limit);
            for (Map.Entry<Integer, ByteBuffer> e : list.entrySet()) {
                ByteBuffer buf = e.getValue();
                int pos = buf.position();
                result.put(buf);
                buf.position(pos);
            }
            // flip trims the result to the bytes actually put, so limit only needs to be an upper
            // bound for the allocation.
            result.flip();
            return result;
        }
    }

    /**
     * When false, the received buffer itself is cached until the block completes; returning true
     * stores a copy instead, so the cached frame does not depend on the received buffer staying
     * unchanged after this call returns.
     */
    protected boolean isNeedCopyPacketWhenCache() {
        return false;
    }

    /**
     * Returns true only when a complete block is ready in the context (message set to the possibly
     * decrypted data and receive.request.id set); ACKs, bad frames, duplicates and partial blocks
     * return false.
     */
    protected boolean handlePacket(Logger logger, ByteBuffer packet, SocketAddress receiveAddress, ProtocolContext ctx) throws Exception {
        // Ten bytes is the header and trailer alone, so a frame with empty data is still accepted.
        if (packet.remaining() < 10) {// not id(4byte),index(4byte),crc(2byte)
            logger.warning("Protocol parsing error! Missing ID, index, CRC discards the packet!");
            return false;
        }

        int savedPos = packet.position();

        // Reads the trailing big-endian CRC, then shrinks the limit so the CRC bytes are excluded
        // from both the check and the data handed on.
        packet.position(packet.limit() - 2);
        int crcValue = (packet.get() & 0xff) << 8;
        crcValue |= packet.get() & 0xff;
        packet.position(savedPos);
        packet.limit(packet.limit() - 2);

        // Compared against the sender's CRC, which toSendBuffers computes over id, type and data.
        int crc = CRC16.calculate(packet);
        if (crc != crcValue) {
            logger.warning("CRC error! Discard frame!");
            return false;
        }

        int id = packet.getInt();
        int index = packet.getInt();

        // Each flag is isolated by shifting its bit to the top and then to bit 0: bit 31
        // encrypted, bit 29 end, bit 28 needs ACK, bit 27 ACK, matching 0x80, 0x20, 0x10 and 0x08
        // in the top byte.
        boolean isEncrypted = (index >>> 31) == 1;
        boolean isEnd = ((index << 2) >>> 31) == 1;// 最后一帧
        boolean isNeedACK = ((index << 3) >>> 31) == 1;// 需要ACK
        boolean isACK = ((index << 4) >>> 31) == 1;// 是一个ack包
        // Keeps only the low 24 bits as the frame index; for example, 0xB0000002 gives index 2.
        index = (index << 8) >>> 8;

        if (isACK) {
            // The key matches the one made in handleWrite only if this reply comes from the
            // address the block was sent to.
            WriteWaitKey writekey = new WriteWaitKey(receiveAddress, id);
            SendTotalpacketsEntry entry = (SendTotalpacketsEntry) ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(writekey);
            if (entry != null) {
                if (index < 0 || index >= entry.acks.length) {
                    if (ctx.getCommunicationHandle().getLogger() != null) ctx.getCommunicationHandle().getLogger().warning("Invalid ack data!");
                    return false;
                }
                entry.onReceiveACK(index);
                if (entry.isAllReceiveACK()) {
                    ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(new WaitACKKey(id, receiveAddress));
                    entry = (SendTotalpacketsEntry) ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(writekey);
                    if (entry != null) entry.sendCallbackHandler.onSendCompleted(ctx.getCommunicationHandle());
                }

            }
            // ACK frames never reach the application, including those for unknown or already
            // finished blocks.
            return false;
        }

        // The ACK is sent before the duplicate check below, so a frame resent because its first
        // ACK was lost is still acknowledged.
        if (isNeedACK) {
            ByteBuffer ackBuf = ByteBuffer.allocate(10);
            ackBuf.putInt(id);
            int ackFlags = 0;
            // The ACK type field carries the end flag (0x20) and the ACK flag (0x08) with the
            // echoed index, and no need-ACK flag, so an ACK is never acknowledged in turn.
            ackFlags |= 0x20;
            ackFlags |= 8;
            int ackIndexField = ackFlags << 24 | index;
            ackBuf.putInt(ackIndexField);
            int ackPos = ackBuf.position();
            int ackLimit = ackBuf.limit();
            // The CRC covers only the 8 header bytes, then the position returns to 8 to append it;
            // flip leaves a 10-byte frame.
            ackBuf.position(0);
            ackBuf.limit(ackPos);
            int ackCrc = CRC16.calculate(ackBuf);
            ackBuf.limit(ackLimit);
            ackBuf.position(ackPos);
            ackBuf.put((byte) (ackCrc >> 8));
            ackBuf.put((byte) ackCrc);
            ackBuf.flip();

            ByteBufferPacket ackPacket = new ByteBufferPacket(ackBuf, receiveAddress);
            DirctSendAppPacket dirPacket = new DirctSendAppPacket();
            dirPacket.setAttribute("send.target.address", receiveAddress);
            dirPacket.setAttribute("send.need.ack", Boolean.FALSE);
            dirPacket.setAttribute("send.need.encrypt", Boolean.FALSE);
            dirPacket.setAttribute("send.attempt.times", 1);

            dirPacket.setAttribute("send.direct.priority", 1);
            dirPacket.packet = new ByteBufferPacket[] { ackPacket };
            final int ackIndex = index;
            // Sent through the DirctSendAppPacket path so it is not framed again; failures are
            // only logged and never affect the received data.
            ctx.getCommunicationHandle().send(dirPacket, new SendCallbackHandler() {
                @Override
                public void onSendTimeout(CommunicationHandle handle) {
                    if (handle.getLogger() != null) handle.getLogger().log(Level.WARNING, new StringBuilder("Sending ack timeout failed!").append(receiveAddress).append(" id:").append(id).append(", index:").append(ackIndex).toString());
                }

                @Override
                public void onSendException(Throwable exception, CommunicationHandle handle) {
                    if (handle.getLogger() != null) handle.getLogger().log(Level.SEVERE, new StringBuilder("Exception sending ACK! destAddress:").append(receiveAddress).append(" id:").append(id).append(", index:").append(ackIndex).toString(), exception);
                }

                @Override
                public void onSendCompleted(CommunicationHandle handle) {
                }
            });
        }

        // Marker for a block already delivered from this address; while it stays in the pool (60
        // s), later frames with the same id are dropped after being ACKed.
        HanledIdPacket hanledIdPacket = new HanledIdPacket(id, receiveAddress);
        if (ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(hanledIdPacket) != null) return false;

        // Index 0 carrying the end flag is a single-frame block, delivered directly without a
        // reassembly stream.
        if (index == 0 && isEnd) {
            if (isEncrypted) {
                packet = decrypt(packet);
            }
            ctx.setAttribute("receive.request.id", id);
            ctx.setMessage(packet);
            // The null callback means the marker simply expires, after which the same id from this
            // address can be accepted again.
            ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null, 60L, TimeUnit.SECONDS);
            return true;
        }
        TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
        ReadWaitKey key = new ReadWaitKey(receiveAddress, id);
        BufferInputStream stream = (BufferInputStream) pool.getObject(key);
        if (stream == null) {
            stream = new BufferInputStream();
            // Non-positive override values fall back to 5000 ms; on expiry the incomplete frames
            // are dropped and a warning is logged.
            int readTimeoutMills = getMutiFrameReadTimeoutMills();
            if (readTimeoutMills <= 0) readTimeoutMills = 5000;
            pool.addObject(key, stream, new TimeoutObjectPool.TimeoutCallback() {
                @Override
                public void onTimeout(Object key, Object object) throws Exception {
                    if (logger != null) logger.warning(key + "Waiting for multiple frames timeout! Discard incomplete frames!");
                }
            }, readTimeoutMills, TimeUnit.MILLISECONDS);
        }
        // Shares the packet's position and limit, so the cached data runs from after the 8-byte
        // header up to before the CRC.
        ByteBuffer copyPacket;
        if (isNeedCopyPacketWhenCache()) {
            int pos = packet.position();
            copyPacket = ByteBuffer.allocate(packet.remaining());
            copyPacket.put(packet);
            copyPacket.flip();
            packet.position(pos);
        } else {
            copyPacket = packet;
        }
        // The encrypted flag of the frame that completes the block decides decryption below; the
        // sender sets the same flag on every frame of a block.
        stream.append(index, copyPacket, isEnd);
        // Removing the key first ends the reassembly timer, so the timeout warning is not logged
        // for a block that was delivered.
        if (stream.isComplete()) {
            pool.removeObject(key);
            packet = stream.toByteBuffer();
            if (isEncrypted) {
                packet = decrypt(packet);
            }
            ctx.setAttribute("receive.request.id", id);
            ctx.setMessage(packet);
            ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null, 60L, TimeUnit.SECONDS);
            return true;
        }
        return false;
    }

    /**
     * Duplicate-suppression key for blocks already delivered, matched by id and source address.
     */
    private static class HanledIdPacket {
        private int id;
        private SocketAddress address;
        /**
         * Only varies the hash code; equality already requires the same class, id and address.
         */
        private int seed = 897123;

        public HanledIdPacket(int id, SocketAddress address) {
            super();
            this.id = id;
            this.address = address;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((address == null) ? 0 : address.hashCode());
            result = prime * result + id;
            result = prime * result + seed;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            HanledIdPacket other = (HanledIdPacket) obj;
            if (address == null) {
                if (other.address != null) return false;
            } else if (!address.equals(other.address)) return false;
            if (id != other.id) return false;
            if (seed != other.seed) return false;
            return true;
        }
    }

    /**
     * Carries frames that are already built, plus send attributes; handleWrite recognises this
     * type and forwards the packet array as it is.
     */
    protected static class DirctSendAppPacket extends SimpleAttributeHolder implements AppProtocolPacket {
        private ByteBufferPacket[] packet;
    }

    /**
     * 加密
     */
    protected ByteBuffer encrypt(ByteBuffer packet) throws Exception {
        return cryptoFactory.encrypt(packet);
    }

    /**
     * 解密
     */
    protected ByteBuffer decrypt(ByteBuffer packet) throws Exception {
        return cryptoFactory.decrypt(packet);
    }

    /** 发送时是否需要加密 */
    protected boolean getDefaultNeedEncrypt() {
        return false;
    }

    /**
     * 多帧协议的每帧数据长度
     */
    protected int getMaxFrameLength() {
        return maxFrameLength;
    }

    /** 等待多帧数据完整到达的超时时间 */
    protected int getMutiFrameReadTimeoutMills() {
        // Applies per block from the arrival of its first frame, not per frame.
        return 1000 * 10;
    }

    /** Timeout pool key of the frames waiting for ACK */
    static class WriteWaitKey {
        SocketAddress socketAddress;
        int id;
        /**
         * Only varies the hash code; equality already requires the same class, id and address.
         */
        private int seed = 21;

        private WriteWaitKey(SocketAddress socketAddress, int id) {
            super();
            this.socketAddress = socketAddress;
            this.id = id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + ((socketAddress == null) ? 0 : socketAddress.hashCode());
            result = prime * result + seed;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            WriteWaitKey other = (WriteWaitKey) obj;
            if (id != other.id) return false;
            if (socketAddress == null) {
                if (other.socketAddress != null) return false;
            } else if (!socketAddress.equals(other.socketAddress)) return false;
            if (seed != other.seed) return false;
            return true;
        }
    }

    /** Timeout pool key of a block whose frames are being received */
    private static class ReadWaitKey {
        private SocketAddress socketAddress;
        private int id;
        private int seed = 12;

        private ReadWaitKey(SocketAddress socketAddress, int id) {
            super();
            this.socketAddress = socketAddress;
            this.id = id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + ((socketAddress == null) ? 0 : socketAddress.hashCode());
            result = prime * result + seed;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ReadWaitKey other = (ReadWaitKey) obj;
            if (id != other.id) return false;
            if (socketAddress == null) {
                if (other.socketAddress != null) return false;
            } else if (!socketAddress.equals(other.socketAddress)) return false;
            if (seed != other.seed) return false;
            return true;
        }

        @Override
        public String toString() {
            return new StringBuilder().append(socketAddress).append("[").append(id).append("]").toString();
        }
    }
}
