/*
 * Runs the settings screen. onCreate binds the views, routes all their clicks to onClick, and sets
 * their first state from UserManager, PreferenceUtil and LanguageUtils. updateAccountInfo shows
 * the login, logout and account rows according to the overseas flag and the login state. It runs
 * at creation, after a successful logout, and whenever onEventReceive gets a login, logout or
 * user-info event. updateCacheSize measures the cache off the main thread and posts the formatted
 * size back to the screen; it runs at creation and after each cache clear. The language picker
 * maps list positions to stored language codes and restarts the main activity only when the stored
 * code actually changes.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.DataCleanManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.LogoffDialog;
import com.elrebex.base.ui.popupWindow.OptionWindow;
import com.elrebex.base.util.LanguageUtils;
import com.elrebex.base.util.LoginUtils;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener, so every clickable row set up in onCreate is handled by the
 * single id dispatch in onClick.
 */
public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Holds the login and logout texts; updateAccountInfo hides the whole row in the overseas
     * version.
     */
    private LinearLayout mAccountLayout;
    private LinearLayout mInviteLayout;
    private TextView mLoginTxtView;
    private TextView mLogoutTxtView;
    private TextView mAccountNameTxtView;
    private TextView mCacheSizeTxtView;
    private TextView mAppVersionTxtView;
    /**
     * Shown only to non-VIP users; both onCreate and onEventReceive recompute this.
     */
    private TextView mOpenVipTxtView;
    private LinearLayout mLanguageLayout;
    private TextView mLanguageTxtView;
    /**
     * Its selected state mirrors the stored personalized-recommendation preference, and onClick
     * writes it back after each toggle.
     */
    private ImageView mRecommendImgView;
    /**
     * Visible only when the version is not overseas and a user is logged in; updateAccountInfo
     * decides this.
     */
    private LinearLayout mLogoffLayout;

    /**
     * Builds an explicit intent to this screen with no extras or flags and starts it from the
     * given context.
     */
    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Supplies white as the status bar color for the base activity.
     */
    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    /**
     * Always returns true, so the status bar handling in the base class is switched on for this
     * screen.
     */
    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before the findViewById calls below, because lookups on an
        // empty content view return null.
        setContentView(R.layout.activity_setting);
        mAccountLayout = findViewById(R.id.llayout_account);
        mInviteLayout = findViewById(R.id.llayout_invite);
        mLoginTxtView = findViewById(R.id.txt_login);
        mLogoutTxtView = findViewById(R.id.txt_logout);
        mAccountNameTxtView = findViewById(R.id.txt_account_name);
        mCacheSizeTxtView = findViewById(R.id.txt_cache_size);
        mAppVersionTxtView = findViewById(R.id.txt_appversion);
        mOpenVipTxtView = findViewById(R.id.txt_open_vip);
        mLanguageLayout = findViewById(R.id.llayout_language);
        mLanguageTxtView = findViewById(R.id.txt_language);
        mRecommendImgView = findViewById(R.id.imgv_recommend);
        mLogoffLayout = findViewById(R.id.llayout_logoff);
        mLoginTxtView.setOnClickListener(this);
        mLogoutTxtView.setOnClickListener(this);
        findViewById(R.id.llayout_help).setOnClickListener(this);
        mInviteLayout.setOnClickListener(this);
        findViewById(R.id.llayout_encourage).setOnClickListener(this);
        findViewById(R.id.llayout_clear).setOnClickListener(this);
        findViewById(R.id.llayout_recommend).setOnClickListener(this);
        findViewById(R.id.llayout_aboutus).setOnClickListener(this);
        mLanguageLayout.setOnClickListener(this);
        mLogoffLayout.setOnClickListener(this);
        mOpenVipTxtView.setOnClickListener(this);

        // The same VIP check is repeated in onEventReceive, so the row also updates if the VIP
        // state changes while the screen is open.
        mOpenVipTxtView.setVisibility(UserManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        mAppVersionTxtView.setText(PhoneUtil.getAppVersionName());
        // Falls back to true when nothing is stored under this key. The key string must match the
        // one written in onClick exactly, or the toggle will not persist.
        mRecommendImgView.setSelected(PreferenceUtil.getBooleanByUser("PREF_PERSONALIZED_RECOMMEND_OPEN", true));

        // Both refreshes read live state, so they run after every view field has been assigned.
        updateAccountInfo();
        updateCacheSize();

        // This is the reverse of updateAccountInfo: overseas builds show the language row and hide
        // the account rows, and other builds do the opposite.
        if(!BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            //不是海外版本隐藏掉语言选择功能
            mLanguageLayout.setVisibility(View.GONE);
        }
        else
        {
            //海外版本显示语言选择功能
            mLanguageLayout.setVisibility(View.VISIBLE);
            // Turns the stored language code into a readable label for the row. The label is set
            // once here and again each time a new option is picked.
            String language = LanguageUtils.getAppLanguage();
            language = LanguageUtils.getLanguageDesc(this, language);
            mLanguageTxtView.setText(language);
        }

        //预加载用户信息
        UserManager.getInstance().updateUserInfo();
    }

    /**
     * There are three outcomes. In the overseas version the account and logoff rows are hidden.
     * When logged in, logout, the user name and logoff are shown. When logged out, login and the
     * not-logged-in label are shown, and logoff is hidden.
     */
    private void updateAccountInfo()
    {
        if(BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            //海外版隐藏登录登出入口
            mAccountLayout.setVisibility(View.GONE);
            mLogoffLayout.setVisibility(View.GONE);
        }
        else
        {
            mAccountLayout.setVisibility(View.VISIBLE);
            if(UserManager.getInstance().isUserLogin())
            {
                mLoginTxtView.setVisibility(View.GONE);
                mLogoutTxtView.setVisibility(View.VISIBLE);
                mAccountNameTxtView.setText(UserManager.getInstance().getUserName());
                mLogoffLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mLoginTxtView.setVisibility(View.VISIBLE);
                mLogoutTxtView.setVisibility(View.GONE);
                mAccountNameTxtView.setText(getString(R.string.not_login));
                mLogoffLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 退出登录
     */
    private void logoutImpl()
    {
        // Without a logged-in user, nothing happens: no dialog is shown and no request is sent.
        if(!UserManager.getInstance().isUserLogin())
        {
            return;
        }

        // The loading dialog opened here is closed in onCompleted or onError, whichever the
        // request ends with.
        ProgressUtils.showLoadingDialog(this, getString(R.string.logouting), 0);
        Api.getInstance().logout().subscribe(new ApiListener<BaseResponse>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
                ProgressUtils.dismissLoadingDialog();
            }

            @Override
            public void onError(Throwable throwable)
            {
                super.onError(throwable);
                ProgressUtils.dismissLoadingDialog();
            }

            @Override
            public void onResponse(BaseResponse response)
            {
                // A null or unsuccessful response leaves the local session and the rows as they
                // are, so the screen still shows the user as logged in.
                if(response == null || !response.isSucceed())
                {
                    return;
                }
                // 处理登出操作
                LoginUtils.logout(SettingActivity.this);
                updateAccountInfo();
            }
        });
    }


    /**
     * Computes the cache size in the background and writes the formatted text into the cache-size
     * view.
     */
    private void updateCacheSize()
    {
        // Emits a single item so that map runs once. subscribeOn moves the measuring onto the IO
        // scheduler, and observeOn brings the result back to the main thread before any view is
        // touched.
        Observable.just(null)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Object, String>()
                {
                    @Override
                    public String call(Object o)
                    {
                        // Measures the directory returned by getCacheDir and formats the byte
                        // total into display text.
                        return DataCleanManager.getFormatSize(DataCleanManager.getCacheSize(getCacheDir()));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>()
                {
                    @Override
                    public void call(String cacheString)
                    {
                        // Guards against a null view before setting the text.
                        if(mCacheSizeTxtView != null)
                        {
                            mCacheSizeTxtView.setText(cacheString);
                        }
                    }
                }, new Action1<Throwable>()
                {
                    // Errors are swallowed, so a failed measurement leaves the previous size text
                    // in place.
                    @Override
                    public void call(Throwable throwable)
                    {
                    }
                });
    }

    @Override
    public void onClick(View view)
    {
        // Picks the action by comparing the clicked view's id against the ids registered in
        // onCreate. An unmatched id does nothing.
        int id = view.getId();
        if(R.id.txt_login == id)
        {
            LoginActivity.launchActivity(this);
        }
        else if(R.id.txt_logout == id)
        {
            logoutImpl();
        }
        else if(R.id.llayout_help == id)
        {
            HelpActivity.launchActivity(this);
        }
        else if(R.id.llayout_invite == id)
        {
            // Inviting needs a logged-in user. Before the login screen opens, LoginManager is
            // given the invite-code result flag, and this handler returns without opening the
            // invite screen.
            if(!UserManager.getInstance().isUserLogin())
            {
                // 登录操作
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY);
                LoginActivity.launchActivity(this);
                return;
            }

            InviteCodeActivity.launchActivity(this);
        }
        else if(R.id.llayout_encourage == id)
        {
            // 跳转应用市场
            StartUtil.gotoMarket(this);
        }
        else if(R.id.llayout_clear == id)
        {
            // The toast reads the size text before updateCacheSize replaces it. If the row showed
            // "12.5MB", the toast reports that figure, and the recomputed size appears only once
            // the background measurement finishes.
            DataCleanManager.cleanCache(this);
            ToastUtil.showShort(String.format(getString(R.string.clear_cache_tips_format), mCacheSizeTxtView.getText()));
            updateCacheSize();
        }
        else if(R.id.llayout_recommend == id)
        {
            // Flips the selection first, then saves the new state, so the stored boolean always
            // matches what the icon shows.
            mRecommendImgView.setSelected(!mRecommendImgView.isSelected());
            PreferenceUtil.putBooleanByUser("PREF_PERSONALIZED_RECOMMEND_OPEN", mRecommendImgView.isSelected());
        }
        else if(R.id.llayout_aboutus == id)
        {
            AboutActivity.launchActivity(this);
        }
        else if(R.id.txt_open_vip == id)
        {
            StartUtil.gotoVip(this);
        }
        else if(R.id.llayout_logoff == id)
        {
            // Shows the logoff dialog on this activity's fragment manager. The row is only
            // reachable when logged in in a non-overseas build.
            LogoffDialog.showDialog(getSupportFragmentManager());
        }
        else if(R.id.llayout_language == id)
        {
            // The order of these twelve items fixes the positions 0 to 11 used by the listener
            // below. Adding, removing or reordering an item means changing the matching position
            // branch too.
            new OptionWindow.Builder(this)
                    .addItems(getString(R.string.follow_system))
                    .addItems(getString(R.string.familiar))
                    .addItems(getString(R.string.complex))
                    .addItems(getString(R.string.english))
                    .addItems(getString(R.string.setting_ja))
                    .addItems(getString(R.string.setting_pt))
                    .addItems(getString(R.string.setting_es))
                    .addItems(getString(R.string.setting_fr))
                    .addItems(getString(R.string.setting_it))
                    .addItems(getString(R.string.setting_de))
                    .addItems(getString(R.string.setting_ko))
                    .addItems(getString(R.string.setting_ru))
                    .setOptionSelectListener(new OptionWindow.OptionSelectListener()
                    {
                        @Override public void onItemClick(OptionWindow optionWindow, String item, int position, Object tag)
                        {
                            // The window is closed before the choice is applied, so it is already
                            // gone if a restart follows.
                            optionWindow.dismiss();

                            // Position 0 clears the stored code. The restart happens only if a
                            // code was stored before, so picking this option again while nothing
                            // is stored just resets the label.
                            if (0 == position) {
                                mLanguageTxtView.setText(getString(R.string.follow_system));
                                if (!TextUtils.isEmpty(LanguageUtils.getAppLanguage())) {
                                    LanguageUtils.saveAppLanguage("");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (1 == position) {
                                mLanguageTxtView.setText(getString(R.string.familiar));
                                // Every branch from here on works the same way. It sets the label
                                // at once, then saves the code and restarts only if the stored
                                // code is different. For example, picking English while "en" is
                                // stored changes only the label.
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "zh-CN")) {
                                    LanguageUtils.saveAppLanguage("zh-CN");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (2 == position) {
                                mLanguageTxtView.setText(getString(R.string.complex));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "zh-TW")) {
                                    LanguageUtils.saveAppLanguage("zh-TW");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (3 == position) {
                                mLanguageTxtView.setText(getString(R.string.english));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "en")) {
                                    LanguageUtils.saveAppLanguage("en");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (4 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_ja));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "ja")) {
                                    LanguageUtils.saveAppLanguage("ja");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (5 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_pt));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "pt")) {
                                    LanguageUtils.saveAppLanguage("pt");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (6 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_es));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "es")) {
                                    LanguageUtils.saveAppLanguage("es");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            }  else if (7 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_fr));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "fr")) {
                                    LanguageUtils.saveAppLanguage("fr");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (8 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_it));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "it")) {
                                    LanguageUtils.saveAppLanguage("it");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (9 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_de));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "de")) {
                                    LanguageUtils.saveAppLanguage("de");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (10 == position) {
                                mLanguageTxtView.setText(getString(R.string.setting_ko));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "ko")) {
                                    LanguageUtils.saveAppLanguage("ko");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            } else if (11 == position) {
                                // Position 11 is the last item. A position outside 0 to 11 matches
                                // no branch and leaves both the label and the stored code
                                // unchanged.
                                mLanguageTxtView.setText(getString(R.string.setting_ru));
                                if (!TextUtils.equals(LanguageUtils.getAppLanguage(), "ru")) {
                                    LanguageUtils.saveAppLanguage("ru");
                                    BaseApplication.getDefaultApplication().resetAndRestartMainActivity();
                                }
                            }
                        }

                        // Closing the window without choosing anything leaves the current setting
                        // untouched.
                        @Override public void onDismissWindow() {
                        }

                        // A cancel tap does nothing beyond what the window itself handles.
                        @Override public void onCancleItemClick() {
                        }
                    })
                    .build().show(getWindow().getDecorView());
        }
    }

    /**
     * The base handler runs first. After that, only the three user events below refresh this
     * screen, and any other event type is left to the base class.
     */
    @Override
    public void onEventReceive(int eventType, Intent intent)
    {
        super.onEventReceive(eventType, intent);
        // 登录状态或用户信息变化时刷新
        if(eventType == ReceiverAction.ACTION_USER_LOGIN ||
                eventType == ReceiverAction.ACTION_USER_LOGOUT ||
                eventType == ReceiverAction.ACTION_USER_INFO_CHANGED)
        {
            updateAccountInfo();
            // Rechecks VIP status together with the account rows, since a login or a change in
            // user info can change whether the open-VIP entry should be shown.
            mOpenVipTxtView.setVisibility(UserManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        }
    }


}
