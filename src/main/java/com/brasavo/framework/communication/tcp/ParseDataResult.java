/*
 * Immutable result returned by frame parsing; callers check getResult before casting getMessage.
 */
package com.brasavo.framework.communication.tcp;

/**
 * 帧解析结果：0 数据不完整，1 解析出一帧（message为byte[]），2 出错（message为原因）。
 */
public class ParseDataResult {

    private final int result;

    private final Object message;

    public ParseDataResult(int result, Object message) {
        this.result = result;
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }

}
