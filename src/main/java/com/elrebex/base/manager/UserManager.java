/*
 * Holds the current user's session as a lazily created singleton. The constructor restores the
 * user id and token from preferences, and clearUserInfo removes that state along with those keys.
 * Status queries such as getToken, isVip and isUserLogin read the in-memory UserInfo and give
 * empty or false answers when it is null. updateUserInfo fetches fresh profile data, keeps the
 * stored token, replaces the in-memory user, and broadcasts ACTION_USER_INFO_CHANGED.
 */
package com.elrebex.base.manager;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.util.PreferenceUtil;

public class UserManager
{
    private static UserManager mInstance;
    private UserInfo mUserInfo = null;
    /**
     * Starts as an empty string and is held only in memory; this class never persists it.
     */
    private String mPurchaseToken = "";

    /**
     * A session is restored only when the stored id is positive and the token is non-empty;
     * otherwise mUserInfo stays null and the user counts as logged out.
     */
    private UserManager()
    {
        long lastUserId = PreferenceUtil.getLong("PREF_LAST_LOGIN_USER_ID", 0);
        String lastUserToken = PreferenceUtil.getString("PREF_LAST_LOGIN_USER_TOKEN", "");
        if(lastUserId > 0 && !TextUtils.isEmpty(lastUserToken))
        {
            mUserInfo = new UserInfo();
            mUserInfo.userId = lastUserId;
            mUserInfo.token = lastUserToken;
        }
    }

    public static UserManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (UserManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new UserManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * This is the only place here that touches the two login preference keys apart from reading
     * them. setUserInfo changes memory only.
     */
    public void clearUserInfo()
    {
        mUserInfo = null;
        PreferenceUtil.remove("PREF_LAST_LOGIN_USER_ID");
        PreferenceUtil.remove("PREF_LAST_LOGIN_USER_TOKEN");
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    /**
     * Never returns null: a missing user and an empty token both give "".
     */
    public String getToken()
    {
        String token = null;
        if(mUserInfo != null)
        {
            token = mUserInfo.token;
        }
        if(TextUtils.isEmpty(token))
        {
            return "";
        }
        return token;
    }

    public long getUserId()
    {
        return mUserInfo == null ? 0 : mUserInfo.userId;
    }

    public UserInfo getUserInfo()
    {
        return mUserInfo;
    }

    /**
     * 姓名
     */
    public String getUserName()
    {
        // Returns null rather than "" when no user is loaded, unlike getToken.
        if (mUserInfo == null)
        {
            return null;
        }
        return mUserInfo.userName;
    }

    public boolean isPersonalForeverVip()
    {
        if (mUserInfo == null)
        {
            return false;
        }
        // 个人版永久Vip
        return 1 == mUserInfo.isVip && 1 == mUserInfo.isForeverVip;
    }

    public boolean isPersonalVip()
    {
        if (mUserInfo == null)
        {
            return false;
        }
        return 1 == mUserInfo.isVip;
    }

    /**
     * The overseas build always counts as logged in, so updateUserInfo requests user data there
     * even without a token.
     */
    public boolean isUserLogin()
    {
        if(BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            return true;
        }

        return !TextUtils.isEmpty(getToken());
    }

    public boolean isVip()
    {
        return  isPersonalVip() || isPersonalForeverVip();
    }

    public void setPurchaseToken(String purchaseToken)
    {
        mPurchaseToken = purchaseToken;
    }

    /**
     * Replaces the whole in-memory user without writing to preferences, so after a restart the
     * constructor restores only the last stored id and token.
     */
    public void setUserInfo(@NonNull UserInfo userInfo)
    {
        mUserInfo = userInfo;
    }

    public void updateUserInfo()
    {
        if(!isUserLogin())
        {
            return;
        }

        Api.getInstance().getUserInfo().subscribe(new ApiListener<BaseResponse<UserInfo>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseResponse<UserInfo> stringBaseResponse)
            {
                if(stringBaseResponse != null && stringBaseResponse.isSucceed())
                {
                    // The server result's token field is overwritten with the stored token. The
                    // in-memory token therefore stays the persisted one after a refresh.
                    String lastLoginToken = PreferenceUtil.getString("PREF_LAST_LOGIN_USER_TOKEN", "");
                    UserInfo userInfo = stringBaseResponse.getResult();
                    userInfo.token = lastLoginToken;
                    UserManager.this.setUserInfo(userInfo);
                    BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_INFO_CHANGED);
                }
            }
        });
    }
}
