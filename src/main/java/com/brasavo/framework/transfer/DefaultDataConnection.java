/*
 * Base connection that matches replies to requests and passes incoming requests to registered
 * actions. Transport, keys, threads and the timeout pool are left to subclasses. send serializes a
 * request, parks its callback in the timeout pool under a key, then writes it with directSend.
 * hanldeMessage parses incoming text and runs the setContext hook. A command ending in "Result" is
 * then treated as a reply and any other command as a request. Callbacks and actions run on the
 * work thread pool, not on the receiving thread.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DefaultDataConnection implements DataConnection{
	/**
	 * Static, so a single counter is shared by every connection instance.
	 */
	protected static AtomicLong uniqueSequence = new AtomicLong(0L);
	protected long defaultWaitResponseTimout = 8000L;
	/**
	 * Suffix that marks a command as a reply; a reply to "login" is sent as "loginResult".
	 */
	protected final String RECEIVE_END_STR = "Result";
	
	/**
	 * A parse or signature failure throws before dispatch, so a rejected message never reaches a
	 * callback or an action.
	 */
	protected void hanldeMessage(String message) throws Exception{
		final DataProtocol p = parseReceiveData(message);
		setContext(p);
		hanldeReceiveData(p);
	}
	
	protected DataProtocol parseReceiveData(String message) throws Exception{
		DataProtocol p = DataProtocol.parse(message, getSignKey(), getCrypto());
		p.setRecvMsg(message);
		return p;
	}
	
	protected void hanldeReceiveData(final DataProtocol p) throws Exception {	
		if(p.getCmd().endsWith(RECEIVE_END_STR)){
			// The callback is removed from the pool rather than just read, so only the first path
			// to claim it runs it; a reply with no waiting callback is dropped.
			final DataResponseCallback callback = (DataResponseCallback) getTimeoutObjectPool().removeObject(getWaitResponseKey(p));
			if(callback!=null && p!=null){
				getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try {
							callback.onResponse(p);
						} catch (Exception e) {
							exceptionCaught(e);
						}
					}
				});
			}
		}else{
			final ServiceAction action = ServiceActionManager.getInstance().getServiceAction(p.getCmd());
			if(action!=null){
				// The response keeps this request's msgId, so the action's reply can be matched by
				// the requester.
				final IOResponse response = new ServiceIOResponse(this, p.getMsgId());
				getWorkThreadPool().submit(new Runnable() {
					
					@Override
					public void run() {
						try{
							action.execute(p, response);
						}catch (Exception ex) {
							exceptionCaught(ex);
						}					
					}
				});
			}else{
				// An unknown command gets an immediate "404" reply on this thread, e.g. "getPark"
				// answered as "getParkResult", so the requester does not wait until timeout.
				ResultResponse result=new ResultResponse();
				result.setResponseCode("404");
				result.setResponseMsg("Unsupported request command: "+p.getCmd()+", This service is not supported！");
				IOResponse response = new ServiceIOResponse(this,p.getMsgId());
				response.doResponse(p.getCmd()+RECEIVE_END_STR, result);
			}
		}
	}
	
	
	/**
	 * An empty hook that runs after parsing and before dispatch; subclasses may override it to
	 * fill the message's context.
	 */
	protected void setContext(DataProtocol p) {

	}
	
	@Override
	public DataRequest createDataRequest(String cmd, Object data){
		// Nonce and sign stay null here; sign is filled in when the request is serialized.
		return createDataRequest(cmd, createMsgId(cmd, data), data);	
	}
	
	@Override
	public DataRequest createDataRequest(String cmd, String msgId, Object data){
		DataProtocol p=new DataProtocol();
		p.setCmd(cmd);
		p.setTimeMills(String.valueOf(System.currentTimeMillis()));
		p.setMsgId(msgId);
		p.setData(data);
		return p;
	}
	
	@Override
	public OperationFuture<DataResponse> send(DataRequest dataRequest, long waitResponseTimeout) throws IOException{
		// Turns the callback form into a future: a reply completes it, while a timeout (as
		// TimeoutException) or a send failure completes it exceptionally.
		final OperationFutureHandler<DataResponse> future = createDefaultOperationFuture();
		send(dataRequest, new DataResponseCallback(){
			@Override
			public void onWaitTimeout() {
				onException(new TimeoutException("wait response timeout!"));
			}
			@Override
			public void onResponse(DataResponse response) throws Exception {
				future.setResult(response);
			}
			@Override
			public void onException(Throwable ex) {
				future.setException(ex);
			}
			
		}, waitResponseTimeout);
		return future;
	}
	
	@Override
	public OperationFuture<DataResponse> send(DataRequest dataRequest) throws IOException {

		return send(dataRequest, getDefaultWaitResponseTimout());
	}
	
	@Override
	public void send(DataRequest dataRequest, DataResponseCallback responseCallback) throws IOException{
		send(dataRequest, responseCallback, getDefaultWaitResponseTimout());
	}
	@Override
	public void send(final DataRequest dataRequest, final DataResponseCallback responseCallback, long waitResponseTimeout) throws IOException{
		Object addedKey = null;
		try{
			// Serializing comes first, so an encoding failure leaves nothing registered in the
			// timeout pool.
			String sendString = dataRequest.toSendString(getSignKey(), getCrypto());
			final Object key;
			if(responseCallback!=null){
				// A non-positive timeout becomes 5000 ms here, not the field's 8000 ms default.
				if(waitResponseTimeout<=0){
					waitResponseTimeout = 5000L;
				}
				// The callback is registered before the write, so a reply that arrives quickly
				// still finds it.
				key = createWaitResponseKey(dataRequest);
				boolean added = getTimeoutObjectPool().addObject(key, responseCallback,new TimeoutObjectPool.TimeoutCallback() {
					@Override
					public void onTimeout(Object key,Object value) throws Exception {
						((DataResponseCallback) value).onWaitTimeout();
					}
				}, waitResponseTimeout, TimeUnit.MILLISECONDS);
				if(!added){
					throw new IOException("Unable to join the waiting timeout queue！");
				}
				addedKey = key;
			}else{
				key = null;
			}
			// A write failure removes the waiting callback first so it is told only once; a
			// failure with nothing waiting goes to exceptionCaught.
			directSend(sendString,new SendCallback(){
				@Override
				public void onSendException(Throwable ex) {
					if(key!=null){
						DataResponseCallback responseCallback = (DataResponseCallback) getTimeoutObjectPool().removeObject(key); 
						if(responseCallback!=null){
							responseCallback.onException(ex);
						}else{
							exceptionCaught(ex);
						}
					}else{
						exceptionCaught(ex);
					}
				}
				public void onSendComplete(){
					
				}
			});
		}catch(Throwable e){
			// Without a callback the failure is thrown, wrapped if it is not an IOException; with
			// a callback it goes to onException and send returns normally.
			if(responseCallback==null)
				if(e instanceof IOException){
					throw (IOException)e;
				}else{
					throw new IOException(e.getMessage(), e);
				}
			// A callback already in the timeout pool is taken out first, so it is told only once.
			if(addedKey==null || getTimeoutObjectPool().removeObject(addedKey)!=null)
				responseCallback.onException(e);
		}
	}
	
	
	public abstract TimeoutObjectPool getTimeoutObjectPool();
	
	/**
	 * This must equal the key getWaitResponseKey derives from the matching reply, or the reply
	 * will never find its callback.
	 */
	protected abstract Object createWaitResponseKey(DataRequest dataRequest);
	
	protected abstract Object getWaitResponseKey(DataResponse response);
	
	protected abstract ExecutorService getWorkThreadPool();
	
	protected abstract OperationFutureHandler<DataResponse> createDefaultOperationFuture();
	
	protected abstract void exceptionCaught(Throwable ex);
	
	protected abstract String createMsgId(String cmd, Object data);
	
	public long getDefaultWaitResponseTimout() {
		return defaultWaitResponseTimout;
	}

	/**
	 * Non-positive values are ignored and the previous timeout is kept.
	 */
	public void setDefaultWaitResponseTimout(long waitResponseTimeout) {
		if(waitResponseTimeout>0){
			this.defaultWaitResponseTimout = waitResponseTimeout;
		}
	}
}
