/*
 * Splits outgoing application buffers into UDP frames, each made of a 4-byte packet id, a
 * flags-and-index word, the payload and a CRC16, and on receipt checks, acknowledges,
 * de-duplicates and reassembles them. handleWrite frames the data with toSendBuffers; when ACKs
 * are wanted it stores a SendTotalpacketsEntry under a WriteWaitKey and a SendTask under a
 * WaitACKKey in the handle's timeout pool, and the SendTask resends unacknowledged frames on each
 * ACK timeout until its attempts run out. handleRead turns the received message into a ByteBuffer
 * and passes it to handlePacket. handlePacket marks incoming ACKs on the pending entry, answers
 * frames that ask for an ACK, and gathers multi-frame packets in a BufferInputStream keyed by
 * ReadWaitKey. A HanledIdPacket marker kept for 60 seconds stops a finished id from the same
 * address being delivered twice.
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
 * 
 *提供了基于UDP协议上的传输协议，解决了大数据情况下的传输问题
 * <br>接收端按帧序号重组多帧数据
 * 
 *	<p>基本协议：
 *	<p>帧数据协议： [BYTE1,BYTE2,BYTE3,BYTE4,N1,N2,N3,N4,PACKET ...,CHECK_BYTE1,CHECK_BYTE2]
 *	<p>BYTE1,BYTE2,BYTE3,BYTE4，为4个字节的包ID
 *	<p>N1,N2,N3,N4为标志位和帧序号
 *	<p>PACKET表示数据包，数据可以为空
 *	<p>CHECK_BYTE1,CHECK_BYTE2表示前面所有字节的CHECK值，是CRC16算法
 *	<p>包ID和其源地址组成一个完整的标识,接收端用来判断一个包是否已经接收过，以免重复接收
 *	<p>N1的第一个bit位表示是否使用加密，比如：10000000 表示该包被加密过
 *	<p>N1的第三个bit位表示是否为最后一帧，比如：00100000 表示最后一帧
 *	<p>N1的第四个bit位表示是否需要接收端应答，比如：00010000 表示要求接收端应答
 *	<p>N1的第五个bit位表示是否为ACK包，比如：00001000 表示是ACK包
 *	<p>N1,N2,N3,N4的低24位为帧序号
 *	<p>ACK包：[ID1,ID2,ID3,ID4,N1,N2,N3,N4,CHECK_BYTE1,CHECK_BYTE2]，ID为被应答的包ID，帧序号为被应答的帧序号
 *	<p>接收端对每个要求应答的帧回复ACK，发送端在等待ACK超时后重发未被应答的帧
 * @see #handlePacket(Logger, ByteBuffer, SocketAddress, ProtocolContext)
 *
 */
public class UDPFrameXProtocolHandler extends AbstractProtocolHandler{
	
	/**
	 * Payload bytes per frame used when the constructor is given a length of zero or less.
	 */
	public static final int DEFAULTLENTH = 1024;

	/**
	 * Payload bytes per frame, not counting the 10 bytes of header and CRC; for example 2500 bytes
	 * at 1024 are sent as frames of 1024, 1024 and 452 bytes.
	 */
	private int maxFrameLength;
	/**
	 * Set to a non-null value in every constructor, so encrypt and decrypt can delegate without a
	 * null check.
	 */
	private CryptoFactory cryptoFactory ;
	
	public UDPFrameXProtocolHandler() {
		this(DEFAULTLENTH);
	}
	
	/**
	 * 构造函数
	 * @param maxFrameLength 最大帧长度，每次发送的时候，数据只要大于该限制的帧长度就进行拆成多帧发送
	 * @see #getMutiFrameReadTimeoutMills()
	 * @see #UDPFrameXProtocolHandler(int, CryptoFactory)
	 */
	public UDPFrameXProtocolHandler( int maxFrameLength) {
		this(maxFrameLength, null);
	}
	
	/**
	 * 构造函数
	 * @param maxFrameLength 最大帧长度，每次发送的时候，数据只要大于该限制的帧长度就进行拆成多帧发送
	 * @param cryptoFactory 加密工厂类，用于数据包进行编码和解码
	 * @see #getMutiFrameReadTimeoutMills()
	 * @see #UDPFrameXProtocolHandler(int, CryptoFactory)
	 */
	public UDPFrameXProtocolHandler(int maxFrameLength,CryptoFactory cryptoFactory) {
		// Zero or negative lengths would break the frame count division in toSendBuffers, so they
		// fall back to the default.
		if(maxFrameLength<=0){
			maxFrameLength = DEFAULTLENTH;
		}
		this.maxFrameLength = maxFrameLength;
		// With no factory given, a pass-through factory is used, so the encryption flag can be set
		// while the bytes stay unchanged.
		if(cryptoFactory==null){
			cryptoFactory = newDefaultCryptoFactory();
		}
		this.cryptoFactory = cryptoFactory;
	}
	
