/*
 * Base activity for the app's screens. It routes every layout through setContentView(View) so that
 * contentView is always kept, and it applies the orientation and status-bar hooks that subclasses
 * override during onCreate. It also offers helpers that hide, add, show or replace fragments. It
 * registers with BroadcastReceiverManager in onCreate and unregisters in onDestroy; in between,
 * onEventReceive acts on the pending login result flag held by LoginManager and then clears it.
 * When isCheckInviteCode is set, onStart posts checkInviteCode, which reads the clipboard and
 * shows one shared popup for each new code. Permission results, activity results and back presses
 * also get shared handling here, and back presses go to fragments first.
 */
package com.elrebex.base.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.fragment.BaseFragment;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.ui.popupWindow.ReceiveVipPopupWindow;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.InviteCodeUtils;
import com.elrebex.base.util.LanguageUtils;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.List;

public abstract class BaseFragmentActivity extends AppCompatActivity implements BroadcastReceiverManager.OnEventReceiveListener
{
    /**
     * Static, so only one window is tracked across all instances. showReceiveVipPopupWindow
     * dismisses the previous window before it creates a new one.
     */
    private static ReceiveVipPopupWindow receiveVipPopupWindow;
    /**
     * The invite popup this instance created, so onDestroy only releases its own window.
     */
    private ReceiveVipPopupWindow ownReceiveVipPopupWindow;
    /**
     * Set only in setContentView(View), which both overloads end in. It anchors the invite popup
     * and is what onStart posts to, so it must be set before onStart whenever isCheckInviteCode is
     * true.
     */
    protected View contentView;
    /**
     * The last decoded invite code, static and shared by all instances for the life of the
     * process. Because of it, one clipboard code triggers the popup only once, even when a
     * different activity performs the later check.
     */
    protected static String copyInviteCode;
    /**
     * Subclasses set this before onStart to make onStart post checkInviteCode.
     */
    protected boolean isCheckInviteCode = false;

    /**
     * True only between onResume and onPause.
     */
    protected boolean mIsActivityVisible = false;

