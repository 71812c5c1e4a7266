/*
 * Splits outgoing application messages into numbered UDP frames with a CRC and reassembles
 * incoming frames into messages, acknowledging each frame and retransmitting frames that were not
 * acknowledged. On write, handleWrite optionally encrypts, cuts the buffer with toSendBuffers, and
 * parks a SendTotalpacketsEntry and a SendTask in the handle's TimeoutObjectPool. On read,
 * handleRead passes the buffer to handlePacket, which checks the CRC, records ACKs against the
 * pending entry, replies with ACKs, and collects frames in a BufferInputStream until the end frame
 * and all earlier frames are present. The shared timeout pool, keyed by address and message id
 * through separate key classes, links sending, acknowledgement, retransmission and duplicate
 * suppression.
 */
package com.brasavo.framework.communication.protocol.hmp;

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

public class HMPUDPFrameProtocolHandler extends AbstractProtocolHandler {

	/**
	 * Default payload bytes per frame; each frame adds 10 bytes of header and checksum on top of
	 * this.
	 */
	public static final int DEFAULTLENTH = 1024;
	/**
	 * Payload bytes per frame, not counting the 8-byte header or the 2-byte CRC; always positive
	 * after construction.
	 */
	private int maxFrameLength;
	private CryptoFactory cryptoFactory;

	public HMPUDPFrameProtocolHandler() {
		this(DEFAULTLENTH);
	}

	public HMPUDPFrameProtocolHandler(int maxFrameLength) {
		this(maxFrameLength, null);
	}

	/**
	 * A non-positive length falls back to 1024 and a null factory falls back to
	 * newDefaultCryptoFactory, so both fields are always set.
	 */
	public HMPUDPFrameProtocolHandler(int maxFrameLength, CryptoFactory cryptoFactory) {
		if (maxFrameLength <= 0) {
			maxFrameLength = DEFAULTLENTH;
		}
		this.maxFrameLength = maxFrameLength;
		if(cryptoFactory == null) {
			cryptoFactory = newDefaultCryptoFactory();
		}
		this.cryptoFactory = cryptoFactory;
	}

	/**
	 * Pass-through crypto: both directions return the given buffer itself, so the encryption flag
	 * changes framing bits but not the bytes sent.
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
	 * Accepts a ByteBufferPacket, any other ByteArrayPacket (wrapped over its array range) or a
	 * raw ByteBuffer. The sender address under receive.source.address is required because ACKs,
	 * reassembly and duplicate checks are all keyed by it.
	 */
	@Override
	protected boolean handleRead(final ProtocolContext ctx) throws Exception {
		ByteBuffer byteBuf = null;
		Object message = ctx.getMessage();
		if (message != null) {
			if (message instanceof ByteArrayPacket) {
				ByteArrayPacket packet = (ByteArrayPacket) message;
				if (packet instanceof ByteBufferPacket) {
					byteBuf = ((ByteBufferPacket) packet)
							.getByteBuffer();
				} else {
					byteBuf = ByteBuffer.wrap(packet.getByteArray(),
							packet.getByteArrayOffset(),
							packet.getByteArrayLength());
				}
			} else if (message instanceof ByteBuffer) {
				byteBuf = (ByteBuffer) message;
			} else {
				ctx.getCommunicationHandle()
						.getLogger()
						.warning(" "
								+ "unknown receive message type!"
								+ message.getClass());
				return false;
			}
		}
		// Also reached when the context holds no message at all.
		if (byteBuf == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("receive bytebuffer is null!");
			return false;
		}
		SocketAddress receiveAddress = (SocketAddress) ctx
				.getAttribute("receive.source.address");
		if (receiveAddress == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("receive source address is null!");
			return false;
		}
		return handlePacket(ctx.getCommunicationHandle().getLogger(), byteBuf,
				receiveAddress, ctx);
	}