	/**
	 * 获取默认的加密解密工厂类，构造函数中未提供加密工厂类时会调用，默认不做任何处理
	 * @return 加密解密工厂类
	 * @see #decrypt(ByteBuffer)
	 * @see #encrypt(ByteBuffer)
	 */
	protected CryptoFactory newDefaultCryptoFactory(){
		// Both directions return the very buffer they were given.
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
	 * <p>每次应用层於网络层传送的最大值，超过这个值的字节数组将被分成多个帧发送过去
	 * 默认为1024字节
	 * @return 每次应用层於网络层传送的最大值
	 */
	protected int getMaxFrameLength() {
		return maxFrameLength;
	}
	
	/**
	 * 当传输数据大于{@link #getMaxFrameLength() }时，数据将被分包传送，该方法表示从接收到第一个帧起等待所有帧的最大时间，如果超过该时间还没有收到所有的帧，那么所有已经接收的帧将被
	 * 抛弃
	 * @return 等待所有帧的最大时间(毫秒) 
	 */
	protected int getMutiFrameReadTimeoutMills() {
		// Ten seconds; handlePacket uses 5000 ms instead if an override returns zero or less.
		return 10 * 1000;
	}

	/**
	 * 默认此配置参数是否需要加密，此参数只有在没有设置"send.need.encrypt"属性值时才生效，默认为false
	 * @return 默认此配置参数是否需要加密
	 */
	protected boolean getDefaultNeedEncrypt(){
		// handleWrite reads this only when the context has no "send.need.encrypt" attribute.
		return false;
	}

	/**
	 * Carries frames that are already built, such as ACK replies and resends; handleWrite hands
	 * its packet array straight down without framing it again or waiting for an ACK.
	 */
	protected static class DirctSendAppPacket extends SimpleAttributeHolder implements AppProtocolPacket{
		private ByteBufferPacket[] packet;
	} 
	
	
	/**
	 * Reassembly buffer for one packet id: the TreeMap keeps frames ordered by index, so frames
	 * that arrive out of order still come out in sequence. limit is the sum of remaining bytes of
	 * the stored frames, and pos counts bytes consumed by read.
	 */
	protected static class BufferInputStream{
		int pos ;
		ByteBuffer currentBuffer;
		int limit;
		TreeMap<Integer, ByteBuffer> list = new TreeMap<Integer, ByteBuffer>();
		/**
		 * Stays -1 until the frame carrying the last-frame flag has been appended.
		 */
		private int endIndex = -1;
		
		/**
		 * Indexes are non-negative 24-bit numbers and nothing above endIndex is kept, so
		 * endIndex+1 keys with the highest equal to endIndex means every index from 0 up is
		 * present; for example endIndex 2 with keys {0,1,2} is complete, while {0,2} is not.
		 */
		public synchronized boolean  isComplete(){
			if(endIndex<0 || list.isEmpty()) return false;
			return list.size() == endIndex + 1 && list.lastKey() == endIndex;
		}
		
		public synchronized int read(byte[] b) {
			return read(b, 0, b.length);
		}

		
		/**
		 * Follows the InputStream contract: -1 only when not even one byte is available, otherwise
		 * the count copied, which can be less than len.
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
		 * pollFirstEntry removes each frame from the map as reading moves onto it, so after
		 * reading, isComplete and toByteBuffer no longer see those frames. Frames with no
		 * remaining bytes are skipped.
		 */
		public synchronized int read() {
			while(currentBuffer==null ||!currentBuffer.hasRemaining()){
				if(list.isEmpty()){
					return -1;
				}
				Map.Entry<Integer, ByteBuffer> entry = list.pollFirstEntry();
				if(entry==null){
					return -1;
				}
				currentBuffer = entry.getValue();
				if(currentBuffer.hasRemaining()){
					break;
				}
			}
			// Masking to 0..255 keeps a 0xFF byte from being mistaken for the -1 end marker.
			int value =  currentBuffer.get()& 0xFF;
			pos++;                
			return value;
		}
		
	/**
	 * Polling frames does not lower limit, but every byte read raises pos, so the difference is
	 * the count of unread bytes.
	 */
	public synchronized	int available() throws IOException {
			return limit - pos;
		}
		
	/**
	 * Frames past a known end are ignored. A repeated index replaces the old buffer and takes its
	 * bytes off limit, so the size is not counted twice. When the end frame arrives, any higher
	 * frames stored earlier are dropped and subtracted; for example frames 0, 1 and 5 followed by
	 * end index 2 leave 0, 1 and 2.
	 */
	public synchronized	BufferInputStream append(int index, ByteBuffer buffer, boolean isEndIndex) {
			if(endIndex >= 0 && index > endIndex){
				return this;
			}
			ByteBuffer old = list.put(index, buffer);
			if(old != null){
				limit -= old.remaining();
			}
			limit += buffer.remaining();
			if(isEndIndex){
				this.endIndex = index;
				for (ByteBuffer b : list.tailMap(index, false).values()) {
					limit -= b.remaining();
				}
				list.tailMap(index, false).clear();
			}
			return this;
		}

	public synchronized	int getBufferSize(){
		return list.size();
	}
	
	/**
	 * Relies on limit equalling the total remaining bytes. Each frame's position is restored after
	 * copying, so the map can still be read, and the result is flipped for reading from 0.
	 */
	public synchronized	ByteBuffer toByteBuffer(){
			ByteBuffer result = ByteBuffer.allocate(limit);

			for (Map.Entry<Integer,ByteBuffer> e : list.entrySet()) {
				ByteBuffer buf = e.getValue();
				int pos = buf.position();
				result.put(buf);
				buf.position(pos);
			}
			 result.flip();
			return  result;
		}
		
	}
	
	/**
	 * Builds one byte array per frame. An empty buffer yields zero frames and an empty array.
	 * multiLen must be positive because it is used as a divisor.
	 */
	private ByteArrayPacket[] toSendBuffers(ByteBuffer dataBuf, int id,boolean isEncrypted,int multiLen,boolean needAck) {
		int startPos = dataBuf.position();
		int flags = 0;
		if(isEncrypted){
			flags |= 0x80;
		}
		int len = dataBuf.remaining();
		int endLimit = dataBuf.limit();
		// Ceiling division: 2500 bytes at 1024 leave a remainder of 452, giving 2 + 1 = 3 frames;
		// 2048 bytes give exactly 2.
		int frameCount = len % multiLen;
		frameCount = frameCount==0?len / multiLen:len / multiLen +1;
		ByteArrayPacket[] bufs = new ByteArrayPacket[frameCount];
		int pos = startPos;
		for (int i = 0; i < frameCount; i++) {
			// Each frame is a window over dataBuf made by moving position and limit; the final
			// frame puts the original limit back.
			dataBuf.position(pos);
			if (i == frameCount - 1) {
				// flags only ever gains bits, so 0x20 lands only on the last frame, while 0x10 is
				// on every frame when needAck is set.
				flags |= 0x20;
				dataBuf.limit(endLimit);
			} else {
				pos += multiLen;
				dataBuf.limit(pos);
			}
			if(needAck){
				flags |= 0x10;
			}
			// The flags take the top byte and the shifts keep the low 24 bits of i; for example
			// flags 0xB0 (encrypted, last, ACK wanted) with i = 2 give 0xB0000002.
			int indexField = (flags<<24)|((i<<8)>>>8);
			// 10 extra bytes: 4 for the id, 4 for the index field and 2 for the CRC.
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
			
			// CRC over the header and payload, written high byte first, which is the order
			// handlePacket reads it back in.
			int crc =CRC16.calculate(data, 0, offset);
			data[offset++] = (byte) (crc >> 8);
			data[offset++] = (byte) crc;
			bufs[i] = new ByteArrayPacket.SimpleByteArrayPacket(data, 0, offset);
		}
		// The caller's buffer ends with the same position, and, when there was at least one frame,
		// the same limit.
		dataBuf.position(startPos);
		return bufs;
	}
	
	
	/**
	 * When false the received buffer itself is stored for reassembly; an override returning true
	 * copies it, for a caller that reuses the buffer after handlePacket returns.
	 */
	protected boolean isNeedCopyPacketWhenCache() {
		return false;
	}

	/**
	 * Returns true only when a whole packet has been put into the context as the message; ACK
	 * frames, bad frames, duplicates and incomplete packets return false.
	 */
	protected boolean handlePacket(Logger logger, ByteBuffer packet,SocketAddress receiveAddress,final ProtocolContext ctx) throws Exception{
		// 10 bytes is a frame with an empty payload: id, index field and CRC.
		if(packet.remaining()<10){
			if(logger.isLoggable(Level.FINE)){
				logger.fine("协议解析错误!缺少ID,INDEX,CRC丢弃该包!");
			}

			return false;	
		}
		//CRC验证
		int crcValue = 0;
		// Reads the two trailing CRC bytes, then cuts them off the limit so that the checksum and
		// all later reads and delivery see only header and payload.
		int savedPos = packet.position();
		packet.position(packet.limit()-2);
		crcValue = (packet.get() & 0xff) << 8;
		crcValue |= packet.get() & 0xff;
		packet.position(savedPos);
		packet.limit(packet.limit()-2);
		int crc = CRC16.calculate(packet);
		if (crc != crcValue) {
			if(logger.isLoggable(Level.FINE)){
				logger.fine("CRC校验错误!丢弃帧!");
			}
			return false;
		}
		int id = packet.getInt();
		int index = packet.getInt();
		// Flag bits of N1: bit 31 is 0x80 (encrypted), shifting left by 2 isolates 0x20 (last
		// frame), by 3 isolates 0x10 (ACK wanted) and by 4 isolates 0x08 (is an ACK); 0xB0000002
		// means encrypted, last, ACK wanted, index 2.
		boolean isEncrypted = index>>>31 == 1;
		boolean isEnd = ((index<<2)>>>31) == 1;
		boolean isNeedACK = ((index<<3)>>>31) == 1;
		boolean isACK = ((index<<4)>>>31) == 1;
		// Drops the flag byte so index holds only the 24-bit frame number.
		index = (index<<8)>>>8;

		// An ACK is matched to the pending send by source address and id. Out-of-range indexes are
		// only logged. Once every frame is acknowledged, the resend task and the entry are both
		// removed, and the completion callback runs only when this call's removal returned the
		// entry.
		if(isACK){
			//标记对应帧已被应答，全部应答后结束发送
			WriteWaitKey writekey = new WriteWaitKey(receiveAddress, id);
			SendTotalpacketsEntry entry =(SendTotalpacketsEntry) ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(writekey);
			if(entry!=null){
				if(index>=0 && index < entry.acks.length){
					entry.onReceiveACK(index);
					if(entry.isAllReceiveACK()){
						ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(new WaitACKKey(id, receiveAddress));
						entry = (SendTotalpacketsEntry)ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(writekey);
						if(entry!=null){
							entry.sendCallbackHandler.onSendCompleted(ctx.getCommunicationHandle());
						}
					}
				}else{
					if(ctx.getCommunicationHandle().getLogger() !=null){
						ctx.getCommunicationHandle().getLogger().warning("Invalid ack data!");
					}
				}
					
			}
			// ACK frames are never delivered to the layer above.
			return false;
		}
		// The ACK goes out before the duplicate check below, so a resent frame of an already
		// delivered packet is still acknowledged and the sender can stop resending.
		if (isNeedACK) {
			ByteBuffer ackBuf = ByteBuffer.allocate(10);
			ackBuf.putInt(id);
			int ackFlags = 0;
			// Flags 0x20 | 0x08 give a top byte of 0x28 ahead of the acknowledged frame number;
			// frame index 2 is answered with 0x28000002.
			ackFlags |= 0x20;
			ackFlags |= 0x08;
			int ackIndexField = (ackFlags << 24) | index;
			ackBuf.putInt(ackIndexField);
			// The CRC covers only the first 8 bytes; position and limit are narrowed for it and
			// restored before the two CRC bytes are appended, and the flip leaves bytes 0 to 10
			// readable.
			int ackPos = ackBuf.position();
			int ackLimit = ackBuf.limit();
			ackBuf.position(0);
			ackBuf.limit(ackPos);
			int ackCrc = CRC16
					.calculate(ackBuf);
			ackBuf.limit(ackLimit);
			ackBuf.position(ackPos);
			ackBuf.put((byte) (ackCrc >> 8));
			ackBuf.put((byte) ackCrc);
			ackBuf.flip();
			//设置发送包目标地址为源
			ByteBufferPacket ackPacket = new ByteBufferPacket(ackBuf, receiveAddress);
			// Wrapped as DirctSendAppPacket so handleWrite passes it through unframed; the
			// attributes turn off ACK waiting and encryption and ask for a single attempt.
			DirctSendAppPacket dirPacket = new DirctSendAppPacket();
			dirPacket.setAttribute("send.target.address", receiveAddress);
			dirPacket.setAttribute("send.need.ack", false);
			dirPacket.setAttribute("send.need.encrypt", false);
			dirPacket.setAttribute("send.attempt.times", 1);
			dirPacket.setAttribute("send.direct.priority", 1);
			dirPacket.packet = new ByteBufferPacket[] { ackPacket };
			final int ackIndex = index;
			ctx.getCommunicationHandle().send(dirPacket, new SendCallbackHandler(){
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					if (handle.getLogger() != null) {
						handle.getLogger().log(Level.WARNING,
								new StringBuilder(
										"Sending ack timeout failed!")
										.append(receiveAddress).append(
												" id:").append(id)
										.append(", index:")
										.append(ackIndex).toString());
					}
				}
				
				@Override
				public void onSendException(Throwable exception, CommunicationHandle handle) {
					if (handle.getLogger() != null) {
						handle.getLogger().log(
								Level.SEVERE,
								new StringBuilder(
										"Exception sending ACK! destAddress:")
										.append(receiveAddress).append(" id:").append(
												id).append(", index:")
										.append(ackIndex).toString(), exception);	
					}
				}
				
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
				}
			});
		}




