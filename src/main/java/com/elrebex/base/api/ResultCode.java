/*
 * Shared integer status-code constants: zero marks success and the others classify failures such
 * as logic, parameter, token, credit and system errors.
 */
package com.elrebex.base.api;

public class ResultCode {

    // 正常状态码
    public final static int SUCCEED = 0;

    // 逻辑错误
    public final static int LOGIC_ERROR = 40001;

    // 参数错误
    public final static int PARAMS_ERROR = 40002;

    // 盗版应用
    public static final int PIRATED_APPLICATION = 40300;

    public final static int DESIGN_FULL_ERROR = 40100;

    // token失效
    public static final int TOKEN_ERROR = 41000;

    // 额度信息不足
    public static final int INSUFFICIENT_CREDIT_LIMIT = 41001;

    // 需要登录
    public static final int NEED_LOGIN = 60010;

    // 系统错误
    public final static int SYSTEM_ERROR = 50001;
}
