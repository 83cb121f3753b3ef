/*
 * Collects a keyword, an optional target length and a writing style for one AI writing
 * configuration, then hands a filled-in prompt to AIWritingGenerateActivity. onCreate loads the
 * configuration by the id passed in the launch intent and builds the horizontal style list only
 * when the configuration has styles. The generate button stays disabled until the keyword field
 * has text. onResume refreshes the remaining free-use count for non-VIP users. onGenerateClick
 * sends users with neither VIP nor quota to the VIP page instead of generating.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIWritingStyleListAdapter;
import com.elrebex.base.manager.AIWritingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIWritingConfig;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

import java.util.List;

/**
 * Listens to its own views, to the keyword field's text changes and to style taps from the list
 * adapter, so all user input reaches this one object.
 */
public class AIWritingSettingActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher, AIWritingStyleListAdapter.OnAIWritingStyleClickListener
{
    private ConstraintLayout mTopBarLayout;
    private EditText mKeywordEt;
    private EditText mTextNumEt;
    private LinearLayout mStyleTitleLayout;
    private RecyclerView mStyleListRecyView;
    private AIWritingStyleListAdapter mStyleListAdpater;
    /**
     * Style that goes into the prompt; preset to the first style in onCreate and replaced on each
     * adapter tap. It stays null when the configuration has no styles.
     */
    private String mSelectedStyleName;
    private LinearLayout mGenerateLayout;
    private TextView mRemainingNumTxtView;//剩余免费次数

    /**
     * Null when no configuration matches the launch id; then the screen keeps its defaults and
     * generation sends id -1 with an empty prompt.
     */
    private AIWritingConfig mConfigInfo;

