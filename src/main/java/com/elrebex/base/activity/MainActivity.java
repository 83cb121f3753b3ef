/*
 * Hosts the app's four main tabs (home, AI tools, design templates, works) in a ViewPager, with a
 * bottom tab bar whose selected state follows the visible page. onCreate builds the fragments
 * once, opens the page asked for by the launch extra, and then defers an app-update check and a
 * check for an unsaved edit until the pager has been posted to. It also starts several manager
 * refreshes and may show a one-time VIP guide dialog. Broadcast events arrive through
 * onEventReceive and are routed to the cached fragment instances by their fixed index in
 * mFragmentList.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseAppUpdateResponse;
import com.elrebex.base.fragment.DesignTemplateFragment;
import com.elrebex.base.fragment.HomeFragment;
import com.elrebex.base.fragment.ToolboxFragment;
import com.elrebex.base.fragment.WorksFragment;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AppUpdateInfo;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.ui.dialog.AppUpdateDialog;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.ui.dialog.VipDialog;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    /**
     * These indexes must match the order in which fragments are added to mFragmentList in
     * onCreate, because the casts in checkUnfinishedEdit and onEventReceive look fragments up by
     * these values.
     */
    public static final int PAGE_INDEX_HOME = 0;
    public static final int PAGE_INDEX_AITOOL = 1;
    public static final int PAGE_INDEX_DESIGN = 2;
    public static final int PAGE_INDEX_WORKS = 3;

    private ViewPager mContentVp;
    private TextView mHomeTxtView;
    private TextView mAIToolTxtView;
    private TextView mDesignTxtView;
    private TextView mWorksTxtView;
    private ImageView mCreateImgView;

    /**
     * Holds the only instances of the four page fragments. Other methods call doRefresh and the
     * VIP update methods on these exact objects, so the adapter must always return them rather
     * than new instances.
     */
    private List<Fragment> mFragmentList;

    /**
     * Kept equal to the pager's current page by onPageSelected. onClick compares a tapped tab
     * against it so that tapping the tab already shown does nothing.
     */
    private int mSelectPageIndex = 0;

    // 上一次返回按键点击时间
    private long mLastBackPressTime = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        avoidEdgeToEdgeNavigationBar(findViewById(R.id.root_view));

        // 需要检查邀请码
        isCheckInviteCode = true;

        mContentVp = findViewById(R.id.vp_main_content);

        mHomeTxtView = findViewById(R.id.txt_home);
        mAIToolTxtView = findViewById(R.id.txt_ai_tool);
        mDesignTxtView = findViewById(R.id.txt_design);
        mWorksTxtView = findViewById(R.id.txt_works);
        mCreateImgView = findViewById(R.id.imgv_create);

        mHomeTxtView.setOnClickListener(this);
        mAIToolTxtView.setOnClickListener(this);
        mDesignTxtView.setOnClickListener(this);
        mWorksTxtView.setOnClickListener(this);
        mCreateImgView.setOnClickListener(this);

        // Insertion order defines the page order. Home is 0, tools is 1, design is 2 and works is
        // 3, matching the PAGE_INDEX constants.
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new HomeFragment());
        mFragmentList.add(new ToolboxFragment());
        mFragmentList.add(new DesignTemplateFragment());
        mFragmentList.add(new WorksFragment());

        // Must run after mFragmentList is filled, because the adapter's getCount and getItem read
        // the list directly.
        initViewPager();

        mSelectPageIndex = PAGE_INDEX_HOME;
        if (getIntent() != null)
        {
            // Set by launchActivity and falls back to the home page. onNewIntent only calls super,
            // so this extra is read only when the activity is created.
            mSelectPageIndex = getIntent().getIntExtra("EXTRA_PAGE_INDEX", PAGE_INDEX_HOME);
        }
        mContentVp.setCurrentItem(mSelectPageIndex);

        // Tab selection is set here directly instead of waiting for onPageSelected. Selecting the
        // pager's current item, such as the default page 0, reports no page change, so the tab bar
        // would otherwise show no selected tab.
        mHomeTxtView.setSelected(mSelectPageIndex == PAGE_INDEX_HOME);
        mAIToolTxtView.setSelected(PAGE_INDEX_AITOOL == mSelectPageIndex);
        mDesignTxtView.setSelected(PAGE_INDEX_DESIGN == mSelectPageIndex);
        mWorksTxtView.setSelected(PAGE_INDEX_WORKS == mSelectPageIndex);

        // Posting defers both checks until the pager's message queue runs them after onCreate.
        // Their dialogs therefore appear after the main screen has been set up, with the update
        // dialog requested first.
        mContentVp.post(()->
        {
            checkAppUpdate();
            checkUnfinishedEdit();
        });

        // 延后初始化
        BaseApplication.getDefaultApplication().laterInitialize();

        EditManager.getInstance().refreshEditContentListInDB(null);

        // 更新用户信息
        UserManager.getInstance().updateUserInfo();

        // 缓存抠图模板列表
        MattingManager.getInstance().cacheMattingTemplateDatas();

        // The preference defaults to true, so it is true only on the first run. The dialog appears
        // on that run only if remote config also enables the VIP guide.
        boolean neeedShowVipDialog = PreferenceUtil.getBoolean("PREF_NEED_SPLASH_GUIDE", true);
        if (neeedShowVipDialog && AppConfigManager.getInstance().enableGuideVip())
        {
            // 显示会员引导弹窗
            new VipDialog().showAllowingStateLoss(getSupportFragmentManager(), "");
        }
        // Cleared whether or not the dialog was shown, so a first run with the guide disabled in
        // config suppresses the guide for good.
        PreferenceUtil.putBoolean("PREF_NEED_SPLASH_GUIDE", false);
    }

    // 检查是否有非正常保存的作品
    private void checkUnfinishedEdit()
    {
        // Queries the edit-content records and acts on at most one of them. If a record exists, a
        // prompt lets the user either resume editing it or file it away as a finished work.
        EditManager.getInstance().getEditContentListFromDB(0, 1, new Callback.OnComplete1<List<EditContent>>()
        {
            @Override
            public void onComplete(List<EditContent> editContentList)
            {
                if (editContentList != null && editContentList.size() > 0)
                {
                    // Only the first returned entry is offered. Any further unfinished entries are
                    // not prompted for in this call.
                    EditContent editContent = editContentList.get(0);

                    SimplePromptDialog dialog = new SimplePromptDialog(MainActivity.this);
                    dialog.setText(R.string.need_edit_save_failed_content, R.string.cancel, R.string.continue_edit);
                    dialog.setOnButtonClickListener(new SimplePromptDialog.OnButtonClickListener()
                    {
                        @Override
                        public void onLeftButtonClick()
                        {
                            dialog.dismiss();
                            // 如果用户选择不编辑，则移动资源到作品路径下
                            EditManager.getInstance().moveEditResourceToWorksPath(editContent, false, new Callback.OnComplete1<Boolean>()
                            {
                                @Override
                                public void onComplete(Boolean succeed)
                                {
                                    if (succeed)
                                    {
                                        // The state is set to completed and saved only after the resources
                                        // have been moved. If the move fails, the record keeps its
                                        // old state and the prompt can reappear the next time this
                                        // check runs.
                                        editContent.state = EditContent.STATE_COMPLETED;
                                        editContent.saveToDB();

                                        // 刷新作品列表
                                        if (mFragmentList != null && 4 == mFragmentList.size())
                                        {
                                            WorksFragment fragment = (WorksFragment) mFragmentList.get(PAGE_INDEX_WORKS);
                                            fragment.doRefresh();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRightButtonClick()
                        {
                            dialog.dismiss();
                            // Reopens the editor on the same EditContent, so its resources stay in
                            // place rather than being moved.
                            EditManager.getInstance().startEditAcitvityDirect(MainActivity.this, 0, editContent, true);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void initViewPager()
    {
        // A limit of 4 keeps every page's fragment attached, so the cached instances the event
        // handlers refresh are the ones actually shown.
        mContentVp.setOffscreenPageLimit(4);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches
        // RESUMED. Off-screen pages stay attached but are capped at STARTED.
        mContentVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @Override
            public int getCount()
            {
                return mFragmentList == null ? 0 : mFragmentList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position)
            {
                // Returns the cached fragment for an index inside the list's bounds.
                if (mFragmentList != null && position < mFragmentList.size())
                {
                    return mFragmentList.get(position);
                }

                return null;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)
            {
                // After recreation the pager reuses the restored fragment, so keep the list in step with it.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (mFragmentList != null && position < mFragmentList.size())
                {
                    mFragmentList.set(position, fragment);
                }
                return fragment;
            }
        });

        mContentVp.addOnPageChangeListener(this);
    }

    private void checkAppUpdate()
    {
        String channelName = BaseApplication.getDefaultApplication().getChannelName();

        // Sends the package name, distribution channel and installed version code, together with a
        // fixed argument of 1. The server's reply decides whether a dialog is needed.
        Api.getInstance().getAppUpdateInfo(getPackageName(), channelName, PhoneUtil.getAppVersionCode(), 1)
                .subscribe(new ApiListener<BaseAppUpdateResponse<AppUpdateInfo>>()
                {

                    @Override
                    public void onCompleted()
                    {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        super.onError(throwable);
                    }

                    @Override
                    public void onResponse(BaseAppUpdateResponse<AppUpdateInfo> baseResponse)
                    {
                        // A missing response or missing data means there is nothing to show.
                        // Errors are only passed on to the base ApiListener handling.
                        if (baseResponse == null || baseResponse.getData() == null)
                        {
                            return;
                        }

                        AppUpdateInfo appUpdateInfo = baseResponse.getData();

                        // Any non-null update info opens the dialog. This code does not compare
                        // versions itself.
                        AppUpdateDialog appUpdateDialog = new AppUpdateDialog(MainActivity.this, appUpdateInfo, true);
                        appUpdateDialog.show();
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // Exiting needs two presses within 2000 ms. For example, a press at t=10000 shows the
        // toast and stores 10000. A press at 11500 (1500 ms later) exits. A press at 12500 (2500
        // ms later) instead shows the toast again and restarts the window.
        if (-1 == mLastBackPressTime || System.currentTimeMillis() - mLastBackPressTime > 2000)
        {
            mLastBackPressTime = System.currentTimeMillis();
            ToastUtil.showShort(R.string.press_again_exit);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Called for both swipes and setCurrentItem calls. This keeps mSelectPageIndex and the tab
        // highlight in step no matter how the page changed.
        mSelectPageIndex = position;
        mHomeTxtView.setSelected(position == PAGE_INDEX_HOME);
        mAIToolTxtView.setSelected(PAGE_INDEX_AITOOL == position);
        mDesignTxtView.setSelected(PAGE_INDEX_DESIGN == position);
        mWorksTxtView.setSelected(PAGE_INDEX_WORKS == position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onClick(View v)
    {
        // Tab taps only move the pager. The highlight and mSelectPageIndex are updated afterwards
        // in onPageSelected.
        int viewId = v.getId();
        if (R.id.txt_home == viewId)
        {
            if (mSelectPageIndex == PAGE_INDEX_HOME)
            {
                return;
            }

            if (mContentVp != null)
            {
                mContentVp.setCurrentItem(PAGE_INDEX_HOME);
            }
        }
        else if (R.id.txt_ai_tool == viewId)
        {
            if (PAGE_INDEX_AITOOL == mSelectPageIndex)
            {
                return;
            }

            if (mContentVp != null)
            {
                mContentVp.setCurrentItem(PAGE_INDEX_AITOOL);
            }
        }
        else if (R.id.txt_design == viewId)
        {
            if (PAGE_INDEX_DESIGN == mSelectPageIndex)
            {
                return;
            }

            if (mContentVp != null)
            {
                mContentVp.setCurrentItem(PAGE_INDEX_DESIGN);
            }
        }
        else if (R.id.txt_works == viewId)
        {
            if (PAGE_INDEX_WORKS == mSelectPageIndex)
            {
                return;
            }

            if (mContentVp != null)
            {
                mContentVp.setCurrentItem(PAGE_INDEX_WORKS);
            }
        }
        else if (R.id.imgv_create == viewId)
        {
            // The create button does not switch pages. It asks FunctionManager to run the tool selection
            // from this activity.
            FunctionManager.getInstance().executeFunction(this, FunctionManager.FUNCTION_TYPE_TOOL_SELECTION);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onEventReceive(int eventType, Intent intent)
    {
        // Events are dispatched by numeric type. Each branch touches fragments only after
        // confirming the list holds all four pages, so the index-based casts are valid.
        super.onEventReceive(eventType, intent);

        // 更新会员显示
        if (ReceiverAction.ACTION_USER_INFO_CHANGED == eventType)
        {
            // Event 3 updates the VIP display on the home and works pages.
            if (mFragmentList != null && 4 == mFragmentList.size())
            {
                HomeFragment firstFragment = (HomeFragment) mFragmentList.get(PAGE_INDEX_HOME);
                if (firstFragment != null)
                {
                    firstFragment.updateVipIcon();
                }

                WorksFragment worksFragment = (WorksFragment) mFragmentList.get(PAGE_INDEX_WORKS);
                if (worksFragment != null)
                {
                    worksFragment.updateVipPanel();
                }
            }
        }
        // 刷新首页和工具页
        else if (ReceiverAction.ACTION_APPCONFIG_INFO_CHANGED == eventType)
        {
            // Event 8 reloads the home and tool pages.
            if (mFragmentList != null && 4 == mFragmentList.size())
            {
                HomeFragment homeFragment = (HomeFragment) mFragmentList.get(PAGE_INDEX_HOME);
                if (homeFragment != null)
                {
                    homeFragment.doRefresh();
                }
                ToolboxFragment toolboxFragment = (ToolboxFragment) mFragmentList.get(PAGE_INDEX_AITOOL);
                if (toolboxFragment != null)
                {
                    toolboxFragment.doRefresh();
                }
            }
        }
        // 编辑完成
        else if (ReceiverAction.ACTION_SAVE_WORKS_FINISHED == eventType)
        {
            // The flag is read and then cleared right away, so only the first finished work ever
            // takes the isFirstFinish path.
            boolean isFirstFinish = PreferenceUtil.getBoolean("PREF_IS_FIRST_FINISH_WORKS", true);
            PreferenceUtil.putBoolean("PREF_IS_FIRST_FINISH_WORKS", false);

            WorksFragment worksFragment = null;
            if (mFragmentList != null && 4 == mFragmentList.size())
            {
                worksFragment = (WorksFragment) mFragmentList.get(PAGE_INDEX_WORKS);
            }

            // A missing or zero works id skips the works-page update entirely, but the pager still
            // switches to the works tab below.
            long worksId = intent.getLongExtra("EXTRA_WORKS_ID", 0);
            if (worksFragment != null && worksId > 0)
            {
                // After the first finished work, the new id is marked on the works page for save
                // and share. The first finished work instead opens FirstWorksFinishActivity below.
                if (!isFirstFinish)
                {
                    worksFragment.setNeedSaveAndShareWorksID(worksId);
                }

                worksFragment.doRefresh();
            }

            // This runs for every edit-finished event, whatever the works id.
            mContentVp.setCurrentItem(PAGE_INDEX_WORKS);

            if (isFirstFinish)
            {
                FirstWorksFinishActivity.launchActivity(this, worksId);
            }
        }
        // 刷新作品列表
        else if (ReceiverAction.ACTION_REFRESH_WORKS_LIST == eventType)
        {
            // Event 65 only reloads the works list and does not change the visible page.
            WorksFragment worksFragment = null;
            if (mFragmentList != null && 4 == mFragmentList.size())
            {
                worksFragment = (WorksFragment) mFragmentList.get(PAGE_INDEX_WORKS);
            }

            if (worksFragment != null)
            {
                worksFragment.doRefresh();
            }
        }
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The page index should be one of the PAGE_INDEX constants. It is read in onCreate only, as
     * described above.
     */
    public static void launchActivity(Context context, int pageIndex)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("EXTRA_PAGE_INDEX", pageIndex);
        // A push click handler gets a non-activity context, which needs FLAG_ACTIVITY_NEW_TASK
        if (!(context instanceof Activity))
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
