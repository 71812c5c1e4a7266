/*
 * Splits each outgoing application ByteBuffer, or an empty ACK packet, into parking-protocol
 * frames and hands the packet of frames to the subclass for sending. Each frame carries a 4-byte
 * ID and an index byte, and the single frame or the first multi-frame also carries a sequence
 * byte. On receipt, handleRead decodes the ID into the source address and filters PC and broadcast
 * frames through overridable hooks. ACKs go to handleACK, single data frames are delivered at
 * once, and multi-frame pieces are collected per key in a FrameArrayQueue kept in the handle's
 * TimeoutObjectPool for 5 seconds. A finished packet becomes the context message, and an ACK is
 * sent back when its ID asks for one; outgoing sequences come from a shared counter that wraps at
 * getMaxSeqNum.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.TimeoutObjectPool;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 停车场数据通信协议处理程序<br>
 * 把过大的数据包拆分成多个帧传输、解析多个帧合并成一个完整数据包和处理ACK确认等操作
 *
 */
public abstract class ParkingProtocolHandler extends AbstractProtocolHandler {
	/**
	 * 创建多帧等待队列时的锁
	 */
	private final Object lockPool = new Object();

	/**
	 * 发送序列号
	 */
	private AtomicInteger sequenceCounter;

	/**
	 * Builds the frame packet for one outgoing message from the context attributes, falling back
	 * to the default hooks. It returns true once handleFramePacket has been called, and any
	 * exception propagates to the caller.
	 */
	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		ParkingDataFramePacket framesPacket = null;

		// 获取目标地址
		ParkingSocketAddress communicationAddress = (ParkingSocketAddress) ctx.getAttribute("send.target.address");
		// The target address supplies priority, address, device, port and the broadcast flag for
		// the ID, so sending cannot go on without it.
		if (communicationAddress == null) {
			throw new IllegalStateException("Unknown ParkingSocketAddress!");
		}

		Object message = ctx.getMessage();// 获取要发送数据信息
		ByteBuffer appByteBuf = null; // 保存应用数据包
		// ACK packets carry no payload of their own, and any other message is taken to be the
		// ByteBuffer to send.
		boolean isAckFrame = message instanceof AckPacket; // 是否为Ack应答帧
		
		if (!isAckFrame) {
			appByteBuf = (ByteBuffer) message;
		}

		// A null message ends up here with no buffer and throws. An ACK gets an empty buffer, so
		// it runs the same framing path and yields a frame holding only the index and sequence
		// bytes.
		if (appByteBuf == null) { // 验证是否是平台可处理的数据类型
			if (isAckFrame) {
				appByteBuf = ByteBuffer.allocate(0);
			} else {
				throw new IllegalStateException("Unknown send message!");
			}
		}

		int rem = appByteBuf.remaining(); // 应用数据包长度
		int oldPosition = appByteBuf.position(); // 记录appByteBuffer原始的position
		final ByteBuffer sourceBuf = appByteBuf; // the caller's buffer, restored at the end
		
