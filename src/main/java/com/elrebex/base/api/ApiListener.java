/*
 * Base RxJava subscriber for API calls that turns errors into toasts and screens responses by
 * their ret code before handing them to the subclass's onResponse. onError handles transport and
 * HTTP failures. onNext reads ret from a BaseResponse or BaseListResponse, and depending on it may
 * clear the session, open a quota dialog or launch login around the onResponse call.
 */
package com.elrebex.base.api;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.ToastUtil;
import com.google.gson.Gson;

import java.net.UnknownHostException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import rx.Subscriber;

public abstract class ApiListener<T> extends Subscriber<T> {
    public abstract void onResponse(T t);

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
        // For an HTTP error, a known status first shows its ResponseResult toast, and then a
        // second toast follows: the upgrade notice for 502, otherwise the error body's msg or a
        // plain code.
        if (throwable instanceof HttpException) {
            HttpException ex = (HttpException) throwable;
            int errorCode = ex.code();
            ResponseResult responseResult = ResponseResult.getResultByCode(errorCode);
            if (null != responseResult) {
                ToastUtil.showShort(responseResult.getValue() + ": " + responseResult.getReason());
            }
            if (errorCode == 502) {
                ToastUtil.showShort(R.string.server_is_upgrading);
            } else {
                BaseResponse response = null;
                // Any failure while reading or parsing the error body is swallowed and leaves
                // response null, which falls back to a toast such as "HTTP: 404".
                try {
                    ResponseBody responseBody = ((HttpException)throwable).response().errorBody();
                    if (null != responseBody) {
                        String errorMessage = responseBody.string();
                        response = new Gson().fromJson(errorMessage, BaseResponse.class);
                    }
                } catch (Exception e) {
                }
                if (null != response) {
                    ToastUtil.showShort(ex.code() + ": " + response.getMsg());
                } else  {
                    ToastUtil.showShort(String.format(Locale.getDefault(), "HTTP: %d", errorCode));
                }
            }
        } else if (throwable instanceof Exception) {
            throwable.printStackTrace();
            ToastUtil.showShort(R.string.unknown_error);
        } else if (throwable instanceof UnknownHostException) {
            ToastUtil.showShort(R.string.unknown_error);
        }
    }

    @Override
    public void onNext(T t) {
        // Stays -1 for any other response type, so such responses always reach onResponse.
        int ret = -1;
        if (t instanceof BaseResponse) {
            ret = ((BaseResponse) t).getRet();
            String msg = ((BaseResponse) t).getMsg();
        } else if (t instanceof BaseListResponse) {
            ret = ((BaseListResponse) t).getRet();
            String msg = ((BaseListResponse) t).getMsg();
        }

        // Invalid token: user info is cleared, event 3 is broadcast, and onResponse is not called.
        if (41000 == ret) {
            //token失效
            ToastUtil.showShort(R.string.invaild_token_error);
            UserManager.getInstance().clearUserInfo();
            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 3);
        } else if (40300 == ret) {
            // 不做处理
        } else {
            // ret 40300 never reaches onResponse; all other codes do, and 60010 and 41001 also
            // trigger UI after it runs.
            onResponse(t);
            if (60010 == ret || 41001 == ret) {
                // Needs a live top activity; with none, both the quota dialog and the login screen
                // are skipped.
                Activity topActivity = BaseApplication.getDefaultApplication().getTopValidActivity();
                if (topActivity != null) {
                    if (41001 == ret) {// AI额度用完了
                        // The dialog needs a support FragmentManager, so a plain Activity shows
                        // nothing.
                        if (topActivity instanceof FragmentActivity) {
                            AIQuotaPromptDialog.showDialog(((FragmentActivity) topActivity).getSupportFragmentManager());
                        }
                    } else if (60010 == ret) {
                        // Login is launched only when isOverseasVersion returns false.
                        if (!BaseApplication.getDefaultApplication().isOverseasVersion()) {
                            LoginActivity.launchActivity(topActivity);
                        }
                    }
                }
            }
        }
    }
}
