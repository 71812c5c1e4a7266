/*
 * Result contract: a response code, where "0" means success, a message, values looked up by key,
 * shared code constants, and the map keys used for code and message.
 */
package com.brasavo.framework.transfer;

public interface MessageResult {
	 String OPSUCCESS = "0";
	 /**
     * 调用方参数错误
     */
    String PARAM_ERROR = "403";
    /**请求不可达 ,请求的服务不存在**/
    String NOT_SUPPORT_SERVICE = "404";
    /** 业务错误 **/
    String INTERNAL_ERROR = "500";
    /** 接口不能正常执行 **/
    String INVOKE_ERROR = "501";
    /**服务器无法获取数据**/
    String SERVICE_RESULT_NULL = "502";
    /** token过期 **/
    String INVALID_TOKEN = "1000";
    /** 签名验证失败 **/
    String SIGN_ERROR = "1001";
   
    //网络errorcode
    String UNCONNECTED = "702";
    String SYS_ERROR = "703";
    
    String RESPONSE_ERROR = "600";
    String REQ_ERROR = "601";
    String RESP_TIMEOUT = "602";
    /**消息被拒绝**/
    String REFUSE_INVOKE = "603";
    /**
     * The keys under which ResultResponseMap stores the code and the message.
     */
    String RESPONSE_CODE = "responseCode";
    String RESPONSE_MSG = "responseMsg";
    String RESPONSE_MSG_SUCCESS = "SUCCESS";
    String getResponseCode();
    String getResponseMsg();
    void setResponseMsg(String responseMsg);
    void setResponseCode(String responseCode);
    boolean isSuccess();
    <T> T getResponseValue(String key);
}
