/*
 * A client-side dynamic proxy that turns each call on a service interface into one HTTP request.
 * invoke answers equals, hashCode and toString locally and validates the return type. It then
 * wraps the first argument in a DataProtocol carrying the "service.method" command, a timestamp, a
 * nonce and a fresh message id, signs and encrypts it through SecurityGetter, and posts it. The
 * reply must carry the same message id, the command plus "Result" and a responseCode of "0", or an
 * RPCRemoteException is thrown. Timeouts come from TimeoutSetter's per-thread values, fall back to
 * the constructor defaults, and are cleared in finally after each remote call.
 */
package com.brasavo.framework.transfer.connection;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.SecurityGetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HttpRemoteServiceProxy implements InvocationHandler {
	
	private static final String EQUALS_METHOD = "equals";
    private static final String HASHCODE_METHOD = "hashCode";
    private static final String TOSTRING_METHOD = "toString";
	
	private final String url;

	private final String serviceName;
	
	private final SecurityGetter securityGetter;
	
	/**
	 * Shared by every proxy in the JVM, so the counter part of message ids never repeats within
	 * one process.
	 */
	private static final AtomicLong msgIds = new AtomicLong(0);
	
	private final int defaultConnectTimeMills; 
	
	private final int defaultReadTimeMills; 
	
	private HttpRemoteServiceProxy(String url, String serviceName, SecurityGetter securityGetter,
			int defaultConnectTimeMills,
			int defaultReadTimeMills
			) {
		super();
		this.url = url;
		this.serviceName = serviceName;
		this.securityGetter = securityGetter;
		// Non-positive defaults fall back to a 5000 ms connect and a 10000 ms read timeout.
		this.defaultConnectTimeMills = defaultConnectTimeMills <= 0 ? 5000 : defaultConnectTimeMills;
		this.defaultReadTimeMills = defaultReadTimeMills <= 0 ? 10000 : defaultReadTimeMills;
	}

	private static String getMsgId() {
		// The message id is built from the bytes of "C" plus 3 random characters, 4 bytes of epoch
		// seconds and 8 bytes of counter, which gives prefix.length + 12 bytes in all.
		byte[] prefix = ("C" + RandomStringGenerator.getDefaultInstance().getNewString(3)).getBytes();
        ByteBuffer buf = ByteBuffer.allocate(prefix.length + 4 /* seconds */ + 8);
        buf.put(prefix);
        buf.putInt((int) (System.currentTimeMillis() / 1000));
        buf.putLong(msgIds.incrementAndGet());
        // Flip sets the limit to the bytes written and the position back to 0, so remaining() is
        // the id length.
        buf.flip();
        int offset;
        int length;
        byte[] array;
        // Uses the backing array without copying when there is one, adding arrayOffset; otherwise
        // the bytes are copied out.
        if (buf.hasArray()) {
            offset = buf.position() + buf.arrayOffset();
            length = buf.remaining();
            array = buf.array();
        } else {
            offset = 0;
            length = buf.remaining();
            array = new byte[length];
            buf.get(array);
        }
        return BytesTool.compressBytes(array, offset, length);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T newProxy(Class<T> iface,String url,String serviceName,SecurityGetter securityGetter,int defaultConnectTimeMills,int defaultReadTimeMills) {
		HttpRemoteServiceProxy handler = new HttpRemoteServiceProxy(url,serviceName,securityGetter,defaultConnectTimeMills,defaultReadTimeMills);
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		Object returnValue = null;
		
		String methodName = method.getName();

        // Proxies compare by reference, and hashCode and toString come from this handler instead
        // of the remote service.
        if (EQUALS_METHOD.equals(methodName) && (args != null) && (args.length == 1)) {
            if (proxy == args[0]) {
                return true;
            }
            return false;
        }

        if (HASHCODE_METHOD.equals(methodName) && ((args == null) || (args.length == 0))) {
        	
            return hashCode();
        }

        if (TOSTRING_METHOD.equals(methodName) && ((args == null) || (args.length == 0))) {
        	
            return toString();
        }
        
        try {
			// Read before any validation; the finally block clears them even when the call throws,
			// so a value set by the caller affects only this call.
			int connectTimeMills = TimeoutSetter.getConnectTimeoutMills();
			int readTimeMills = TimeoutSetter.getReadTimeoutMills();
		
	        Class[] paramTypes = method.getParameterTypes();
	        // Only args[0] is sent, so a method needs at least one parameter and any extra
	        // arguments are ignored.
	        if(paramTypes == null || paramTypes.length == 0) {
	        	throw new UnsupportedOperationException("method: " + methodName + " not supported yet!");
	        }
	        String cmd = this.serviceName + "." + methodName;
	        String resultCmd = cmd + "Result";
	        //检查返回值和返回类
	        Class<?> returnCls = method.getReturnType();
	        boolean isVoid = Void.class.equals(returnCls) || void.class.equals(returnCls);
	        boolean isBoolean;
	        if (!isVoid) {
	        	isBoolean = boolean.class.equals(returnCls) ||
	        			Boolean.class.equals(returnCls);
	        } else {
	        	isBoolean = false;
	        }
	        // Beans must expose responseCode and responseMsg accessors; Map subtypes skip that
	        // check but, like beans, are registered for resultCmd if no class is registered yet.
	        if (!isVoid && !isBoolean && !Map.class.equals(returnCls)) { // 非void、boolean和Map类型
				if (!Map.class.isAssignableFrom(returnCls)) {
					Map<String, JavaBeanUtil.GetSetMethod> map = JavaBeanUtil.getGetSetMethods(returnCls);
					if (map.get("responseCode") == null) {
						throw new IllegalArgumentException("request class must contains get and set method on filed responseCode");
					}
					if (map.get("responseMsg") == null) {
						throw new IllegalArgumentException("request class must contains get and set method on filed responseMsg");
					}
				}
				if (ReceiveClassManager.getInstance().getDataClass(resultCmd) == null) {
					ReceiveClassManager.getInstance().addDataClass(resultCmd, returnCls);
				}
			}
	        Object beanValue = args[0];
	        if (beanValue == null) {
	        	throw new NullPointerException("request parameter is null!");
	        }
	        DataProtocol protocol = new DataProtocol();
	        protocol.setCmd(cmd);
	        protocol.setData(beanValue);
	        protocol.setTimeMills(String.valueOf(System.currentTimeMillis()));
	        protocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
	        String msgId = getMsgId();
	        protocol.setMsgId(msgId);
	        String json = protocol.toSendString(securityGetter.getSignKey(), securityGetter.getCrypto());
	        // Zero or negative per-thread values, including the 0 returned when nothing was set,
	        // use the defaults.
	        if (connectTimeMills <= 0) {
	        	connectTimeMills = defaultConnectTimeMills;
	        }
	        if (readTimeMills <= 0) {
	        	readTimeMills = defaultReadTimeMills;
	        }
	        String resultString = HttpUtil.doRequest(url, null, null, null, json, HttpUtil.createSimpleStringCallback(), connectTimeMills, readTimeMills);
	        DataProtocol responseProtocol = DataProtocol.parse(resultString, securityGetter.getSignKey(), securityGetter.getCrypto());
			// The reply must echo this request's message id and the command plus "Result".
			if (!msgId.equals(responseProtocol.getMsgId())) {
				throw new RPCRemoteException(" error msgId! request:" + msgId + ", response:" + responseProtocol.getMsgId());
			}
			if (!resultCmd.equals(responseProtocol.getCmd())) {
				throw new RPCRemoteException(" error cmd! request:" + cmd + ", response:" + responseProtocol.getCmd());
			}
			Object returnData = responseProtocol.getData();
			if (returnData == null) {
				throw new RPCRemoteException(" error response! cmd:" + responseProtocol.getCmd() + ", miss data!");
			}
			Map<?,?> map;
			// Bean replies are read through a JavaBeanMap so both forms expose responseCode the
			// same way.
			if (returnData instanceof Map) {
				map = (Map<?,?>)returnData;
			} else {
				map = new JavaBeanMap(returnData);
			}
			Object responseCode = map.get("responseCode");
	        if (responseCode == null) {
	        	throw new RPCRemoteException(" error response! cmd:" + responseProtocol.getCmd() + ", miss data field responseCode!");
	        }
	        // Compares the string form, so an Integer 0 counts as success but "00" does not.
	        boolean success = "0".equals(responseCode.toString());
	        if (!success) {
	        	//交易出错
				String responseMsg = (String)map.get("responseMsg");
				if (responseMsg == null) {
					responseMsg = "";
				}
				throw new RPCRemoteException(" error response! errcode:" + responseCode + ", cause:" + responseMsg);
			}
	        // Boolean methods return true on success, because every failure throws; void returns
	        // null, and all others return the reply data object.
	        if(!isVoid) {
	        	if (isBoolean) {
	        		returnValue = success;
	        	} else {
	        		returnValue = returnData;
	        	}
	        }
		} finally {
			TimeoutSetter.clear();
		}
        return returnValue;
	}

}
