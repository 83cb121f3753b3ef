/*
 * Shows one AI-written text for a writing config and keyword, either by generating it from a
 * prompt or by previewing a stored result, as chosen by the intent's use mode. The two static
 * launchers fill the extras that onCreate reads. In generate mode, onResume checks login and quota
 * and then starts one writing request with this activity as listener. Each content callback
 * replaces mResultText and restarts a handler loop that reveals the text one character every 100
 * ms. The completion callback shows share and copy, saves a record and takes one from a non-VIP
 * user's quota.
 */
package com.elrebex.base.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.PlatformType;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIWritingManager;
import com.elrebex.base.manager.ShareManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIWritingConfig;
import com.elrebex.base.model.AIWritingRecord;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.UUID;

public class AIWritingGenerateActivity extends BaseFragmentActivity implements View.OnClickListener, AIWritingManager.OnAIWritingListener
{
    /**
     * Value of the EXTRA_USE_MODE extra that asks AIWritingManager for new text from the prompt.
     */
    public final static int MODE_GENERATE = 0;

    /**
     * Value of EXTRA_USE_MODE that only shows a stored result, with no request and no quota check.
     */
    public final static int MODE_PREVIEW = 1;

    private ConstraintLayout mTopBarLayout;

    private ImageView mIconImgView;

    private TextView mNameTxtView;

    private TextView mKeywordTxtView;

    private EditText mResultTextEt;

    private LinearLayout mShareAndCopyLayout;

    private int mMode = MODE_GENERATE;

    private AIWritingConfig mConfigInfo;

    private String mKeyword;

    private String mPrompt;

    private String mResultText;

    /**
     * Set after the first doAIWriting call, so that later onResume calls on this instance do not
     * start another request.
     */
    private boolean mHasDoRestore = false;

    private Handler mMainHandler;

    /**
     * Count of characters of mResultText now shown by the typing loop; new content does not reset
     * it, so the loop goes on from the characters already shown.
     */
    private int mTypingCharIndex;

    public static void launchActivityForGenerate(Context context, int configId, String keyword, String prompt)
    {
        // An empty prompt opens nothing, since generate mode would have nothing to send.
        if(TextUtils.isEmpty(prompt))
        {
            return;
        }

        Intent intent = new Intent(context, AIWritingGenerateActivity.class);
        intent.putExtra("EXTRA_USE_MODE", MODE_GENERATE);
        intent.putExtra("EXTRA_AI_WRITING_CONFIG_ID", configId);
        intent.putExtra("EXTRA_AI_WRITING_KEYWORD", keyword);
        intent.putExtra("EXTRA_AI_WRITING_PROMPT", prompt);
        context.startActivity(intent);
    }