		// A marker for this id and address means the packet was already delivered within the last
		// minute, so the frame is dropped.
		HanledIdPacket hanledIdPacket = new HanledIdPacket(id,receiveAddress);
		Object handled = ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(hanledIdPacket);
		if(handled!=null){
			return false;
		}
		
		
		// A packet that fits in one frame is delivered at once without a reassembly buffer; if
		// decryption throws, the frame is dropped.
		if (index == 0 && isEnd) {
			if(isEncrypted){
				try{
				packet= decrypt(packet);
				}catch(Exception ex){
					ctx.getCommunicationHandle().getLogger().warning("Packet decryption failed! Drop packet");
					return false;
				}
			}
			ctx.setAttribute("receive.request.id", id);
			ctx.setMessage(packet);
			// Kept for 60 seconds so resends of this id from the same address are not delivered
			// again.
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null, 1*60, TimeUnit.SECONDS);
			return true;
		}
		
		
		// Multi-frame packet: one stream per address and id, created by the first frame that
		// arrives and registered with a read timeout whose callback only logs.
		TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		ReadWaitKey key = new ReadWaitKey(receiveAddress, id);
		BufferInputStream stream = (BufferInputStream) pool
				.getObject(key);
		if (stream == null) {
			stream = new BufferInputStream();
			int readTimeoutMills = getMutiFrameReadTimeoutMills();
			if (readTimeoutMills <= 0) {
				readTimeoutMills = 1000 * 5;
			}
			pool.addObject(key, stream, new TimeoutObjectPool.TimeoutCallback() {
				@Override
				public void onTimeout(Object key, Object object)
						throws Exception {
					if (logger != null) {
						logger.warning(key
								+ "Waiting for multiple frames timeout! Discard incomplete frames!");
					}
				}
			}, readTimeoutMills, TimeUnit.MILLISECONDS);
		}
		ByteBuffer copyPacket = null;
		if (isNeedCopyPacketWhenCache()) {
			int pos = packet.position();
			copyPacket = ByteBuffer.allocate(packet.remaining());
			copyPacket.put(packet);
			copyPacket.flip();
			packet.position(pos);
		} else {
			copyPacket = packet;
		}
		// The encryption flag is taken from the frame that completes the packet; toSendBuffers
		// gives every frame of a packet the same value.
		stream.append(index, copyPacket, isEnd);
		if (stream.isComplete()) {
			// The stream leaves the pool once it is complete, before the packet is joined and
			// decrypted as a whole.
			pool.removeObject(key);
			packet = stream.toByteBuffer();	
			if(isEncrypted){
				try{
				packet= decrypt(packet);
				}catch(Exception ex){
					ctx.getCommunicationHandle().getLogger().warning("包解密失败! 丢弃包");
					return false;
				}
			}
			
			ctx.setAttribute("receive.request.id", id);
			ctx.setMessage(packet);
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null, 1*60, TimeUnit.SECONDS);
			return true;
		} else {

			return false;
		}
	}
	
	/**
	 * Accepts a ByteBufferPacket, any other ByteArrayPacket (its array slice is wrapped), or a
	 * bare ByteBuffer, and needs the "receive.source.address" attribute to key ACKs and
	 * reassembly.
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
					byteBuf = ByteBuffer.wrap(byteArray.getByteArray(), byteArray
							.getByteArrayOffset(), byteArray.getByteArrayLength());
				}
			} else if (message instanceof ByteBuffer) {
				byteBuf = (ByteBuffer) message;
			} else {
				ctx.getCommunicationHandle().getLogger().warning(
						new StringBuilder(" unknown receive message type!")
								.append(message.getClass()).toString());
				return false;

			}
		}
		if (byteBuf == null) {
			ctx.getCommunicationHandle().getLogger().warning(
					"receive bytebuffer is null!");
			return false;
		}
		
		SocketAddress receiveAddress = (SocketAddress) ctx
				.getAttribute("receive.source.address");
		if (receiveAddress == null) {
			ctx.getCommunicationHandle().getLogger().warning(
					"receive source address is null!");
			return false;
		}
		return handlePacket(ctx.getCommunicationHandle().getLogger(), byteBuf, receiveAddress, ctx);
	}
	/**
	 * Key of the pending send entry, made of destination address and packet id. The constant salt
	 * is mixed into hashCode and equals, and the getClass check also keeps it apart from the other
	 * key classes built from the same address and id.
	 */
	static class WriteWaitKey{
		SocketAddress socketAddress;
		int id;
		 private int salt = 21;
		 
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
			result = prime * result
					+ ((socketAddress == null) ? 0 : socketAddress.hashCode());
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
	 * Key under which the SendTask is scheduled; it expires after each ACK wait interval.
	 */
	static class WaitACKKey{
		
		private int id;
		private SocketAddress address;
		 private int salt = 987;
		public WaitACKKey(int id, SocketAddress address) {
			super();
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
	 * Key of a reassembly stream; toString gives address[id] for the timeout log line.
	 */
	private static class ReadWaitKey{
		private SocketAddress socketAddress;
		private int id;
		 private int salt = 12;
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
			result = prime * result
					+ ((socketAddress == null) ? 0 : socketAddress.hashCode());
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
			return socketAddress+"["+id+"]";
		}
		
	
	}
	
	/**
	 * Marker of a delivered packet id from one address, used for de-duplication.
	 */
	private static class HanledIdPacket{
		private int id;
		private SocketAddress address;
		private int salt = 897123;
		public HanledIdPacket(int id, SocketAddress address) {
			super();
			this.id = id;
			this.address = address;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((address == null) ? 0 : address.hashCode());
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
	 * State of one ACK-tracked send: the built frames plus one ack byte per frame. Its onTimeout
	 * fires when the overall deadline set in handleWrite runs out, and reports a send timeout.
	 */
	static class SendTotalpacketsEntry implements TimeoutObjectPool.TimeoutCallback{
		
		private ByteArrayPacket[] frames;
		private SocketAddress socketAddress;
		 SendCallbackHandler sendCallbackHandler;
		private CommunicationHandle communicationHandle;
		private long eachWaitACKTimeoutMills;
		
		private byte[] acks;
		
		private SendTotalpacketsEntry() {
		}
		
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			sendCallbackHandler.onSendTimeout(communicationHandle);
		}
		
		public synchronized void onReceiveACK(int index){
			acks[index] = 1;
		}
		
		public synchronized boolean isAllReceiveACK(){
			for(int i=0;i<acks.length;i++){
				if(acks[i]!=1)return false;
			}
			return true;
		}
		
		/**
		 * Wraps the array of each unacknowledged frame in a ByteBufferPacket addressed to
		 * socketAddress; returns null when every frame is acknowledged, or when there are no
		 * frames.
		 */
		public synchronized ByteBufferPacket[] toRemainSendPackets(){
			List<ByteBufferPacket> remaining = new ArrayList<ByteBufferPacket>(acks.length);
			for(int i=0;i<acks.length;i++){
				if(acks[i]!=1){
				remaining.add(new ByteBufferPacket(ByteBuffer.wrap(frames[i].getByteArray(), frames[i].getByteArrayOffset(), frames[i].getByteArrayLength()),socketAddress));
				}
			}
			if(remaining.isEmpty())return null;
			return remaining.toArray(new ByteBufferPacket[remaining.size()]);
		}

	}
	
	/**
	 * Drives resends: runs each time the ACK wait interval expires while the send entry is still
	 * pending.
	 */
	static class SendTask implements TimeoutObjectPool.TimeoutCallback{
		WriteWaitKey writekey;
		private volatile int maxReSendTimes;
		private CommunicationHandle handle;
		
		
		private SendTask() {
		}
		
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			SendTotalpacketsEntry entry =(SendTotalpacketsEntry) handle.getTimeoutObjectPool().getObject(writekey);
			if(entry!=null){
				// With attemptTimes 3: the first expiry leaves 2 and resends, the second leaves 1
				// and resends, the third reaches 0 and reports a timeout, so there are three
				// transmissions in all.
				maxReSendTimes = maxReSendTimes - 1;
				if(maxReSendTimes<=0){
					entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
						if(entry!=null){
							entry.sendCallbackHandler.onSendTimeout(handle);	
						}
				}else{
					ByteBufferPacket[] packs = entry.toRemainSendPackets();
					if(packs != null && packs.length>0){
						//重新发送未应答成功的包，如果还有的话
						DirctSendAppPacket dirPacket = new DirctSendAppPacket();
						dirPacket.packet = packs;
						dirPacket.setAttribute("send.target.address", entry.socketAddress);
						dirPacket.setAttribute("send.need.ack", false);
						dirPacket.setAttribute("send.need.encrypt", false);
						dirPacket.setAttribute("send.attempt.times", 1);
						dirPacket.setAttribute("send.direct.priority", 1);
						WaitACKKey waitACKKey = new WaitACKKey(writekey.id,writekey.socketAddress);
						// The task schedules itself again under the same key before sending, so
						// the next ACK wait starts with this resend.
						handle.getTimeoutObjectPool().addObject(waitACKKey, this, this, entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);
						// A transport timeout or exception on a resend removes both pool entries
						// and reports through the entry's callback.
						handle.send(dirPacket,new SendCallbackHandler() {

							@Override
							public void onSendTimeout(CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
								SendTotalpacketsEntry entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry!=null){
									entry.sendCallbackHandler.onSendTimeout(handle);
								}
							}
							
							@Override
							public void onSendException(Throwable exception,
									CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id, writekey.socketAddress));
								SendTotalpacketsEntry entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry!=null){
									entry.sendCallbackHandler.onSendException(exception,handle);
								}
							}
							
							@Override
							public void onSendCompleted(CommunicationHandle handle) {
								
							}
						});
					}else{
						// Every frame is acknowledged but the entry is still there, so it is
						// removed here and reported as completed.
						entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
						if(entry!=null){
							entry.sendCallbackHandler.onSendCompleted(handle);	
						}
					}
				}
				
				
			}
		}

		
	}
	
	/**
	 * Turns an application ByteBuffer into frames. Without ACKs they are sent once; with ACKs the
	 * pool entries for resends and the overall deadline are set up first.
	 */
	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		
		Object message = ctx.getMessage();
		// Already built frames, such as ACK replies and resends, go down unchanged.
		if(message instanceof DirctSendAppPacket){
			ctx.setMessage(((DirctSendAppPacket)message).packet);
			return true;
		}
		SocketAddress communicationAddress = (SocketAddress) ctx
				.getAttribute("send.target.address");
		// Required, because it becomes the 4-byte packet id that receivers use to reassemble and
		// de-duplicate.
		Integer sendId = (Integer) ctx.getAttribute("send.id");
		if (sendId == null) {
			ctx.getCommunicationHandle().getLogger().warning("send id is null!");
			return false;
		}
		ByteBuffer appByteBuf = (ByteBuffer)ctx.getMessage();
		if (appByteBuf == null) {
			ctx.getCommunicationHandle().getLogger().warning("send appByteBuf is null!");
			return false;
		}
		Boolean isNeedEncrypt = (Boolean) ctx
				.getAttribute("send.need.encrypt");
		if(isNeedEncrypt == null){
			isNeedEncrypt = getDefaultNeedEncrypt();
		}
		// The whole buffer is encrypted once before framing, matching the receiver, which decrypts
		// after reassembly.
		if(isNeedEncrypt){
			appByteBuf = encrypt(appByteBuf);
		}
		Boolean isBroadcast = (Boolean) ctx
				.getAttribute("send.msg.broadcast");
		// Broadcasts force ACKs off; with no attribute, ACKs are on.
		if(isBroadcast!=null && isBroadcast){
			ctx.setAttribute("send.need.ack", Boolean.FALSE);//广播模式无需ACK
		}
		Boolean isNeedAck = (Boolean) ctx
				.getAttribute("send.need.ack");	
		if(isNeedAck == null){
			isNeedAck = true;
		}
		ByteArrayPacket[] frames = toSendBuffers(appByteBuf, sendId,isNeedEncrypt,getMaxFrameLength(),isNeedAck);
		final SendCallbackHandler sendCallbackHandler = (SendCallbackHandler) ctx
				.getAttribute("send.callback.handler");
		// No-ACK path: the user's callback is wrapped so completion fires after one completion per
		// frame (3 frames need 3 calls), while an exception or timeout reaches it at most once.
		if(!isNeedAck){
			int sendBufSize = frames.length;
			ctx.setAttribute("send.attempt.times", 1);
			ctx.setAttribute("send.callback.handler", new SendCallbackHandler() {
				private volatile int size = sendBufSize;
				private AtomicBoolean completed =new AtomicBoolean(false);
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
					size--;
					if(size<=0 && completed.compareAndSet(false, true)){
						if(sendCallbackHandler !=null){
							sendCallbackHandler.onSendCompleted(handle);
						}
					}
				}
				
				@Override
				public void onSendException(Throwable exception,
						CommunicationHandle handle) {
					if(completed.compareAndSet(false, true)){
						if(sendCallbackHandler !=null){
							sendCallbackHandler.onSendException(exception,handle);
						}
					}
				}
				
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					if(completed.compareAndSet(false, true)){
						if(sendCallbackHandler !=null){
							sendCallbackHandler.onSendTimeout(handle);
						}
					}
				
				}
			});
			ByteArrayPacket[]	sendBuf = new ByteArrayPacket[frames.length];
			for(int i=0;i<frames.length;i++){
			
				sendBuf[i] = new ByteBufferPacket(ByteBuffer.wrap(frames[i].getByteArray(), frames[i].getByteArrayOffset(), frames[i].getByteArrayLength()),communicationAddress);
			}
			ctx.setMessage(sendBuf);
			return true;
		}
		// Lets only the first outcome, whether completed, exception or timeout, reach the user's
		// handler; with no handler, exceptions are logged.
		SendCallbackHandler callback = new SendCallbackHandler() {
			AtomicBoolean recall =new AtomicBoolean(false);
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				//send complete
				if(recall.compareAndSet(false, true)){
					if(sendCallbackHandler != null){
						sendCallbackHandler.onSendCompleted(handle);
					}
				}
			}
			
			@Override
			public void onSendException(Throwable exception, CommunicationHandle handle) {
				if(recall.compareAndSet(false, true)){
					if(sendCallbackHandler != null){
						sendCallbackHandler.onSendException(exception,handle);
					}
				}
				if(sendCallbackHandler == null){
					handle.getLogger().log(Level.SEVERE,"",exception);
				}
			}
			
			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				if(recall.compareAndSet(false, true)){
					if(sendCallbackHandler != null){
						sendCallbackHandler.onSendTimeout(handle);
					}
				}
			}
		};
		
		CommunicationHandle communicationHandle = ctx.getCommunicationHandle();
		
		Integer attemptTimesAttr = (Integer)ctx.getAttribute("send.attempt.times");
		// An attempt count missing from the context comes from the handle, and anything below 1 is
		// raised to 1.
		int attemptTimes = attemptTimesAttr !=null ? attemptTimesAttr: communicationHandle.getAttemptsToSend();
		if(attemptTimes <1){
			attemptTimes =1;
		}
		TimeUnit unit;
		long timeout ;
		Long timeoutAttr = (Long) ctx.getAttribute("send.wait.ack.timeout");
		if(timeoutAttr!=null){
			timeout = timeoutAttr;
			unit = TimeUnit.MILLISECONDS;
		}else{
			timeout = communicationHandle.getWaitAckTimeout();
			unit = communicationHandle.getWaitAckTimeoutTimeUnit();
		}
		// A negative wait falls back to 250 ms.
		if(timeout < 0){
			timeout = 250;
			unit = TimeUnit.MILLISECONDS;
		}
		WriteWaitKey writekey = new WriteWaitKey(communicationAddress, sendId);
		
		
		SendTotalpacketsEntry entry = new SendTotalpacketsEntry();
		entry.frames =frames;
		entry.sendCallbackHandler = callback;
		entry.communicationHandle = communicationHandle;
		entry.acks = new byte[frames.length];
		entry.eachWaitACKTimeoutMills = unit.toMillis(timeout);
		entry.socketAddress = communicationAddress;
		// Overall deadline is the per-attempt wait times the attempts plus 8 seconds; for example
		// 250 ms × 3 + 8000 gives 8750 ms.
		long maxWaitTimeoutmills = (entry.eachWaitACKTimeoutMills * attemptTimes ) +8000;//最大的等待时间
		ByteBufferPacket[] sendBuf = entry.toRemainSendPackets();
		// An empty buffer yields no frames, so the send is reported as completed and nothing goes
		// out.
		if(sendBuf==null || sendBuf.length ==0){
			callback.onSendCompleted(communicationHandle);
			return false;
		}
		
		// If the pool will not take the entry, no ACKs could be tracked, so the send fails at
		// once.
		boolean added = communicationHandle.getTimeoutObjectPool().addObject(writekey,entry,  entry, maxWaitTimeoutmills, TimeUnit.MILLISECONDS);
		if(!added){
			callback.onSendException(new Exception("Failed to join timeout pool!"),communicationHandle);
			return false;
		}
		WaitACKKey waitACKKey = new WaitACKKey( sendId,communicationAddress);
		SendTask task = new SendTask();
		task.writekey = writekey;
		task.maxReSendTimes = attemptTimes;
		task.handle = communicationHandle;
		ctx.setAttribute("send.need.ack", Boolean.FALSE);
		// Starts the first ACK wait; when it expires SendTask resends whatever is still
		// unacknowledged.
		communicationHandle.getTimeoutObjectPool().addObject(waitACKKey, task,task, entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);
		// A transport timeout or exception on the first send removes both pool entries and reports
		// once through the entry; completion is ignored because success is signalled by the ACKs.
		ctx.setAttribute("send.callback.handler", new SendCallbackHandler() {

			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				handle.getTimeoutObjectPool().removeObject(waitACKKey);
				SendTotalpacketsEntry entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
				if(entry!=null){
					entry.sendCallbackHandler.onSendTimeout(handle);
				}
			}
			
			@Override
			public void onSendException(Throwable exception,
					CommunicationHandle handle) {
				handle.getTimeoutObjectPool().removeObject(waitACKKey);
				SendTotalpacketsEntry entry = (SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
				if(entry!=null){
					entry.sendCallbackHandler.onSendException(exception,handle);
				}
				
			}
			
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				
				
			}
		});
		
		ctx.setMessage(sendBuf);
		return true;
	}
	
	/**
	 * Both directions delegate to the factory chosen at construction.
	 */
	protected ByteBuffer encrypt(ByteBuffer packet) throws Exception{
		return  cryptoFactory.encrypt(packet);
	}
	
	protected ByteBuffer decrypt(ByteBuffer packet) throws Exception{
		return  cryptoFactory.decrypt(packet);
	}
}
