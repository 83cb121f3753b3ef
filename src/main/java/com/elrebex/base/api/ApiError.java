/*
 * Turns a failure from a Retrofit call into a user-facing message. HTTP errors map through
 * ResponseResult by status code. Network, timeout and parse failures get a localized prefix from
 * the app's string resources, followed by the exception's own message.
 */
package com.elrebex.base.api;

import android.content.Context;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.google.gson.JsonParseException;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

public class ApiError {
    public enum ExceptionReason {
        PARSE_ERROR,
        BAD_NETWORK,
        CONNECT_ERROR,
        CONNECT_TIMEOUT,
        UNKNOWN_ERROR,
        NULL_POINT,
    }

    /**
     * 转换错误
     */
    public static String getExceptionMsg(Throwable e) {
        // Checks run in order, and an exception matching none falls through to its bare message.
        // Timeouts such as SocketTimeoutException are InterruptedIOException subclasses, so they
        // get the timeout prefix.
        if (e instanceof HttpException) {
            return getMessageByCode(((retrofit2.HttpException) e).code());
        } else if (e instanceof ConnectException
                || e instanceof UnknownHostException) {
            return parseReason2Str(ExceptionReason.CONNECT_ERROR) + e.getMessage();
        } else if (e instanceof InterruptedIOException) {
            return parseReason2Str(ExceptionReason.CONNECT_TIMEOUT) + e.getMessage();
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            return parseReason2Str(ExceptionReason.PARSE_ERROR) + e.getMessage();
        } else {
            return e.getMessage();
        }
    }

    /**
     * Returns the reason for a known status code, or an empty string when ResponseResult has no
     * entry for it.
     */
    private static String getMessageByCode(int code) {
        ResponseResult responseResult = ResponseResult.getResultByCode(code);
        if (responseResult != null) {
            return responseResult.getReason();
        }
        return "";
    }


    private static String parseReason2Str(ExceptionReason exceptionResion){
        // Resolves strings through the application context, so it needs no Activity. Any reason
        // not listed, including UNKNOWN_ERROR, gets the unknown-error string.
        Context context = BaseApplication.getDefaultApplication();
        String errorMsg;
        switch (exceptionResion){
            case CONNECT_ERROR:
                errorMsg = context.getResources().getString(R.string.connect_error);
                break;
            case CONNECT_TIMEOUT:
                errorMsg = context.getResources().getString(R.string.connect_timeout);
                break;
            case BAD_NETWORK:
                errorMsg = context.getResources().getString(R.string.bad_network);
                break;
            case PARSE_ERROR:
                errorMsg = context.getResources().getString(R.string.parse_error);
                break;
            case NULL_POINT:
                errorMsg = context.getResources().getString(R.string.null_error);
                break;
            default:
                errorMsg = context.getResources().getString(R.string.unknown_error);
                break;
        }
        return errorMsg;
    }
}
