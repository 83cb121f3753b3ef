/*
 * Collects the settings for an advanced AI painting request: prompt text, an optional reference
 * photo with a user-chosen crop and transform, a similarity level from 0 to 4, a style, an aspect
 * ratio and an image count. It then hands them to AIPaintingMakeActivity. A reference photo goes
 * from PhotoPickerActivity through FunctionManager preprocessing to
 * AIPaintingPhotoTransformActivity. The transform values that screen returns are kept in fields
 * and replayed by getTransformedReferenceBitmap, both for the preview and for generation. While a
 * photo is set, the ratio list carries an extra "origin image" entry at the front, which is
 * removed when the photo is deleted. Generating needs a login and quota; without a login, a
 * LoginManager flag lets onEventReceive resume generation once login succeeds.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingRatioListAdapter;
import com.elrebex.base.adapter.AIPaintingStyleListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingRatioDetail;
import com.elrebex.base.model.AIPaintingStyleDetail;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingAdvancedActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher,
        SeekBar.OnSeekBarChangeListener, AIPaintingStyleListAdapter.OnAIPaintingStyleClickListener,
        AIPaintingRatioListAdapter.OnAIPaintingRatioClickListener
{
    // 提示词
    private EditText mPromptEt;
    // 上传参考图布局
    private ConstraintLayout mUploadReferenceImageLayout;
    // 参考图
    private ImageView mReferenceImageImgView;
    // 删除参考图
    private ImageView mDeleteReferenceImageImgView;
    // 编辑参考图
    private ImageView mEditReferenceImageImgView;
    // 参考性进度条
    private SeekBar mReferenceSimilaritySeekbar;
    /**
     * Five indicator images added in onCreate in order sel1 to sel5, so list index i stands for
     * similarity level i; updateReferenceSimilarityView relies on this index mapping.
     */
    private List<ImageView> mReferenceSimilaritySelImgViewList;
    private TextView mReferenceSimilarityNameTxtView;
    // 风格列表
    private RecyclerView mStyleListRecyView;
    // 比例列表
    private RecyclerView mRatioListRecyView;
    // 生成的图片数量设置
    private FrameLayout mGenOneNumLayout;
    /**
     * The two count layouts act as a radio pair through their selected state; the two-image layout
     * can only become selected for VIP users, as onClick enforces.
     */
    private FrameLayout mGenTwoNumLayout;
    // 生成按钮
    private LinearLayout mGenerateLayout;
    // 剩余令牌数
    private TextView mRemainingNumTxtView;

    // 适配器
    private AIPaintingStyleListAdapter mStyleListAdapter;
    private AIPaintingRatioListAdapter mRatioListAdapter;

    // 从相册中选择的图片
    private Bitmap mOriginPhotoBitmap = null;
    // 用户选中的参考图片
    private float mReferenceBitmapAreaRatio = 1.0f;  // 用户选中的截图区域的宽高比
    /**
     * The translation, scale and rotation fields below are the values returned by the transform
     * screen; they only have meaning together with mSelectedReferenceBitmap and are replayed on it
     * in getTransformedReferenceBitmap.
     */
    private float mReferenceBitmapTransX = 0.0f; // 用户调整参考图的X轴平移量
    private float mReferenceBitmapTransY = 0.0f; // 用户调整参考图的Y轴平移量
    private float mReferenceBitmapScale = 1.0f; // 用户调整参考图的缩放量
    private float mReferenceBitmapRotate = 0.0f; // 用户调整参考图的旋转量
    /**
     * The untransformed source photo; null means no reference image is set. It is only ever
     * assigned through setReferenceBitmap, from the preprocessed picked photo or null.
     */
    private Bitmap mSelectedReferenceBitmap = null;
    // 用户选择的参考相似度：0～4
    private int mSelectedReferenceSimilarity = 2;
    // 用户选择的风格
    private AIPaintingStyleDetail mSelectedStyle;
    // 用户选择的比例
    private AIPaintingRatioDetail mSelectedRatio;
    // 用户输入的提示词或者使用随机提示词功能所选出的提示词
    private String mCurrentPrompt;
    // 用户选择的生成图片数量
    private int mSelectedGenNum = 1;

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

    /**
     * Binds views and listeners first, then builds the style and ratio lists, then applies the
     * intent prompt and the default similarity and count. The lists come first because the ratio
     * list must exist before anything reads mSelectedRatio or edits the ratio entries.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_painting_advanced);

        mPromptEt = findViewById(R.id.et_painting_prompt);
        mUploadReferenceImageLayout = findViewById(R.id.clayout_upload_referece_image);
        mReferenceImageImgView = findViewById(R.id.imgv_reference_image);
        mDeleteReferenceImageImgView = findViewById(R.id.imgv_delete_reference_image);
        mEditReferenceImageImgView = findViewById(R.id.imgv_edit_reference_image);
        mReferenceSimilaritySeekbar = findViewById(R.id.sb_referece_similarity);
        mReferenceSimilaritySelImgViewList = new ArrayList<>();
        mReferenceSimilaritySelImgViewList.add((ImageView) findViewById(R.id.imgv_referece_similarity_sel1));
        mReferenceSimilaritySelImgViewList.add((ImageView) findViewById(R.id.imgv_referece_similarity_sel2));
        mReferenceSimilaritySelImgViewList.add((ImageView) findViewById(R.id.imgv_referece_similarity_sel3));
        mReferenceSimilaritySelImgViewList.add((ImageView) findViewById(R.id.imgv_referece_similarity_sel4));
        mReferenceSimilaritySelImgViewList.add((ImageView) findViewById(R.id.imgv_referece_similarity_sel5));
        mReferenceSimilarityNameTxtView = findViewById(R.id.txt_referece_similarity_name);
        mStyleListRecyView = findViewById(R.id.recyv_painting_style);
        mRatioListRecyView = findViewById(R.id.recyv_painting_ratio);
        mGenOneNumLayout = findViewById(R.id.flayout_gen_num_one);
        mGenTwoNumLayout = findViewById(R.id.flayout_gen_num_two);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mRemainingNumTxtView = findViewById(R.id.txt_remaining_num);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_vip).setOnClickListener(this);
        findViewById(R.id.imgv_records).setOnClickListener(this);
        findViewById(R.id.txt_painting_random_prompt).setOnClickListener(this);
        findViewById(R.id.txt_painting_clear_prompt).setOnClickListener(this);
        mUploadReferenceImageLayout.setOnClickListener(this);
        mReferenceImageImgView.setOnClickListener(this);
        mDeleteReferenceImageImgView.setOnClickListener(this);
        mGenOneNumLayout.setOnClickListener(this);
        mGenTwoNumLayout.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mPromptEt.addTextChangedListener(this);
        mReferenceSimilaritySeekbar.setOnSeekBarChangeListener(this);

        initStyleList();
        initRatioList();

        if(null != getIntent())
        {
            mCurrentPrompt = getIntent().getStringExtra("EXTRA_AI_PAINTING_PROMPT");
            if(!TextUtils.isEmpty(mCurrentPrompt))
            {
                // setText fires onTextChanged, which copies the text into mCurrentPrompt and
                // re-evaluates whether the generate button is enabled.
                mPromptEt.setText(mCurrentPrompt);
            }
        }

        // 默认参考相似度为2
        setReferenceSimilarity(2);
        // 默认生成数量为1
        mSelectedGenNum = 1;
        // The selected states mirror mSelectedGenNum = 1, so the one-image layout starts
        // highlighted.
        mGenOneNumLayout.setSelected(true);
        mGenTwoNumLayout.setSelected(false);
        // 更新生成按钮可用情况
        updateGenerateButtonEnable();
    }

    /**
     * Dispatches every click in the screen by view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            finish();
        }
        else if(R.id.imgv_vip == id)
        {
            // 跳转到VIP会员页面
            StartUtil.gotoVip(this);
        }
        else if(R.id.imgv_records == id)
        {
            // 跳转到创作记录页面
            AIPaintingRecordListActivity.launchActivity(this);
        }
        else if(R.id.txt_painting_random_prompt == id)
        {
            // 随机取词
            String prompt = AIPaintingManager.getInstance().getRandomPrompt(this);
            // An empty random prompt leaves the current text untouched instead of clearing it.
            if(!TextUtils.isEmpty(prompt))
            {
                mPromptEt.setText(prompt);
            }
        }
        else if(R.id.txt_painting_clear_prompt == id)
        {
            // Clearing the text goes through onTextChanged, so the generate button turns disabled
            // unless a reference photo is still set.
            mPromptEt.setText("");
        }
        else if(R.id.clayout_upload_referece_image == id)
        {
           // The picked path comes back in onActivityResult under
           // REQUEST_CODE_UPLOAD_REFERECE_IMAGE, which then opens the transform screen.
           PhotoPickerActivity.launchActivityForResult(this, REQUEST_CODE_UPLOAD_REFERECE_IMAGE, 0, "");
        }
        else if(R.id.imgv_reference_image == id)
        {
            // 编辑上传的图片
            if(null != mSelectedReferenceBitmap)
            {
                // Reopens the transform screen with the currently stored area ratio and transform,
                // so the user continues from the last adjustment instead of a reset.
                AIPaintingPhotoTransformActivity.launchActivityForResult(this,
                        REQUEST_CODE_ADJUST_REFERECE_IMAGE,
                        mSelectedReferenceBitmap,
                        mSelectedRatio.id,
                        mReferenceBitmapAreaRatio,
                        mReferenceBitmapTransX,
                        mReferenceBitmapTransY,
                        mReferenceBitmapScale,
                        mReferenceBitmapRotate);
            }
        }
        else if(R.id.imgv_delete_reference_image == id)
        {
            // 移除已经上传的参考图
            setReferenceBitmap(null, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f);

            // 如果当前选择的比例是来自图片的，此时重置为第一个比例
            if(mSelectedRatio.id == AIPaintingRatioDetail.ORIGIN_RATIO_ID)
            {
                // setReferenceBitmap(null, ...) has already removed the origin entry, so position
                // 0 is now the first fixed ratio (id 1, "1:1"). mSelectedRatio still pointed at
                // the removed entry, so it is reassigned here.
                mRatioListAdapter.setSelectedPosition(0);
                mSelectedRatio = mRatioListAdapter.getRatioDetailByPosition(0);
            }
        }
        else if(R.id.flayout_gen_num_one == id)
        {
            // 生成图片数量 1
            mSelectedGenNum = 1;
            // Choosing one image never needs VIP, so it is applied directly.
            mGenOneNumLayout.setSelected(true);
            mGenTwoNumLayout.setSelected(false);
        }
        else if(R.id.flayout_gen_num_two == id)
        {
            // 生成图片数量 2
            if(!UserManager.getInstance().isVip())
            {
                // 非VIP需要跳转到VIP会员页面
                StartUtil.gotoVip(this);
            }
            else
            {
                // Only VIP users reach this branch; non-VIP users are sent to the VIP page and the
                // count stays unchanged.
                mSelectedGenNum = 2;
                mGenOneNumLayout.setSelected(false);
                mGenTwoNumLayout.setSelected(true);
            }
        }
        else if(R.id.llayout_generate == id)
        {
            // 点击了生成按钮
            if(UserManager.getInstance().isUserLogin())
            {
                // Logged-in users go straight to the quota check. Otherwise the stored flag is
                // read back in onEventReceive after login to resume this action.
                checkQuotaAndStartGenerate();
            }
            else
            {
                // 保存登录结果标志
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_PAINTING_WITH_ADVANCED);
                // 前往登录界面
                LoginActivity.launchActivity(this);
            }

        }
    }

    /**
     * Each time the screen becomes visible, a user info refresh is requested for a logged-in user,
     * so later quota checks do not depend only on data from before.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(UserManager.getInstance().isUserLogin())
        {
            UserManager.getInstance().updateUserInfo();
        }
    }

    /**
     * VIP users always pass the check regardless of their count. Non-VIP users need fileDownload
     * above 0; with no UserInfo the count stays 0. For example, a non-VIP user with fileDownload 0
     * gets AIQuotaPromptDialog and nothing is launched.
     */
    private void checkQuotaAndStartGenerate()
    {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int quotaNum = 0;
        if(null != userInfo)
        {
            if(UserManager.getInstance().isVip())
            {
                // 剩余令牌
                quotaNum = userInfo.aiRemainTimes;
            }
            else
            {
                // 基础次数
                quotaNum = userInfo.fileDownload;
            }
        }

        // 检测一下额度
        if (UserManager.getInstance().isVip() || quotaNum > 0)
        {
            // The prompt is read from the edit text at this moment, not from mCurrentPrompt, so
            // any text present is what gets sent.
            String prompt = mPromptEt.getText().toString();
            // 生成参考图片
            Bitmap referenceBitmap = getTransformedReferenceBitmap();
            // referenceBitmap is null when no photo is set, and the similarity level is passed
            // either way; style and ratio are passed by styleId and aspect.
            AIPaintingMakeActivity.launchActivityForMake(this, mSelectedGenNum, prompt, referenceBitmap,
                    mSelectedReferenceSimilarity, null != mSelectedStyle ? mSelectedStyle.styleId : getIntent().getIntExtra("EXTRA_AI_PAINTING_STYLE_ID", 100), mSelectedRatio.aspect);
        }
        else
        {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        }
    }

    /**
     * Rebuilds the cropped reference image from the source bitmap and the stored transform; it
     * returns null when no reference is set. Example: a 1500x1000 bitmap with area ratio 0.75
     * gives a 750x1000 area and x offset (750-1500)/2 = -375, so the centre strip is kept. With
     * 16/9 the width 1778 exceeds 1500, so the area becomes 1500x843.75 and y offset is about -78.
     */
    private Bitmap getTransformedReferenceBitmap()
    {
        if(null == mSelectedReferenceBitmap)
        {
            return null;
        }

        // The user scale and rotation pivot on the bitmap centre, and the translation is applied
        // after them, in bitmap pixels.
        Matrix cmpMatrix = new Matrix();
        // 参考图矩阵
        cmpMatrix.postScale(mReferenceBitmapScale, mReferenceBitmapScale, mSelectedReferenceBitmap.getWidth() / 2.0f, mSelectedReferenceBitmap.getHeight() / 2.0f);
        cmpMatrix.postRotate(mReferenceBitmapRotate, mSelectedReferenceBitmap.getWidth() / 2.0f, mSelectedReferenceBitmap.getHeight() / 2.0f);
        // The crop area is the largest rectangle of the chosen aspect that fits the bitmap: it
        // starts at full height and falls back to full width when the width would overflow.
        cmpMatrix.postTranslate(mReferenceBitmapTransX, mReferenceBitmapTransY);

        // 计算截图的区域宽度和高度
        float areaWidth = mSelectedReferenceBitmap.getHeight() * mReferenceBitmapAreaRatio;
        float areaHeight = mSelectedReferenceBitmap.getHeight();
        // Because the fitted area always matches the bitmap on one side, one quotient in scaleXY
        // is exactly 1 and the other at most 1, so scaleXY works out to 1.
        if (areaWidth > mSelectedReferenceBitmap.getWidth())
        {
            areaWidth = mSelectedReferenceBitmap.getWidth();
            areaHeight = mSelectedReferenceBitmap.getWidth() / mReferenceBitmapAreaRatio;
        }

        // 图片的缩放宽高
        float scaleXY = Math.max(areaWidth / mSelectedReferenceBitmap.getWidth(), areaHeight / mSelectedReferenceBitmap.getHeight());

        // 图片缩放矩阵
        cmpMatrix.postScale(scaleXY, scaleXY);
        // 图片居中偏移矩阵
        float xOffset = (areaWidth - (float) mSelectedReferenceBitmap.getWidth() * scaleXY) / 2.0f;
        // Offsets centre the bitmap in the area; they are negative or zero, moving the image so
        // the cut is taken from its middle.
        float yOffset = (areaHeight - (float) mSelectedReferenceBitmap.getHeight() * scaleXY) / 2.0f;
        // ImageUtil receives the area size truncated to int, so 843.75 becomes 843 pixels high.
        cmpMatrix.postTranslate(xOffset, yOffset);

        // 根据矩阵生成裁剪后的图片
        return ImageUtil.setTransform(mSelectedReferenceBitmap, (int) areaWidth, (int) areaHeight, cmpMatrix);
    }

    /**
     * Builds the horizontal ratio list with five fixed entries, ids 1 to 5, whose aspect values
     * are width divided by height, then selects the id from the intent.
     */
    private void initRatioList()
    {
        mRatioListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRatioListAdapter = new AIPaintingRatioListAdapter();
        mRatioListAdapter.setOnAIPaintingRatioClickListener(this);
        mRatioListRecyView.setAdapter(mRatioListAdapter);
        // Each item gets 7dp on the left and right, so neighbouring items sit 14dp apart.
        mRatioListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);

                int offsetLeft = ScreenUtil.dp2px(7.0f);
                int offsetTop = 0;
                int offsetRight = ScreenUtil.dp2px(7.0f);
                int offsetBottom = 0;
                outRect.set(offsetLeft, offsetTop, offsetRight, offsetBottom);
            }
        });

        List<AIPaintingRatioDetail> ratioList = new ArrayList<>();
        ratioList.add(new AIPaintingRatioDetail(1, 1.0f, "1:1", BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_1x1)));
        ratioList.add(new AIPaintingRatioDetail(2, (0.75f), "3:4", BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_3x4)));
        ratioList.add(new AIPaintingRatioDetail(3, (4.0f / 3.0f), "4:3", BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_4x3)));
        ratioList.add(new AIPaintingRatioDetail(4, (9.0f / 16.0f), "9:16", BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_9x16)));
        ratioList.add(new AIPaintingRatioDetail(5, (16.0f / 9.0f), "16:9", BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_16x9)));
        mRatioListAdapter.setRatioList(ratioList);

        // Defaults to id 1 (1:1). An id that is not in the list is ignored by setRatio, leaving
        // mSelectedRatio as it was.
        int ratioId = 1;
        if(null != getIntent())
        {
            ratioId = getIntent().getIntExtra("EXTRA_AI_PAINTING_RATIO_ID", 1);
        }
        setRatio(ratioId);
    }

    /**
     * Sets up a two-row, horizontally scrolling style grid and fills it from the network; the
     * selection can only happen once the list has arrived.
     */
    private void initStyleList()
    {
        mStyleListRecyView.setLayoutManager(new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false));
        mStyleListAdapter = new AIPaintingStyleListAdapter();
        mStyleListAdapter.setOnAIPaintingStyleClickListener(this);
        mStyleListRecyView.setAdapter(mStyleListAdapter);
        // Each style item gets 7dp left and right and 8dp top and bottom.
        mStyleListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int offsetLeft = ScreenUtil.dp2px(7.0f);
                int offsetTop = ScreenUtil.dp2px(8.0f);
                int offsetRight = ScreenUtil.dp2px(7.0f);
                int offsetBottom = ScreenUtil.dp2px(8.0f);
                outRect.set(offsetLeft, offsetTop, offsetRight, offsetBottom);
            }
        });

        // The request is asynchronous. Errors and completion only defer to ApiListener's defaults,
        // so a failure leaves the grid empty and mSelectedStyle unassigned.
        Api.getInstance().getAIPaintingStyleList().subscribe(new ApiListener<BaseListResponse<AIPaintingStyleDetail>>() {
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
            public void onResponse(BaseListResponse<AIPaintingStyleDetail> response)
            {
                // Only a successful response with a non-empty list updates the adapter; otherwise
                // nothing changes.
                if(null != response && response.isSucceed())
                {
                    List<AIPaintingStyleDetail> stylePromptList = response.getResultList().getList();
                    if(null != stylePromptList && !stylePromptList.isEmpty())
                    {
                        mStyleListAdapter.setStyleList(stylePromptList);
                        // The style is selected 200 ms after the list is set, using the intent
                        // style id or 100 when the extra is absent; an id missing from the list
                        // selects nothing.
                        new Handler().postDelayed(() ->
                        {
                            int styleId = 100;
                            if(null != getIntent())
                            {
                                styleId = getIntent().getIntExtra("EXTRA_AI_PAINTING_STYLE_ID", 100);
                            }
                            setStyle(styleId);
                        }, 200);
                    }
                }
            }
        });
    }

    /**
     * Generating is allowed when either a prompt or a reference photo exists; style and ratio are
     * not part of this check.
     */
    private void updateGenerateButtonEnable()
    {
        boolean enable = false;

        if(!TextUtils.isEmpty(mPromptEt.getText().toString()) || null != mSelectedReferenceBitmap)
        {
            enable = true;
        }

        mGenerateLayout.setEnabled(enable);
    }

    /**
     * Maps a ratio id to its list position, highlights and scrolls to it, and stores the entry. An
     * unknown id (NO_POSITION) or a missing adapter changes nothing.
     */
    private void setRatio(int id)
    {
        if(null != mRatioListAdapter)
        {
            int position = mRatioListAdapter.positionById(id);
            if(position != RecyclerView.NO_POSITION)
            {
                mRatioListAdapter.setSelectedPosition(position);
                mRatioListRecyView.smoothScrollToPosition(position);

                AIPaintingRatioDetail ratioDetail = mRatioListAdapter.getRatioDetailByPosition(position);
                if(null != ratioDetail)
                {
                    this.mSelectedRatio = ratioDetail;
                }
            }
        }
    }

    /**
     * Same lookup as setRatio but for styles; it is only called after the style list has loaded,
     * so earlier ids would find no position.
     */
    private void setStyle(int id)
    {
        if(null != mStyleListAdapter)
        {
            int position = mStyleListAdapter.positionById(id);
            if(position != RecyclerView.NO_POSITION)
            {
                mStyleListAdapter.setSelectedPosition(position);
                mStyleListRecyView.smoothScrollToPosition(position);

                AIPaintingStyleDetail styleDetail = mStyleListAdapter.getStyleDetailByPosition(position);
                if(null != styleDetail)
                {
                    this.mSelectedStyle = styleDetail;
                }
            }
        }
    }

    /**
     * Syncs the seekbar and indicators with a level from 0 to 4. The indicator at the current
     * level is hidden, lower ones show as selected and higher ones as unselected. Example: level 2
     * shows indices 0 and 1 selected, hides 2, and shows 3 and 4 unselected. Levels outside 0 to 4
     * leave the label text unchanged.
     */
    private void updateReferenceSimilarityView(int similarity)
    {
        mReferenceSimilaritySeekbar.setProgress(similarity);
        for(int i = 0; i < mReferenceSimilaritySelImgViewList.size(); ++i)
        {
            ImageView imageView = mReferenceSimilaritySelImgViewList.get(i);
            if(null != imageView)
            {
                if(i == similarity)
                {
                    imageView.setVisibility(View.GONE);
                }
                else
                {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setSelected(i < similarity);
                }
            }
        }

        // 根据参考度级别设置显示的文案名称
        if (similarity == 0)
        {
            mReferenceSimilarityNameTxtView.setText(R.string.lowest_similarity);
        }
        else if (1 == similarity)
        {
            mReferenceSimilarityNameTxtView.setText(R.string.low_similarity);
        }
        else if (2 == similarity)
        {
            mReferenceSimilarityNameTxtView.setText(R.string.middle_similarity);
        }
        else if (3 == similarity)
        {
            mReferenceSimilarityNameTxtView.setText(R.string.high_similarity);
        }
        else if (4 == similarity)
        {
            mReferenceSimilarityNameTxtView.setText(R.string.highest_similarity);
        }
    }

    /**
     * The only setter that range-checks; out-of-range levels are dropped silently. setProgress can
     * also trigger onProgressChanged, which stores the same value and redraws the same view.
     */
    private void setReferenceSimilarity(int similarity)
    {
        if(similarity < 0 || similarity > 4)
        {
            return;
        }

        // 保存选择的参考相似度
        this.mSelectedReferenceSimilarity = similarity;
        mReferenceSimilaritySeekbar.setProgress(similarity);
        updateReferenceSimilarityView(similarity);
    }

    /**
     * Stores the source bitmap and its transform as one unit, then updates the preview, the delete
     * and edit icons, and the ratio list. Passing null with the neutral values (area 1, offsets 0,
     * scale 1, rotation 0) resets everything.
     */
    private void setReferenceBitmap(Bitmap referenceBitmap,
                                    float areaRatio,
                                    float transX,
                                    float transY,
                                    float scale,
                                    float rotate)
    {
        // 保存用户对图片的变换数据
        this.mSelectedReferenceBitmap = referenceBitmap;
        this.mReferenceBitmapAreaRatio = areaRatio;
        this.mReferenceBitmapTransX = transX;
        this.mReferenceBitmapTransY = transY;
        this.mReferenceBitmapScale = scale;
        this.mReferenceBitmapRotate = rotate;

        if(null != referenceBitmap)
        {
            // 显示用户选择的图片
            mReferenceImageImgView.setVisibility(View.VISIBLE);
            // 生成新的用户调整过后的图片
            Bitmap transformedReferenceBitmap = getTransformedReferenceBitmap();
            // The preview shows the cropped result of getTransformedReferenceBitmap, not the raw
            // photo, so it matches what generation will send.
            mReferenceImageImgView.setImageBitmap(transformedReferenceBitmap);
            // 显示删除
            mDeleteReferenceImageImgView.setVisibility(View.VISIBLE);
            // 编辑图片
            mEditReferenceImageImgView.setVisibility(View.VISIBLE);
            // 添加"跟随原图"的ratio
            int originPosition = mRatioListAdapter.positionById(AIPaintingRatioDetail.ORIGIN_RATIO_ID);
            if(originPosition >= 0)
            {
                mRatioListAdapter.removeRatioInfo(originPosition);
            }
            mRatioListAdapter.insertRatioInfo(0, new AIPaintingRatioDetail(
                    AIPaintingRatioDetail.ORIGIN_RATIO_ID, (float) referenceBitmap.getWidth() / referenceBitmap.getHeight(),
                    getString(R.string.origin_image), BitmapFactory.decodeResource(getResources(), R.drawable.ic_image)));
        }
        else
        {
            // 隐藏用户选择的图片
            mReferenceImageImgView.setVisibility(View.GONE);
            // Clearing the drawable as well as hiding the view drops the preview's reference to
            // the old bitmap.
            mReferenceImageImgView.setImageBitmap(null);
            // 隐藏删除
            mDeleteReferenceImageImgView.setVisibility(View.GONE);
            // 隐藏编辑图片
            mEditReferenceImageImgView.setVisibility(View.GONE);
            // The origin entry is found by id rather than by assuming position 0; if none is
            // listed, the removal is skipped.
            int position = mRatioListAdapter.positionById(AIPaintingRatioDetail.ORIGIN_RATIO_ID);
            if(position >= 0)
            {
                // 移除"跟随原图"的ratio
                mRatioListAdapter.removeRatioInfo(position);
            }
        }

        // 更新生成按钮可用状态
        updateGenerateButtonEnable();
    }

    /**
     * Only manages the remaining-count label. It is shown just for logged-in non-VIP users, with
     * their fileDownload value (0 when there is no UserInfo), and hidden for VIP users and
     * logged-out users.
     */
    private void updateGenerateButtonText()
    {
        // 登录后查询剩余额度
        int quotaNum = 0;
        if(UserManager.getInstance().isUserLogin())
        {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if(null != userInfo)
            {
                if(UserManager.getInstance().isVip())
                {
                    // 剩余令牌
                    quotaNum = userInfo.aiRemainTimes;
                }
                else
                {
                    // 基础次数
                    quotaNum = userInfo.fileDownload;
                }
            }

            // 是否显示剩余令牌数
            if(!UserManager.getInstance().isVip())
            {
                mRemainingNumTxtView.setVisibility(View.VISIBLE);
                // The count is inserted into the remaining_num_format string resource with
                // String.format.
                mRemainingNumTxtView.setText(String.format(getString(R.string.remaining_num_format), quotaNum));
            }
            else
            {
                mRemainingNumTxtView.setVisibility(View.GONE);
            }
        }
        else
        {
            // 没有登录隐藏剩余令牌数
            mRemainingNumTxtView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    /**
     * Fires for typing and for programmatic setText alike, so mCurrentPrompt and the button state
     * always follow the edit text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        mCurrentPrompt = s.toString();
        updateGenerateButtonEnable();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Fires for user drags and for setProgress calls. It stores the level without the 0 to 4 check
     * that setReferenceSimilarity applies, relying on the seekbar's own range.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(seekBar == mReferenceSimilaritySeekbar)
        {
            this.mSelectedReferenceSimilarity = progress;
            updateReferenceSimilarityView(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Only records the clicked style; it is read when checkQuotaAndStartGenerate launches
     * generation.
     */
    @Override
    public void onAIPaintingStyleItemClick(AIPaintingStyleDetail styleDetail)
    {
        this.mSelectedStyle = styleDetail;
    }

    /**
     * The clicked ratio is stored immediately. When a reference photo exists, the transform screen
     * opens with that ratio's aspect and a reset transform (offsets 0, scale 1, rotation 0), since
     * the old crop was for a different shape.
     */
    @Override
    public void onAIPaintingRatioItemClick(AIPaintingRatioDetail ratioDetail)
    {
        this.mSelectedRatio = ratioDetail;
        // 已有参考图时点击比例item，弹出调整参考图界面
        if(null != mSelectedReferenceBitmap && null != ratioDetail)
        {
            AIPaintingPhotoTransformActivity.launchActivityForResult(this,
                    REQUEST_CODE_ADJUST_REFERECE_IMAGE,
                    mSelectedReferenceBitmap,
                    ratioDetail.id,
                    ratioDetail.aspect,
                    0.0f,
                    0.0f,
                    1.0f,
                    0.0f);
        }
    }

    /**
     * These request codes tell onActivityResult whether a picked photo or an adjusted transform is
     * coming back.
     */
    private static final int REQUEST_CODE_UPLOAD_REFERECE_IMAGE = 4003;
    private static final int REQUEST_CODE_ADJUST_REFERECE_IMAGE = 4004;

    /**
     * The upload result leads to preprocessing and then the transform screen. The adjust result
     * commits the transform and ratio. Results other than RESULT_OK are ignored, so cancelling
     * keeps the previous reference and transform.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(REQUEST_CODE_UPLOAD_REFERECE_IMAGE == requestCode)
        {
            if(Activity.RESULT_OK == resultCode)
            {
                // Only the first picked path is used; a missing or empty list ends handling
                // without changes.
                ArrayList<String> pathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
                if(pathList == null || pathList.isEmpty())
                {
                    return;
                }

                String path = pathList.get(0);
                mOriginPhotoBitmap = FunctionManager.getInstance().preprocessPhoto(path, 1500);
                if(null != mOriginPhotoBitmap)
                {
                    // The first transform pass uses the photo's own shape, e.g. 1200x900 gives
                    // 1.333, together with ORIGIN_RATIO_ID, so the photo starts uncropped.
                    float areaRatio = (float) mOriginPhotoBitmap.getWidth() / mOriginPhotoBitmap.getHeight();
                    AIPaintingPhotoTransformActivity.launchActivityForResult(this,
                            REQUEST_CODE_ADJUST_REFERECE_IMAGE,
                            mOriginPhotoBitmap,
                            AIPaintingRatioDetail.ORIGIN_RATIO_ID,
                            areaRatio,
                            0.0f,
                            0.0f,
                            1.0f,
                            0.0f);
                }
            }
        }
        else if(REQUEST_CODE_ADJUST_REFERECE_IMAGE == requestCode)
        {
            // setReferenceBitmap runs before setRatio because it inserts the origin entry;
            // setRatio could not find ORIGIN_RATIO_ID without it. A single scale extra is used for
            // both axes, matching the uniform scale in getTransformedReferenceBitmap.
            if(Activity.RESULT_OK == resultCode)
            {
                // 从intent中获取调整参考图的结果数据
                // 变换裁剪框区域的宽高比
                float areaRatio = data.getFloatExtra("EXTRA_TRANSFORM_AREA_RATIO", 1.0f);
                // X轴平移量
                float transX = data.getFloatExtra("EXTRA_TRANSFORM_TRANS_X", 0.0f);
                // Y轴平移量
                float transY = data.getFloatExtra("EXTRA_TRANSFORM_TRANS_Y", 0.0f);
                // 缩放量
                float scale = data.getFloatExtra("EXTRA_TRANSFORM_SCALE_X", 1.0f);
                // 旋转量
                float rotation = data.getFloatExtra("EXTRA_TRANSFORM_ROTATE", 0.0f);
                // 比例ID
                int ratioId = data.getIntExtra("EXTRA_DATAS", AIPaintingRatioDetail.ORIGIN_RATIO_ID);

                // 显示调整参考图片后的结果
                setReferenceBitmap(mOriginPhotoBitmap, areaRatio, transX, transY, scale, rotation);
                // 设置对应的ratio
                setRatio(ratioId);
            }
        }
    }

    /**
     * Handles app-wide events by type number; types not listed fall through to the default and are
     * ignored.
     */
    @Override
    public void onEventReceive(int eventType, Intent data)
    {
        super.onEventReceive(eventType, data);

        switch (eventType)
        {
            // Types 0, 2 and 5 share this branch, but it only acts when this screen set the login
            // flag. Only type 0 starts generation, and all three clear the flag, so a later event
            // cannot trigger generation twice.
            case ReceiverAction.ACTION_USER_LOGIN:
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            {
                int executeType = LoginManager.getInstance().getLoginResultFlag();
                if(LoginManager.RESULT_FLAG_EXECUTE_AI_PAINTING_WITH_ADVANCED == executeType)
                {
                    // 登录成功后执行一下生成操作
                    if(ReceiverAction.ACTION_USER_LOGIN == eventType)
                    {
                        checkQuotaAndStartGenerate();
                    }

                    // 重置登录结果类型标志
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                }
            }
            break;

            // Type 3 refreshes the remaining-count label; this is the only caller of
            // updateGenerateButtonText.
            case ReceiverAction.ACTION_USER_INFO_CHANGED:
            {
                updateGenerateButtonText();
            }
            break;

            // Type 20 shows the VIP invite dialog except when BaseApplication reports the overseas
            // version.
            case ReceiverAction.ACTION_SHOW_VIP_INVITE_WINDOW:
            {
                if(!BaseApplication.getDefaultApplication().isOverseasVersion())
                {
                    VipInviteDialog.showDialog(getSupportFragmentManager());
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * The extras set here are read in onCreate (prompt), initRatioList (ratio id, default 1) and
     * initStyleList (style id, default 100); a null prompt leaves the edit text empty.
     */
    public static void launchActivity(Context context, String prompt, int styleId, int ratioId)
    {
        Intent intent = new Intent(context, AIPaintingAdvancedActivity.class);
        intent.putExtra("EXTRA_AI_PAINTING_PROMPT", prompt);
        intent.putExtra("EXTRA_AI_PAINTING_STYLE_ID", styleId);
        intent.putExtra("EXTRA_AI_PAINTING_RATIO_ID", ratioId);
        context.startActivity(intent);
    }
}