    /**
     * Starts this screen; the id travels as an intent extra that onCreate reads back, with -1 as
     * its default.
     */
    public static void launchActivity(Context context, int configId)
    {
        Intent intent = new Intent(context, AIWritingSettingActivity.class);
        intent.putExtra("EXTRA_AI_WRITING_CONFIG_ID", configId);
        context.startActivity(intent);
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_writing_setting);

        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mKeywordEt = findViewById(R.id.et_keyword);
        mTextNumEt = findViewById(R.id.et_text_num);
        mStyleTitleLayout = findViewById(R.id.llayout_style_title);
        mStyleListRecyView = findViewById(R.id.recyv_style_list);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mRemainingNumTxtView = findViewById(R.id.txt_remaining_num);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_vip).setOnClickListener(this);
        findViewById(R.id.imgv_clear_keyword).setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mKeywordEt.addTextChangedListener(this);

        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));

        int configId = -1;
        if(getIntent() != null)
        {
            configId = getIntent().getIntExtra("EXTRA_AI_WRITING_CONFIG_ID", -1);
        }

        // The lookup result may be null, so every later use of mConfigInfo checks for that first.
        mConfigInfo = AIWritingManager.getInstance().getConfigById(this, configId);
        if (mConfigInfo != null)
        {
            if(!TextUtils.isEmpty(mConfigInfo.keywordHint))
            {
                mKeywordEt.setHint(mConfigInfo.keywordHint);
            }

            List<String> styleList = mConfigInfo.styleList;
            if(styleList == null || styleList.isEmpty())
            {
                mStyleTitleLayout.setVisibility(View.GONE);
                mStyleListRecyView.setVisibility(View.GONE);
            }
            else
            {
                mStyleTitleLayout.setVisibility(View.VISIBLE);
                mStyleListRecyView.setVisibility(View.VISIBLE);

                mStyleListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                mStyleListAdpater = new AIWritingStyleListAdapter();
                mStyleListAdpater.setStyleList(mConfigInfo.styleList);
                mStyleListAdpater.setOnAIWritingStyleClickListener(this);
                mStyleListRecyView.setAdapter(mStyleListAdpater);
                // Adds 5dp on both sides of every item, so neighbouring styles sit 10dp apart.
                mStyleListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.set(ScreenUtil.dp2px(5), 0, ScreenUtil.dp2px(5), 0);
                    }
                });

                // Preselects the first style so that a prompt built without any tap still includes
                // a style.
                mSelectedStyleName = mConfigInfo.styleList.get(0);
            }
        }

        // Starts disabled because the keyword field is empty at creation; onTextChanged enables it
        // once text is typed.
        mGenerateLayout.setEnabled(false);
    }

    @Override
    public void onEventReceive(int eventCode, Intent data) {
        super.onEventReceive(eventCode, data);
        // Only event code 20 is acted on: it shows the VIP invite dialog, except in the overseas
        // build, where nothing happens.
        if(eventCode == ReceiverAction.ACTION_SHOW_VIP_INVITE_WINDOW)
        {
            if(BaseApplication.getDefaultApplication().isOverseasVersion())
            {
                return;
            }

            VipInviteDialog.showDialog(getSupportFragmentManager());
        }
    }

    /**
     * Runs again on every return to this screen, so a quota or VIP change made elsewhere, such as
     * on the VIP page, shows up right away.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(UserManager.getInstance().isVip())
        {
            mRemainingNumTxtView.setVisibility(View.GONE);
        }
        else
        {
            mRemainingNumTxtView.setVisibility(View.VISIBLE);

            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // Missing user info counts as zero remaining uses.
            int creationQuota = userInfo != null ? userInfo.creationQuota : 0;
            mRemainingNumTxtView.setText(String.format(getString(R.string.remaining_num_format), creationQuota));
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(R.id.imgv_back == id)
        {
            finish();
        }
        else if(R.id.imgv_vip == id)
        {
            StartUtil.gotoVip(this);
        }
        else if(R.id.imgv_clear_keyword == id)
        {
            clearKeyword();
        }
        else if(R.id.llayout_generate == id)
        {
            onGenerateClick();
        }
    }

    @Override
    public void onAIWritingStyleItemClick(String styleName)
    {
        mSelectedStyleName = styleName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Keeps the generate button in step with the keyword: empty text disables it, including
        // the empty text left by clearKeyword.
        mGenerateLayout.setEnabled(!TextUtils.isEmpty(s.toString()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 清空关键词
     */
    private void clearKeyword()
    {
        // Setting empty text fires onTextChanged, which also disables the generate button.
        mKeywordEt.setText("");
    }

    /**
     * 生成文案
     */
    private void onGenerateClick()
    {
        //剩余免费次数
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Null user info gives a quota of 0, so a non-VIP user without user info is always sent to
        // the VIP page.
        int creationQuota = userInfo != null ? userInfo.creationQuota : 0;

        // 如果没有权限，且免费次数为0，则需要跳转开通会员界面
        if(!UserManager.getInstance().isVip() && creationQuota <= 0)
        {
            StartUtil.gotoVip(this);
            return;
        }

        int id = -1;
        if(mConfigInfo != null)
        {
            id = mConfigInfo.configId;
        }

        final int finalId = id;
        final String keyword = mKeywordEt.getText().toString();
        String prompt = "";
        if(mConfigInfo != null && !TextUtils.isEmpty(mConfigInfo.promptFormat))
        {
            String textNumber = mTextNumEt.getText().toString();
            // The length defaults to 2000 and is capped there. Empty input or "abc" gives 2000,
            // "3500" is cut to 2000, and "800" stays 800.
            int textNum = 2000;
            if(!TextUtils.isEmpty(textNumber))
            {
                try
                {
                    textNum = Integer.parseInt(textNumber);
                }
                catch (NumberFormatException e)
                {
                    // 超出整数范围等无法解析时按上限处理
                    textNum = 2000;
                }
                if(textNum > 2000)
                {
                    textNum = 2000;
                }
            }

            // The format takes three arguments when a style is selected and two otherwise. For
            // example, keyword "spring", style "formal" and length 800 fill the format in the
            // order keyword, style, length.
            if(!TextUtils.isEmpty(mSelectedStyleName))
            {
                prompt = String.format(mConfigInfo.promptFormat, keyword, mSelectedStyleName, textNum);
            }
            else
            {
                prompt = String.format(mConfigInfo.promptFormat, keyword, textNum);
            }
        }

        // The keyword is passed separately from the prompt, so the next screen gets it even when
        // the prompt is empty.
        AIWritingGenerateActivity.launchActivityForGenerate(this, finalId, keyword, prompt);

    }
}