		try {
			// 是否加密
			Boolean isNeedEncrypt = (Boolean) ctx.getAttribute("send.need.encrypt"); // 是否需要加密
			// An explicit "send.need.encrypt" attribute wins; only a missing one asks
			// getDefaultNeedEncrypt.
			if (isNeedEncrypt == null) {
				isNeedEncrypt = getDefaultNeedEncrypt();
			}
			
			int id_crypt;
			if (isNeedEncrypt) {
				// The encrypted buffer is what gets framed, and the crypt bit written into the ID
				// records that it was encrypted.
				appByteBuf = encrypt(appByteBuf);
				rem = appByteBuf.remaining(); // frames are sized on the encrypted length
				id_crypt = 1; 
			} else {
				id_crypt = 0; 
			}
	
			// Any of these three attributes left null is replaced by getDefaultHead, getDefaultTag
			// or getDefaultDir when the ID is built.
			Integer id_head = (Integer) ctx.getAttribute("send.id.head"); // ID标志头，默认0
			Integer id_tag = (Integer) ctx.getAttribute("send.id.tag"); // ID标志,由用户按照业务要求自定义
			Integer id_dir = (Integer) ctx.getAttribute("send.id.dir"); // 方向(0xC0-0xFF为不同厂家自定义)

			// 是否需要确认
			Boolean needACK = (Boolean) ctx.getAttribute("send.need.ack"); // 是否需要确认应答
			if (needACK == null) {
				// 默认点对点需要确认,广播不需要确认
				needACK = getDefaultNeedACK(communicationAddress);
			}
			int id_needAck = needACK ? 1 : 0;
	
			int id_type; // 计算当前发送的数据帧标识
			// The ACK test comes first, so an ACK is type 0 even when its address is flagged as
			// broadcast.
			if (isAckFrame) {
				id_type = 0; // 应答帧
			} else if (communicationAddress.isBroadCastType()) {
				id_type = 4; // 广播帧
			} else {
				id_type = 1; // 数据帧
			}
	
			ParkingProtocol protocol = ParkingProtocol.getInstance();
			// Priority, device and port are masked to 0-255 so a negative byte is passed in
			// unsigned form, e.g. (byte) -1 becomes 255.
			int sendId = protocol.generateId(
					id_head == null ? getDefaultHead() : id_head,
					id_tag == null ? getDefaultTag() : id_tag, 
					id_dir == null ? getDefaultDir() : id_dir,
					communicationAddress.getPriority() & 255, 
					communicationAddress.getAddress(), 
					communicationAddress.getDevice() & 255,
					communicationAddress.getPort() & 255, 
					id_needAck, 
					id_type, 
					id_crypt);

			// 序列号
			Integer sendSeq = (Integer) ctx.getAttribute("send.packet.sequence");
			int seq; // 序列号
			// An explicit sequence, as sendACK sets it, wins over the counter, so an ACK echoes
			// the sequence it answers.
			if (sendSeq == null) {
				seq = getNextSendSequence(communicationAddress);
			} else {
				seq = sendSeq;
			}

			// Whatever handleSeq returns is later cast to byte, so only its low 8 bits reach the
			// frame.
			seq = handleSeq(seq, ctx, sendId);// 子类有需要可以对序列号加工

			// From here on rem counts payload plus the one sequence byte. Example: a 500-byte
			// payload gives rem 501.
			rem = rem + 1; // 加上需要保留的序列号。

			int maxLen = getSingleMaxDataLength(); // 每帧最大可传输的数据长度(除掉帧头)

			// Splitting happens when payload + sequence + index would exceed maxLen. Example with
			// maxLen 81: a 79-byte payload gives rem 80, which is not above 80, so it goes as a
			// single frame; 80 bytes gives rem 81 and is split.
			if (rem > (maxLen - 1)) { // 需要多帧传输
				if (!isSuportMutiFrame()) {
					throw new Exception("Multi frame transmission is not supported! The amount of data sent is too large,"
							+ " which has exceeded the limit of the maximum amount of data in a frame."
							+ " The maximum amount of data in a frame is: "
							+ (maxLen - 1)
							+ ", But actually: " + appByteBuf.remaining());
				}
				// Every multi-frame spends one byte on its index, so each carries at most multiLen
				// bytes, and on the first frame one of those is the sequence byte.
				int multiLen = maxLen - 1; // 多帧传输时，每帧都要加上索引的长度。
				
				// Ceiling division. Example: rem 501 and multiLen 80 give 501 % 80 = 21, which is
				// not 0, so n = 501 / 80 + 1 = 7.
				int n = rem % multiLen; // 先求余数，再计算需要帧的数量
				if (n == 0) {
					n = rem / multiLen; // 如果余数为0，说明数据长度可以被multiLen整除
				} else {
					n = rem / multiLen + 1; // 如果余数不为0，则需要加1.比如，实际字节数组的的长度为500，则：(500 / (81-1) =
											// 6.25，则确定需要7帧；
				}

				// n is at least 2 here because rem exceeds multiLen.
				framesPacket = new ParkingDataFramePacket(n); // 停车场通讯协议数据帧包
				// The sequence is truncated to one byte, e.g. 256 becomes 0.
				framesPacket.setSequence((byte) seq);
				ParkingDataFrame frame;

				// For 500 bytes with multiLen 80, frame 0 carries 79, frames 1 to 5 carry 80 each,
				// and frame 6 carries the remaining 21. The last frame always gets between 1 and
				// multiLen bytes.
				for (int i = 0; i < n; i++) {
					if (i != n - 1) {//非结束帧
						// maxLen covers the index byte plus multiLen data bytes, which for the
						// first frame is the index, the sequence and multiLen - 1 data bytes.
						frame = poll(maxLen);//初始化维度的时候就要加上帧头
						frame.setId(protocol.setNonendMultiFrameBit(sendId)); // 设置多帧传输标志(非结束帧)
						if(i == 0){
							frame.setDataLength(multiLen - 1);// 第一帧的数据长度要减去序列号的长度1
						}else{
							frame.setDataLength(multiLen);
						}
					} else {//结束帧
						// The last frame takes whatever is left, because each earlier
						// parseToParkingDataFrame call advanced appByteBuf's position; the +1 is
						// its index byte.
						frame = poll(appByteBuf.remaining() + 1);//初始化维度的时候就要加上帧头
						frame.setId(protocol.setEndMultiFrameBit(sendId)); // 设置多帧传输结束标志
						frame.setDataLength(appByteBuf.remaining());//结束帧的数据长度为全部
					}
					
					// The ID and index must be set before parseToParkingDataFrame, which writes
					// both and writes the sequence byte only when the index is 0.
					frame.setIndex((byte) i);
					framesPacket.getFrameList().add(frame);

					// 把数据填充到该帧中，会把数据直接填充到byteArray中
					parseToParkingDataFrame(appByteBuf, frame.getDataLength(), framesPacket.getSequence(),
							frame, protocol);
				}
			} else { // 单帧
				framesPacket = new ParkingDataFramePacket(1);
				framesPacket.setSequence((byte) seq);
				
				// rem + 1 leaves room for the payload, the sequence byte and the index byte on top
				// of the header.
				ParkingDataFrame frame = poll(rem + 1);//初始化维度的时候就要加上帧头
				frame.setId(protocol.setSingleFrame(sendId)); // 设置为单帧传输标志
				
				framesPacket.getFrameList().add(frame);
				frame.setIndex((byte) 0);
				
				// 把数据填充到该帧中，会把数据直接填充到byteArray中
				parseToParkingDataFrame(appByteBuf, appByteBuf.remaining(), framesPacket.getSequence(), frame, protocol);
			}
			// The address travels with the packet so handleFramePacket knows where to send it.
			framesPacket.setSocketAddress(communicationAddress);

			// The key goes into the context under "send.ack.key". handleACK builds a key the same
			// way from a reply's source and sequence, and uses it to look up a DirectSendTask in
			// the timeout pool.
			if (needACK) {
				Object ackkey = getAckKey(communicationAddress, framesPacket.getSequence());
				ctx.setAttribute("send.ack.key", ackkey);
			}

			// Actual transmission of the frames is left to the subclass.
			handleFramePacket(framesPacket, ctx);
		} finally {
			// The buffer position is restored even on failure, so the caller's buffer reads the
			// same as before, also when encryption returned a different buffer.
			sourceBuf.position(oldPosition);
		}

