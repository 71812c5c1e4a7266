/*
 * Dispatches incoming commands of the form "service.method" to methods of registered service
 * interfaces and sends a reply for each one. registService scans an interface's public methods and
 * keeps those taking (data, Map) with a supported return type. It records them per service name,
 * registers the data class of their first parameter, and adds itself as the ServiceAction for each
 * command. execute splits the command at the last dot, gets the implementation from the registered
 * factory and the method from the table, and invokes it with the request data and context. It then
 * fills in a default responseCode and responseMsg and replies under the command plus
 * responseEndStr.
 */
package com.brasavo.framework.transfer.connection;

import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.ServiceAction;
import com.brasavo.framework.transfer.ServiceActionManager;
import com.brasavo.framework.transfer.ServiceRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultRemoteServiceRegister implements RemoteServiceRegister,ServiceAction {

	/**
	 * Service name to method name to Method; a later method with the same name replaces an earlier
	 * one, so overloads cannot coexist.
	 */
	private ConcurrentHashMap<String, Map<String,Method>> remoteServiceMap = new ConcurrentHashMap<String, Map<String,Method>>();
	
	/**
	 * Service name to the factory that supplies its implementation; registering the same name
	 * again replaces the factory.
	 */
	private ConcurrentHashMap<String, RemoteServiceFactory> factoryMap = new ConcurrentHashMap<String, RemoteServiceFactory>();

	private final char DOT = '.';
	
	public final static String RESPONSE_END_RESPONSE = ".response";
	
	public final static String RESPONSE_END_RESULT = "Result";
	
	/**
	 * Suffix appended to the request command for every reply, so "user.login" is answered as
	 * "user.loginResult"; HttpRemoteServiceProxy expects exactly cmd + "Result" and rejects any
	 * other reply command.
	 */
	private String responseEndStr = RESPONSE_END_RESULT;

	public String getResponseEndStr() {
		return responseEndStr;
	}

	public void setResponseEndStr(String responseEndStr) {
		this.responseEndStr = responseEndStr;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void execute(ServiceRequest request, IOResponse ioresponse) throws Exception {
		Class<?> returnClass;
		Object response;
		try {
			String cmd = request.getCmd();
			// Splitting at the last dot lets service names contain dots: "a.b.login" gives service
			// "a.b" and method "login".
			int dotIndex = cmd.lastIndexOf(DOT);
			if (dotIndex == -1) {
				//此处无法匹配，请求的cmd不符合规范
				try {
					ioresponse.doResponse(request.getCmd() + responseEndStr,new ResultResponseMap("404", "Not Supported: " + cmd));
				} catch (Throwable e) {
					LogUtil.getLog().warn("Response failed",e);
				}
				return;
			}
			String serviceName = cmd.substring(0, dotIndex);
			String methodName = cmd.substring(dotIndex+1);
			Object service = factoryMap.get(serviceName).getReomteService(serviceName);
			if (service == null) {
				try {
					ioresponse.doResponse(request.getCmd() + responseEndStr,new ResultResponseMap("404", "Not Supported: " + cmd));
				} catch (Throwable e) {
					LogUtil.getLog().warn("Response failed",e);
				}
				return;
			}
			Method method = remoteServiceMap.get(serviceName).get(methodName);
			if (method == null) {
				try {
					ioresponse.doResponse(request.getCmd() + responseEndStr,new ResultResponseMap("404", "Not Supported: " + cmd));
				} catch (Throwable e) {
					LogUtil.getLog().warn("Response failed",e);
				}
				return;
			}
			returnClass = method.getReturnType();
			// Registered methods always take exactly two parameters, so the data and the context
			// map are passed positionally.
			response = invokeResult(service,method,new Object[]{request.getData(),request.getContext()});
		} catch (Throwable e) {
			// Any throwable from lookup or invocation becomes a 500 reply; reflection wraps
			// exceptions thrown by the service in InvocationTargetException, so that cause's
			// message is used when present.
			LogUtil.getLog().warn(e.getMessage(),e);
			Map data = new LinkedHashMap();
			data.put("responseCode","500");
			String msg;
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ex = (InvocationTargetException)e;
				if (ex.getTargetException() != null) {
					msg = "Server internal processing error！" + ex.getTargetException().getMessage();
				} else {
					msg = "Server internal processing error！" + e.getMessage();
				}
			} else {
				msg = "Server internal processing error！" + e.getMessage();
			}
			data.put("responseMsg",msg);
			try {
				ioresponse.doResponse(request.getCmd() + responseEndStr,data);
			} catch (Throwable e1) {
				LogUtil.getLog().warn("Response failed",e1);
			}
			return;
		}
		Object data;
		// A void method answers with a success map whatever invoke returned.
		if (void.class.equals(returnClass)) {
			data = new ResultResponseMap().success();
		} else {
			if(response != null) {
				// A missing or empty responseCode is filled in as "0" and "SUCCESS" on the
				// returned map itself, while an existing code such as "404" passes through
				// unchanged.
				if (response instanceof Map) {
					Map<Object,Object> responseDataMap = (Map)response;
					String responseCode = (String)responseDataMap.get("responseCode");
					if (responseCode == null || responseCode.length() == 0) {
						responseDataMap.put("responseCode","0");
						responseDataMap.put("responseMsg","SUCCESS");
					}
					data = responseDataMap;
				} else if (response instanceof Boolean) {
					// A false result replies 501 and a true result replies success.
					if ((Boolean)response == false) {
						data = new ResultResponseMap("501","Operation failed");
					} else {
						data = new ResultResponseMap().success();
					}
				} else if(response instanceof OperationFuture) {
					// Futures are passed through untouched, and ServiceIOResponse.doResponse waits
					// for them.
					data =  response;
				} else if(response instanceof MessageResult) {
					MessageResult result =  (MessageResult) response;
					if (result.getResponseCode() == null || result.getResponseCode().length() == 0) {
						result.setResponseCode("0");
						result.setResponseMsg("SUCCESS");
					}
					data = result;
				} else {
					// Other return types passed registration only if they have responseCode and
					// responseMsg accessors, and the bean object itself is sent as the reply data.
					JavaBeanMap map = new JavaBeanMap(response);
					String responseCode = (String)map.get("responseCode");
					if (responseCode == null || responseCode.length() == 0) {
						map.put("responseCode","0");
						map.put("responseMsg","SUCCESS");
					}
					data = response;
				}
			} else {
				// Null from a non-void method replies 502.
				data = new ResultResponseMap(("502"),"Null result");
			}
		}
		try {
			ioresponse.doResponse(request.getCmd() + responseEndStr,data);
		} catch (Throwable e) {
			LogUtil.getLog().warn("Response failed",e);
		}
	}
	
	protected Object invokeResult(Object service,Method method,Object[] param) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return method.invoke(service,param);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void registService(Class<? extends RemoteService> remoteServiceClass,String serviceName,RemoteServiceFactory factory) {
		// Only interfaces are accepted, since the method signatures are read from the declared
		// type.
		if (!remoteServiceClass.isInterface()) {
			throw new RuntimeException(remoteServiceClass + " is not a interface!");
		}
		factoryMap.put(serviceName, factory);
		// getMethods includes public methods inherited from super-interfaces.
		Method[] declaredMethods = remoteServiceClass.getMethods();
		for(Method method : declaredMethods){
			Class[] paramTypes = method.getParameterTypes();
			// The second parameter must be exactly Map; a subtype such as HashMap makes the method
			// skipped.
			if(paramTypes == null || paramTypes.length != 2 || paramTypes[1].equals(Map.class) == false){
				continue;
			}
			Class<?> returnCl = method.getReturnType();
			// The method is accepted if its return type is one that execute handles directly, or a
			// bean exposing both responseCode and responseMsg accessors.
			boolean canLoad = void.class.equals(returnCl) ||
					Boolean.class.equals(returnCl) ||
					boolean.class.equals(returnCl) ||
					Map.class.isAssignableFrom(returnCl) ||
					MessageResult.class.isAssignableFrom(returnCl) ||
					OperationFuture.class.isAssignableFrom(returnCl);
			if (!canLoad) { // 不是指定类型的返回值，检查其是否包含返回结果字段
				Map<String, JavaBeanUtil.GetSetMethod> map = JavaBeanUtil.getGetSetMethods(returnCl);
				if (map.get("responseCode") != null && map.get("responseMsg") != null) {
					canLoad = true;
				}
			}
			if (!canLoad) {
				continue;
			}
			// putIfAbsent keeps a single method table per service when registrations race, since
			// whichever map won is the one used.
			Map<String,Method> methodMap = remoteServiceMap.get(serviceName);
			if (methodMap == null) {
				Map<String,Method> newMethodMap = new ConcurrentHashMap<String, Method>();
				Map<String,Method> oldMethodMap = remoteServiceMap.putIfAbsent(serviceName, newMethodMap);
				if (oldMethodMap != null) {
					methodMap = oldMethodMap;
				}else {
					methodMap = newMethodMap;
				}
			}
			String methodName = method.getName();
			methodMap.put(methodName, method);

			String cmd = serviceName + DOT + methodName;
			// A Map first parameter needs no class; any other type is recorded as the data class
			// for this command.
			if (!Map.class.equals(paramTypes[0])) {
				ReceiveClassManager.getInstance().addDataClass(cmd, paramTypes[0]);
			}
			ServiceActionManager.getInstance().addAction(cmd, this);
		}
	}
}
