/*
 * Implements a reliable framing layer over datagrams. On write it optionally encrypts the outgoing
 * ByteBuffer and cuts it into frames, each with a 4-byte id, a 4-byte flags/index field and a
 * trailing CRC16, then registers the send in the handle's TimeoutObjectPool. On read it checks the
 * CRC and answers frames that ask for acknowledgement, then either delivers a single frame or
 * gathers frames by index until the message is whole. Pending sends are keyed by WriteWaitKey and
 * their per-round retransmit timer by WaitACKKey; incoming ACKs mark frames done, and SendTask
 * resends the unacknowledged ones each round. Delivered ids are remembered for 60 seconds so
 * repeated frames are dropped.
 */
package com.brasavo.framework.p2p;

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
 * Splits application data into CRC-checked frames, acknowledges received frames
 * and retransmits unacknowledged ones.
 */
public  class P2pUDPP2pFrameProtocolHandler extends AbstractProtocolHandler{

	/**
	 * Default maximum payload bytes per frame; each frame adds 10 bytes of header and CRC, so a
	 * full frame is 1034 bytes.
	 */
	public static final int DEFAULTLENTH=1024*1;
	/**
	 * Payload bytes per frame, always positive after construction; toSendBuffers gets it through
	 * getMaxFrameLength.
	 */
	private int maxFrameLength;
	
	/**
	 * Never null after construction; encrypt and decrypt delegate to it.
	 */
	private CryptoFactory cryptoFactory;
	
	public P2pUDPP2pFrameProtocolHandler() {
		this(DEFAULTLENTH);
	}

	public P2pUDPP2pFrameProtocolHandler(int maxFrameLength) {
		this(maxFrameLength, null);
	}

	/**
	 * A non-positive length falls back to DEFAULTLENTH and a null factory to the identity factory,
	 * so neither field is left unset.
	 */
	public P2pUDPP2pFrameProtocolHandler(int maxFrameLength,CryptoFactory cryptoFactory) {
		if(maxFrameLength<=0)
			maxFrameLength = DEFAULTLENTH;
		this.maxFrameLength=maxFrameLength;
		if(cryptoFactory==null)
			cryptoFactory=newDefaultCryptoFactory();
		this.cryptoFactory=cryptoFactory;
	}
	