		return true;
	}

	/**
	 * Returns true only when a complete application packet has been placed in the context message.
	 * Drops, ACKs and incomplete multi-frames return false.
	 */
	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		Logger logger = ctx.getCommunicationHandle().getLogger();
		ByteArrayPacket byteArray = (ByteArrayPacket) ctx.getMessage(); // 字节数组数据包

		if (byteArray == null) {
			return false;
		} else if (byteArray.getByteArrayLength() < getFrameHeadLength() + 1) {// 小于ID + 应答或者数据类型的长度，不足以解析
			if (logger != null && logger.isLoggable(Level.FINEST)) {
				logger.finest("Receive a frame of illegal data, do not process, data:"
						+ BytesTool.byteArrayToHexString(byteArray.getByteArray(),
								byteArray.getByteArrayOffset(), byteArray.getByteArrayLength())
						+ " 数据长度:" + byteArray.getByteArrayLength()
						+ " 小于最小长度: " + (getFrameHeadLength() + 1));
			}
			return false;
		} else {
			Object source = ctx.getAttribute("receive.source.address"); // 源地址
			ParkingSocketAddress sourceAddress;
			// A source already wrapped is reused. Otherwise it is wrapped and stored back, so
			// later steps such as the multi-frame key and the ACK reply see the same object.
			if (source instanceof ParkingSocketAddress) {
				sourceAddress = (ParkingSocketAddress) source;
			} else { // 包装实际的网络地址，应答发回该地址
				sourceAddress = new ParkingSocketAddress((java.net.SocketAddress) source);
				ctx.setAttribute("receive.source.address", sourceAddress);
			}
			
			ParkingProtocol protocol = ParkingProtocol.getInstance();
			// The ID is read at getIdOffset. Index and sequence positions below are counted from
			// getFrameHeadLength instead.
			int id = getIdFromByteArrayPacket(byteArray);
			
			// 解析ID字段
			sourceAddress.setAddress((short) protocol.getAddress(id));
			// These setters overwrite the fields of the address object held in the context with
			// the values decoded from this frame's ID.
			sourceAddress.setPort((byte) protocol.getPort(id));
			sourceAddress.setDevice((byte) protocol.getDevice(id));
			sourceAddress.setPriority((byte) protocol.getPriority(id));
			sourceAddress.setBroadCastType(protocol.isBroadcast(id));
			
			// Frames flagged as coming from a PC are passed on only if the isReceiveFromPcFrame
			// hook agrees.
			if (protocol.isComeFromPC(id)) { // 接收到来自PC端的数据，判断是否接受
				if (!isReceiveFromPcFrame(ctx, id, protocol, sourceAddress)) {
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						logger.warning("Receive a data frame from PC and do not process it, data:"
								+ BytesTool.byteArrayToHexString(
										byteArray.getByteArray(),
										byteArray.getByteArrayOffset(),
										byteArray.getByteArrayLength())
								+ " source:" + sourceAddress);
					}
					return false;
				}
			}

			if (sourceAddress.isBroadCastType() 
					&& !isReceiveBroadcast(ctx, id, protocol, sourceAddress)) {
				if (logger != null && logger.isLoggable(Level.WARNING)) {
					logger.warning("Receive a broadcast data frame and do not process it, data:"
							+ BytesTool.byteArrayToHexString(
									byteArray.getByteArray(),
									byteArray.getByteArrayOffset(),
									byteArray.getByteArrayLength())
							+ " source:" + sourceAddress
							+ " dir:" + protocol.getDir(id));
				}
				return false;
			}

			// The multi-frame test runs before the ACK test, so a multi-frame piece is never
			// treated as an ACK here.
			if (protocol.isMutiFrame(id)) { // 多帧的情况，先收集所有帧再继续传递
				if (logger != null && logger.isLoggable(Level.FINEST)) {
					logger.finest("Receive one of the multiple frames, data："
									+ BytesTool.byteArrayToHexString(byteArray.getByteArray(),
											byteArray.getByteArrayOffset(), byteArray.getByteArrayLength())
									+ " source:" + sourceAddress 
									+ " dir:" + protocol.getDir(id)
									+ " index:" + byteArray.getByteArray()[byteArray.getByteArrayOffset() + getFrameHeadLength()] 
									+ " isEnd:" + protocol.isEndFrame(id));
				}
				if (!isSuportMutiFrame()) {
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						logger.warning("Multiple frames are not supported. The frame is discarded!");
					}
					return false;
				}
				// The result is true only when this frame completes a packet.
				return handleReceiveMultiFrame(ctx, byteArray, id, protocol);
			} else {
				boolean isAck = protocol.isACK(id); // 是否为应答帧

				if (logger != null && logger.isLoggable(Level.FINEST)) {
					logger.finest("Received a data frame, data:"
									+ BytesTool.byteArrayToHexString(byteArray.getByteArray(),
											byteArray.getByteArrayOffset(), byteArray.getByteArrayLength())
									+ " source:" + sourceAddress 
									+ " dir:" + protocol.getDir(id) 
									+ " ack:" + isAck 
									+ " need-reply-ack:" + protocol.isNeedACK(id));
				}

				// A single frame needs the header, the index and the sequence byte, and an ACK
				// needs at least the sequence.
				if (byteArray.getByteArrayLength() < getFrameHeadLength() + 2) {// 缺少序列号，不足以解析
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						logger.warning("Receive a frame of illegal data, do not process, data:"
								+ BytesTool.byteArrayToHexString(byteArray.getByteArray(),
										byteArray.getByteArrayOffset(), byteArray.getByteArrayLength())
								+ " length:" + byteArray.getByteArrayLength()
								+ " minimum length: " + (getFrameHeadLength() + 2));
					}
					return false;
				}

				if (isAck) {
					// The sequence is one byte past the index. ACKs return false so they are not
					// passed on as application data.
					handleACK(ctx, sourceAddress, byteArray.getByteArray()[byteArray.getByteArrayOffset() + getFrameHeadLength() + 1], id);
					return false;
				} else {
					int end = byteArray.getByteArrayOffset() + byteArray.getByteArrayLength();
					int offset = byteArray.getByteArrayOffset() + getFrameHeadLength() + 1;
					byte seq = byteArray.getByteArray()[offset++];
					// ByteBuffer.wrap shares the received array, so the delivered buffer is a view
					// of the bytes after the sequence up to the end of the packet.
					ByteBuffer buf = ByteBuffer.wrap(byteArray.getByteArray(), offset, end - offset);
					return handleReceiveByteBuffer(buf, ctx, seq, protocol, id);
				}
			}
		}

	}

	/**
	 * 处理多帧数据(接收接收)
	 * @param ctx 协议上下文
	 * @param byteArrayPacket 字节数组数据包
	 * @param id 帧标识
	 * @param protocol 协议实例
	 * @return 是否有效的数据帧，当所有帧接收到，都要为true(会继续分发该数据帧)，其他情况都应该为false
	 * @throws Exception 可能抛出的异常
	 */
	private boolean handleReceiveMultiFrame(ProtocolContext ctx, ByteArrayPacket byteArrayPacket, int id, ParkingProtocol protocol)
			throws Exception {
		// Stays false unless this frame completes a packet that handleFrameArrayQueue delivers.
		boolean returnValue = false;
		if (!protocol.isMutiFrame(id)) {
			return returnValue;
		}
		Logger logger = ctx.getCommunicationHandle().getLogger();
		boolean isEndMultiFrame = protocol.isEndFrame(id);//是否是多帧传输中的最后一帧
		ParkingSocketAddress communicationAddress = (ParkingSocketAddress) ctx.getAttribute("receive.source.address");
		ParkingDataFrame frame;

		// A packet that is already a ParkingDataFrame is reused; otherwise a new frame is built
		// over the packet's array, offset and length.
		if (byteArrayPacket instanceof ParkingDataFrame) {
			frame = (ParkingDataFrame) byteArrayPacket;
		} else {
			frame = new ParkingDataFrame();
			frame.setByteArray(byteArrayPacket.getByteArray());
			frame.setByteArrayOffset(byteArrayPacket.getByteArrayOffset());
			frame.setByteArrayLength(byteArrayPacket.getByteArrayLength());
		}
		frame.setId(id);
		
		// Layout is header, index byte, then data. Example with offset 0, a 4-byte header and
		// length 30: the index sits at 4, data runs from 5, and the data length is 30 - 5 = 25.
		int offset = byteArrayPacket.getByteArrayOffset();
		offset += getFrameHeadLength();
		frame.setIndex(byteArrayPacket.getByteArray()[offset++]); 
		frame.setDataOffset(offset);
		frame.setDataLength(byteArrayPacket.getByteArrayOffset() + byteArrayPacket.getByteArrayLength() - offset);
		
		TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		// 根据客户端地址和帧标识确定同一个多帧数据包
		Object key = getUniqueFrameKey(communicationAddress, id);

		FrameArrayQueue queue = (FrameArrayQueue) pool.getObject(key);

		// Masking turns the signed index byte into 0-255, e.g. -1 becomes 255.
		final int index = frame.getIndex() & 0xFF;// 帧索引的范围为：0 - 255

		// Index 0 must hold at least the sequence byte as data.
		if (index == 0 && frame.getDataLength() < 1) {// 第一帧缺少序列号，不足以解析
			if (logger != null && logger.isLoggable(Level.WARNING)) {
				logger.warning("Receive a first frame without package sequence, it will be discarded! source="
						+ communicationAddress + " data="
						+ BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
			}
			return returnValue;
		}

		if (queue == null) {
			// Only index 0 may create a queue, so later pieces that arrive with no queue are
			// dropped.
			if (index != 0) {// 开始的帧索引不为零
				if (logger != null && logger.isLoggable(Level.WARNING)) {
					StringBuilder bu = new StringBuilder(256);
					bu.append("Frame lost, frame index received:").append(index);
					bu.append(", But the first frame has not been received before, it will be discarded!");
					bu.append(" id=").append(" source=").append(communicationAddress)
							.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
					logger.warning(bu.toString());
				}

				return returnValue;
			} else {

				// The check is repeated under lockPool so two threads holding first frames for the
				// same key cannot register two queues. Plain lookups stay outside the lock.
				synchronized (lockPool) {
					queue = (FrameArrayQueue) pool.getObject(key);
					if (queue == null) {// 以免在同步过程中由另外线程提前创建
						queue = new FrameArrayQueue();
						// The timeout callback only builds and logs a warning describing what was
						// still missing.
						pool.addObject(key, queue, new TimeoutObjectPool.TimeoutCallback() {
							@Override
							public void onTimeout(Object key, Object object)
									throws Exception {
								if (logger != null
										&& logger.isLoggable(Level.WARNING)) {
									FrameArrayQueue queue = (FrameArrayQueue) object;
									if (queue != null) {
										StringBuilder bu = new StringBuilder(256);
										bu.append("Waiting frame timeout, timeout time is 5 seconds! ");
										bu.append("Package sequence: ").append(queue.sequence);
										if (!queue.lostIndex.isEmpty()) {
											bu.append(", Lost frame index: ").append(queue.lostIndex);
										}
										bu.append(", Whether the end frames have been received or not: ");
										if (queue.finishIndex == -1) {
											bu.append("no");
										} else {
											bu.append("yes, End multi frame index:").append(queue.finishIndex);
										}
										bu.append(",Timeout waiting for a multi frame packet! ").append(key);
										ParkingDataFrame e = queue.get(0);
										if (e != null) {
											bu.append(", First frame: ");
											bu.append(" id=").append(e.getId())
													.append(" data=")
													.append(BytesTool.byteArrayToHexString(e.getByteArray(), e.getByteArrayOffset(),e.getByteArrayLength()));
										}
										logger.warning(bu.toString());
									}
								}
							}
						}, 5, TimeUnit.SECONDS);
					}
				}
			}
		}

		// The per-queue lock serializes all frames that share a key.
		synchronized (queue) {
			if (index == 0) {// 帧索引为0，需要初始化队列
				// The sequence byte is stripped before offer, so dataCount counts only payload
				// bytes.
				int seq = frame.getByteArray()[frame.getDataOffset()] & 0xFF;// 获取包序列值
				frame.setDataOffset(frame.getDataOffset() + 1);// 把第一个序列号剔除
				frame.setDataLength(frame.getDataLength() - 1);// 数据长度减1
				if (queue.sequence == FrameArrayQueue.DEFAULT_VALUE) {// 默认值，为首次添加该队列
					queue.offer(index, frame);
					queue.sequence = seq;
					queue.currentIndex = index;
					if (isEndMultiFrame) {// 多帧传输中的最后一帧
						queue.finishIndex = index;// 记录结束帧的索引
					}
				} else if (queue.sequence == seq) {// 出现重复帧
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						StringBuilder bu = new StringBuilder(256);
						bu.append("Package sequence: ").append(seq);
						bu.append(", Received duplicate frame index: ").append(index).append(", The frame will be discarded!");
						if(!queue.lostIndex.isEmpty()){
							bu.append(" Lost frame index:").append(queue.lostIndex).append(", ");
						}
						bu.append(" Whether the end frames have been received or not:");
						if (queue.finishIndex == FrameArrayQueue.DEFAULT_VALUE) {
							bu.append("no");
						} else {
							bu.append("yes, End multi frame index: ").append(queue.finishIndex);
						}
							
						bu.append(" id=").append(id).append(" source=").append(communicationAddress)
								.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
						logger.warning(bu.toString());
					}
				}else{
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						StringBuilder bu = new StringBuilder(256);
						bu.append("Frame loss, incorrect packet sequence, previous packet discarded! Expected package sequence: ");
						bu.append(queue.sequence)
								.append(", Current package sequence: ").append(seq);
						bu.append(", Expected packet received frame index: ").append(queue.position);
						if(!queue.lostIndex.isEmpty()){
							bu.append(" Expected frame index: ").append(queue.lostIndex).append(',');
						}

						bu.append(" Whether the end frames have been received or not:");
						if (queue.finishIndex == FrameArrayQueue.DEFAULT_VALUE) {
							bu.append("no");
						} else {
							bu.append("yes, End multi frame index: ").append(queue.finishIndex);
						}
							
						bu.append(" id=").append(id).append(" source=").append(communicationAddress)
								.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
						logger.warning(bu.toString());
					}
					// A new sequence at index 0 means a new packet. clear recycles the old frames
					// and resets state before this frame starts over.
					queue.clear();
					queue.offer(index, frame);
					queue.sequence = seq;
					queue.currentIndex = index;
					if (isEndMultiFrame) {// 多帧传输中的最后一帧
						queue.finishIndex = index;// 记录结束帧的索引
					}
				}
			} else {// 处理索引不为零的帧
				// The queue exists but has no sequence yet, so there is no first frame to attach
				// this piece to.
				if (queue.sequence == FrameArrayQueue.DEFAULT_VALUE) {
					// 默认值，说明没有起始发送帧。到这里来说明可能是网络延迟或者其他原因造成的问题
					// 比如，最初的帧接收错误，到这里，就该丢弃掉，等待重传
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						StringBuilder bu = new StringBuilder(256);
						bu.append("Frame lost, frame index received: ").append(index);
						bu.append(", But the first frame has not been received before, it will be discarded!");
						bu.append(" id=").append(" source=").append(communicationAddress)
								.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
						logger.warning(bu.toString());
					}
					return returnValue;
				} else {
					ParkingDataFrame e = queue.get(index);
					if (e == null) {
						// Example: with currentIndex 1, index 4 arrives and indexes 2 and 3 go
						// into lostIndex if empty. When 2 arrives later the gap is negative, it is
						// simply stored, and it leaves lostIndex.
						int gap = index - queue.currentIndex;
						if (gap > 1) {
							boolean lost = false;
							for (int i = queue.currentIndex + 1; i < index; i++) {
								if (queue.get(i) == null) {
									lost = true;
									queue.lostIndex.add(i);
								}
							}
							if (lost && logger != null && logger.isLoggable(Level.WARNING)) {
								StringBuilder bu = new StringBuilder(256);
								bu.append(" Frame loss, possible packet sequence: ").append(queue.sequence)
								.append(", Currently received frame index:").append(index)
								.append(", Received frame index:").append(queue.position)
								.append(", Lost frame index:").append(queue.lostIndex);
								logger.warning(bu.toString());
							}
						}

						queue.offer(index, frame);

						// The int is boxed, so this calls Set.remove(Object) and removes the value
						// rather than a position.
						queue.lostIndex.remove(index);
						// currentIndex follows the latest stored frame, not the highest one, so it
						// can move backwards when a late frame fills a gap.
						queue.currentIndex = index;
						if (isEndMultiFrame) {// 多帧传输中的最后一帧
							queue.finishIndex = index;// 记录结束帧的索引
						}
					} else {
						// The slot is already filled, so the new copy is dropped and the stored
						// frame is kept.
						if (logger != null && logger.isLoggable(Level.WARNING)) {
							StringBuilder bu = new StringBuilder(256);
							bu.append(" Possible packet sequences: ").append(queue.sequence);
							bu.append(" Received duplicate frame index: ").append(index).append(", The frame will be discarded!");

							if(!queue.lostIndex.isEmpty()){
								bu.append(" Lost frame index: ").append(queue.lostIndex);
							}
							bu.append(" Whether the end frames have been received or not: ");
							if (queue.finishIndex == FrameArrayQueue.DEFAULT_VALUE) {
								bu.append("no");
							} else {
								bu.append("yes, End multi frame index: ").append(queue.finishIndex);
							}
								
							bu.append(" id=").append(id).append(" source=").append(communicationAddress)
									.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
							logger.warning(bu.toString());
						}
					}
				}
			}

			// Example: indexes 0, 1 and 2 arrive with 2 marked end, so finishIndex is 2, lostIndex
			// is empty and the packet is complete.
			if (queue.finishIndex != FrameArrayQueue.DEFAULT_VALUE && queue.lostIndex.isEmpty()) {
				// Removing the key means the next index-0 frame with this key starts a fresh
				// queue.
				pool.removeObject(key);// 完整收集到多帧就需要清除等待状态

				// Catches gaps that never reached lostIndex. Example: 0, 1, then a non-end 3, then
				// end 2 leaves size 4 against finishIndex + 1 = 3.
				if (queue.size() == queue.finishIndex + 1) {

					// 多帧传输的最后一帧并且确定是有效的索引
					returnValue = handleFrameArrayQueue(queue, id, ctx, protocol);
					
				} else {

					// On a mismatch the frames stay in the queue object, which is no longer in the
					// pool.
					if (logger != null) {

						logger.severe("Error, the queue size is inconsistent with the index specified at the end of multi frame!"
								+ " All received frames will be discarded! queue.size()= " + queue.size() + ", End frame index + 1:" + (queue.finishIndex + 1));
					}

				}
			}
		}

		return returnValue;
	}

	/**
	 * 处理多帧队列
	 * @param queue 多帧队列
	 * @param id 数据帧标识
	 * @param ctx 协议上下文
	 * @param protocol 协议实例
	 * @return 是否已组装出完整的应用数据包
	 * @throws Exception
	 */
	private boolean handleFrameArrayQueue(FrameArrayQueue queue, int id,
			ProtocolContext ctx, ParkingProtocol protocol) throws Exception {
		// nextIndex is the index the next frame must have for the payload to stay contiguous.
		int nextIndex = 0;
		Logger logger = ctx.getCommunicationHandle().getLogger();
		ParkingDataFrame frame;

		int len = queue.size();

		// dataCount is the sum of the payload lengths, with the sequence byte already excluded, so
		// the buffer fits exactly.
		ByteBuffer buf = ByteBuffer.allocate(queue.dataCount);
		boolean received = false;

		Integer firstId = null;

		// Walks slots 0 to len-1. With size == finishIndex + 1 and no lost indexes, these are
		// normally the indexes 0 to finishIndex.
		for (int i = 0; i < len; i++) {//按照队列组装成一个完整的数据
			// poll empties the slot and lowers dataCount, so the queue drains as it is read.
			frame = queue.poll(i);
			if (frame == null) {
				if (logger != null) {
					logger.severe("Queue access empty element, fatal error, please check the queue structure!");
				}

				queue.clear();// 出现队列获取空元素。具体原因由用户查看队列结构维护:clear()或者poll()
				return false;
			}

			// The id parameter is overwritten per frame, and firstId keeps the ID of the frame in
			// slot 0.
			id = frame.getId();
			if (i == 0) {
				firstId = id;
			}

			int index = frame.getIndex() & 0xFF;

			if (protocol.isEndFrame(id)) {// 结束帧
				// Reaching the end frame with nextIndex 0 means no ordered run came before it, so
				// nothing is delivered.
				if (nextIndex == 0) {
					StringBuilder bs = new StringBuilder(256);
					ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx
							.getAttribute("receive.source.address");
					bs.append("A frame loss occurred! The current end frame is not received before, or the previous frame has been discarded, ");
					bs.append(" Current frame index: ").append(frame.getIndex())
							.append(" id=").append(frame.getId())
							.append(" source=").append(sourceAddress)
							.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(),
									frame.getByteArrayLength()));

					if (logger != null) {
						logger.warning(bs.toString());
					}
					nextIndex = 0;
				} else if (nextIndex != index) {// 丢帧
					StringBuilder bs = new StringBuilder();
					ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx
							.getAttribute("receive.source.address");
					bs.append("A frame loss occurred! Currently, it is the end of multiple frames. The expected frame index is: ").append(nextIndex);
					bs.append(", Current frame index: ").append(frame.getIndex())
							.append(" id=").append(frame.getId())
							.append(" source=").append(sourceAddress)
							.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(),
									frame.getByteArrayLength()));
					if (logger != null) {
						logger.warning(bs.toString());
					}
					nextIndex = 0;
				} else {
					// flip sets the limit to the bytes written and the position to 0, ready for
					// reading.
					buf.put(frame.getByteArray(), frame.getDataOffset(), frame.getDataLength());
					buf.flip();

					// 使用第一帧的标识
					if (firstId == null) {
						firstId = id;
					}
					// The first frame's ID decides the ACK and is the ID passed on; the sequence
					// is the one read from index 0.
					received = handleReceiveByteBuffer(buf, ctx, queue.sequence, protocol,firstId);
				}
			} else {
				if (nextIndex != index) {// 丢帧

					StringBuilder bs = new StringBuilder(256);
					ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute("receive.source.address");
					
					bs.append("A frame loss occurred! The current is a non ending frame. The expected frame index is: ").append(nextIndex);
					bs.append(", Current frame index: ").append(frame.getIndex())
									.append(" id=").append(frame.getId())
									.append(" source=").append(sourceAddress)
									.append(" data=").append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));

					if (logger != null) {
						logger.warning(bs.toString());
					}
					// Resetting to 0 makes every later frame mismatch too, so one break in order
					// means the packet is never delivered.
					nextIndex = 0;
				} else {
					buf.put(frame.getByteArray(), frame.getDataOffset(), frame.getDataLength());
					nextIndex++;
				}
			}
		}

		// True only when the end frame's data was appended and delivered.
		return received;
	}

	/**
	 * 处理接收到的数据，实现应用层业务处理
	 * @param buf 数据缓存
	 * @param ctx 协议上下文
	 * @param seq 序列号
	 * @param protocol 协议实例
	 * @param id 数据帧标记
	 * @return 总是返回true
	 * @throws Exception
	 */
	private boolean handleReceiveByteBuffer(ByteBuffer buf,
			ProtocolContext ctx, int seq, ParkingProtocol protocol, int id) throws Exception {
		Logger logger = ctx.getCommunicationHandle().getLogger();
		if (logger != null && logger.isLoggable(Level.FINEST)) {
			ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute("receive.source.address");
			// byteBufferToHexString is given the buffer itself, so the position is saved here and
			// restored afterwards; the delivered buffer then still starts at the payload.
			int position = buf.position();
			StringBuilder b = new StringBuilder(256);
			b.append("Full application packet received: source:").append(sourceAddress);
			b.append(" sequence:").append(seq);
			b.append(" data:").append(
					BytesTool.byteBufferToHexString(buf));
			logger.finest(b.toString());
			buf.position(position);
		}

		// The payload buffer replaces the raw frame as the context message for the next handler.
		ctx.setMessage(buf);
		
		//发送ACK应答
		if (protocol.isNeedACK(id)){
			ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute("receive.source.address");
			sendACK(ctx, sourceAddress, (byte) seq, id, protocol);
		}
		
		return true;
	}

	/**
	 * 停车场数据帧队列
	 */
	private static class FrameArrayQueue {
		/**
		 * Slots are indexed directly by frame index and may be null.
		 */
		private ParkingDataFrame[] elementData;// 存放数据帧的数组

		/**
		 * -1 marks sequence and finishIndex as unset, since real values are 0-255.
		 */
		private static final int DEFAULT_VALUE = -1;// 默认值

		/**
		 * 256 slots, one for every value the index byte can take.
		 */
		private static int MAX_CAPACITY = 256;// 最大容量
		/**
		 * Holds the occupied slot numbers. size() is its count, and clear() walks it instead of
		 * the whole array.
		 */
		private Set<Integer> position; // 数组索引位置
		/**
		 * Indexes skipped between currentIndex and a newer frame. The packet counts as complete
		 * only when this is empty.
		 */
		private Set<Integer> lostIndex;// 丢帧索引
		private int currentIndex = 0;// 当帧前索引

		private int sequence = DEFAULT_VALUE;// 数据包序列号

		private int finishIndex = DEFAULT_VALUE;// 多帧传输中的结束帧索引

		/**
		 * offer adds a frame's data length, poll subtracts it and clear zeroes it, giving the size
		 * of the assembly buffer.
		 */
		private int dataCount = 0;// 数据总长度

		private FrameArrayQueue(int initialCapacity) {
			// A capacity outside 0-256 falls back to 20.
			if (initialCapacity < 0 || initialCapacity > MAX_CAPACITY) {
				initialCapacity = 20;
			}

			elementData = new ParkingDataFrame[initialCapacity];
			position = new HashSet<Integer>();
			lostIndex = new HashSet<Integer>();
		}

		private FrameArrayQueue() {
			this(20);
		}

		/**
		 * Beyond checking, this grows the array. An index outside 0-255 clears the whole queue,
		 * recycling its frames, before throwing.
		 */
		private void rangeCheck(int index) {
			if (index >= MAX_CAPACITY || index < 0) {
				String v = "Index: " + index + ", MAX_CAPACITY: "
						+ MAX_CAPACITY + " size:" + position.size();
				clear();
				throw new IndexOutOfBoundsException(v);
			}

			int newCapacity;
			if (index >= elementData.length) {// 扩容

				if (elementData.length != 0) {
					newCapacity = elementData.length;
					// Doubling example: length 20 with index 200 goes 40, 80, 160, 320, then is
					// capped to 256.
					while (newCapacity <= index) {
						newCapacity = newCapacity << 1;
					}

					// 避免超过实际容量
					if (newCapacity > MAX_CAPACITY) {
						newCapacity = MAX_CAPACITY;
					}
				} else {
					// A zero-length array cannot double, so it grows to exactly index + 1.
					newCapacity = index + 1;
				}

				elementData = Arrays.copyOf(elementData, newCapacity);
			}
		}

		/**
		 * Keeps position in step: a slot going from empty to filled is added, and one going from
		 * filled to empty is removed.
		 */
		private ParkingDataFrame set(int index, ParkingDataFrame element) {
			rangeCheck(index);
			ParkingDataFrame oldValue = elementData[index];
			elementData[index] = element;

			if (element == null && oldValue != null) {// 释放
				position.remove(index);
			} else if (element != null && oldValue == null) {// 填充
				position.add(index);
			}
			return oldValue;
		}

		/**
		 * Through rangeCheck, even a read may enlarge the array.
		 */
		private ParkingDataFrame get(int index) {
			rangeCheck(index);
			return elementData[index];
		}

		private ParkingDataFrame poll(int index) {
			// The frame is taken out of its slot, and dataCount drops by its data length when it
			// was present.
			ParkingDataFrame e = get(index);
			set(index, null);
			if (e != null) {
				dataCount -= e.getDataLength();
			}
			return e;
		}

		/**
		 * dataCount is raised before the slot is written.
		 */
		private ParkingDataFrame offer(int index, ParkingDataFrame element) {
			if (element != null) {
				dataCount += element.getDataLength();
			}
			return set(index, element);
		}

		/**
		 * Returns the queue to its fresh state so the next index-0 frame is treated as the first
		 * one. The iterator's remove keeps position in sync while frames are recycled.
		 */
		private void clear() {
			if (!position.isEmpty()) {
				Integer index;
				ParkingDataFrame frame;
				Iterator<Integer> it = position.iterator();
				while (it.hasNext()) {
					index = it.next();
					frame = elementData[index];
					elementData[index] = null;
					it.remove();
					if (frame != null) {
						frame.recycle();
					}
				}
			}
			lostIndex.clear();
			currentIndex = 0;
			sequence = DEFAULT_VALUE;
			finishIndex = DEFAULT_VALUE;
			dataCount = 0;
		}

		/**
		 * 队列中已接收帧的数量
		 * @return 队列中帧的数量
		 */
		private int size() {
			return position.size();
		}
	}
	
	/**
	 * 应答数据包
	 */
	protected static class AckPacket extends SimpleAttributeHolder implements AppProtocolPacket{}
	
	/**
	 * 应答包处理
	 * @param ctx 协议上下文
	 * @param sourceAddress 源地址
	 * @param seq 序列号
	 * @param id 帧标记
	 */
	protected void handleACK(ProtocolContext ctx, ParkingSocketAddress sourceAddress, byte seq, int id){
		TimeoutObjectPool timeoutObjectPool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		Logger logger = ctx.getCommunicationHandle().getLogger();
		// The key is built from the reply's source and sequence, matching how handleWrite built it
		// for the original send.
		Object ackkey = getAckKey(sourceAddress, seq); 
		// Removing the task both fetches it and stops it waiting. Null means nothing was pending
		// under that key, such as a second ACK, and then nothing happens.
		DirectSendTask task = (DirectSendTask)timeoutObjectPool.removeObject(ackkey);//收到确认包就不再再发
		if (task != null){
			if (logger != null && logger.isLoggable(Level.FINEST)) {
				logger.finest("ACK packet received successfully, sequence: " + seq);
			}
			
			task.setSendTimes(0);
			
			//回调
			if (task.getSendCallbackHandler() != null) {
				// The completion callback runs with the task's own handle.
				task.getSendCallbackHandler().onSendCompleted(task.getCommunicationHandle());
			}
		}
	}
	
	/**
	 * 发送确认信息
	 * @param ctx 协议上下文
	 * @param sourceAddress 源地址
	 * @param seq 序列号
	 * @param id 帧标记
	 * @param protocol 协议实例
	 * @throws Exception 异常
	 */
	protected void sendACK(ProtocolContext ctx, ParkingSocketAddress sourceAddress, byte seq, int id, ParkingProtocol protocol) throws Exception {
		AckPacket packet = new AckPacket();
		// These attributes steer handleWrite: no ACK for the ACK itself, no encryption, and a
		// fixed sequence instead of the counter.
		packet.setAttribute("send.need.ack", false);
		packet.setAttribute("send.need.encrypt", false);
		packet.setAttribute("send.attempt.times", 1);
		packet.setAttribute("send.direct.priority", 1);
		// Masking restores the unsigned sequence, e.g. byte -2 becomes 254.
		packet.setAttribute("send.packet.sequence", seq & 0XFF);
		
		// The address is cloned so clearing the broadcast flag leaves the object in the context
		// unchanged, and an answer to a broadcast goes back point-to-point.
		final ParkingSocketAddress communicationAddress = (ParkingSocketAddress)sourceAddress.clone();
		communicationAddress.setBroadCastType(false);
		packet.setAttribute("send.target.address", communicationAddress);
		
		// All three callbacks only log the outcome.
		ctx.getCommunicationHandle().send(packet, new SendCallbackHandler() {
			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				if(handle.getLogger() != null){
					handle.getLogger().log(Level.WARNING, "Sending ack timeout failed! seq: " + seq + ", destAddress:" + communicationAddress);
				} 
			}
			
			@Override
			public void onSendException(Throwable exception, CommunicationHandle handle) {
				if(handle.getLogger() != null){
					handle.getLogger().log(Level.SEVERE, "Sending ack failed! seq:" + seq + ", destAddress:" + communicationAddress, exception);
				} 
			}
			
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				if(handle.getLogger() != null && handle.getLogger().isLoggable(Level.FINEST)){
					handle.getLogger().log(Level.FINEST, "Send ack successfully! seq:" + seq + ", destAddress:" + communicationAddress);
				}
			}
		});
	}
	
	/**
	 * 获取多帧数据的唯一标记
	 * @param communicationAddress 通讯地址
	 * @param id 数据帧标记
	 * @return 唯一标记
	 */
	protected abstract Object getUniqueFrameKey(ParkingSocketAddress communicationAddress, int id);
	
	/**
	 * 获取收到的应答Ack的Key(已发送，等待应答确认的数据包)
	 * @param communicationAddress
	 * @param seq 目标序列
	 * @return 应答Key
	 */
	protected abstract Object getAckKey(ParkingSocketAddress communicationAddress, byte seq);
	
	/**
	 * 获取下一个发送序列
	 * @return 下一个序列号
	 */
	protected int getNextSendSequence(){
		// Created lazily, with a second check under the lock so two first callers cannot create
		// two counters.
		if(sequenceCounter == null){
			synchronized (this) {
				if(sequenceCounter == null){
					// Starting at -1 makes the first call return 0.
					sequenceCounter = new AtomicInteger(-1);
				}
			}
		}
		
		final int maxSeq = getMaxSeqNum();
		int seq;
		// Wraps the counter back to -1 once it passes maxSeq. The next increment then yields 0, so
		// sequences run 0..maxSeq.
		while((seq = sequenceCounter.incrementAndGet()) > maxSeq){//到达最大的包序列
			// The value is checked again under the lock, so a counter another thread has already
			// reset and moved on is not reset a second time. Every caller then loops and
			// increments again.
			synchronized (sequenceCounter) {
				int current = sequenceCounter.get();//可能同步过程中又其他的线程修改了序列号的值
				if(current > maxSeq){
					sequenceCounter.set(-1);
				}
			}
		}
		
		// The result always lies between 0 and maxSeq.
		return seq;
	}
	
	/**
	 * 获取下一个发送序列
	 * @param communicationAddress
	 * @return 下一个序列号
	 */
	protected int getNextSendSequence(ParkingSocketAddress communicationAddress){
		// The address is ignored and every target shares one counter; an override can keep a
		// counter per target.
		return getNextSendSequence();
	}
	
	/**
	 * 获取包序列的最大值，注意从0开始
	 * @return 包序列的最大值
	 */
	protected int getMaxSeqNum(){
		// 0xFF is the largest value of the one-byte sequence field, and larger values are
		// truncated by the byte cast in handleWrite.
		return 0XFF;
	}
	
	/**
	 * 加密数据
	 * @param buffer 字节缓冲
	 * @return 加密后的字节缓冲
	 * @throws Exception
	 */
	protected ByteBuffer encrypt(ByteBuffer buffer) throws Exception {
		// Returns its input unchanged; handleWrite reads remaining() again after this call, so an
		// override may change the length.
		return buffer;
	}
	
	/**
	 * 解密数据
	 * @param buffer
	 * @return 解密后的字节缓冲
	 * @throws Exception
	 */
	protected ByteBuffer decrypt(ByteBuffer buffer) throws Exception{
		return buffer;
	}
	
	/**
	 * ID标志头，默认0
	 */
	protected int getDefaultHead(){
		return 0;
	}
	
	/**
	 * ID标志,由用户按照业务要求自定义,默认0
	 */
	protected int getDefaultTag(){
		return 0;
	}
	
	/**
	 * 方向(0xC0-0xFF为不同厂家自定义)
	 */
	protected int getDefaultDir(){
		return 0;
	}
	
	/**
	 * 是否需要加密,默认不加密
	 */
	protected boolean getDefaultNeedEncrypt(){
		return false;
	}
	
	/**
	 * 根据地址类型，默认是否需要应答ack，返回true 需要，否则不需要
	 * @param communicationAddress
	 */
	protected boolean getDefaultNeedACK(ParkingSocketAddress communicationAddress) {
		return !communicationAddress.isBroadCastType();
	}
	
	/**
	 * 序列号加工处理接口,默认什么也不处理
	 * @param seq
	 * @return 加工后的序列号
	 */
	protected int handleSeq(int seq, ProtocolContext ctx, int sendId){
		// Called after the sequence is chosen and before framing, and the result is cast to byte.
		return seq;
	}
	
	/**
	 * 子类必须实现的方法
	 * 单帧最大可传输的数据长度(不含帧头)
	 */
	protected abstract int getSingleMaxDataLength();
	
	/**
	 * 帧头长度
	 */
	protected abstract int getFrameHeadLength();
	
	/**
	 * 处理需要发送的数据帧
	 * @param framesPacket
	 * @param ctx
	 */
	protected abstract void handleFramePacket(ParkingDataFramePacket framesPacket, ProtocolContext ctx);
	
	/**
	 * 是否支持多帧传输
	 */
	protected boolean isSuportMutiFrame(){
		// Returning false makes oversized sends throw and makes incoming multi-frame pieces get
		// dropped.
		return true;
	}
	
	/**
	 * Allocates a new frame and array on every call, sized for the header plus dataLength, where
	 * callers include the index and sequence bytes in dataLength.
	 */
	protected ParkingDataFrame poll(int dataLength){
		ParkingDataFrame frame= new ParkingDataFrame();
		byte[] bs = new byte[dataLength + getFrameHeadLength()];
		frame.setByteArray(bs);
		return frame;
	}
	
	/**
	 * 前置帧转换处理
	 * @param appByteBuf 待转换数据缓存
	 * @param datalength 字节缓存数据长度
	 * @param seq 
	 * @param frame 转化的数据帧
	 * @param protocol
	 */
	protected void preParseToParkingDataFrame(ByteBuffer appByteBuf, int datalength, 
			byte seq, ParkingDataFrame frame, ParkingProtocol protocol){
		//NOOP
	}
	
	/**
	 * 把待发送数据按照停车场协议转化成数据帧
	 * @param appByteBuf 待转换数据缓存
	 * @param datalength 字节缓存数据长度
	 * @param seq
	 * @param frame
	 * @param protocol
	 */
	protected void parseToParkingDataFrame(ByteBuffer appByteBuf, int datalength, 
			byte seq, ParkingDataFrame frame, ParkingProtocol protocol) {
		// The offset is reset before the hook, and offset, ID and array are read back after it, so
		// the hook may change where the header starts.
		frame.setByteArrayOffset(0);
		
		//扩展预留功能，比如转换数据，排除数据等
		preParseToParkingDataFrame(appByteBuf, datalength, seq, frame, protocol);
		
		int offset = frame.getByteArrayOffset();
		int id = frame.getId();
		byte[] array = frame.getByteArray();
		// Writes the ID big-endian: the left shift drops the higher bytes and >>> 24 keeps one.
		// Example: 0x12345678 becomes 12 34 56 78.
		array[offset++] = (byte) (id << 0 >>> 24);
		array[offset++] = (byte) (id << 8 >>> 24);
		array[offset++] = (byte) (id << 16 >>> 24);
		array[offset++] = (byte) (id << 24 >>> 24);

		// The sequence byte is written only for a single frame or for multi-frame index 0.
		if(!protocol.isMutiFrame(id)) {			
			array[offset++] = frame.getIndex();// 索引位
			array[offset++] = seq; // 1字节序列号
		} else {
			array[offset++] = frame.getIndex();// 索引位
			if (frame.getIndex() == 0) {// 第一帧有序列号
				array[offset++] = seq; // 1字节序列号
			}
		}

		frame.setDataOffset(offset);
		frame.setDataLength(datalength);
		// The frame length covers everything from the start of the array up to the end of the
		// data.
		frame.setByteArrayLength(offset + datalength);
		
		// Copies datalength bytes and advances appByteBuf's position, which is how successive
		// frames take successive slices. It throws BufferUnderflowException if fewer bytes remain.
		appByteBuf.get(array, offset, datalength);
	}
	
	/**
	 * 处理接收到来自PC端的数据包，是否直接进行处理
	 * @param ctx 
	 * @param id 
	 * @param protocol
	 * @param sourceAddress 数据包源地址
	 * @return true 处理，否则不处理该数据包
	 */
	protected boolean isReceiveFromPcFrame(ProtocolContext ctx, int id, ParkingProtocol protocol, ParkingSocketAddress sourceAddress){
		return true; //默认都直接进行处理
	}
	
	/**
	 * 处理接收到的广播数据包，是否直接进行处理
	 * @param ctx
	 * @param id
	 * @param protocol
	 * @param sourceAddress 数据包源地址
	 * @return true 处理，否则不处理
	 */
	protected boolean isReceiveBroadcast(ProtocolContext ctx, int id, ParkingProtocol protocol, ParkingSocketAddress sourceAddress){
		return true; //默认都直接进行处理
	}
	
	/**
	 * 获取数据帧ID的偏移量
	 */
	protected int getIdOffset() {
		return 0;
	}
	
	/**
	 * 从字节数据包中获取ID
	 * @param byteArray 数据包
	 * @return 数据帧ID
	 */
	public int getIdFromByteArrayPacket(ByteArrayPacket byteArray){
		// Reads the same 4-byte big-endian layout that parseToParkingDataFrame writes, starting
		// getIdOffset bytes into the packet.
		int offset = byteArray.getByteArrayOffset() + getIdOffset();
		byte[] data = byteArray.getByteArray();
        
        // Masking each byte stops sign extension from filling the higher bits. Example: bytes 80
        // 00 00 01 give 0x80000001.
        int id = (((data[offset++] & 0xFF) << 24) |
    	        ((data[offset++] & 0xFF) << 16) |
    	        ((data[offset++] & 0xFF) << 8) |
    	        (data[offset++] & 0xFF));
		return id;
	}
	
}