    public static void launchActivityForPreview(Context context, int configId, String keyword, String resultContent)
    {
        // An empty result opens nothing, since preview mode would have nothing to show.
        if(TextUtils.isEmpty(resultContent))
        {
            return;
        }

        Intent intent = new Intent(context, AIWritingGenerateActivity.class);
        intent.putExtra("EXTRA_USE_MODE", MODE_PREVIEW);
        intent.putExtra("EXTRA_AI_WRITING_CONFIG_ID", configId);
        intent.putExtra("EXTRA_AI_WRITING_KEYWORD", keyword);
        intent.putExtra("EXTRA_AI_WRITING_RESULT_CONTENT", resultContent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_writing_generate);

        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mIconImgView = findViewById(R.id.imgv_icon);
        mNameTxtView = findViewById(R.id.txt_name);
        mKeywordTxtView = findViewById(R.id.txt_keyword);
        mResultTextEt = findViewById(R.id.et_result_text);
        mShareAndCopyLayout = findViewById(R.id.llayout_share_and_copy);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_share).setOnClickListener(this);
        findViewById(R.id.llayout_copy).setOnClickListener(this);

        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));

        // Defaults are set before the intent is read, so with no intent the mode stays generate;
        // getStringExtra returns null for an absent extra, so these strings can still end up null.
        mMode = MODE_GENERATE;
        mConfigInfo = null;
        mKeyword = "";
        mPrompt = "";
        mResultText = "";
        if(null != getIntent())
        {
            mMode = getIntent().getIntExtra("EXTRA_USE_MODE", MODE_GENERATE);
            // -1 when the extra is absent; when no config is returned, the icon and name views
            // keep their layout defaults.
            int configId = getIntent().getIntExtra("EXTRA_AI_WRITING_CONFIG_ID", -1);
            mConfigInfo = AIWritingManager.getInstance().getConfigById(this, configId);
            mKeyword = getIntent().getStringExtra("EXTRA_AI_WRITING_KEYWORD");
            mPrompt = getIntent().getStringExtra("EXTRA_AI_WRITING_PROMPT");
            mResultText = getIntent().getStringExtra("EXTRA_AI_WRITING_RESULT_CONTENT");
        }

        if(null != mConfigInfo)
        {
            Bitmap bitmap = mConfigInfo.icon;
            if(null != bitmap)
            {
                mIconImgView.setImageBitmap(bitmap);
            }
            if(!TextUtils.isEmpty(mConfigInfo.name))
            {
                mNameTxtView.setText(mConfigInfo.name);
            }
        }
        mKeywordTxtView.setText(mKeyword);

        // Not focusable, but clickable and without a cursor, so the EditText serves as a
        // scrollable display that cannot be edited.
        mResultTextEt.setFocusable(false);
        mResultTextEt.setClickable(true);
        mResultTextEt.setCursorVisible(false);

        // Created on the main thread, so this handler runs the typing steps on the UI thread,
        // where views may be changed.
        mMainHandler = new Handler();
        mTypingCharIndex = 0;

        // While logged out, onResume does nothing, and onEventReceive closes this screen if login
        // fails or is cancelled.
        if(!UserManager.getInstance().isUserLogin())
        {
            LoginActivity.launchActivity(this);
        }
    }

    @Override
    public void onEventReceive(int eventCode, Intent data)
    {
        super.onEventReceive(eventCode, data);

        if(ReceiverAction.ACTION_USER_LOGIN_FAILED == eventCode || ReceiverAction.ACTION_USER_LOGIN_CANCEL == eventCode)
        {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!UserManager.getInstance().isUserLogin())
        {
            return;
        }

        if(MODE_GENERATE == mMode)
        {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // A missing user info counts as zero quota, so such a non-VIP user is sent to the VIP
            // page.
            int creationQuota = 0;
            if(null != userInfo)
            {
                creationQuota = userInfo.creationQuota;
            }
            // This check runs on every resume in generate mode; a non-VIP user with no quota gets
            // a toast, goes to the VIP page, and this activity closes.
            if(!UserManager.getInstance().isVip() && creationQuota <= 0)
            {
                ToastUtil.showShort(R.string.no_quota);
                StartUtil.gotoVip(this);
                finish();
                return;
            }

            if(TextUtils.isEmpty(mPrompt))
            {
                return;
            }

            if(!mHasDoRestore)
            {
                // Share and copy stay hidden until onAIWritingCompleted, and a placeholder shows
                // until the first content arrives.
                mShareAndCopyLayout.setVisibility(View.INVISIBLE);
                mResultTextEt.setText(R.string.ai_writing_readying);
                AIWritingManager.getInstance().doAIWriting(mPrompt, this);
                mHasDoRestore = true;
            }
        }
        else if(MODE_PREVIEW == mMode)
        {
            if(TextUtils.isEmpty(mResultText))
            {
                return;
            }

            // Preview text is set in one go, with no typing loop.
            mShareAndCopyLayout.setVisibility(View.VISIBLE);
            mResultTextEt.setText(mResultText);
        }
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if(R.id.imgv_back == viewId)
        {
            finish();
        }
        else if(R.id.llayout_share == viewId)
        {
            ShareManager.getInstance().shareText(this, PlatformType.PLATFORM_TYPE_MORE, mResultText);
        }
        else if(R.id.llayout_copy == viewId)
        {
            if(!TextUtils.isEmpty(mResultText))
            {
                // The clip holds the full current result under a fixed label.
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label" , mResultText));
                ToastUtil.showShort(R.string.copy_success);
            }
        }
    }

    @Override
    public void onGetAIWritingContent(String content)
    {
        if(TextUtils.isEmpty(content))
        {
            return;
        }

        // Each callback hands over the whole text, which replaces the old one rather than being
        // appended to it.
        mResultText = content;
        // Pending steps are cleared first, so only one chain of typing runnables ever runs.
        mMainHandler.removeCallbacksAndMessages(null);
        if(isDestroyed())
        {
            return;
        }
        mMainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Using <= lets the last step show the whole text: with 3 characters the steps
                // show 0, 1, 2 and 3 characters, then index 4 ends the loop.
                if(mTypingCharIndex <= mResultText.length())
                {
                    mResultTextEt.setText(mResultText.substring(0, mTypingCharIndex));
                    // Moves the caret to the end of the shown text.
                    mResultTextEt.setSelection(mTypingCharIndex);
                    mTypingCharIndex++;
                    mMainHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    @Override
    public void onAIWritingCompleted(int responseCode)
    {
        // Shown on every completion, whatever the response code.
        mShareAndCopyLayout.setVisibility(View.VISIBLE);
        // 只有生成成功才添加记录
        if(!TextUtils.isEmpty(mResultText))
        {
            // A random UUID gives each saved record its own id.
            String recordId = UUID.randomUUID().toString();
            int configId = mConfigInfo.configId;
            AIWritingRecord aiWritingRecord = new AIWritingRecord(recordId, UserManager.getInstance().getUserId(), configId, mConfigInfo.name, mKeyword, mPrompt, mResultText);
            // 保存到数据库
            aiWritingRecord.saveToDB();
            // 非VIP的生成成功才扣次数
            if(!UserManager.getInstance().isVip())
            {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                int creationQuota = 0;
                if(null != userInfo)
                {
                    creationQuota = userInfo.creationQuota;
                }
                // Quota never drops below zero here.
                if(creationQuota > 0)
                {
                    userInfo.creationQuota = creationQuota - 1;
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes pending typing steps, so no runnable touches views after the activity is gone.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getStateBarColor()
    {
        // Hooks from the base activity: a white status bar that the base class handles.
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }
}