	/**
	 * Turns one application ByteBuffer into frames and returns true after replacing the message
	 * with the frame array. Acknowledgement and retransmission are handled here, so the lower
	 * layer is told not to wait for ACKs itself.
	 */
	@Override
	protected boolean handleWrite(final ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		// Frames already built by this class (ACK replies and retransmissions) skip framing,
		// encryption and ACK tracking; only their packet array goes down.
		if(message instanceof DirctSendAppPacket) {
			ctx.setMessage(((DirctSendAppPacket)message).packet);
			return true;
		}
		final SocketAddress communicationAddress = (SocketAddress) ctx
				.getAttribute("send.target.address");
		// The id ties all frames of one message together and, together with the target address,
		// keys the pending-send entry; without it no ACK could be matched.
		Integer sendId = (Integer) ctx.getAttribute("send.id");
		if (sendId == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("send id is null!");
			return false;
		}
		ByteBuffer appByteBuf = (ByteBuffer) ctx.getMessage();
		if (appByteBuf == null) {
			ctx.getCommunicationHandle().getLogger()
					.warning("send appByteBuf is null!");
			return false;
		}
		Boolean isNeedEncrypt = (Boolean) ctx.getAttribute("send.need.encrypt");
		if(isNeedEncrypt == null)
			isNeedEncrypt = getDefaultNeedEncrypt();
		// Encryption runs on the whole message before it is split, so the receiver must join all
		// frames before decrypting.
		if(isNeedEncrypt) {
			appByteBuf = encrypt(appByteBuf);
		}
		ByteArrayPacket[] frames = toSendBuffers(appByteBuf, sendId,isNeedEncrypt,getMaxFrameLength());
		final CommunicationHandle communicationHandle = ctx
				.getCommunicationHandle();
		
		Integer attemptTimesObj = (Integer) ctx.getAttribute("send.attempt.times");
		int attemptTimes;
		if (attemptTimesObj != null) {
			attemptTimes = attemptTimesObj;
		} else {
			attemptTimes = communicationHandle.getAttemptsToSend();
		}
		// At least one transmission; attemptTimes counts the first send plus any retransmissions.
		if (attemptTimes < 1) {
			attemptTimes = 1;
		}
		
		long timeout;
		TimeUnit unit;
		Long timeoutObj = (Long) ctx.getAttribute("send.wait.ack.timeout");
		if (timeoutObj != null) {
			timeout = timeoutObj;
			unit = TimeUnit.MILLISECONDS;
		} else {
			timeout = communicationHandle.getWaitAckTimeout();
			unit = communicationHandle.getWaitAckTimeoutTimeUnit();
		}
		// Only negative values fall back to 250 ms; a zero timeout is kept as is.
		if (timeout < 0) {
			timeout = 250;
			unit = TimeUnit.MILLISECONDS;
		}
		
		final SendCallbackHandler userCallback = (SendCallbackHandler) ctx
				.getAttribute("send.callback.handler");
		// Guards the user callback so that only the first of completed, exception or timeout
		// reaches it, because the ACK path, the retry task, the lower layer and pool expiry can
		// each report an outcome. Without a user callback, each exception is logged at SEVERE.
		final SendCallbackHandler callback = new SendCallbackHandler() {

			AtomicBoolean recall = new AtomicBoolean(false);

			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				if (recall.compareAndSet(false, true)) {
					if (userCallback != null)
						userCallback.onSendCompleted(handle);

				}
			}

			@Override
			public void onSendException(Throwable exception,
					CommunicationHandle handle) {
				if (recall.compareAndSet(false, true)) {
					if (userCallback != null)
						userCallback.onSendException(exception, handle);
				}
				if (userCallback == null) {
					handle.getLogger().log(Level.SEVERE, "", exception);
				}
			}

			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				if (recall.compareAndSet(false, true)) {
					if (userCallback != null)
						userCallback.onSendTimeout(handle);
				}
			}
		};
		final WriteWaitKey writekey = new WriteWaitKey(communicationAddress,sendId);
		SendTotalpacketsEntry entry = new SendTotalpacketsEntry();
		entry.frames = frames;
		entry.sendCallbackHandler = callback;
		entry.communicationHandle = communicationHandle;
		// One ACK slot per frame, 0 until that frame number is acknowledged.
		entry.acks = new byte[frames.length];
		entry.eachWaitACKTimeoutMills = unit.toMillis(timeout);
		entry.socketAddress = communicationAddress;
		// Routing attributes are kept so that retransmissions take the same path as the first
		// send.
		entry.NO_CLOUD_PROXY = ctx.getAttribute("NO_CLOUD_PROXY");
		entry.USE_CLOUD_PROXY_ENTRY = ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
		entry.CLOUD_ACTION_HANDLE = ctx.getAttribute("CLOUD_ACTION_HANDLE");
		
		// Overall lifetime of the pending entry. For example, 250 ms per wait times 3 attempts
		// plus 8000 gives 8750 ms, so the per-attempt SendTask normally expires first and this
		// timeout acts as a backstop.
		long maxWaitTimeoutmills = entry.eachWaitACKTimeoutMills * attemptTimes + 8000;
		ByteBufferPacket[] sendBuf = entry.toRemainSendPackets();
		if (sendBuf != null && sendBuf.length != 0) {
			// If the entry cannot be registered, no ACK could ever be matched to it, so the send
			// fails before anything is transmitted.
			boolean added = communicationHandle.getTimeoutObjectPool()
					.addObject(writekey, entry, entry, maxWaitTimeoutmills,
							TimeUnit.MILLISECONDS);
			if (!added) {
				callback.onSendException(new Exception(
						"Failed to join timeout pool!"), communicationHandle);
				return false;
			}
			
			// The SendTask fires after one ACK wait; each firing either retransmits the
			// unacknowledged frames or gives up.
			final WaitACKKey waitACKKey = new WaitACKKey(sendId, communicationAddress);
			final SendTask task = new SendTask();
			task.writekey = writekey;
			task.maxReSendTimes = attemptTimes;
			task.handle = communicationHandle;
			// ACKs are tracked per frame here, so the lower layer must not wait for its own.
			ctx.setAttribute("send.need.ack", Boolean.FALSE);
			communicationHandle.getTimeoutObjectPool().addObject(waitACKKey, task,
					task, entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);
			// Replaces the callback seen by the lower layer. Its completion is ignored because
			// success means all frames were acknowledged. Its failure or timeout cancels both pool
			// entries and reports through the guarded callback.
			ctx.setAttribute("send.callback.handler", new SendCallbackHandler() {
				
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
				}
				
				@Override
				public void onSendException(Throwable exception,
						CommunicationHandle handle) {
					handle.getTimeoutObjectPool().removeObject(waitACKKey);
					SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
					if(entry != null) {
						entry.sendCallbackHandler.onSendException(exception, handle);
					}
				}
				
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					handle.getTimeoutObjectPool().removeObject(waitACKKey);
					SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
					if(entry != null) {
						entry.sendCallbackHandler.onSendTimeout(handle);
					}
				}
			});
			
		} else {
			callback.onSendCompleted(communicationHandle);
			return false;
		}
		// The lower layer receives the array of frame packets, each addressed to the target.
		ctx.setMessage(sendBuf);
		return true;
	}

	/**
	 * Pending state of one outgoing message, stored in the timeout pool under its WriteWaitKey.
	 * Its onTimeout fires only when the overall lifetime expires before all ACKs arrive.
	 */
	static class SendTotalpacketsEntry implements TimeoutObjectPool.TimeoutCallback {
		private ByteArrayPacket[] frames;
		private SocketAddress socketAddress;
		SendCallbackHandler sendCallbackHandler;
		private CommunicationHandle communicationHandle;
		private long eachWaitACKTimeoutMills;
		private byte[] acks;
		private Object NO_CLOUD_PROXY;
		private Object USE_CLOUD_PROXY_ENTRY;
		private Object CLOUD_ACTION_HANDLE;

		private SendTotalpacketsEntry() {
		}

		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			sendCallbackHandler.onSendTimeout(communicationHandle);
		}
		/**
		 * Marks one frame as acknowledged; repeated ACKs for the same index are harmless. Callers
		 * must first check the index against acks.length, as handlePacket does.
		 */
		public synchronized void onReceiveACK(int index) {
			acks[index] = 1;
		}
		
		public synchronized boolean isAllReceiveACK() {
			for(int i=0;i<acks.length;i++) {
				if(acks[i] != 1) {
					return false;
				}
			}
			return true;
		}
		/**
		 * Wraps the byte range of every frame whose ACK slot is not 1 in a new ByteBuffer
		 * addressed to the target. Returns null rather than an empty array once everything is
		 * acknowledged.
		 */
		public synchronized ByteBufferPacket[] toRemainSendPackets() {
			List<ByteBufferPacket> remaining = new ArrayList<ByteBufferPacket>(acks.length);
			for(int i=0;i<acks.length;i++) {
				if(acks[i] != 1) {
					remaining.add(new ByteBufferPacket(ByteBuffer.wrap(frames[i].getByteArray(), frames[i].getByteArrayOffset(), frames[i].getByteArrayLength()), socketAddress));
				}
			}
			if(remaining.isEmpty())
				return null;
			return remaining.toArray(new ByteBufferPacket[remaining.size()]);
		}
	}
	/**
	 * Per-attempt retry timer stored under a WaitACKKey. It looks up the pending entry by
	 * writekey, so a missing entry means the message has already finished.
	 */
	static class SendTask implements TimeoutObjectPool.TimeoutCallback {
		WriteWaitKey writekey;
		private volatile int maxReSendTimes;
		private CommunicationHandle handle;

		private SendTask() {
		}

		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool()
					.getObject(writekey);
			if (entry != null) {
				// Counts this expiry. With 3 attempts, the first two expiries retransmit and the
				// third reports a timeout, giving three transmissions in all; with 1 attempt, the
				// first expiry already fails.
				maxReSendTimes--;
				if (maxReSendTimes <= 0) {
					entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool()
							.removeObject(writekey);
					if (entry != null) {
						entry.sendCallbackHandler.onSendTimeout(handle);
					}
				} else {
					// Only unacknowledged frames are resent. Encryption and ACK waiting are
					// switched off because the frames are already encoded and tracked here, and
					// the DirctSendAppPacket bypasses framing in handleWrite.
					ByteBufferPacket[] packets = entry.toRemainSendPackets();
					if (packets != null && packets.length > 0) {
						DirctSendAppPacket dirPacket = new DirctSendAppPacket();
						dirPacket.packet = packets;
						dirPacket.setAttribute(
								"send.target.address",
										entry.socketAddress);
						dirPacket.setAttribute("send.need.ack", Boolean.FALSE);
						dirPacket.setAttribute("send.need.encrypt", Boolean.FALSE);
						dirPacket.setAttribute(
								"send.attempt.times", 1);
						dirPacket.setAttribute("send.direct.priority", 1);
						if(entry.NO_CLOUD_PROXY != null) {
							dirPacket.setAttribute("NO_CLOUD_PROXY", entry.NO_CLOUD_PROXY);
						}
						if(entry.USE_CLOUD_PROXY_ENTRY != null) {
							dirPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", entry.USE_CLOUD_PROXY_ENTRY);
						}
						if(entry.CLOUD_ACTION_HANDLE != null) {
							dirPacket.setAttribute("CLOUD_ACTION_HANDLE", entry.CLOUD_ACTION_HANDLE);
						}
						// Re-arms itself for the next ACK wait before sending, so the retry chain
						// continues until all ACKs arrive, attempts run out, or the send fails.
						WaitACKKey waitACKKey = new WaitACKKey(writekey.id, writekey.socketAddress);
						handle.getTimeoutObjectPool().addObject(waitACKKey,this,this,entry.eachWaitACKTimeoutMills,TimeUnit.MILLISECONDS);
						handle.send(dirPacket, new SendCallbackHandler() {
							@Override
							public void onSendTimeout(
									CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
								SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry != null) {
									entry.sendCallbackHandler.onSendTimeout(handle);
								}
							}
							
							@Override
							public void onSendException(Throwable exception,
									CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
								SendTotalpacketsEntry entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry != null) {
									entry.sendCallbackHandler.onSendException(exception, handle);
								}
							}
							
							@Override
							public void onSendCompleted(CommunicationHandle handle) {
							}
						});
					} else {
						// All frames were acknowledged but the entry was still pending, so the
						// message is completed here.
						entry = (SendTotalpacketsEntry) handle.getTimeoutObjectPool()
								.removeObject(writekey);
						if (entry != null) {
							entry.sendCallbackHandler.onSendCompleted(handle);
						}
					}
				}
			}
		}
	}
	

	/**
	 * Key of the retry timer for an id and destination. The constant salt only varies the hash,
	 * while the class check in equals keeps this key apart from other keys in the shared pool.
	 */
	static class WaitACKKey {
		private int id;
		private SocketAddress address;
		private int salt = 987;

		public WaitACKKey(int id, SocketAddress address) {
			this.id = id;
			this.address = address;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + salt;
			result = prime * result
					+ ((address == null) ? 0 : address.hashCode());
			result = prime * result + id;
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
			WaitACKKey other = (WaitACKKey) obj;
			if (salt != other.salt)
				return false;
			if (address == null) {
				if (other.address != null)
					return false;
			} else if (!address.equals(other.address))
				return false;
			if (id != other.id)
				return false;
			return true;
		}
	}

	/**
	 * Builds frames of at most multiLen payload bytes. Each frame has a 4-byte id, then a 4-byte
	 * index word whose top byte holds flags (bit 7 encrypted, bit 5 last frame, bit 4 needs ACK)
	 * and whose low 24 bits hold the frame number, then the payload and a big-endian CRC16 of all
	 * preceding bytes. The buffer's position and limit are restored before returning.
	 */
	private ByteArrayPacket[] toSendBuffers(ByteBuffer dataBuf, int id, boolean isEncrypted,int multiLen) {

		int startPos = dataBuf.position();
		// flag byte, shifted into the top byte of the index word
		int flags = 0;
		if(isEncrypted)
			flags |= 1 << 7;
		int totalLen = dataBuf.remaining();
		int endLimit = dataBuf.limit();

		// For example, 2500 bytes with multiLen 1024 leaves a remainder of 452, giving 3 frames of
		// 1024, 1024 and 452 bytes; 2048 bytes gives exactly 2 frames.
		int frameCount = totalLen % multiLen;
		// an empty payload still goes out as one frame
		frameCount = frameCount == 0 ? Math.max(1, totalLen / multiLen) : totalLen / multiLen + 1;

		ByteArrayPacket[] frames = new ByteArrayPacket[frameCount];

		int sliceEnd = startPos;

		for (int i = 0; i < frameCount; i++) {

			dataBuf.position(sliceEnd);

			// The last frame takes whatever is left up to the original limit and carries the end
			// flag. Flags accumulate across iterations, but the end bit is only set on the final
			// pass.
			if (i == frameCount - 1) {

				flags |= 1 << 5;
				dataBuf.limit(endLimit);

			} else {

				sliceEnd += multiLen;
				dataBuf.limit(sliceEnd);

			}
			// Every data frame asks for an ACK, which the retry logic in SendTask depends on.
			flags |= 1 << 4;
			// Shifts bind tighter than |, so the frame number is cut to its low 24 bits and the
			// flag byte fills the top 8. For example, frame 2 sent unencrypted as the last frame
			// gives 0x30000002.
			int index = (flags << 24) | i << 8 >>> 8;

			// Payload plus 8 header bytes and 2 CRC bytes.
			byte[] data = new byte[dataBuf.remaining() + 10];
			int pos = 0;
			data[pos++] = (byte) (id >> 24);
			data[pos++] = (byte) (id >> 16);
			data[pos++] = (byte) (id >> 8);
			data[pos++] = (byte) (id >> 0);

			data[pos++] = (byte) (index >> 24);
			data[pos++] = (byte) (index >> 16);
			data[pos++] = (byte) (index >> 8);
			data[pos++] = (byte) (index >> 0);

			while (dataBuf.hasRemaining()) {
				data[pos++] = dataBuf.get();
			}
			int crc = CRC16.calculate(data, 0, pos);
			data[pos++] = (byte) (crc >> 8);
			data[pos++] = (byte) (crc);

			frames[i] = new ByteArrayPacket.SimpleByteArrayPacket(data, 0, pos);
		}

		dataBuf.position(startPos);
		return frames;
	}

	/**
	 * Reassembly buffer for one incoming message. Frames are kept by frame number in a TreeMap, so
	 * they join in order whatever order they arrive in. limit tracks the total remaining bytes of
	 * the stored frames, and endIndex holds the number of the last frame once it is known.
	 */
	protected static class BufferInputStream{
		int pos;
		ByteBuffer currentBuffer;
		int limit;
		TreeMap<Integer, ByteBuffer> list = new TreeMap<Integer, ByteBuffer>();
		
		private int endIndex = -1;
		
		public synchronized boolean isComplete(){
			if(endIndex < 0)
				return false;
			// every stored index lies within [0, endIndex], so the count tells whether all frames are present
			return list.size() == endIndex + 1;
		}
		public synchronized int read(byte[] b)  {
			return read(b, 0, b.length);
		}
		/**
		 * Follows the InputStream contract: returns -1 only when no byte is available at all,
		 * otherwise the count read, which may be short.
		 */
		public synchronized int read(byte[] b, int off, int len) {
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
		 * Consumes frames in index order, removing each from the map with pollFirstEntry and
		 * skipping empty ones. Frames read this way no longer count toward toByteBuffer or
		 * isComplete.
		 */
		public synchronized int read()  {
			while (true) {
				if (currentBuffer != null && currentBuffer.hasRemaining()) {
					break;
				}
				if (list.isEmpty())
					return -1;
				Map.Entry<Integer, ByteBuffer> entry = list.pollFirstEntry();
				if (entry == null)
					return -1;
				currentBuffer = entry.getValue();
				if (currentBuffer.hasRemaining()) {
					break;
				}
			}
			int value = currentBuffer.get() & 0XFF;
			pos++;
			return value;
		}
		/**
		 * limit is never reduced by read, so this is total appended bytes minus bytes read.
		 */
		public synchronized int available() throws IOException {
			return limit - pos;
		}
		/**
		 * Ignores negative indexes. Once the last frame is known, it rejects higher indexes and
		 * any different end index; before that, it rejects an end frame lower than a frame already
		 * stored. A repeated index replaces the earlier buffer and corrects limit, so duplicates
		 * never double-count.
		 */
		public synchronized BufferInputStream append(int index,ByteBuffer buffer,boolean isEndIndex){
			if(index < 0)
				return this;
			if(endIndex >= 0){
				if(index > endIndex || (isEndIndex && index != endIndex))
					return this;
			}else if(isEndIndex && !list.isEmpty() && list.lastKey() > index){
				return this;
			}
			ByteBuffer previous = list.put(index, buffer);
			if(previous != null)
				limit -= previous.remaining();
			limit += buffer.remaining();
			if(isEndIndex)
				endIndex = index;
			return this;
		}
		public synchronized int getBufferSize(){
			return list.size();
		}
		/**
		 * Concatenates the stored frames in index order into a new buffer of limit bytes,
		 * restoring each frame's position so the frames stay readable.
		 */
		public synchronized ByteBuffer toByteBuffer(){
			ByteBuffer result = ByteBuffer.allocate(limit);
			for(Map.Entry<Integer, ByteBuffer> entry:list.entrySet()){
				ByteBuffer buf = entry.getValue();
				int pos = buf.position();
				result.put(buf);
				buf.position(pos);
			}
			result.flip();
			return result;
		}
	}
	
	/**
	 * When false, the received buffer itself is stored for reassembly, so its contents must stay
	 * unchanged until the message completes or expires.
	 */
	protected  boolean  isNeedCopyPacketWhenCache(){
		return false;
	}
	
	/**
	 * Validates and decodes one frame. ACK frames update the matching pending send and are never
	 * passed on. Data frames are acknowledged if asked, checked against recently delivered ids,
	 * and then either delivered at once (single frame) or buffered. Returns true only when a whole
	 * message has been set on the context.
	 */
	protected boolean handlePacket(Logger logger, ByteBuffer packet, SocketAddress receiveAddress, ProtocolContext ctx) throws  Exception {
		// The smallest valid frame is 10 bytes: id, index word and CRC with an empty payload.
		if(packet.remaining() < 10){
			logger.warning("Protocol parsing error! Missing ID, INDEX, CRC discards the packet!");
			return false;
		}
		int originalPos = packet.position();
		// The last two bytes hold the big-endian CRC. The limit is then pulled in by 2, so the
		// checksum and the payload read afterwards both exclude those bytes.
		packet.position(packet.limit()-2);
		int crcValue = (packet.get() & 0XFF) << 8;
		crcValue |= (packet.get() & 0XFF);
		packet.position(originalPos);
		packet.limit(packet.limit()-2);
		int crc = CRC16.calculate(packet);
		if(crc != crcValue){
			logger.warning("CRC check error! Drop the frame!");
			return false;
		}
		int id = packet.getInt();
		int index = packet.getInt();
		// Flag bits mirror toSendBuffers: bit 31 encrypted, bit 29 end, bit 28 needs ACK, bit 27
		// is an ACK. The final shift keeps the 24-bit frame number.
		boolean isEncrypted = ((index >>> 31) == 1); 
		boolean isEnd = ((index << 2) >>> 31) == 1;
		boolean isNeedACK = ((index << 3) >>> 31) == 1;
		boolean isACK = ((index << 4) >>> 31) == 1;
		index = (index << 8) >>> 8;

		// The pending entry is found by sender address and id, so an ACK must come from exactly
		// the address the message was sent to. An ACK for an unknown or finished message is
		// dropped quietly.
		if(isACK){
			//此处处理ACK数据
			WriteWaitKey writekey = new WriteWaitKey(receiveAddress, id);
			SendTotalpacketsEntry entry = (SendTotalpacketsEntry) ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(writekey);
			if(entry != null){
				if(index < 0 || index >= entry.acks.length){
					//数据不合法，打印日志
					if(ctx.getCommunicationHandle().getLogger() != null){
						ctx.getCommunicationHandle().getLogger().warning("Invalid ACK data!");
					}
					return false;
				}else{
					entry.onReceiveACK(index);
					// Only when every frame is acknowledged is the retry timer cancelled and the
					// entry removed, so SendTask cannot retransmit a completed message.
					if(entry.isAllReceiveACK()){
						ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(new WaitACKKey(id, receiveAddress));
						entry = (SendTotalpacketsEntry) ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(writekey);
						if(entry != null){
							entry.sendCallbackHandler.onSendCompleted(ctx.getCommunicationHandle());
						}
					}else{
						return false;
					}
				}
			}
			return false;
		}
		// The ACK is sent before the duplicate check below, so frames retransmitted after a lost
		// ACK are acknowledged again even though their message was already delivered.
		if(isNeedACK){

			ByteBuffer ackBuf = ByteBuffer.allocate(10);
			ackBuf.putInt(id);
			int flags = 0;
			// The reply flag byte is 0x28 (end plus ACK), with the received frame number in the
			// low 24 bits; for example, an ACK for frame 2 carries the index word 0x28000002.
			flags |= 1 << 5;
			/**
			 * 这个如果是1那么代表回执帧
			 */
			flags |= 1 << 3;

			int indexTmp = flags << 24;
			indexTmp |= index;
			ackBuf.putInt(indexTmp);
			// The CRC covers only the 8 header bytes, computed over a temporary [0, 8) window
			// before the two CRC bytes are appended.
			int pos = ackBuf.position();
			int limit = ackBuf.limit();
			ackBuf.position(0);
			ackBuf.limit(pos);
			int ackCrc = CRC16.calculate(ackBuf);
			ackBuf.limit(limit);
			ackBuf.position(pos);
			ackBuf.put((byte) (ackCrc >> 8));
			ackBuf.put((byte) (ackCrc));
			ackBuf.flip();
			ByteBufferPacket ackPacket = new ByteBufferPacket(ackBuf, receiveAddress);
			// Sent as a DirctSendAppPacket so that handleWrite passes it through without framing
			// or ACK tracking.
			DirctSendAppPacket dirPacket = new DirctSendAppPacket();
			dirPacket.setAttribute("send.target.address", receiveAddress);
			dirPacket.setAttribute("send.need.ack", false);
			dirPacket.setAttribute("send.need.encrypt", false);
			dirPacket.setAttribute("send.attempt.times", 1);
			dirPacket.setAttribute("send.direct.priority", 1);
			
			// Source type 2 routes the reply back through the cloud proxy entry from the context.
			// Type 1 adds CLOUD_ACTION_HANDLE as well as NO_CLOUD_PROXY, and any other non-null
			// type only sets NO_CLOUD_PROXY. Without the attribute, no routing hint is added.
			Integer sourceType = (Integer) ctx.getAttribute("MSG_FROM_SOURCE_TYPE");
			if(sourceType != null){
				if(sourceType == 2){
					
					Object entry = ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
					if(entry == null){
						if(ctx.getCommunicationHandle().getLogger() != null){
							ctx.getCommunicationHandle().getLogger().warning("The cloud proxy request frame is received, but the underlying protocol does not set forwarding data");
						}
					}else{
						dirPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", entry);
					}
				}else {
					if(sourceType == 1){
						dirPacket.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
					}
					dirPacket.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
				}
			}
			
			dirPacket.packet = new ByteBufferPacket[]{ ackPacket};
			final int ackIndex = index;
			ctx.getCommunicationHandle().send(dirPacket, new SendCallbackHandler() {
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					if(handle.getLogger() != null){
						handle.getLogger().log(Level.WARNING, new StringBuilder("Sending ack timeout failed! ").append(receiveAddress)
								.append(" id:").append(id).append(", index:").append(ackIndex).toString());
					}
				}

				@Override
				public void onSendException(Throwable exception,
						CommunicationHandle handle) {
					if(handle.getLogger() != null){
						handle.getLogger().log(Level.SEVERE, new StringBuilder("Exception sending ack! destAddress:")
								.append(receiveAddress).append(" id:").append(id).append(", index:").append(ackIndex).toString(), exception);
					}
				}

				@Override
				public void onSendCompleted(CommunicationHandle handle) {
				}
			});
		}
		
		//查看id是否被解出过，解出过则丢弃重复包
		HanledIdPacket hanledIdPacket = new HanledIdPacket(id, receiveAddress);
		// If a message with this address and id was delivered within the last 60 seconds, any
		// further frame of it is treated as a duplicate.
		if(ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(hanledIdPacket) != null){
			return false;
		}
		
		//上述判断表示此id未被解出过则接着流程走
		if(index == 0 && isEnd){
			if(isEncrypted)
				packet = decrypt(packet);
			ctx.setAttribute("receive.request.id", id);
			ctx.setMessage(packet);
			//将id加入到已解析池中
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null,60,TimeUnit.SECONDS);
			return true;
		}
		
		TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		ReadWaitKey key = new ReadWaitKey(receiveAddress, id);
		BufferInputStream stream = (BufferInputStream) pool.getObject(key);
		// The first frame to arrive creates the buffer with its own expiry; when that expires, the
		// partial message is only logged and dropped.
		if(stream == null){
			stream = new BufferInputStream();
			int readTimeoutMillis = getMutiFrameReadTimeoutMills();
			// Overrides returning 0 or less get 5000 ms instead.
			if(readTimeoutMillis <= 0){
				readTimeoutMillis = 5000;
			}
			pool.addObject(key, stream, new TimeoutObjectPool.TimeoutCallback() {
				@Override
				public void onTimeout(Object key,Object object) throws Exception {
					if(logger != null){
						logger.warning(key + ", Waiting for multiple frames timeout! Discard incomplete frames!");
					}
				}
			}, 
			readTimeoutMillis,TimeUnit.MILLISECONDS);
		}
		ByteBuffer copyPacket =null;
		if(isNeedCopyPacketWhenCache()){
			int pos = packet.position();
			copyPacket = ByteBuffer.allocate(packet.remaining());
			copyPacket.put(packet);
			copyPacket.flip();
			packet.position(pos);
		}else{
			copyPacket = packet;
		}
		// isEncrypted is taken from the frame that completes the message. Decryption runs on the
		// joined bytes, matching encryption before splitting.
		stream.append(index, copyPacket, isEnd);
		if(stream.isComplete()){
			// The buffer is taken out of the pool before joining, so its expiry no longer fires
			// for a completed message.
			pool.removeObject(key);
			packet = stream.toByteBuffer();
			if(isEncrypted)
				packet = decrypt(packet);
			ctx.setAttribute("receive.request.id", id);
			ctx.setMessage(packet);
			//将id加入到已解析池中
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null, 60,TimeUnit.SECONDS);
			return true;
		}
		return false;
	}
	/**
	 * Marker kept in the pool for 60 s after a message is delivered, keyed by id and sender
	 * address.
	 */
	private static class HanledIdPacket{
		private int id;
		private SocketAddress address;
		private int salt = 897123;
		public HanledIdPacket(int id, SocketAddress address) {
			this.id = id;
			this.address = address;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((address == null) ? 0 : address.hashCode());
			result = prime * result + id;
			result = prime * result + salt;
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
			HanledIdPacket other = (HanledIdPacket) obj;
			if (address == null) {
				if (other.address != null)
					return false;
			} else if (!address.equals(other.address))
				return false;
			if (id != other.id)
				return false;
			if (salt != other.salt)
				return false;
			return true;
		}
	}
	/**
	 * Carries already-encoded frames plus send attributes; handleWrite unwraps its packet array
	 * instead of framing it.
	 */
	protected static class DirctSendAppPacket extends SimpleAttributeHolder implements AppProtocolPacket{
		private ByteBufferPacket[] packet;
		
	}
	protected ByteBuffer encrypt(ByteBuffer packet)  throws Exception{
		return cryptoFactory.encrypt(packet);
	}
	protected ByteBuffer decrypt(ByteBuffer packet)  throws Exception{
		return cryptoFactory.decrypt(packet);
	}
	/**
	 * Used when the send.need.encrypt attribute is absent.
	 */
	protected boolean getDefaultNeedEncrypt() {
		return false;
	}
	/**
	 * Payload bytes per frame used by handleWrite; overriding it changes the frame size for all
	 * later sends.
	 */
	protected int getMaxFrameLength() {
		return maxFrameLength;
	}
	/**
	 * Lifetime of an incomplete reassembly buffer, in milliseconds.
	 */
	protected int getMutiFrameReadTimeoutMills() {
		return 10000;
	}
	/**
	 * Key of the pending-send entry, equal by id and address. handlePacket rebuilds the same key
	 * from an ACK's sender address and id.
	 */
	static class WriteWaitKey {

		SocketAddress socketAddress;
		int id;
		private int salt = 21;

		private WriteWaitKey(SocketAddress socketAddress, int id) {
			this.socketAddress = socketAddress;
			this.id = id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime
					* result
					+ ((socketAddress == null) ? 0 : socketAddress
							.hashCode());
			result = prime * result + salt;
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
			WriteWaitKey other = (WriteWaitKey) obj;
			if (id != other.id)
				return false;
			if (socketAddress == null) {
				if (other.socketAddress != null)
					return false;
			} else if (!socketAddress.equals(other.socketAddress))
				return false;
			if (salt != other.salt)
				return false;
			return true;
		}
	}
	
	

	/**
	 * Key of a reassembly buffer. It is a separate class from WriteWaitKey so that an incoming and
	 * an outgoing message with the same address and id never share a pool slot.
	 */
	private static class ReadWaitKey {

		private SocketAddress socketAddress;

		private int id;

		private int salt = 12;

		private ReadWaitKey(SocketAddress socketAddress, int id) {
			this.socketAddress = socketAddress;
			this.id = id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime
					* result
					+ ((socketAddress == null) ? 0 : socketAddress
							.hashCode());
			result = prime * result + salt;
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
			ReadWaitKey other = (ReadWaitKey) obj;
			if (id != other.id)
				return false;
			if (socketAddress == null) {
				if (other.socketAddress != null)
					return false;
			} else if (!socketAddress.equals(other.socketAddress))
				return false;
			if (salt != other.salt)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(socketAddress).append("[")
					.append(id).append("]").toString();
		}
	}
}
