/*
 * Splits outgoing messages into numbered frames and rebuilds incoming frames into whole messages.
 * On write, handleWrite may encrypt the whole buffer, and toSendBuffers slices it into frames.
 * Each frame carries an 8-byte header holding the message id and a field of flags plus index, and
 * the frame array replaces the context message. On read, handleRead turns the packet into a
 * ByteBuffer and handlePacket decodes the header. Frames of a multi-frame message are queued in a
 * BufferInputStream, held in the handle's TimeoutObjectPool under a WaitKey of source address and
 * id. A complete message is put on the context only when the frame with the end flag arrives in
 * index order.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/*
 * 当传输的数据量较大时，采用多帧发送。发送帧可能存在乱序和丢包的问题，所以在接收时必须要考虑。
 * 如果某一帧数据在较长时间内没有收到，那么之前发送的数据就不再处理，防止内存堆积。
 * 
 * 每个帧占用传输协议的一个数据包，因此请特别注意传输协议的最大包大小，设定为小于该大小，以防止数据包被系统丢弃。
 */
public class HMPFrameProtocolHandler extends AbstractProtocolHandler {

    /**
     * Payload size used when a constructor receives zero or a negative length.
     */
    public static final int DEFAULTLENTH = 1024;
    /**
     * Limits the payload bytes per frame and excludes the 8-byte header, so 1024 gives frame
     * buffers of up to 1032 bytes.
     */
    private int maxFrameLength;

    /**
     * Used on send for the whole message when encryption is requested, and on receive for
     * single-frame or rebuilt messages, or for each frame when the per-frame flag is set.
     */
    private CryptoFactory cryptoFactory;

    public HMPFrameProtocolHandler() {
        this(DEFAULTLENTH);
    }

    public HMPFrameProtocolHandler(int maxFrameLength) {
        this(maxFrameLength, null);
    }

    /**
     * A length of zero or below falls back to DEFAULTLENTH, and a null factory is replaced by
     * newDefaultCryptoFactory().
     */
    public HMPFrameProtocolHandler(int maxFrameLength, CryptoFactory cryptoFactory) {
        if (maxFrameLength <= 0) {
            maxFrameLength = DEFAULTLENTH;
        }
        this.maxFrameLength = maxFrameLength;
        if (cryptoFactory == null) {
            cryptoFactory = newDefaultCryptoFactory();
        }
        this.cryptoFactory = cryptoFactory;
    }

