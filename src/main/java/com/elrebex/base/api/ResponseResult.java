/*
 * Lists the response statuses a server reply can carry, each pairing a numeric code with a Chinese
 * reason text. getResultByCode maps a received code back to its constant.
 */
package com.elrebex.base.api;

/**
 * 服务器给的response所带的信息类
 */
public enum ResponseResult
{
    SUCCESS(200, "成功"),

    TOKEN_PARSE_ERROR(330, "Token解析失败"),

    TOKEN_EXPIRE(331, "Token已失效"),

    TOKEN_MISS_MATCH(332, "token不可信"),

    TOKEN_ERROR(333, "Token错误"),

    UA_NOT_EQUAL(334, "该账号已在其他机器上登录"),

    TOKEN_EMPTY(335, "Token字符串为空"),

    PHONE_NO_REGISTER(364, "手机还未注册"),

    THIRD_ACCOUNT_HAS_BIND(369,"该账号已被绑定"),

    PHONE_ALREADY_REGISTER(375, "手机已被注册");

    private int code;

    private String reason;

    ResponseResult(int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }

    /**
     * Scans values() in order and returns the first match. An unknown code such as 500 yields
     * null, so callers must check the result before calling getReason.
     */
    public static ResponseResult getResultByCode(int code)
    {
        for(ResponseResult result : ResponseResult.values())
        {
            if(result.code == code)
            {
                return result;
            }
        }
        return null;
    }

    public String getReason()
    {
        return reason;
    }

    public int getValue()
    {
        return code;
    }
}
