/*
 * Lets the user pick a reference garment for a person photo, previews which body region will be
 * replaced, and hands photo, mask and garment to the generate screen. The person photo comes
 * either as a bitmap shared through AIManager or as a sample URL loaded with Glide. prepareImage
 * caps it at 2048 px per side and sizes the preview card. The garment list is fetched once,
 * grouped by second-level category into tabs, and each tab's list starts with a local-photo entry
 * with id -100. Choosing a garment loads its bitmap and, through
 * updateMaskBitmapByClothesCategory, fetches the three body masks once and caches them, picking
 * one by category 0, 1 or 2. Generate is enabled only when origin, mask and reference bitmaps all
 * exist, and it is gated on login and, for non-VIP users, on remaining quota.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIClothesContentListAdapter;
import com.elrebex.base.adapter.AIClothesTagListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIClothesContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 更换服装页面
 */
public class AIChangeClothesActivity extends BaseFragmentActivity implements View.OnClickListener,
        AIClothesTagListAdapter.OnAIClothesTagClickListener,AIClothesContentListAdapter.OnAIClothesContentClickListener{
    /**
     * Request codes that route onActivityResult: the album pick for a custom garment and the mask
     * refine screen.
     */
    private static final int REQUEST_SELECT_CLOTHES_PATH = 5001;
    private static final int REQUEST_MASK_REFINE = 5002;

    /**
     * Tint that getShowMaskImage applies to the masked area for the on-screen overlay; the refine
     * screen gets a white version instead.
     */
    private final int MASK_PREVIEW_SHOW_COLOR = ConvertUtil.convertColorToInt("#6BCF1A16");
    /**
     * Filled from AIManager in onCreate, not from the Intent; its alpha flag is passed on to the
     * refine and generate screens together with mOriginBitmap.
     */
    private Bitmap mInputBitmap;
    private boolean mInputBitmapHasAlpha = false;

    private CardView mPreviewCardView;
    private ImageView mPreviewImgView;//显示图片
    private ImageView mMaskPreviewImgView;//显示遮罩
    private LinearLayout mMaskRefineLayout;//遮罩微调按钮

    private RecyclerView mTagListRecyView;//服装分类
    private RecyclerView mContentListRecyView;//服装图片

    private LinearLayout mGenerateLayout;//开始生成按钮
    private TextView mGenerateQuotaTxtView;//开始生成按钮，次数提示

    /**
     * Working copy of the person photo, scaled by prepareImage to at most 2048 px per side.
     * mOriginImageUrl holds the sample URL or the uploaded URL. While it is empty, the mask
     * request uploads mOriginBitmap first and then stores the returned URL here.
     */
    private Bitmap mOriginBitmap = null;
    private String mOriginImageUrl = null;

    /**
     * Active mask. It is either one of the three cached category masks or the refine result.
     * mMaskImageUrl is set to null for a refine result, so the generate screen gets no URL for a
     * locally edited mask.
     */
    private Bitmap mMaskBitmap = null;
    private String mMaskImageUrl = null;

    /**
     * Outer list is ordered by the smallest sortNum inside each group, and its indices match the
     * tag adapter positions.
     */
    private List<List<AIClothesContent>> mTotalClothesContentList;//服装图片列表，按照二级分类存放

    private AIClothesTagListAdapter mTagListAdapter;
    private int mCurrentClothesTagIndex;//当前服装分类索引

    /**
     * Same list object the content adapter shows. Index 0 is always the local-photo placeholder
     * built by setCurrentClothesTagIndex, so server items start at index 1.
     */
    private List<AIClothesContent> mCurrentClothesContentList;// 当前服装图片列表
    private AIClothesContentListAdapter mContentListAdapter;
    /**
     * -1 means nothing is chosen. The launch value from EXTRA_PARAMS is searched for once the list
     * arrives, but only when it is greater than 0.
     */
    private int mCurrentClothesId;//当前选择服装图片id
    private AIClothesContent mCurrentClothesContent;//当前选择的服装图片
    /**
     * Mask URLs for the current person photo. While all three are empty, the next mask update asks
     * the server for them.
     */
    private String mFullBodyMaskUrl;
    private String mUpperBodyMaskUrl;
    private String mLowerBodyMaskUrl;
    /**
     * Filled lazily per category by maskImageByClothesCategoryImpl and reused on later selections
     * of the same category.
     */
    private Bitmap mFullBodyMask;
    private Bitmap mUpperBodyMask;
    private Bitmap mLowerBodyMask;
    /**
     * Category of the latest mask request; mask callbacks for any other category are ignored.
     */
    private int mMaskRequestCategory = -1;

    /**
     * When mReferenceImageUrl is empty, requestReferenceClothesCategory uploads this bitmap first
     * and keeps the returned URL.
     */
    private Bitmap mReferenceBitmap;//服装参考图bitmap
    private boolean mReferenceBitmapHasAlpha = false;
    private String mReferenceImageUrl;//服装参考图url

    private String mSampleImageUrl;//示例图片url
    /**
     * The album path is copied into the placeholder's imgUrl. The category stays 0 until the
     * server classifies the photo.
     */
    private String mSelectedPhotoPathFromAlbum = null;//选择的照片路径
    private int mSelectedClothesCategoryFromAlbum = 0;//选择的照片的服装分类

    /**
     * Launches without preselection; -1 makes requestClothesContentList skip the id search.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha) {
        launchActivity(context, bitmap, hasAlpha, -1);
    }

    /**
     * A null bitmap is ignored and nothing starts. An initClothesId greater than 0 selects that
     * garment and its tab once the list loads.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha, int initClothesId) {
        if (bitmap == null) {
            return;
        }

        /* 将数据设置在管理器中，其他页面都是用同一份Bitmap */
        AIManager.getInstance().setAIReplaceBitmap(bitmap, hasAlpha);

        Intent intent = new Intent(context, AIChangeClothesActivity.class);
        intent.putExtra("EXTRA_PARAMS", initClothesId);
        context.startActivity(intent);
    }

    /**
     * Sample launch without preselection.
     */
    public static void launchActivityWithSample(Context context, String imageUrl) {
        launchActivityWithSample(context, imageUrl, -1);
    }

    /**
     * An empty URL is ignored. onCreate loads the image from this URL and reuses the URL as
     * mOriginImageUrl, so masks are requested without uploading the photo.
     */
    public static void launchActivityWithSample(Context context, String imageUrl, int initClothesId) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        Intent intent = new Intent(context, AIChangeClothesActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", imageUrl);
        intent.putExtra("EXTRA_PARAMS", initClothesId);
        context.startActivity(intent);
    }

    /**
     * White status bar, applied by the base activity because isHandleStateBar returns true.
     */
    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    /**
     * Lists are set up before any image or network work, so both adapters exist when the
     * asynchronous garment list returns.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_change_clothes);

        mPreviewCardView = (CardView) findViewById(R.id.cardv_preview);//显示图片
        mPreviewImgView = (ImageView) findViewById(R.id.imgv_preview);//显示图片
        mMaskPreviewImgView = (ImageView) findViewById(R.id.imgv_mask_preview);//显示遮罩
        mMaskRefineLayout = (LinearLayout) findViewById(R.id.llayout_refine);//遮罩微调按钮

        mTagListRecyView = (RecyclerView) findViewById(R.id.recyv_tag_list);//服装分类
        mContentListRecyView = (RecyclerView) findViewById(R.id.recyv_content_list);//服装图片

        mGenerateLayout = (LinearLayout) findViewById(R.id.llayout_generate);//开始生成按钮
        mGenerateQuotaTxtView = (TextView) findViewById(R.id.txt_generate_quota);//开始生成按钮，次数提示

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mMaskRefineLayout.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        // Defaults to -1 when there is no Intent or no extra.
        mCurrentClothesId = -1;
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentClothesId = intent.getIntExtra("EXTRA_PARAMS", -1);
        }

        initTagListRecyView();
        initContentListRecyView();

        // The shared bitmap is read even with a sample URL present; the sample takes priority
        // below.
        mInputBitmap = AIManager.getInstance().getAIReplaceBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIReplaceBitmapHasAlpha();

        if (getIntent() != null) {
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
        }

        // The sample is loaded with memory and disk cache skipped. mOriginBitmap stays null until
        // onResourceReady calls prepareImage.
        if (!TextUtils.isEmpty(mSampleImageUrl)) {
            mOriginImageUrl = mSampleImageUrl;
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                              @Override
                              public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                  if (bitmap != null) {
                                      prepareImage(bitmap);
                                  }
                              }

                              @Override
                              public void onLoadCleared(@Nullable Drawable placeholder) {
                              }
                          }
                    );
        } else if (mInputBitmap != null) {
            prepareImage(mInputBitmap);
        }

        // The garment list request runs at the same time as the image load. The two results meet
        // only through the mask update, which uses mOriginBitmap or mOriginImageUrl.
        requestClothesContentList();

        // Stays disabled until updateGenerateButtonEnable sees all three bitmaps.
        mGenerateLayout.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the user info each time the screen returns to the front while logged in.
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEventReceive(int eventType, Intent intent) {
        super.onEventReceive(eventType, intent);
        // Events 0, 5 and 2 act only when the login was started from Generate, which sets the flag
        // in onClick. Only event 0 resumes generation, but the flag is reset in all three cases so
        // a later event cannot trigger it again. Event 3 refreshes the quota label.
        if (eventType == ReceiverAction.ACTION_USER_LOGIN || eventType == ReceiverAction.ACTION_USER_LOGIN_CANCEL || eventType == ReceiverAction.ACTION_USER_LOGIN_FAILED) {
            int loginResultFlag = LoginManager.getInstance().getLoginResultFlag();
            if (LoginManager.RESULT_FLAG_EXECUTE_AI_CHANGE_CLOTHES == loginResultFlag) {
                if (eventType == ReceiverAction.ACTION_USER_LOGIN) {
                    checkQuotaAndStartGenerate();
                }
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (eventType == ReceiverAction.ACTION_USER_INFO_CHANGED) {
            updateGenerateButtonText();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_SELECT_CLOTHES_PATH == requestCode) {
            if (RESULT_OK == resultCode) {
                // Only the first returned path is used.
                ArrayList<String> photoPathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
                if (photoPathList == null || photoPathList.isEmpty()) {
                    return;
                }
                // The reference URL and category are reset so requestReferenceClothesCategory
                // uploads this new photo and asks for its category.
                mReferenceBitmap = FunctionManager.getInstance().preprocessPhoto(photoPathList.get(0), 2000);
                mReferenceBitmapHasAlpha = false;
                mReferenceImageUrl = null;//需要重新上传图像，获取服装性别分类
                mSelectedPhotoPathFromAlbum = photoPathList.get(0);
                mSelectedClothesCategoryFromAlbum = 0;//需要重新获取服装性别分类
                // The placeholder at index 0 takes the album path and becomes the selection, so
                // the grid highlights it.
                if (mCurrentClothesContentList != null && !mCurrentClothesContentList.isEmpty()) {
                    mCurrentClothesContentList.get(0).imgUrl = mSelectedPhotoPathFromAlbum;
                    mCurrentClothesContent = mCurrentClothesContentList.get(0);
                    mCurrentClothesId = mCurrentClothesContent.id;
                    if (mContentListAdapter != null) {
                        mContentListAdapter.setSelectedClothesId(mCurrentClothesId);
                    }
                }

                // On success the category is stored in the field, so a rebuilt tab keeps it, and
                // on the placeholder; then that category's mask is applied. On failure the
                // callback never runs and the mask is unchanged.
                requestReferenceClothesCategory(new Callback.OnComplete1<Integer>() {
                    @Override
                    public void onComplete(Integer clothesCategory) {
                        mSelectedClothesCategoryFromAlbum = clothesCategory;
                        mCurrentClothesContentList.get(0).category = clothesCategory;
                        updateMaskBitmapByClothesCategory(clothesCategory);
                    }
                });
            }
        } else if (REQUEST_MASK_REFINE == requestCode) {
            // The refine result is read whatever the resultCode is; null leaves the current mask
            // in place.
            Bitmap bitmap = EditAssistManager.getInstance().getMaskRefineResultBitmap();
            if (bitmap != null) {
                mMaskBitmap = bitmap;
                mMaskImageUrl = null;

                // The overlay is recomputed from the new mask with the preview tint.
                mMaskPreviewImgView.setImageBitmap(getShowMaskImage(MASK_PREVIEW_SHOW_COLOR));
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (R.id.imgv_back == v.getId()) {
            finish();
        } else if (R.id.llayout_refine == v.getId()) {
            // The refine screen gets the scaled origin, its alpha flag and a white-filled preview
            // of the current mask.
            PhotoMaskRefineActivity.launchActivityForResult(this, REQUEST_MASK_REFINE, mOriginBitmap, mInputBitmapHasAlpha, getShowMaskImage(Color.WHITE));
        } else if (R.id.llayout_generate == v.getId()) {
            if (UserManager.getInstance().isUserLogin()) {
                // 点击 Generate 检查配额
                checkQuotaAndStartGenerate();
            } else {
                // The flag lets onEventReceive resume generation after the login screen reports
                // back.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_CHANGE_CLOTHES);
                LoginActivity.launchActivity(this);
            }
        }
    }

    /**
     * 点击Generate，检查配额
     */
    private void checkQuotaAndStartGenerate() {
        // The quota field depends on VIP state: aiRemainTimes for VIP, fileDownload otherwise. A
        // missing userInfo counts as 0.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int quota = 0;
        if (userInfo != null) {
            if (UserManager.getInstance().isVip()) {
                quota = userInfo.aiRemainTimes;
            } else {
                quota = userInfo.fileDownload;
            }
        }
        // VIP users always pass, whatever their quota. Non-VIP users with 0 or less see the
        // dialog. For example, a non-VIP user with fileDownload 2 goes straight to generation.
        if (!UserManager.getInstance().isVip() && quota <= 0) {
            //非VIP：如果剩余意次数为0，弹出次数不够的提示
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        } else {
            //VIP：直接生成
            //NOT VIP：次数够直接生成
            AIChangeClothesGenerateActivity.launchActivity(this, mOriginBitmap, mInputBitmapHasAlpha, mOriginImageUrl, mMaskBitmap, mMaskImageUrl, mReferenceBitmap, mReferenceBitmapHasAlpha, mReferenceImageUrl);
        }
    }

    /**
     * 获取显示用的遮罩图（非实际的原始遮罩)
     *
     * @param color
     * @return
     */
    private Bitmap getShowMaskImage(int color) {
        // Returns null when there is no mask or when the native masking fails, so the overlay
        // shows nothing.
        if (mMaskBitmap == null) {
            return null;
        }

        // Target has the mask's size. applyMaskBitmap combines origin and mask into it, and
        // ImageUtil.setSolidColor then recolors the result with the given color.
        Bitmap maskImage = Bitmap.createBitmap(mMaskBitmap.getWidth(), mMaskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (!NativeImageUtils.applyMaskBitmap(mOriginBitmap, mMaskBitmap, maskImage)) {
            return null;
        }

        return ImageUtil.setSolidColor(maskImage, color);
    }

    /**
     * Horizontal tag strip. Items get 3 dp on each side, the first gets 16 dp on the left and the
     * last 16 dp on the right. A single item matches the first branch only, so its right edge
     * keeps 3 dp.
     */
    private void initTagListRecyView() {
        mTagListRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mTagListAdapter = new AIClothesTagListAdapter();
        mTagListAdapter.setOnTagClickListener(this);
        mTagListRecyView.setAdapter(mTagListAdapter);
        mTagListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(3), 0, ScreenUtil.dp2px(3), 0);
                int adapterPosition = parent.getChildAdapterPosition(view);
                if (adapterPosition == 0) {
                    outRect.left = ScreenUtil.dp2px(16);
                }else if ( parent.getAdapter().getItemCount() - 1 == adapterPosition){
                    outRect.right = ScreenUtil.dp2px(16);
                }
            }
        });
    }

    private void initContentListRecyView() {
        mContentListRecyView.setLayoutManager(new GridLayoutManager(this, 4));
        mContentListAdapter = new AIClothesContentListAdapter();
        // Four columns sized from the screen width minus 50 dp. For example, a 1080 px screen at
        // density 3 gives (1080 - 150) / 4 = 232 px per item.
        mContentListAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(50)) / 4);
        mContentListAdapter.setOnContentClickListener(this);
        mContentListRecyView.setAdapter(mContentListAdapter);
        mContentListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 3 dp on every side of each grid cell.
                outRect.set(ScreenUtil.dp2px(3), ScreenUtil.dp2px(3), ScreenUtil.dp2px(3), ScreenUtil.dp2px(3));
            }
        });
    }

    /**
     * A null bitmap leaves the previous image in place.
     */
    private void prepareImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        mOriginBitmap = bitmap;

        // Downscales with one factor for both axes to keep the aspect ratio. For example,
        // 4000x3000 gives min(0.512, 0.683) = 0.512, so 2048x1536.
        if (bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048) {
            float scaleX = 2048.0f / bitmap.getWidth();
            float scaleY = 2048.0f / bitmap.getHeight();
            float scale = Math.min(scaleX, scaleY);
            mOriginBitmap = ImageUtil.scaleBitmap(bitmap, scale, scale);
        }

        // The longer side of the preview card is set to 205 dp and the other side follows the
        // ratio. For example, 2048x1536 has ratio 1.333; with maxSize 615 px at density 3 the card
        // is 615x461.
        int maxSize = ScreenUtil.dp2px(205);
        float ratio = (float) mOriginBitmap.getWidth() / mOriginBitmap.getHeight();
        int viewWidth = 0;
        int viewHeight = 0;
        if (ratio < 1.0f) {
            viewHeight = maxSize;
            viewWidth = (int) (viewHeight * ratio);
        } else {
            viewWidth = maxSize;
            viewHeight = (int) (viewWidth / ratio);
        }

        ConstraintLayout.LayoutParams previewParams = (ConstraintLayout.LayoutParams) mPreviewCardView.getLayoutParams();
        previewParams.width = viewWidth;
        previewParams.height = viewHeight;

        mPreviewImgView.setImageBitmap(mOriginBitmap);
    }

    /**
     * A null or failed response is ignored, which leaves the tabs and grid empty.
     */
    private void requestClothesContentList() {
        Api.getInstance().getAIClothesList().subscribe(new ApiListener<BaseResponse<List<AIClothesContent>>>() {
            @Override
            public void onResponse(BaseResponse<List<AIClothesContent>> response) {
                if (response == null || !response.isSucceed()) {
                    return;
                }

                // Groups by categorySecond and keeps the server order inside each group. HashMap
                // gives the groups in no set order, hence the sort below.
                Map<String, List<AIClothesContent>> categoryMap = new HashMap<>();
                List<AIClothesContent> clothesContentList = response.getResult();
                for (AIClothesContent clothesContent : clothesContentList) {
                    String categoryName = clothesContent.categorySecond;
                    if (!categoryMap.containsKey(categoryName)) {
                        categoryMap.put(categoryName, new ArrayList<>());
                    }

                    categoryMap.get(categoryName).add(clothesContent);
                }
                mTotalClothesContentList = new ArrayList<>(categoryMap.values());
                // Groups are ordered by their smallest sortNum. For example, a group with minimum
                // 3 comes before one with minimum 7.
                Collections.sort(mTotalClothesContentList, new Comparator<List<AIClothesContent>>() {
                    @Override
                    public int compare(List<AIClothesContent> o1, List<AIClothesContent> o2) {
                        int minSort1 = Integer.MAX_VALUE;
                        for (AIClothesContent clothesContent : o1) {
                            if (minSort1 > clothesContent.sortNum) {
                                minSort1 = clothesContent.sortNum;
                            }
                        }
                        int minSort2 = Integer.MAX_VALUE;
                        for (AIClothesContent clothesContent : o2) {
                            if (minSort2 > clothesContent.sortNum) {
                                minSort2 = clothesContent.sortNum;
                            }
                        }
                        return minSort1 - minSort2;
                    }
                });
                // Each tag label is taken from a group's first element. Every group has at least
                // one item, because groups are only created when an item is inserted.
                if (mTagListAdapter != null) {
                    List<String> tagList = new ArrayList<>();
                    for (List<AIClothesContent> category : mTotalClothesContentList) {
                        tagList.add(category.get(0).categorySecond);
                    }
                    mTagListAdapter.setTagList(tagList);
                }

                // Defaults to the first tab and no item. A launch id that matches records the tab
                // index and the item's index within its group.
                int newClothesTagIndex = 0;
                int newClothesIndex = -1;
                if (mCurrentClothesId > 0) {
                    for (int i = 0; i < mTotalClothesContentList.size(); i++) {
                        List<AIClothesContent> clothes = mTotalClothesContentList.get(i);
                        for (int j = 0; j < clothes.size(); j++) {
                            AIClothesContent content = clothes.get(j);
                            if (mCurrentClothesId == content.id) {
                                newClothesTagIndex = i;
                                newClothesIndex = j;
                                break;
                            }
                        }
                    }
                }
                // Building the tab list adds the placeholder at index 0, which the lookup below
                // accounts for.
                setCurrentClothesTagIndex(newClothesTagIndex);

                if (newClothesIndex >= 0) {
                    // 列表首项是本地照片入口，所以索引加1
                    AIClothesContent targetClothes = mCurrentClothesContentList.get(newClothesIndex + 1);
                    if (targetClothes != null) {
                        // Selecting loads the garment bitmap, scrolls the grid to it and applies
                        // its mask.
                        selectClothesContent(targetClothes);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        });
    }

    @Override
    public void onAIClothesTagItemClick(String category, int position) {
        // Tapping the current tab again does nothing, so the list is not rebuilt.
        if (mCurrentClothesTagIndex == position) {//重复点击，不作处理
            return;
        }

        setCurrentClothesTagIndex(position);
    }

    /**
     * Indices outside the loaded groups are ignored.
     */
    private void setCurrentClothesTagIndex(int index) {
        if (index < 0 || index >= mTotalClothesContentList.size()) {
            return;
        }

        mCurrentClothesTagIndex = index;
        if (mTagListAdapter != null) {
            mTagListAdapter.setSelectedPosition(mCurrentClothesTagIndex);
        }

        if (mCurrentClothesContentList == null) {
            mCurrentClothesContentList = new ArrayList<>();
        }
        mCurrentClothesContentList.clear();
        // A fresh placeholder is built on every tab switch from the album fields, so a chosen
        // album photo and its category appear on every tab.
        AIClothesContent localPhotoTemp = new AIClothesContent();
        localPhotoTemp.id = -100;//-100代表添加本地照片
        localPhotoTemp.imgUrl = mSelectedPhotoPathFromAlbum;//复用url字段，这里是照片的路径
        localPhotoTemp.category = mSelectedClothesCategoryFromAlbum;
        mCurrentClothesContentList.add(localPhotoTemp);

        List<AIClothesContent> newContentList = mTotalClothesContentList.get(mCurrentClothesTagIndex);
        if (newContentList != null) {
            mCurrentClothesContentList.addAll(newContentList);
        }

        if (mContentListAdapter != null) {
            // The same list object is handed over each time; it is cleared and refilled above.
            mContentListAdapter.setClothesList(mCurrentClothesContentList);
        }
    }

    /**
     * A null item is ignored.
     */
    private void selectClothesContent(AIClothesContent content) {
        if (content == null) {
            return;
        }

        mCurrentClothesId = content.id;
        mCurrentClothesContent = content;

        if (mContentListAdapter != null) {
            mContentListAdapter.setSelectedClothesId(mCurrentClothesId);
            if (mContentListRecyView != null) {
                // Scrolls to the adapter position found for the id, so the selection is visible
                // after a programmatic pick.
                mContentListRecyView.scrollToPosition(mContentListAdapter.clothesIndexById(mCurrentClothesContent.id));
            }
        }

        // Items with an empty imgUrl, such as the placeholder before any album pick, load no
        // reference bitmap; only their mask is updated.
        if (!TextUtils.isEmpty(content.imgUrl)) {
            // 本地照片入口的imgUrl是相册路径，不是服务器地址：置空后由生成页上传
            mReferenceImageUrl = (-100 == content.id) ? null : content.imgUrl;
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(content.imgUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            if (bitmap != null) {
                                mReferenceBitmap = bitmap;
                                mReferenceBitmapHasAlpha = false;
                                // Rechecked here because the mask may have arrived before this
                                // bitmap.
                                updateGenerateButtonEnable();
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }

        // The mask is requested whether or not the reference image loads.
        updateMaskBitmapByClothesCategory(content.category);
    }

    /**
     * 调用云端接口，获取服装性别分类
     *
     * @param completeCb 完成回调，参数：云端服装分类
     */
    private void requestReferenceClothesCategory(Callback.OnComplete1<Integer> completeCb) {
        // 开启等待中Loading
        ProgressUtils.showLoadingDialog(this, "", 0);

        // Maps the server answer to a category: "full_body" is 0, "upper_body" is 1, "lower_body"
        // is 2, and anything else stays 0. A nonzero code shows a toast and completeCb is never
        // called.
        Callback.OnComplete3<Integer, Integer, String> senceSwitchCompleteCb = new Callback.OnComplete3<Integer, Integer, String>() {
            @Override
            public void onComplete(Integer code1, Integer code2, String maskUrl) {
                ProgressUtils.dismissLoadingDialog();

                if (code1 != 0 || code2 != 0) {
                    ToastUtil.showShort(String.format("uploadAndGetAIClothesCategory failed, code:%d, apiCode:%d", code1, code2));
                    return;
                }

                int clothesCategory = 0;
                if (TextUtils.equals(maskUrl, "full_body")) {
                    clothesCategory = 0;
                } else if (TextUtils.equals(maskUrl, "upper_body")) {
                    clothesCategory = 1;
                } else if (TextUtils.equals(maskUrl, "lower_body")) {
                    clothesCategory = 2;
                }
                completeCb.onComplete(clothesCategory);
            }
        };

        // With a known URL the category is queried directly. Otherwise the bitmap is uploaded
        // first and its URL kept, so a later query can skip the upload.
        if (!TextUtils.isEmpty(mReferenceImageUrl)) {
            AIManager.getInstance().getAIClothesCategory(mReferenceImageUrl, null, senceSwitchCompleteCb);
        } else {
            AIManager.getInstance().uploadAIClothesImage(mReferenceBitmap, mReferenceBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean success, String url) {
                    if (success) {
                        mReferenceImageUrl = url;
                        AIManager.getInstance().getAIClothesCategory(url, null, senceSwitchCompleteCb);
                    } else {
                        // An upload failure is reported with codes -10, which ends in the failure
                        // toast.
                        senceSwitchCompleteCb.onComplete(-10, -10, null);
                    }
                }
            });
        }
    }

    /**
     * 更新Generate按钮是否可点击
     */
    private void updateGenerateButtonEnable(){
        // All three bitmaps are needed; the URLs are not checked.
        boolean generateEnable = true;
        if (mOriginBitmap == null || mMaskBitmap == null || mReferenceBitmap == null) {
            generateEnable = false;
        }
        mGenerateLayout.setEnabled(generateEnable);
    }

    /**
     * 更新Generate按钮提示的次数文字
     */
    private void updateGenerateButtonText() {
        // The label is shown only for a logged-in non-VIP user and shows the fileDownload count.
        // It is hidden for VIP users and when logged out.
        if (UserManager.getInstance().isUserLogin()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int quota = 0;
            if (userInfo != null) {
                if (UserManager.getInstance().isVip()) {
                    quota = userInfo.aiRemainTimes;
                } else {
                    quota = userInfo.fileDownload;
                }
            }

            if(!UserManager.getInstance().isVip()){
                mGenerateQuotaTxtView.setVisibility(View.VISIBLE);
                mGenerateQuotaTxtView.setText(String.format(getString(R.string.remaining_num_format), quota));
            }else{
                mGenerateQuotaTxtView.setVisibility(View.GONE);
            }
        } else {
            mGenerateQuotaTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据服装性别分类，获取遮罩图并显示出来
     *
     * @param category 服装性别分类
     */
    private void  updateMaskBitmapByClothesCategory(int category) {
        mMaskRequestCategory = category;
        // 更新mMaskBitmap
        if (TextUtils.isEmpty(mFullBodyMaskUrl) && TextUtils.isEmpty(mUpperBodyMaskUrl) && TextUtils.isEmpty(mLowerBodyMaskUrl)) {//三个遮罩都没有获取到，从云端接口获取并应用
            // 开启等待中Loading
            ProgressUtils.showLoadingDialog(this, "", 0);
            // Runs only while no mask URLs are known. On failure it shows a toast and keeps the
            // old mask. On success it caches the three URLs, applies the requested category's
            // mask, shows the refine button and rechecks Generate.
            Callback.OnComplete5<Integer, Integer, String, String, String> senceSwitchCompleteCb = new Callback.OnComplete5<Integer, Integer, String, String, String>() {
                @Override
                public void onComplete(Integer code1, Integer code2, String fullBodyMask, String upperBodyMask, String lowerBodyMask) {
                    ProgressUtils.dismissLoadingDialog();

                    if (code1 != 0 || code2 != 0) {
                        ToastUtil.showShort(String.format("uploadAndGetAllAIClothesMasks failed, code:%d, apiCode:%d", code1, code2));
                        return;
                    }

                    mFullBodyMaskUrl = fullBodyMask;
                    mUpperBodyMaskUrl = upperBodyMask;
                    mLowerBodyMaskUrl = lowerBodyMask;

                    maskImageByClothesCategoryImpl(category, new Callback.OnComplete2<Bitmap, String>() {
                        @Override
                        public void onComplete(Bitmap maskBitmap, String maskImageUrl) {
                            if (category != mMaskRequestCategory) {
                                return;
                            }
                            mMaskBitmap = maskBitmap;
                            mMaskImageUrl = maskImageUrl;

                            mMaskPreviewImgView.setImageBitmap(getShowMaskImage(MASK_PREVIEW_SHOW_COLOR));
                            mMaskRefineLayout.setVisibility(View.VISIBLE);

                            updateGenerateButtonEnable();
                        }
                    });
                }
            };

            // Same upload-then-query pattern as the reference image. An upload failure arrives as
            // codes -10 with null URLs.
            if (!TextUtils.isEmpty(mOriginImageUrl)) {
                AIManager.getInstance().getAllAIClothesMasks(mOriginImageUrl, null, senceSwitchCompleteCb);
            } else {
                AIManager.getInstance().uploadAIClothesImage(mOriginBitmap, mInputBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                    @Override
                    public void onComplete(Boolean success, String url) {
                        if (success) {
                            mOriginImageUrl = url;
                            AIManager.getInstance().getAllAIClothesMasks(url, null, senceSwitchCompleteCb);
                        } else {
                            senceSwitchCompleteCb.onComplete(-10, -10, null, null, null);
                        }
                    }
                });
            }
        } else {//三个遮罩之前获取过，应用指定的遮罩
            // URLs are already known, so only the chosen category's bitmap is applied, from the
            // cache when it was loaded before.
            maskImageByClothesCategoryImpl(category, new Callback.OnComplete2<Bitmap, String>() {
                @Override
                public void onComplete(Bitmap maskBitmap, String maskImageUrl) {
                    if (category != mMaskRequestCategory) {
                        return;
                    }
                    mMaskBitmap = maskBitmap;
                    mMaskImageUrl = maskImageUrl;

                    mMaskPreviewImgView.setImageBitmap(getShowMaskImage(MASK_PREVIEW_SHOW_COLOR));
                    mMaskRefineLayout.setVisibility(View.VISIBLE);

                    updateGenerateButtonEnable();
                }
            });
        }
    }

    /**
     * 根据服装性别分类，获取遮罩图
     *
     * @param clothesCategory 服装性别分类
     * @param completeCb      完成回调
     */
    private void maskImageByClothesCategoryImpl(int clothesCategory, Callback.OnComplete2<Bitmap, String> completeCb) {
        // Each category loads its mask with Glide once, uncached, and keeps it; later calls answer
        // at once. A category outside 0 to 2 never calls completeCb, so the current mask stays.
        if (0 == clothesCategory) {
            if (mFullBodyMask == null) {
                Glide.with(this)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(mFullBodyMaskUrl)
                        .into(new CustomTarget<Bitmap>() {
                                  @Override
                                  public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                      mFullBodyMask = bitmap;
                                      completeCb.onComplete(mFullBodyMask, mFullBodyMaskUrl);
                                  }

                                  @Override
                                  public void onLoadCleared(@Nullable Drawable placeholder) {
                                  }
                              }
                        );
            } else {
                completeCb.onComplete(mFullBodyMask, mFullBodyMaskUrl);
            }
        } else if (1 == clothesCategory) {
            if (mUpperBodyMask == null) {
                Glide.with(this)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(mUpperBodyMaskUrl)
                        .into(new CustomTarget<Bitmap>() {
                                  @Override
                                  public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                      mUpperBodyMask = bitmap;
                                      completeCb.onComplete(mUpperBodyMask, mUpperBodyMaskUrl);
                                  }

                                  @Override
                                  public void onLoadCleared(@Nullable Drawable placeholder) {
                                  }
                              }
                        );
            } else {
                completeCb.onComplete(mUpperBodyMask, mUpperBodyMaskUrl);
            }
        } else if (2 == clothesCategory) {
            if (mLowerBodyMask == null) {
                Glide.with(this)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(mLowerBodyMaskUrl)
                        .into(new CustomTarget<Bitmap>() {
                                  @Override
                                  public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                      mLowerBodyMask = bitmap;
                                      completeCb.onComplete(mLowerBodyMask, mLowerBodyMaskUrl);
                                  }

                                  @Override
                                  public void onLoadCleared(@Nullable Drawable placeholder) {
                                  }
                              }
                        );
            } else {
                completeCb.onComplete(mLowerBodyMask, mLowerBodyMaskUrl);
            }
        }
    }

    @Override
    public void onAIClothesContentItemClick(AIClothesContent clothesContent) {
        if (clothesContent == null) {
            return;
        }

        selectClothesContent(clothesContent);
    }

    @Override
    public void onAIClothesContentItemUpload() {
        // 从相册中选取服装
        PhotoPickerActivity.launchActivityForResult(this, REQUEST_SELECT_CLOTHES_PATH, 0, "");
    }

}