    /**
     * Supplies a pass-through factory that returns the given buffer unchanged; subclasses may
     * override it to install real encryption when none is passed in.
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
     * Turns the received message into a ByteBuffer and requires a source address; it returns true
     * only when handlePacket has set a complete message on ctx.
     */
    @Override
    protected boolean handleRead(ProtocolContext ctx) throws Exception {

        ByteBuffer byteBuf = null;
        Object message = ctx.getMessage();
        if (message != null) {

            if (message instanceof ByteArrayPacket) {
                ByteArrayPacket byteArray = (ByteArrayPacket) message;

                if (byteArray instanceof ByteBufferPacket) {
                    byteBuf = ((ByteBufferPacket) byteArray).getByteBuffer();
                } else {
                    // ByteBuffer.wrap shares the array without copying and starts the position at
                    // the packet's offset, so the header is read from the right place.
                    byteBuf = ByteBuffer.wrap(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength());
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
        } else {
            // The source address becomes part of WaitKey, so two peers using the same message id
            // keep separate pending data; a packet with no address is dropped.
            SocketAddress receiveAddress = (SocketAddress) ctx.getAttribute("receive.source.address");
            if (receiveAddress == null) {
                ctx.getCommunicationHandle().getLogger().warning("receive source address is null!");
                return false;
            } else {
                return handlePacket(ctx.getCommunicationHandle().getLogger(), byteBuf, receiveAddress, ctx);
            }
        }

    }

    /**
     * Reads the id, the payload and the encryption choice from ctx, then replaces the message with
     * an array of frame packets; it returns false if the id or payload is missing or if no frame
     * is produced.
     */
    @Override
    protected boolean handleWrite(ProtocolContext ctx) throws Exception {

        // Not checked for null; whatever is stored here is attached to every frame packet.
        SocketAddress communicationAddress = (SocketAddress) ctx.getAttribute("send.target.address");

        Integer sendId = (Integer) ctx.getAttribute("send.id");
        if (sendId == null) {
            ctx.getCommunicationHandle().getLogger().warning("send id is null!");
            return false;
        }
        ByteBuffer appByteBuf = (ByteBuffer) ctx.getMessage();
        if (appByteBuf == null) {
            ctx.getCommunicationHandle().getLogger().warning("send appByteBuf is null!");
            return false;
        }

        Boolean isNeedEncrypt = (Boolean) ctx.getAttribute("send.need.encrypt");

        // A missing choice falls back to getDefaultNeedEncrypt(), which is false unless a subclass
        // overrides it.
        if (isNeedEncrypt == null) {
            isNeedEncrypt = getDefaultNeedEncrypt();
        }
        if (isNeedEncrypt) {
            // Encryption covers the whole message before slicing, so the receiver decrypts only
            // after rebuilding it; the per-frame encrypted bit is never set on this path.
            appByteBuf = encrypt(appByteBuf);
        }
        ByteBufferPacket[] frames = toSendBuffers(appByteBuf, sendId.intValue(), isNeedEncrypt.booleanValue(), getMaxFrameLength(), communicationAddress);
        // An empty payload gives a frame count of zero and an empty array, which ends in false.
        if (frames != null) {

            if (frames.length > 0) {
                ctx.setMessage(frames);
                return true;
            } else
                return false;
        } else
            return false;

    }

    /**
     * Splits the data into frames of at most frameLength bytes. Each frame starts with
     * the 4 byte id and a 4 byte index field: the high byte holds the flags
     * (0x80 encrypted, 0x20 last frame), the low 24 bits the frame index.
     */
    private ByteBufferPacket[] toSendBuffers(ByteBuffer dataBuf, int id, boolean isEncrypted, int frameLength, SocketAddress socketAddress) {
        // The caller's position is put back after slicing, and the original limit is restored on
        // the last frame.
        int savedPos = dataBuf.position();

        // These flags become the high byte of the index field; 128 (0x80) marks an encrypted
        // message.
        int flags;
        if (isEncrypted)
            flags = 128;
        else
            flags = 0;

        int len = dataBuf.remaining();
        int savedLimit = dataBuf.limit();

        // Rounds up: 2500 bytes with frameLength 1024 gives 2500 % 1024 = 452, so 2 + 1 = 3 frames
        // of 1024, 1024 and 452 bytes.
        int frameCount = len % frameLength;
        if (frameCount == 0)
            frameCount = len / frameLength;
        else
            frameCount = len / frameLength + 1;

        ByteBufferPacket[] frames = new ByteBufferPacket[frameCount];

        int offset = savedPos;

        ByteBuffer frame;
        int indexField;
        for (int i = 0; i < frameCount; i++) {

            // Each pass moves the position and limit of dataBuf around one frame's payload, so
            // put() below copies exactly that slice.
            dataBuf.position(offset);

            if (i == frameCount - 1) {

                // The last frame gets the end flag 32 (0x20), and its limit goes back to the
                // original so it takes the remaining bytes.
                flags = flags | 32;
                dataBuf.limit(savedLimit);

            } else {

                offset += frameLength;

                dataBuf.limit(offset);

            }

            // Shifts bind tighter than |, so this is (flags << 24) | ((i << 8) >>> 8), keeping the
            // low 24 bits of i; the unencrypted third frame (i = 2, last) gives 0x20000002.
            indexField = (flags << 24) | (i << 8) >>> 8;

            /**
             * 4 id 4 index
             */
            frame = ByteBuffer.allocate(dataBuf.remaining() + 8);
            // The header is the id followed by the index field, the same order handlePacket reads
            // with two getInt() calls.
            frame.putInt(id);
            frame.putInt(indexField);
            frame.put(dataBuf);
            // The flip resets the position to the header start, so the packet sends header and
            // payload.
            frame.flip();

            frames[i] = new ByteBufferPacket(frame, socketAddress);
        }

        // The limit is already the saved limit from the last pass, or untouched when there were
        // zero frames.
        dataBuf.position(savedPos);

        return frames;

    }

    /**
     * Holds the payload buffers of one pending message in arrival order; the list size equals the
     * number of frames received so far, which handlePacket uses as the next expected index.
     */
    protected static class BufferInputStream {

        LinkedList<ByteBuffer> list = new LinkedList<ByteBuffer>();

        /**
         * Counts the bytes consumed through read().
         */
        int pos;

        /**
         * Running total of the bytes remaining in each buffer when it was appended; it sizes
         * toByteBuffer's result.
         */
        int limit;

        ByteBuffer currentBuffer;

        public int read(byte[] b) {
            return read(b, 0, b.length);
        }

        /**
         * Follows the InputStream contract: it returns -1 only when no byte is available at the
         * start, otherwise the number of bytes copied, which can be fewer than len.
         */
        public int read(byte b[], int off, int len) {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            int c = read();
            if (c == -1) {
                return -1;
            }
            b[off] = (byte) c;

            int i = 1;
            for (; i < len; i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                b[off + i] = (byte) c;
            }
            return i;
        }

        /**
         * Polls (removes) each buffer from the list as it is used up and skips empty ones, so
         * reading lowers getBufferSize(); handlePacket never reads, so its frame counting stays
         * intact.
         */
        public int read() {

            ByteBuffer next = null;
            while (currentBuffer == null || !currentBuffer.hasRemaining()) {
                next = list.poll();
                if (next == null)
                    return -1;
                else {
                    currentBuffer = next;
                    if (currentBuffer.hasRemaining())
                        break;
                }
            }

            final int value = currentBuffer.get() & 0xFF;

            pos++;

            return value;
        }

        public int available() throws IOException {
            return limit - pos;
        }

        /**
         * Stores the buffer without copying it, so bytes read later come from that same object.
         */
        public BufferInputStream append(ByteBuffer buffer) {
            list.offer(buffer);
            this.limit += buffer.remaining();
            return this;
        }

        public int getBufferSize() {
            return list.size();
        }

        /**
         * Copies every queued buffer into one buffer of limit bytes and restores each source
         * position, so it can be called more than once, as the encrypted path of handlePacket
         * does.
         */
        public ByteBuffer toByteBuffer() {
            ByteBuffer result = ByteBuffer.allocate(limit);
            int position = 0;
            for (ByteBuffer buffer : list) {
                position = buffer.position();
                result.put(buffer);
                buffer.position(position);
            }
            result.flip();
            return result;
        }

    }

    /**
     * Identifies one pending multi-frame message by sender address and message id; both fields
     * take part in equals and hashCode, and a null address is allowed.
     */
    protected static class WaitKey {
        protected SocketAddress socketAddress;

        protected int id;

        protected WaitKey(SocketAddress socketAddress, int id) {
            this.socketAddress = socketAddress;
            this.id = id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + ((socketAddress == null) ? 0 : socketAddress.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WaitKey other = (WaitKey) obj;
            if (id != other.id)
                return false;
            if (socketAddress == null) {
                if (other.socketAddress != null)
                    return false;
            } else if (!socketAddress.equals(other.socketAddress))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return socketAddress + "[" + id + "]";
        }
    }

    /**
     * Adds a frame payload to the stream and stores the stream in the pool under key with a
     * 5-second timeout; handlePacket removes the entry before each later frame and adds it again
     * here.
     */
    private void cachePacket(final Logger logger, ByteBuffer packet, final WaitKey key, TimeoutObjectPool pool, BufferInputStream bi, boolean needCopy) {
        ByteBuffer copyPacket;
        // Both calls in handlePacket pass false, so the incoming buffer is stored as is,
        // positioned just after the 8-byte header.
        if (needCopy) {
            int pos = packet.position();
            copyPacket = ByteBuffer.allocate(packet.remaining());
            copyPacket.put(packet);
            copyPacket.flip();
            packet.position(pos);
        } else {
            copyPacket = packet;
        }
        bi.append(copyPacket);

        pool.addObject(key, bi, new TimeoutObjectPool.TimeoutCallback() {

            @Override
            public void onTimeout(Object key, Object object) throws Exception {
                // The timeout callback only logs; getBufferSize() here is both the count of frames
                // received and the index that was expected next.
                BufferInputStream in = (BufferInputStream) object;
                if (logger != null)
                    logger.warning(key + ", Wait for the next frame in multiple frames to timeout for 5 seconds, and expect the next frame index: " + in.getBufferSize() + ", This will discard the previous data. " + in.getBufferSize()
                            + " frames of data have been received.");
            }

        }, 5L, TimeUnit.SECONDS);
    }

    /**
     * Decodes the header and either returns a complete message on ctx (true) or caches or discards
     * the frame (false).
     */
    protected boolean handlePacket(Logger logger, ByteBuffer packet, SocketAddress receiveAddress, ProtocolContext ctx) throws Exception {

        // 8 bytes are the 4-byte id plus the 4-byte index field.
        if (packet.remaining() < 8) {
            // protocol error,ignore it!
            logger.warning("Protocol parsing error! Missing ID, INDEX! Discard the packet!");
            return false;
        }
        int id = packet.getInt();

        int index = packet.getInt();

        // Bit 31 marks a message encrypted as a whole, bit 30 marks per-frame encryption and bit
        // 29 marks the last frame; 0xA0000000 means encrypted, last frame, index 0.
        boolean isEncrypted = index >>> 31 == 1;

        boolean isFrameEncrypted = ((index << 1) >>> 31) == 1;

        boolean isEnd = ((index << 2) >>> 31) == 1;

        // Clears the 8 flag bits, leaving the 24-bit frame index.
        index = (index << 8) >>> 8;

        TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();

        if (index == 0) {

            if (!isEnd) {
                WaitKey key = new WaitKey(receiveAddress, id);
                // Taking out any earlier entry for the same key discards a half-received message
                // once its id restarts at frame 0.
                Object obj = pool.removeObject(key);

                if (obj != null && obj instanceof BufferInputStream) {
                    BufferInputStream in = (BufferInputStream) obj;

                    logger.warning(
                            key + ", At this time, the non ending frame index is received: 0, which is the header index, but the frame index has been received before: " + (in.getBufferSize() - 1) + " 期待帧索引：" + in.getBufferSize() + ", This discards the previously received " + in.getBufferSize() + " frames of data!");
                }

                // Only per-frame encryption is undone here; whole-message encryption waits until
                // the message is rebuilt.
                if (isEncrypted && isFrameEncrypted) {
                    packet = this.decrypt(packet);
                }

                // Starts a fresh stream; false because nothing is complete yet.
                cachePacket(logger, packet, key, pool, new BufferInputStream(), false);

                return false;

            } else {
                // A single-frame message is the whole message, so it is decrypted whenever the
                // encrypted bit is set, with or without the per-frame bit.
                if (isEncrypted) {
                    packet = this.decrypt(packet);
                }

                // The id is passed up so later layers can match this message to its request.
                ctx.setAttribute("receive.request.id", id);
                ctx.setMessage(packet);
                return true;
            }

        } else {

            WaitKey key = new WaitKey(receiveAddress, id);
            // The entry is removed before the index check, so a wrong index drops the whole
            // pending message rather than leaving it.
            Object obj = pool.removeObject(key);
            if (obj != null && obj instanceof BufferInputStream) {
                BufferInputStream in = (BufferInputStream) obj;

                // After frames 0 and 1 the size is 2, so only index 2 is accepted; a repeated 1 or
                // a jump to 3 drops everything.
                if (in.getBufferSize() != index) {

                    logger.warning(key + ", At this time, the wrong frame index is received: " + index + ", Expected frame index: " + in.getBufferSize() + ", This will discard the index of " + in.getBufferSize() + " frames that have been received before, as well as the next frames!");

                    return false;
                }

                if (isEncrypted && isFrameEncrypted) {
                    packet = this.decrypt(packet);
                }
                if (!isEnd) {
                    cachePacket(logger, packet, key, pool, in, false);
                    return false;
                } else {
                    // Appended directly instead of through cachePacket because the message is now
                    // complete and needs no pool entry.
                    in.append(packet);

                    packet = in.toByteBuffer();

                    // Whole-message encryption is undone on the rebuilt bytes, matching
                    // handleWrite, which encrypts before slicing.
                    if (isEncrypted && !isFrameEncrypted) {
                        packet = this.decrypt(in.toByteBuffer());
                    }

                    ctx.setMessage(packet);

                    ctx.setAttribute("receive.request.id", id);

                    return true;
                }

            } else {
                logger.warning(key + ", At this time, the wrong frame index is received: " + index + ", No index frame has been received before, or the previous frame has been discarded! The frame will also be discarded!");
                return false;
            }

        }

    }

    protected ByteBuffer encrypt(ByteBuffer packet) throws Exception {

        return this.cryptoFactory.encrypt(packet);
    }

    protected ByteBuffer decrypt(ByteBuffer packet) throws Exception {

        return this.cryptoFactory.decrypt(packet);
    }

    protected boolean getDefaultNeedEncrypt() {
        return false;
    }

    protected int getMaxFrameLength() {
        return maxFrameLength;
    }

}