    /**
     * 添加并且显示Fragment
     *
     * @param add_frame_layout_id
     * @param newFragment         要显示的Fragment
     */
    public void addAndShowFragment(int add_frame_layout_id, BaseFragment newFragment)
    {
        // 对FragmentManager的操作，对FragmentManagerImpl的操作，对栈的操作，必须放在主线程中执行。
        // 隐藏所有Fragment
        hideAllFragments();

        // A null fragment still leaves every fragment hidden. The new fragment is added under
        // getFragmentTag(), and commitAllowingStateLoss lets the commit run after state is saved
        // instead of throwing, at the cost of the change being lost if the activity is recreated.
        if (newFragment != null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(add_frame_layout_id, newFragment, newFragment.getFragmentTag());
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Swaps whatever sits in the container for newFragment, with no tag, and leaves other
     * containers alone. A null fragment does nothing.
     */
    public void replaceFragment(int replace_frame_layout_id, BaseFragment newFragment)
    {
        if (newFragment != null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.replace(replace_frame_layout_id, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Expects newFragment to be added already, for example by addAndShowFragment. It only un-hides
     * that fragment after queuing hides for the others.
     */
    public void showFragment(BaseFragment newFragment)
    {
        hideAllFragments();

        if (newFragment != null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 隐藏所有Fragment
     */
    public void hideAllFragments()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments())
        {
            // 必须resume之后的fragment 才可以被hide 否则会不成功
            if (fragment.isResumed() && !fragment.isHidden() && fragment.getUserVisibleHint())
            {
                transaction.hide(fragment);
            }
        }
        // Plain commit throws if it is called after onSaveInstanceState, so this method must run
        // while state is not yet saved. Commits run in order, so these hides happen before a
        // transaction that a caller commits afterwards.
        transaction.commit();
    }

    protected void checkInviteCode()
    {
        // Skips the check when the preference holds any non-zero value.
        if (PreferenceUtil.getInt("PREF_KEY_IS_RECEIVE_VIP", 0) != 0)
            return;

        // Only the activity on top reacts, so background activities that are also checking never
        // show the popup.
        if (BaseApplication.getDefaultApplication().getTopActivity() != this)
            return;

        ClipboardManager cmb = (ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);

        if (cmb.hasPrimaryClip())
        {
            ClipData clipData = cmb.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() <= 0)
                return;

            // Only the first clip item is read, and only text that InviteCodeUtils accepts as an
            // invite code.
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null)
                return;

            CharSequence text = item.getText();
            if (text != null && InviteCodeUtils.isInviteCode(text.toString()))
            {
                String inviteCode = InviteCodeUtils.decodeInviteCode(text.toString());

                // The popup shows only when the decoded code differs from the last one seen. For
                // example, copying code A shows it; returning with A still on the clipboard does
                // not; copying B shows it again.
                if (TextUtils.isEmpty(copyInviteCode) || !copyInviteCode.equals(inviteCode))
                    showReceiveVipPopupWindow(inviteCode);

                // Recorded even when no popup is shown.
                copyInviteCode = inviteCode;
            }
        }
    }

    protected void showReceiveVipPopupWindow(String inviteCode)
    {
        // The tracked window may belong to another activity, so it is dismissed first to keep two
        // popups from stacking.
        if (receiveVipPopupWindow != null && receiveVipPopupWindow.isShowing())
            receiveVipPopupWindow.dismiss();

        // Checked again here because this method is protected and subclasses can call it directly.
        // When this activity is not on top, the old window is dismissed and no new one is created.
        if (BaseApplication.getDefaultApplication().getTopActivity() == BaseFragmentActivity.this)
        {
            receiveVipPopupWindow = new ReceiveVipPopupWindow(BaseFragmentActivity.this, inviteCode);
            ownReceiveVipPopupWindow = receiveVipPopupWindow;
            receiveVipPopupWindow.showCenter(contentView);

        }
    }

    /**
     * 是否设置状态栏
     */
    protected boolean isHandleStateBar()
    {
        // Off by default. A subclass that returns true gets the translucent status bar that
        // handleStateBar sets up in onCreate.
        return false;
    }

    /**
     * 设置状态栏的颜色
     */
    @ColorInt
    protected int getStateBarColor()
    {
        // Read once in onCreate and used only when isHandleStateBar returns true.
        return getResources().getColor(R.color.state_bar_black_color);
    }

    protected int getScreenOrientation()
    {
        // Applied in onCreate before super.onCreate runs.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        LayoutInflater inflate = LayoutInflater.from(this);
        // Sent through setContentView(View) so that contentView is captured. Because the parent is
        // null, the layout_ attributes on the XML root are not applied.
        View contentView = inflate.inflate(layoutResID, null, false);
        setContentView(contentView);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        contentView = view;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //需要给基类设置一下语言
        String lan = LanguageUtils.getAppLanguage();
        // Wraps the base context with the saved app language before the activity uses it, so
        // resources resolved through this context follow that language.
        super.attachBaseContext(LanguageUtils.attachBaseContext(newBase, lan));
    }

    /**
     * Callers must call this themselves. It sets left, top and right padding to zero and bottom
     * padding to the navigation-bar inset, and it returns the insets unconsumed so that child
     * views still receive them.
     */
    protected void avoidEdgeToEdgeNavigationBar(View contentView)
    {
        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
            {
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(0, 0, 0, navInsets.bottom);
                return insets;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        setRequestedOrientation(getScreenOrientation());
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, once the window is set up, so the status-bar helpers can act
        // on it.
        handleStateBar();
        // Paired with the unregister call in onDestroy; onEventReceive can be called in between.
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
        //初始化GooglePay
        BaseApplication.getDefaultApplication().initGooglePaySDK(this);
    }

    /**
     * 处理状态栏的样式
     */
    private void handleStateBar()
    {
        boolean handle = isHandleStateBar();
        int color = getStateBarColor();
        if (handle)
        {
            QMUIStatusBarHelper.translucent(this, color);
            // Dark status-bar icons are set only when the color exactly matches what ConvertUtil
            // gives for #ffffff. Any other shade keeps the default icons.
            if (color == ConvertUtil.convertColorToInt("#ffffff"))
            {
                QMUIStatusBarHelper.setStatusBarLightMode(this);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (ownReceiveVipPopupWindow != null)
        {
            if (ownReceiveVipPopupWindow.isShowing())
                ownReceiveVipPopupWindow.dismiss();
            if (receiveVipPopupWindow == ownReceiveVipPopupWindow)
                receiveVipPopupWindow = null;
            ownReceiveVipPopupWindow = null;
        }
        super.onDestroy();
        BroadcastReceiverManager.getInstance().unregisterEventReceive(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is also passed to the application's share
        // handler.
        BaseApplication.getDefaultApplication().onShareActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mIsActivityVisible = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mIsActivityVisible = false;
    }

    @Override
    public void onEventReceive(int what, Intent intent)
    {
        // Event 0 uses a pending invite-code or VIP flag to open the matching screen. Events 2 and
        // 5 only clear such a flag. Other values, and other flags, are left alone.
        switch (what)
        {
            case ReceiverAction.ACTION_USER_LOGIN:
            {
                int resultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY == resultFlag
                        || LoginManager.RESULT_FLAG_VIP_ACTIVITY == resultFlag)
                {
                    if (LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY == resultFlag)
                        InviteCodeActivity.launchActivity(this);
                    else if (LoginManager.RESULT_FLAG_VIP_ACTIVITY == resultFlag)
                    {
                        // A user who is already VIP skips the VIP screen, but the flag is still
                        // cleared below.
                        if (!UserManager.getInstance().isVip())
                        {
                            String pageTag = LoginManager.getInstance().getLoginResultFlagParamString();
                            // An empty or missing parameter string falls back to the launch
                            // without a page tag.
                            if (!TextUtils.isEmpty(pageTag))
                                VipActivity.launchActivity(this, pageTag);
                            else
                                VipActivity.launchActivity(this);
                        }
                    }

                    // Clearing the flag stops a later event from opening the screen again. If
                    // several activities receive the event, the first to run clears the flag and
                    // the rest do nothing.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
            }
            break;
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            {
                int resultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY == resultFlag
                        || LoginManager.RESULT_FLAG_VIP_ACTIVITY == resultFlag)
                {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // Any denial takes this branch, whatever the request code.
        if (!hasPermissionGranted)
        {
            // 存储权限无法使用，进行弹框提示用户手动打开权限
            boolean isNeedShowPermissionDialog = PreferenceUtil.getBoolean("PREF_NEED_SHOW_STORAGE_PERMISSION_DIALOG", true);
            if (isNeedShowPermissionDialog)
            {
                // Set to false before the dialog shows, so the dialog appears at most once; later
                // denials get the toast.
                PreferenceUtil.putBoolean("PREF_NEED_SHOW_STORAGE_PERMISSION_DIALOG", false);
                SimplePromptDialog dialog = new SimplePromptDialog(this);
                dialog.setText(R.string.no_storage_permission_prompt, R.string.cancel, R.string.open);
                dialog.setOnButtonClickListener(new SimplePromptDialog.OnButtonClickListener()
                {
                    @Override
                    public void onLeftButtonClick()
                    {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClick()
                    {
                        dialog.dismiss();
                        // 跳转到“应用信息”界面
                        StartUtil.gotoAppDetailsSettings(BaseFragmentActivity.this);
                    }
                });
                dialog.show();
            }
            else
            {
                ToastUtil.showShort(R.string.no_storage_permission_prompt2);
            }
        }
        else
        {
            // Only these two request codes resume work that was waiting on the permission; other
            // codes need no follow-up here.
            if (Const.PERMISSION_ASK_CODE_FOR_EDIT == requestCode)
            {
                if (hasPermissionGranted)
                {
                    EditContent previousContent = EditManager.getInstance().getActiveEditContent();
                    // Editing resumes only when the active content's state is STATE_EDITING.
                    if (previousContent != null && EditContent.STATE_EDITING == previousContent.state)
                    {
                        EditManager.getInstance().continueToEdit(this);
                    }
                }
            }
            else if (Const.PERMISSION_ASK_CODE_FOR_DESIGN_CONTENT_SAVE_ALBUM == requestCode)
            {
                if (hasPermissionGranted)
                {
                    DesignContent designContent = EditManager.getInstance().getDesignContentForSaveAlbum();
                    if (designContent != null)
                    {
                        EditUtils.saveDesignContentToAlbum(this, designContent, true);
                    }
                    // Cleared whether or not content was waiting, so a later grant cannot save the
                    // same design again.
                    EditManager.getInstance().setDesignContentForSaveAlbum(null);
                }
            }
        }
        // Runs on every outcome, granted or denied.
        PermissionUtil.dismissIllustrateDialog();
    }

    @Override
    public void onBackPressed()
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Fragments are asked in FragmentManager's list order, hidden ones included. The first to
        // return true consumes the back press.
        for (Fragment fragment : fragments)
        {
            if (fragment instanceof BaseFragment)
            {
                if (((BaseFragment) fragment).onBackPressed())
                    return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (isCheckInviteCode)
            contentView.post(this::checkInviteCode);
    }
}