	/**
	 * New default encryption and decryption implementation. The default implementation does not encrypt and decrypt
	 * @return
	 */
	protected CryptoFactory newDefaultCryptoFactory(){
		// Both methods return the buffer they receive, so the encrypted flag still goes on frames
		// but the bytes are unchanged.
		return new CryptoFactory() {
			public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
				//Default no encryption
				return dataBuf;
			}
			
			public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
				//Default no decryption
				return encryptBuffer;
			}
		};
	}

	/**
	 * Turns the inbound message into a ByteBuffer and passes it to handlePacket with the sender
	 * from the receive.source.address attribute. A null message, an unknown type or a missing
	 * sender is logged and yields false, and no frame is processed.
	 */
	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer byteBuf=null;
		Object message=ctx.getMessage();
		if(message!=null){
			if(message instanceof ByteArrayPacket){ //Wrap the received byte array without copying
				ByteArrayPacket arrayPacket=(ByteArrayPacket)message;
				// A ByteBufferPacket already holds a buffer, so it is used as is; other array
				// packets are wrapped over their offset and length.
				if(arrayPacket instanceof ByteBufferPacket)
					byteBuf=((ByteBufferPacket)arrayPacket).getByteBuffer();
				else
					byteBuf=ByteBuffer.wrap(arrayPacket.getByteArray(), arrayPacket.getByteArrayOffset(), arrayPacket.getByteArrayLength());
			}else if(message instanceof ByteBuffer){
				byteBuf=(ByteBuffer)message;
			}else{
				ctx.getCommunicationHandle().getLogger().warning(new StringBuilder(" unknown receive message type!").append(message.getClass()).toString());
				return false; //Message that cannot be resolved, intercept
			}
		}
		if(byteBuf==null){
			ctx.getCommunicationHandle().getLogger().warning("receive bytebuffer is null!");
			return false;
		}
		// The sender address keys reassembly and ACK lookups, and it is where the ACK reply goes.
		SocketAddress receiveAddress=(SocketAddress)ctx.getAttribute("receive.source.address");
		if(receiveAddress==null){
			ctx.getCommunicationHandle().getLogger().warning("receive source address is null!");
			return false;
		}
		return handlePacket(ctx.getCommunicationHandle().getLogger(),byteBuf,receiveAddress,ctx);
	}

	/*
	 * Need to know which target address to send, send the id, byte buffer
	 * To determine whether you need to encrypt, whether you need reliable transmission
	 * @see com.brasavo.framework.communication.AbstractProtocolHandler#handleWrite(com.brasavo.framework.communication.ProtocolContext)
	 */
	@Override
	protected boolean handleWrite(final ProtocolContext ctx) throws Exception {
		// Frames the outgoing ByteBuffer and registers the whole send and its first retransmit
		// timer in the pool. It swaps the caller's send.callback.handler for one that reacts only
		// to lower-layer failures, and replaces the message with the frame packets. Success is
		// reported later, when every frame's ACK arrives.
		Object message=ctx.getMessage();
		// Retransmissions and ACK replies arrive here already framed, so their packet array is
		// passed down unchanged and no new send is registered.
		if(message instanceof DirctSendAppPacket){ //Directly send data, no processing required, send
			ctx.setMessage(((DirctSendAppPacket)message).packet);
			return true;
		}
		final SocketAddress communicationAddress=(SocketAddress)ctx.getAttribute("send.target.address");
		// The send id goes into every frame header and, with the target address, identifies the
		// pending send when ACKs come back.
		final Integer sendId=(Integer)ctx.getAttribute("send.id");
		if(sendId==null){
			ctx.getCommunicationHandle().getLogger().warning("send id is null!");
			handleWriteExceptionCallback(ctx, new IOException("send id is null!"));
			return false;
		}
		//The send.need.encrypt attribute decides whether the payload is encrypted before framing
		ByteBuffer appByteBuf=(ByteBuffer)ctx.getMessage(); //Output of the previous handler
		if(appByteBuf==null){
			ctx.getCommunicationHandle().getLogger().warning("send appByteBuf is null!");
			handleWriteExceptionCallback(ctx, new IOException("send appByteBuf is null!"));
			return false;
		}
		Boolean isNeedEncrypt=(Boolean)ctx.getAttribute("send.need.encrypt");
		if(isNeedEncrypt==null)
			isNeedEncrypt=getDefaultNeedEncrypt();
		// Encryption happens before framing, so every frame carries the encrypted flag and the
		// receiver decrypts only after reassembly.
		if(isNeedEncrypt)
			appByteBuf=encrypt(appByteBuf);
		// A 2500-byte payload with a 1024 frame length gives three frames of 1024, 1024 and 452
		// payload bytes; an empty payload gives no frames.
		final ByteArrayPacket frames[] =toSendBuffers(appByteBuf, sendId, isNeedEncrypt,getMaxFrameLength());
		CommunicationHandle communicationHandle=ctx.getCommunicationHandle();
		Integer attemptsAttr=(Integer)ctx.getAttribute("send.attempt.times");
		int attemptTimes =attemptsAttr!=null?attemptsAttr:communicationHandle.getAttemptsToSend();
		// Zero or negative attempts are raised to one, so the frames go out at least once.
		if(attemptTimes <1)
			attemptTimes =1;
		Long timeoutAttr=(Long)ctx.getAttribute("send.wait.ack.timeout");
		final long timeout;
		TimeUnit unit;
		// A per-send timeout attribute is always read as milliseconds; otherwise the handle's
		// value and unit are used together.
		if(timeoutAttr!=null){
			timeout=timeoutAttr;
			unit=TimeUnit.MILLISECONDS;
		}else{
			timeout=communicationHandle.getWaitAckTimeout();
			unit=communicationHandle.getWaitAckTimeoutTimeUnit();
		}
		//A negative timeout falls back to 250 ms
		final long eachTimeout;
		if(timeout<0){
			eachTimeout=250;
			unit=TimeUnit.MILLISECONDS;
		}else{
			eachTimeout=timeout;
		}
		final SendCallbackHandler userCallback=(SendCallbackHandler)ctx.getAttribute("send.callback.handler");
		// Wraps the user's callback so at most one of completed, exception or timeout reaches it.
		// The ACK path, SendTask and both pool timeouts can each report, so this guard matters.
		// Without a user callback, exceptions are only logged at SEVERE.
		final SendCallbackHandler sendCallbackHandler=new SendCallbackHandler() {
			AtomicBoolean recall=new AtomicBoolean(false);
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				if(recall.compareAndSet(false, true)){
					if(userCallback!=null)
						userCallback.onSendCompleted(handle);
				}
			}
			@Override
			public void onSendException(Throwable exception,
					CommunicationHandle handle) {
				if(recall.compareAndSet(false, true)){
					if(userCallback!=null)
						userCallback.onSendException(exception, handle);
				}
				if(userCallback==null){
					handle.getLogger().log(Level.SEVERE,"",exception);
				}
			}
			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				if(recall.compareAndSet(false, true)){
					if(userCallback!=null)
						userCallback.onSendTimeout(handle);
				}
			}
		};
		final WriteWaitKey writekey=new WriteWaitKey(communicationAddress,sendId);    //Key of the whole pending send
		final SendTotalpacketsEntry entry=new SendTotalpacketsEntry();
		entry.frames=frames;
		entry.sendCallbackHandler=sendCallbackHandler;
		entry.communicationHandle=communicationHandle;
		// One ack slot per frame, all zero at first; handlePacket sets a slot to 1 when that
		// frame's ACK arrives.
		entry.acks=new byte[frames.length];
		entry.eachWaitACKTimeoutMills=unit.toMillis(eachTimeout);
		entry.socketAddress=communicationAddress;
		//Cloud forwarding attributes, reused on retransmission
		entry.NO_CLOUD_PROXY=ctx.getAttribute("NO_CLOUD_PROXY");
		entry.USE_CLOUD_PROXY_ENTRY=ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
		entry.CLOUD_ACTION_HANDLE=ctx.getAttribute("CLOUD_ACTION_HANDLE");
		// Hard deadline for the whole send, after which the pool calls entry.onTimeout. A 1000 ms
		// wait with 3 attempts allows 3*1000+8000 = 11000 ms.
		long maxWaitTimeoutmills=entry.eachWaitACKTimeoutMills*attemptTimes+8000;
		ByteBufferPacket sendBuf[]=entry.toRemainSendPackets();
		// Only an empty payload leaves no frames here; that send is reported completed at once,
		// and nothing is registered or sent.
		if(sendBuf==null ||sendBuf.length==0){
			sendCallbackHandler.onSendCompleted(communicationHandle);
			return false;
		}
		// The entry is both value and timeout callback, so reaching the deadline reports a
		// timeout. Whichever path later removes writekey from the pool is the one that reports a
		// result for this send.
		boolean added=communicationHandle.getTimeoutObjectPool().addObject(writekey, entry, entry,maxWaitTimeoutmills, TimeUnit.MILLISECONDS);
		if(!added){
			sendCallbackHandler.onSendException(new Exception("Failed to join timeout pool!"), communicationHandle);
			return false;
		}
		final WaitACKKey waitACKKey=new WaitACKKey(sendId,communicationAddress); //Key of the per-round ACK wait
		// Counts remaining rounds; its onTimeout fires when a round's ACK wait expires and either
		// resends or gives up.
		final SendTask task=new SendTask();
		task.writekey=writekey;
		task.maxReSendTimes =attemptTimes;
		task.handle=communicationHandle;
		//With retries, the caller may ask to treat the last round as completed without waiting for its ACK
		if(attemptTimes>1){
			Boolean ignoreFlag=(Boolean)ctx.getAttribute("IGNORE_LAST_SEND_WAIT_ACK_TIMEOUT_FLG");
			if(ignoreFlag!=null && ignoreFlag){
				task.ignoreLastWaitAck=true;
			}
		}
		// Only the first round uses this capped wait; SendTask re-arms later rounds with the full
		// eachWaitACKTimeoutMills. A 2000 ms timeout with 3 attempts waits 500 ms first, then 2000
		// ms per round.
		long eachWaitAckMills=entry.eachWaitACKTimeoutMills;
		//Cap the retransmission interval at 500ms when retrying
		if(attemptTimes>1&&eachWaitAckMills>500)
			eachWaitAckMills=500;
		ctx.setAttribute("send.need.ack", false); //Retransmission is handled by this handler
		// Registered before the frames are handed down, so an ACK that comes back quickly still
		// finds both keys in the pool.
		communicationHandle.getTimeoutObjectPool().addObject(waitACKKey, task, task,eachWaitAckMills, TimeUnit.MILLISECONDS);
		// Lower-layer completion is ignored because ACKs decide success. An exception or timeout
		// removes both keys, and reports through the wrapped callback only if this path is the one
		// that removes the entry.
		SendCallbackHandler tempSendCallback=new SendCallbackHandler() {
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
			}
			@Override
			public void onSendException(Throwable exception,
					CommunicationHandle handle) {
				handle.getTimeoutObjectPool().removeObject(waitACKKey);
				SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
				if(entry!=null)
					entry.sendCallbackHandler.onSendException(exception, handle);
			}
			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				handle.getTimeoutObjectPool().removeObject(waitACKKey);
				SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
				if(entry!=null)
					entry.sendCallbackHandler.onSendTimeout(handle);
			}
		};
		// Replaces the user's handler for the layers below; the user's handler is still reached
		// through sendCallbackHandler, which captured it earlier.
		ctx.setAttribute("send.callback.handler", tempSendCallback);
		// All frames go out in the first round because none are acknowledged yet.
		ctx.setMessage(sendBuf);
		return true;
	}
	
	/**
	 * Contains all the packets for one send
	 *
	 */
	static class SendTotalpacketsEntry implements TimeoutObjectPool.TimeoutCallback{
		/**
		 * Complete frames including header and CRC, kept for the life of the send so
		 * toRemainSendPackets can rewrap them each round.
		 */
		private ByteArrayPacket frames[];
		private SocketAddress socketAddress;
		/**
		 * The at-most-once wrapper built in handleWrite, not the user's handler.
		 */
		SendCallbackHandler sendCallbackHandler;
		private CommunicationHandle communicationHandle;
		private long eachWaitACKTimeoutMills; //For multi-frame, the transmission wait time between two packets
		private byte acks[]; //0 for not ack 1 for ACK
		// Cloud forwarding attributes
		private Object NO_CLOUD_PROXY;
		private Object USE_CLOUD_PROXY_ENTRY;
		private Object CLOUD_ACTION_HANDLE;
		private SendTotalpacketsEntry(){}
		/**
		 * Called by the pool when the whole-send deadline passes; the wrapper keeps this from
		 * reaching the user after another result.
		 */
		public void onTimeout(Object key, Object value) throws Exception {
			sendCallbackHandler.onSendTimeout(communicationHandle);
		}
		/**
		 * Mark an index as ACK
		 * @param index
		 */
		public synchronized void onReceiveACK(int index){
			// The caller checks the index against acks.length first; a repeated ACK for the same
			// frame just sets the slot again.
			acks[index]=1;
		}
		public synchronized boolean isAllReceiveACK(){
			// Zero frames count as all acknowledged, since the loop never runs.
			for(int i=0;i<acks.length;i++){
				if(acks[i]!=1)
					return false;
			}
			return true;
		}
		/**
		 * Generate the packets that are not acknowledged yet
		 * @return null if every packet has been acknowledged
		 */
		public synchronized ByteBufferPacket[] toRemainSendPackets(){
			// Each call wraps the stored arrays in new ByteBuffers, so a buffer consumed by an
			// earlier send leaves the frame positions for the next round intact.
			List<ByteBufferPacket> remainList=new ArrayList<ByteBufferPacket>(acks.length);
			for(int i=0;i<acks.length;i++){
				if(acks[i]!=1){
					remainList.add(new ByteBufferPacket(ByteBuffer.wrap(frames[i].getByteArray(), frames[i].getByteArrayOffset(), frames[i].getByteArrayLength()), socketAddress));
				}
			}
			if(remainList.isEmpty())
				return null;
			return remainList.toArray(new ByteBufferPacket[remainList.size()]);
		}
	}
	
	static class SendTask implements TimeoutObjectPool.TimeoutCallback{
		/**
		 * Key of the pending send; the task reads the entry through it each round and stops once
		 * it is gone.
		 */
		WriteWaitKey writekey;
		/**
		 * Rounds left including the current one; decremented on each ACK timeout and read again
		 * inside the resend callback.
		 */
		volatile int maxReSendTimes;
		private CommunicationHandle handle;
		/**
		 * Set by handleWrite only when more than one attempt is allowed and
		 * IGNORE_LAST_SEND_WAIT_ACK_TIMEOUT_FLG is true.
		 */
		boolean ignoreLastWaitAck;
		private SendTask(){}
		/**
		 * Runs when a round's ACK wait expires. With 3 attempts, the first expiry leaves 2 and
		 * resends, the second leaves 1 and resends, and the third reaches 0 and reports a timeout.
		 * With ignoreLastWaitAck, the resend in the round at 1 already reports completion, and the
		 * later timeout is swallowed by the wrapper.
		 */
		public void onTimeout(Object key, Object value) throws Exception {
			SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().getObject(writekey);
			if(entry!=null){  //null once the send has completed or failed
				maxReSendTimes--;
				if(maxReSendTimes<=0){
					// Removal decides the result: if the ACK path or a failure already removed the
					// entry, no second report is made.
					entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
					if(entry!=null)
						entry.sendCallbackHandler.onSendTimeout(handle);
				}else{
					//Attempt to retransmit remaining data
					ByteBufferPacket packs[]=entry.toRemainSendPackets();
					// Only frames still without an ACK are resent, so a round after partial
					// acknowledgement is smaller.
					if(packs!=null && packs.length>0){
						// The direct send type makes handleWrite pass the frames through instead
						// of framing them again. It uses one lower-layer attempt and no
						// encryption, since the frames are already built.
						DirctSendAppPacket dirPacket=new DirctSendAppPacket();
						dirPacket.packet=packs;
						dirPacket.setAttribute("send.target.address", entry.socketAddress);
						dirPacket.setAttribute("send.need.ack", false);
						dirPacket.setAttribute("send.need.encrypt", false);
						dirPacket.setAttribute("send.attempt.times", 1);
						dirPacket.setAttribute("send.direct.priority", 1);
						// The cloud routing attributes captured from the original send keep
						// retransmissions on the same route.
						if(entry.NO_CLOUD_PROXY!=null)
							dirPacket.setAttribute("NO_CLOUD_PROXY", entry.NO_CLOUD_PROXY);
						if(entry.USE_CLOUD_PROXY_ENTRY!=null)
							dirPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", entry.USE_CLOUD_PROXY_ENTRY);
						if(entry.CLOUD_ACTION_HANDLE!=null)
							dirPacket.setAttribute("CLOUD_ACTION_HANDLE", entry.CLOUD_ACTION_HANDLE);
						final WaitACKKey waitACKKey=new WaitACKKey(writekey.id,writekey.socketAddress); //Wait for the ack key
						//Re-arm the ACK wait for this round
						handle.getTimeoutObjectPool().addObject(waitACKKey, this, this,entry.eachWaitACKTimeoutMills, TimeUnit.MILLISECONDS);
						handle.send(dirPacket, new SendCallbackHandler() {
							public void onSendTimeout(CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id,writekey.socketAddress));
								SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry!=null)
									entry.sendCallbackHandler.onSendTimeout(handle);
							}
							public void onSendException(Throwable exception,
									CommunicationHandle handle) {
								handle.getTimeoutObjectPool().removeObject(new WaitACKKey(writekey.id,writekey.socketAddress));
								SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
								if(entry!=null)
									entry.sendCallbackHandler.onSendException(exception, handle);
							}
							public void onSendCompleted(CommunicationHandle handle) {
								//On the last round, report completion without waiting for the ACK when requested
								if(ignoreLastWaitAck && maxReSendTimes==1){
									SendTotalpacketsEntry entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().getObject(writekey);
					        		if(entry!=null)
					        			entry.sendCallbackHandler.onSendCompleted(handle);
								}
							}
						});
					}else{
						// Reached when no frame is left unacknowledged while the entry is still
						// pooled; removing it keeps this report single.
						entry=(SendTotalpacketsEntry)handle.getTimeoutObjectPool().removeObject(writekey);
						if(entry!=null)
							entry.sendCallbackHandler.onSendCompleted(handle);
					}
				}
			}
		}
	}
	
	/**
	 * Pool key for one round's ACK timer, equal when id and address match. The per-class salt only
	 * changes the hash, since equals also requires the same class.
	 */
	static class WaitACKKey{
		private int id;
		private SocketAddress address;
		private int salt=987;
		public WaitACKKey(int id, SocketAddress address) {
			this.id = id;
			this.address = address;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + salt;
			result = prime * result + ((address == null) ? 0 : address.hashCode());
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
	 * Split the data into frames of at most multiLen payload bytes, each with id, index/flags and CRC
	 * @param dataBuf: output ByteBuffer, must be flipped
	 * @param id frame id
	 * @param isEncrypted Whether to encrypt
	 * @param multiLen maximum payload length of one frame
	 */
	private ByteArrayPacket[] toSendBuffers(ByteBuffer dataBuf,int id,boolean isEncrypted,int multiLen){
		// The position is restored at the end, so the caller's buffer reads the same before and
		// after framing.
		int startPos=dataBuf.position();
		int flags=0;
		if(isEncrypted)
			flags|=1<<7;
		int len=dataBuf.remaining();
		int endLimit=dataBuf.limit();
		// Ceiling of len divided by multiLen: 2500 bytes at 1024 leave remainder 452, so 2+1 = 3
		// frames; 2048 bytes give exactly 2.
		int frameCount=len%multiLen;
		frameCount=frameCount==0?len/multiLen:len/multiLen+1;
		ByteArrayPacket[] bufs=new ByteArrayPacket[frameCount];
		int chunkPos=startPos;
		for(int i=0;i<bufs.length;i++){
			dataBuf.position(chunkPos);
			// Only the last frame takes the original limit, so its payload is whatever is left,
			// from 1 to multiLen bytes.
			if(i==bufs.length-1){ //Last frame, set the end flag
				flags|=1<<5;
				dataBuf.limit(endLimit);
			}else{ //Middle frame
				chunkPos+=multiLen;
				dataBuf.limit(chunkPos);
			}
			//Set the need-ACK flag
			flags|=1<<4;
			// The top byte holds flags and the low 24 bits the frame index (i<<8>>>8 drops the
			// high byte). The last frame of an unencrypted send has flags 0x30, so index 2 gives
			// 0x30000002.
			int indexField=(flags<<24)|(i<<8>>>8);
			//Allocate storage
			byte newdata[]=new byte[dataBuf.remaining()+10];
			int offset=0;
			// Big-endian, matching the getInt reads in handlePacket.
			newdata[offset++]=(byte)(id>>24);
			newdata[offset++]=(byte)(id>>16);
			newdata[offset++]=(byte)(id>>8);
			newdata[offset++]=(byte)(id>>0);
			newdata[offset++]=(byte)(indexField>>24);
			newdata[offset++]=(byte)(indexField>>16);
			newdata[offset++]=(byte)(indexField>>8);
			newdata[offset++]=(byte)(indexField>>0);
			//Copy the payload
			while(dataBuf.hasRemaining())
				newdata[offset++]=dataBuf.get();
			// The CRC covers header and payload, the same span handlePacket checks it over.
			int crc=CRC16.calculate(newdata, 0, offset);
			newdata[offset++]=(byte)(crc>>8);
			newdata[offset++]=(byte)(crc>>0);
			bufs[i]=new ByteArrayPacket.SimpleByteArrayPacket(newdata,0,offset);
		}
		dataBuf.position(startPos);
		return bufs;
	}
	


	
	
	
	/**
	 * Reassembles one multi-frame message. Frames are kept by index in a TreeMap, so they come out
	 * in order whatever order they arrived in. limit tracks the cached payload bytes and pos the
	 * bytes consumed by read().
	 */
	protected static class BufferInputStream{
		/**
		 * Current location of reading
		 */
		int pos;
		/**
		 * Maximum readable position
		 */
		int limit;
		ByteBuffer currentBuffer;
		/**
		 * Keys are frame indexes; a repeated index replaces the earlier buffer.
		 */
		TreeMap<Integer,ByteBuffer> list=new TreeMap<Integer,ByteBuffer>();
		private int endIndex=-1; //Index of the last frame, -1 until it arrives
		/** Determine if received complete
		 * 
		 * @return
		 */
		public synchronized boolean isComplete(){
			// Stays false until the end frame has arrived.
			if(endIndex<0)
				return false;
			//Keys are distinct non-negative indexes, so endIndex+1 keys ending at endIndex cover 0..endIndex
			return list.size()==endIndex+1 && list.lastKey()==endIndex;
		}
		public synchronized int read(byte b[]) {
			return read(b,0,b.length);
		}
		/**
		 * Follows the InputStream contract: -1 only when no byte is available at all, otherwise
		 * the count read, which may be less than len.
		 */
		public synchronized int read(byte b[], int off, int len) {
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
		    b[off] = (byte)c;

		    int i = 1;
		    for (; i < len ; i++) {
			c = read();
			if (c == -1) {
			    break;
			}
			b[off + i] = (byte)c;
		    }
		    return i;
		}
		public synchronized int read() {
			// Moves to the next frame in index order when the current one is used up, skipping
			// empty frames. Polling removes the frame, so reading consumes the map and
			// toByteBuffer afterwards sees only what is left.
			for(;;){
				if(currentBuffer==null||!currentBuffer.hasRemaining()){
					if(list.isEmpty())
						return -1;
					Map.Entry<Integer,ByteBuffer> entry=list.pollFirstEntry();
					if(entry==null)
						return -1;
					currentBuffer=entry.getValue();
					if(currentBuffer.hasRemaining())
						break;
				}else{
					break;
				}
			}
			int value=currentBuffer.get()&0xFF;
			pos++;
			return value;
		}
		public synchronized int available() throws IOException {
			// Bytes cached minus bytes read.
			return limit-pos;
		}
		public synchronized BufferInputStream append(int index,ByteBuffer buffer,boolean isEndIndex){
			// Negative indexes and indexes past a known last frame are dropped without changing
			// limit.
			if(index<0||(endIndex>=0&&index>endIndex))
				return this; //Frames beyond the last frame are not part of the message
			if(isEndIndex){
				// When the end frame arrives, cached frames with higher indexes are removed and
				// their bytes taken off limit.
				endIndex=index;
				Map<Integer,ByteBuffer> tail=list.tailMap(index, false);
				for(ByteBuffer b:tail.values())
					limit-=b.remaining();
				tail.clear();
			}
			// A duplicate index first takes the old buffer's bytes off limit, so it is not counted
			// twice. Frames of 1024, 1024 and 452 give 2500, and still 2500 after a repeated
			// 452-byte frame.
			ByteBuffer old=list.put(index, buffer);
			if(old!=null)
				limit-=old.remaining();
			limit+=buffer.remaining();
			return this;
		}
		public synchronized int getBufferSize(){return list.size();}
		public synchronized ByteBuffer toByteBuffer(){
			// Sized from limit, the payload total counted in append; restoring each source
			// position keeps the cached frames readable afterwards.
			ByteBuffer result=ByteBuffer.allocate(limit);
			for(Map.Entry<Integer,ByteBuffer> e:list.entrySet()){
				ByteBuffer buf=e.getValue();
				int pos=buf.position();
				result.put(buf);
				buf.position(pos);//Restore position
			}
			result.flip();
			return result;
		}
	}
	


	/**
	 * Whether a received frame must be copied before it is cached for reassembly.
	 * Defaults to false.
	 * @return
	 */
	protected boolean isNeedCopyPacketWhenCache(){
		// With false, the received buffer itself is cached until the message completes; returning
		// true caches a copy of its remaining bytes instead.
		return false;
	}
	

	
	/**
	 * Parses one frame from packet. It returns true only after setting the message to deliver on
	 * ctx, either a single frame or a completed reassembly. It returns false for bad, ACK,
	 * duplicate or still-incomplete frames.
	 */
	protected boolean handlePacket(Logger logger,ByteBuffer packet,SocketAddress receiveAddress,ProtocolContext ctx) throws Exception{
		if(packet.remaining()<10){ //Discarding data that does not meet the id, index, crc format
			logger.warning("Protocol parsing error! Missing ID, INDEX, CRC discards the packet!");
			return false;
		}
		//Read the trailing CRC and verify the rest of the frame
		int savedPos=packet.position();
		// The last two bytes hold the CRC; the limit is then cut by two, so the check and later
		// reads see only header and payload.
		packet.position(packet.limit()-2);
		int crcValue=(packet.get()&0xFF)<<8;
		crcValue|=(packet.get()&0xFF);
		packet.position(savedPos);
		packet.limit(packet.limit()-2); //Exclude the CRC
		int crc=CRC16.calculate(packet);
		if(crc!=crcValue){
			logger.warning("CRC check error! Drop the frame!");
			return false;
		}
		int id=packet.getInt();
		int index=packet.getInt();
		// Flag bits from the top byte: bit 31 encrypted, bit 29 end, bit 28 need ACK, bit 27 ACK.
		// These match the 1<<7, 1<<5, 1<<4 and 1<<3 flags shifted by 24 in toSendBuffers. For
		// 0x30000002, end and need-ACK are set and the index is 2.
		boolean isEncrypted=index>>>31==1;
		boolean isEnd=(index<<2>>>31)==1;
		boolean isNeedACK=(index<<3>>>31)==1;
		boolean isACK=(index<<4>>>31)==1;
		// Keeps the low 24 bits, so the index is never negative.
		index=index<<8>>>8;
		if(isACK){ //Process acknowledgements
			//Get the send wait object
			WriteWaitKey writekey=new WriteWaitKey(receiveAddress, id);
			SendTotalpacketsEntry entry=(SendTotalpacketsEntry)ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(writekey);
			if(entry!=null){
				// An index outside the frame count is logged and ignored.
				if(index>=0&&index<entry.acks.length){
					entry.onReceiveACK(index);
					// The last outstanding ACK ends the send: the round timer is dropped and
					// removing writekey claims the single completion report, so SendTask finds
					// nothing to resend.
					if(entry.isAllReceiveACK()){
						//Remove things from the write wait queue
						ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(new WaitACKKey(id,receiveAddress));
						entry=(SendTotalpacketsEntry)ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(writekey);
						if(entry!=null){
							entry.sendCallbackHandler.onSendCompleted(ctx.getCommunicationHandle());
						}
					}
				}else{
					if(ctx.getCommunicationHandle().getLogger()!=null)
						ctx.getCommunicationHandle().getLogger().warning("Invalid ACK data!");
				}
			}
			// The listener hears every ACK frame, including those for unknown or finished sends;
			// the last argument is true here and false when an ACK is sent.
			CommunicationHandle.AckListener ackListener=ctx.getCommunicationHandle().getAckListener();
			if(ackListener!=null)
				ackListener.onAck(receiveAddress, id, ctx, true);
			return false; //ACK frames are not passed to the upper layer
		}
		if(isNeedACK){
			//Sending an acknowledgment packet
			ByteBuffer ackBuf=ByteBuffer.allocate(10);
			ackBuf.putInt(id);
			int ackFlags=0;
			ackFlags|=1<<5;
			ackFlags|=1<<3;
			int ackIndexField=(ackFlags<<24)|index;
			ackBuf.putInt(ackIndexField);
			int ackPos=ackBuf.position();
			int ackLimit=ackBuf.limit();
			// The CRC covers the 8 header bytes only; the buffer is then put back to append it.
			ackBuf.position(0);
			ackBuf.limit(ackPos);
			int ackCrc=CRC16.calculate(ackBuf);
			ackBuf.limit(ackLimit);
			ackBuf.position(ackPos);
			ackBuf.put((byte)(ackCrc>>8));
			ackBuf.put((byte)(ackCrc>>0));
			ackBuf.flip();
			final ByteBufferPacket ackPacket=new ByteBufferPacket(ackBuf, receiveAddress);
			// Sent directly, bypassing framing
			DirctSendAppPacket dirPacket=new DirctSendAppPacket();
			dirPacket.setAttribute("send.target.address", receiveAddress);
			dirPacket.setAttribute("send.need.ack", false);
			dirPacket.setAttribute("send.need.encrypt", false);
			dirPacket.setAttribute("send.attempt.times", 1);
			dirPacket.setAttribute("send.direct.priority", 1);
			//Route the ACK the same way the frame arrived
			Integer sourceType=(Integer)ctx.getAttribute("MSG_FROM_SOURCE_TYPE");
			if(sourceType!=null){
				if(sourceType==2){//Frame forwarded by the cloud proxy
					Object entry=ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
					if(entry==null){
						if(ctx.getCommunicationHandle().getLogger()!=null)
							ctx.getCommunicationHandle().getLogger().warning("The cloud proxy request frame is received, but the underlying protocol does not set forwarding data");
					}else{
						dirPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", entry);
					}
				}else{
					// Any other source type sends the ACK outside the cloud proxy, and type 1 also
					// sets CLOUD_ACTION_HANDLE.
					if(sourceType==1)
						dirPacket.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
					dirPacket.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);//Do not send the ACK through the cloud proxy
				}
			}
			dirPacket.packet=new ByteBufferPacket[]{ackPacket};
			final int ackIndex=index;
			// The ACK is sent once, and failures are only logged; the sender's retransmission
			// covers a lost ACK.
			ctx.getCommunicationHandle().send(dirPacket, new SendCallbackHandler() {
				public void onSendTimeout(CommunicationHandle handle) {
		        	if(handle.getLogger()!=null)
		        		handle.getLogger().log(Level.WARNING,new StringBuilder("Sending ack timeout failed! ").append(receiveAddress).append(" id:").append(id).append(", index:").append(ackIndex).toString());
				}
				public void onSendException(Throwable exception,
						CommunicationHandle handle) {
		        	if(handle.getLogger()!=null)
		        		handle.getLogger().log(Level.SEVERE,new StringBuilder("Exception sending ack! destAddress:").append(receiveAddress).append(" id:").append(id).append(", index:").append(ackIndex).toString(),exception);
				}
				public void onSendCompleted(CommunicationHandle handle) {
				}
			});
			CommunicationHandle.AckListener ackListener=ctx.getCommunicationHandle().getAckListener();
			if(ackListener!=null)
				ackListener.onAck(receiveAddress, id, ctx, false);
		}
		// The duplicate check comes after the ACK, so a frame resent because its ACK was lost is
		// acknowledged again but not delivered twice.
		HanledIdPacket hanledIdPacket=new HanledIdPacket(id, receiveAddress);
		Object handled=ctx.getCommunicationHandle().getTimeoutObjectPool().getObject(hanledIdPacket);
		if(handled!=null) //This id was already handled recently
			return false; //Repeated sending, ignore
		// A frame that is both index 0 and the end frame is a whole message and skips the cache.
		if(index==0&&isEnd){ //Single-frame message
			if(isEncrypted){ //Encrypted, need to decrypt
				packet=decrypt(packet);
			}
			ctx.setAttribute("receive.request.id", id);
			ctx.setMessage(packet);
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null,60, TimeUnit.SECONDS); //Remember the handled id for 60 seconds to drop duplicates
			return true;
		}else{ //Cache processing
			TimeoutObjectPool pool=ctx.getCommunicationHandle().getTimeoutObjectPool();
			// Frames of one message share sender and id, so this key selects the stream being
			// built for them.
			ReadWaitKey key=new ReadWaitKey(receiveAddress,id);
			final BufferInputStream stream;
				BufferInputStream lastBufferInput=(BufferInputStream)pool.getObject(key);
				if(lastBufferInput==null){
					lastBufferInput=new BufferInputStream();
					// The read timer is set when the first frame of the message arrives; a
					// non-positive setting falls back to 5000 ms, and the default is 10000 ms.
					int readTimeoutMills=getMutiFrameReadTimeoutMills();
					if(readTimeoutMills<=0)
						readTimeoutMills=5000;
					// The callback only logs the expiry.
					pool.addObject(key, lastBufferInput, new TimeoutObjectPool.TimeoutCallback() {
						public void onTimeout(Object key, Object object)
								throws Exception {
							if(logger!=null)
								logger.warning(key+", Waiting for multiple frames timeout! Discard incomplete frames!");
						}
					}, readTimeoutMills, TimeUnit.MILLISECONDS);
				}
				stream=lastBufferInput;
			//Keep the original ByteBuffer's position when copying
			ByteBuffer copyPacket;
			if(isNeedCopyPacketWhenCache()){
				int pos=packet.position();
				copyPacket=ByteBuffer.allocate(packet.remaining());
				copyPacket.put(packet);
				copyPacket.flip();
				packet.position(pos);
			}else{
				copyPacket=packet;
			}
			// packet is positioned after the 8 header bytes with its limit before the CRC, so only
			// payload is cached.
			stream.append(index,copyPacket, isEnd);
			if(stream.isComplete()){
				// Removing the stream before delivery stops its read timer from firing for a
				// message that is already complete.
				pool.removeObject(key);
				packet=stream.toByteBuffer(); //wrap
				if(isEncrypted){ //Encrypted, need to decrypt
					// Decryption runs once on the whole reassembled payload, matching encryption
					// before framing in handleWrite.
					packet=decrypt(packet);
				}
				ctx.setAttribute("receive.request.id", id);
				ctx.setMessage(packet);
				ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(hanledIdPacket, hanledIdPacket, null,60, TimeUnit.SECONDS); //Remember the handled id for 60 seconds to drop duplicates
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Processed
	 *
	 */
	private static class HanledIdPacket{
		/**
		 * Pool key marking an id from an address as delivered; it is stored for 60 seconds with no
		 * timeout callback.
		 */
		private int id;
		private SocketAddress address;
		private int salt=897123;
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
	 * 
	 * Send directly, usually agreed packets
	 *
	 */
	protected static class DirctSendAppPacket extends SimpleAttributeHolder implements AppProtocolPacket{
		/**
		 * Frames ready for the wire; handleWrite sets them as the message in place of this
		 * wrapper.
		 */
		private ByteBufferPacket packet[];
	}
	
	/**
	 * Overridable hooks; by default encrypt and decrypt delegate to the crypto factory.
	 */
	protected ByteBuffer encrypt(ByteBuffer packet) throws Exception {
		return this.cryptoFactory.encrypt(packet);
	}
	
	protected ByteBuffer decrypt(ByteBuffer packet) throws Exception {
		return this.cryptoFactory.decrypt(packet);
	}
	
	/**
	 * Used when a send has no send.need.encrypt attribute.
	 */
	protected boolean getDefaultNeedEncrypt(){
		return false;
	}
	
	protected int getMaxFrameLength(){
		return this.maxFrameLength;
	}
	
	/**
	 * Overridable reassembly timeout; handlePacket replaces a value of zero or less with 5000.
	 */
	protected int getMutiFrameReadTimeoutMills(){
		return 10000;
	}
	
	/**
	 * Pool key of a whole pending send, equal when address and id match; handlePacket builds the
	 * same key from the ACK's sender and id.
	 */
	static class WriteWaitKey{
		SocketAddress socketAddress;
		int id;
		private int salt=21;
		private WriteWaitKey(SocketAddress socketAddress, int id) {
			this.socketAddress = socketAddress;
			this.id = id;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((socketAddress == null) ? 0 : socketAddress.hashCode());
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
	 * Pool key of a message being reassembled; toString gives the address and id for the timeout
	 * log.
	 */
	private static class ReadWaitKey{
		private SocketAddress socketAddress;
		private int id;
		private int salt=12;
		private ReadWaitKey(SocketAddress socketAddress, int id) {
			this.socketAddress = socketAddress;
			this.id = id;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((socketAddress == null) ? 0 : socketAddress.hashCode());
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
	
}
