/*
 * Wraps a single-result reply: ret decides isSucceed, result carries the payload typed by T, and
 * the setters let code build or alter a response itself.
 */
package com.elrebex.base.api;

public class BaseResponse<T> {
    private int ret;
    private String msg;
    private String errorMsg;
    private T result;
    private long systemTime;
    private int currentSeq;
    private int seqTotal;

    public int getCurrentSeq() {
        return currentSeq;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }

    public int getRet() {
        return ret;
    }

    public int getSeqTotal() {
        return seqTotal;
    }

    public long getSystemTime() {
        return systemTime;
    }

    /**
     * Only ret 0 counts as success. msg and errorMsg are not consulted, and a ret that was never
     * assigned also reads as 0.
     */
    public boolean isSucceed() {
        return ret == 0;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }
}
