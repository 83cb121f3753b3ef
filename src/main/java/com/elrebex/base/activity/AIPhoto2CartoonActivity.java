/*
 * Shows four cartoon renderings of one source photo in a 2x2 grid and lets the user preview,
 * retry, save or report them. start() hands the bitmap over through AIPaintingManager, and
 * onCreate reads it back to size the grid. Generation waits for a logged-in user, either at once
 * or via the login event, and refreshQuotaAndLoad runs initGeneration only the first time.
 * generateCartoons uploads the bitmap for a URL, then requestCartoon runs one request per slot,
 * each with its own style number; every result updates the adapter and is also written to a file
 * named from a per-session temp path, which onDestroy passes to FileUtil.deleteDirOrFile. Quota is
 * charged through decreaseQuota, which does nothing for VIP users or while any slot still lacks a
 * bitmap.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingMakeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.model.AIPaintingResult;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.manager.UserManager;

import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

/**
 * 图片生成卡通画Activity
 */
public class AIPhoto2CartoonActivity extends BaseFragmentActivity implements View.OnClickListener, AIPaintingMakeListAdapter.OnAIPaintingMakeClickListener
{
    /**
     * Event codes handled in onEventReceive: a successful login starts loading, a failed or
     * cancelled login closes the screen, and the VIP code may open an invite dialog.
     */
    private static final int EVENT_USER_LOGIN = 0;
    private static final int EVENT_USER_LOGIN_FAILED = 2;
    private static final int EVENT_USER_LOGIN_CANCEL = 5;
    private static final int EVENT_SHOW_VIP_INVITE_WINDOW = 20;

    private static final int REQUEST_CODE_DEFAULT = 10100;
    /**
     * Works out to 10170; onRequestPermissionsResult uses it to tell the save action's permission
     * request from any other.
     */
    private static final int REQUEST_CODE_WRITE_STORAGE = REQUEST_CODE_DEFAULT + 70;

    private ConstraintLayout mTopbarLayout;
    private TextView mQuotaText;
    private ImageView mFeedbackImgv;
    private RecyclerView mListRecyv;
    private LinearLayout mContinueAndSaveLayout;
    private TextView mProcessDesc;

    /**
     * Null when start() was not the entry point; then no grid is built and generateCartoons
     * reports failure at once.
     */
    private Bitmap mSourceBmp = null;
    private boolean mIsCartoonStyle = false;
    /**
     * URL returned by the upload, kept so that retrying a failed slot can skip uploading again;
     * empty or null sends a retry back through the upload.
     */
    private String mSourceUrl;

    private AIPaintingMakeListAdapter mMakeListAdapter;

    /**
     * Lets later login events refresh the quota label without starting a second round of
     * generation.
     */
    private boolean mQuotaLoaded = false;
    /**
     * Fixed in initGeneration from the quota held before generation starts; it decides, with VIP
     * status, whether saving is allowed and what the preview dialog is given.
     */
    private boolean mHasQuota = false;
    /**
     * Holds a unique temp path built from a random UUID rather than a server session; result files
     * are named by appending to it.
     */
    private String mSessionId;

    /**
     * Created lazily on the first result written to disk, so reporting does nothing until at least
     * one result has been saved.
     */
    private ArrayList<String> mSavedPathList;


    public static void start(Context context, Bitmap sourceBitmap, boolean isCartoonStyle)
    {
        // A null bitmap means no launch at all, so the activity is only started when there is
        // something to render.
        if (sourceBitmap == null)
        {
            return;
        }

        // The bitmap travels through the manager singleton, not the Intent; only the style flag
        // goes in as an extra.
        AIPaintingManager.getInstance().setResultReferenceBitmap(sourceBitmap);
        Intent intent = new Intent(context, AIPhoto2CartoonActivity.class);
        intent.putExtra("EXTRA_IS_CARTOON_STYLE", isCartoonStyle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo2cartoon);

        mTopbarLayout = (ConstraintLayout) findViewById(R.id.clayout_topbar);
        mQuotaText = (TextView) findViewById(R.id.txt_quota);
        mFeedbackImgv = (ImageView) findViewById(R.id.imgv_feedback);
        mListRecyv = (RecyclerView) findViewById(R.id.recyv_make_list);
        mProcessDesc = (TextView) findViewById(R.id.txt_process_desc);
        mContinueAndSaveLayout = (LinearLayout) findViewById(R.id.llayout_continue_and_save);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_continue).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);
        mFeedbackImgv.setOnClickListener(this);

        mTopbarLayout.setElevation(ScreenUtil.dp2px(2));

        // Reads back what start() stored; the result list and its adapter are set up only when
        // this is non-null.
        mSourceBmp = AIPaintingManager.getInstance().getResultReferenceBitmap();
        mIsCartoonStyle = getIntent().getBooleanExtra("EXTRA_IS_CARTOON_STYLE", false);
        if (mSourceBmp != null)
        {
            setupResultList();
        }

        // A new random path on every creation, so two instances of this screen never write result
        // files under the same name.
        mSessionId = PathUtil.getImageTempPath(UUID.randomUUID().toString());
        // Without a login, generation waits for EVENT_USER_LOGIN, and a cancelled or failed login
        // closes this screen instead.
        if (!UserManager.getInstance().isUserLogin())
        {
            LoginActivity.launchActivity(this);
        } else {
            refreshQuotaAndLoad();
        }

        // Sends the finish-photo-picker action through BroadcastReceiverManager once the photo has
        // been taken over, so a picker listening for it can close.
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes whatever exists at the session path when the screen goes away.
        FileUtil.deleteDirOrFile(mSessionId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The save resumes only for the write-storage request and only when it was granted; on
        // denial nothing happens and the user must tap save again.
        boolean isGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if (REQUEST_CODE_WRITE_STORAGE == requestCode && isGranted) {
            saveSelectedImages();
        }
    }

    @Override
    public void onEventReceive(int eventCode, Intent data)
    {
        super.onEventReceive(eventCode, data);
        switch (eventCode) {
            case EVENT_USER_LOGIN: {
                refreshQuotaAndLoad();
                break;
            }
            case EVENT_USER_LOGIN_CANCEL:
            case EVENT_USER_LOGIN_FAILED: {
                finish();
                break;
            }
            // The invite dialog is shown only outside the overseas build; the return and the break
            // lead to the same end here.
            case EVENT_SHOW_VIP_INVITE_WINDOW: {
                if (!BaseApplication.getDefaultApplication().isOverseasVersion()) {
                    VipInviteDialog.showDialog(getSupportFragmentManager());
                    return;
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        final int vid = v.getId();
        // Back and continue both simply close the screen.
        if (R.id.imgv_back == vid || R.id.llayout_continue == vid) {
            finish();
        } else if (R.id.llayout_save == vid) {
            // Saving needs VIP or quota at the start of generation; otherwise the quota prompt is
            // shown and nothing is written.
            if (!UserManager.getInstance().isVip() && !mHasQuota) {
                AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                return;
            }
            // When write permission is missing, the save is handed to onRequestPermissionsResult
            // under REQUEST_CODE_WRITE_STORAGE.
            if (PermissionUtil.lackMediaWritePermission()) {
                PermissionUtil.requestMediaWritePermission(this, REQUEST_CODE_WRITE_STORAGE);
                return;
            }
            saveSelectedImages();
        } else if (R.id.imgv_feedback == vid) {
            reportViolations();
        }
    }

    /**
     * Passes only results that were written to local files; with none yet, the tap is ignored.
     */
    private void reportViolations() {
        if (mSavedPathList == null || mSavedPathList.isEmpty()) {
            return;
        }
        FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), mSavedPathList);
    }

    /**
     * Called from onCreate when already logged in and again on each login event. The label is
     * hidden for VIP users; otherwise it shows the cached photo2cartoonQuota, or 0 with no user
     * info.
     */
    private void refreshQuotaAndLoad(){
        if (UserManager.getInstance().isVip()) {
            mQuotaText.setVisibility(View.GONE);
        } else {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int remainingQuotas = userInfo != null ? userInfo.photo2cartoonQuota : 0;
            mQuotaText.setVisibility(View.VISIBLE);
            mQuotaText.setText(String.format(getString(R.string.quota_format), remainingQuotas));
        }

        if (!mQuotaLoaded) {
            initGeneration();
            mQuotaLoaded = true;
        }
    }

    /**
     * mHasQuota is set before generation. The callback shows continue/save only if at least one
     * slot succeeded, shows the feedback icon outside the overseas build, and calls decreaseQuota
     * even on failure, since that method charges nothing unless every slot holds a bitmap.
     */
    private void initGeneration(){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int remainingQuotas = userInfo != null ? userInfo.photo2cartoonQuota : 0;
        mHasQuota = remainingQuotas > 0;
        generateCartoons(new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean isSucceed) {
                mContinueAndSaveLayout.setVisibility(isSucceed ? View.VISIBLE : View.INVISIBLE);
                if (!BaseApplication.getDefaultApplication().isOverseasVersion()) {
                    mFeedbackImgv.setVisibility(View.VISIBLE);
                }
                decreaseQuota();
            }
        });
    }

    private void decreaseQuota() {
        // VIP users are never charged.
        if (UserManager.getInstance().isVip()) {

            return;
        }

        // Charges only once every slot has a bitmap: with slots 0-2 done and slot 3 failed nothing
        // is charged, and a later successful retry of slot 3 calls this again and charges then.
        boolean allProcessed = true;
        for (AIPaintingMakeDetail item : mMakeListAdapter.getMakeDetailList()) {
            if (item.resultBitmap == null) {
                allProcessed = false;
                break;
            }
        }
        if (!allProcessed) {
            return;
        }

        // On a successful response the cached quota drops by one, never below zero, and the label
        // is redrawn; a null or failed response leaves the local count as it was.
        Api.getInstance().decreasePhoto2CartoonQuota().subscribe(new ApiListener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response == null || !response.isSucceed()) {
                    return;
                }

                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                int remainingQuotas = userInfo != null ? userInfo.photo2cartoonQuota : 0;
                if (remainingQuotas > 0) {
                    remainingQuotas--;
                    userInfo.photo2cartoonQuota = remainingQuotas;
                    mQuotaText.setText(String.format(getString(R.string.quota_format), remainingQuotas));
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        });
    }

    /**
     * Each cell starts as half of 89.6% of the screen width by half of (screen height minus
     * 190dp), then one side shrinks to the source's aspect ratio. Example: fixWidth 967.68 and
     * fixHeight 1770 give a 483.84 x 885 cell; a 4:3 source (ratio 1.333) exceeds 483.84/885, so
     * itemH becomes 483.84/1.333 ≈ 363.
     */
    private void setupResultList() {
        mListRecyv.setLayoutManager(new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false));
        mMakeListAdapter = new AIPaintingMakeListAdapter();
        mMakeListAdapter.setOnAIPaintingMakeClickListener(this);
        mListRecyv.setAdapter(mMakeListAdapter);

        float srcRatio = mSourceBmp.getWidth() * 1.f / mSourceBmp.getHeight();
        float fixWidth = ScreenUtil.getScreenWidthPx(this) * 0.896f;
        float fixHeight = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(190);

        float itemW = fixWidth / 2;
        float itemH = fixHeight / 2;
        if (itemW / itemH < srcRatio) {
            itemH = itemW / srcRatio;
        } else {
            itemW = itemH * srcRatio;
        }
        // The cast requires the RecyclerView's parent to be a LinearLayout.
        LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams) mListRecyv.getLayoutParams();
        // The cast to int happens before doubling, so 483.84 becomes 483 and the list is 966 wide,
        // exactly two whole cells.
        listLayoutParams.width = (int) itemW * 2;
        listLayoutParams.height = (int) itemH * 2;
        mListRecyv.setLayoutParams(listLayoutParams);

        mMakeListAdapter.setItemViewWidth((int) itemW);

        // Four placeholders, one per style in requestCartoon; the positions 0-3 used in
        // updateMakeDetailByPosition and the count of 4 in generateCartoons rely on this size.
        List<AIPaintingMakeDetail> dataList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            AIPaintingMakeDetail item = new AIPaintingMakeDetail(srcRatio);
            dataList.add(item);
        }
        mMakeListAdapter.setMakeDetailList(dataList);
    }

    private void generateCartoons(Callback.OnComplete1<Boolean> callback){
        // With no source bitmap the callback gets false straight away and no upload is made.
        if (mSourceBmp == null) {
            callback.onComplete(false);
            return;
        }

        AIPaintingManager.getInstance().uploadAIPaintingReferenceImage(mSourceBmp, mIsCartoonStyle, new Callback.OnComplete2<Boolean, String>() {
            @Override
            public void onComplete(Boolean ok, String url) {
                mSourceUrl = url;
                if (!TextUtils.isEmpty(url)) {
                    // One-element arrays so the four anonymous callbacks can share and change a
                    // counter and a flag.
                    final int[] completeCount = {0};
                    final boolean[] isSucceed = {false};
                    requestCartoon(0, url, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                        @Override
                        public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                            // A slot succeeds only when both bitmap and URL are present; the flag
                            // from requestCartoon is passed as given and also negated as the last
                            // argument.
                            final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                            if (mMakeListAdapter != null) {
                                mMakeListAdapter.updateMakeDetailByPosition(0, baseStatus, bitmap, s, aBoolean, !aBoolean);
                            }
                            if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == baseStatus) {
                                isSucceed[0] = true;
                            }
                            completeCount[0] += 1;
                            // Fires once, on whichever callback arrives fourth in any order, and
                            // reports true if any slot succeeded, e.g. three failures and one
                            // success give true.
                            if (completeCount[0] >= 4) {
                                callback.onComplete(isSucceed[0]);
                            }
                            // The progress text is hidden as soon as the first result of any kind
                            // comes back.
                            mProcessDesc.setVisibility(View.INVISIBLE);
                        }
                    });
                    requestCartoon(1, url, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                        @Override
                        public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                            final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                            if (mMakeListAdapter != null) {
                                mMakeListAdapter.updateMakeDetailByPosition(1, baseStatus, bitmap, s, aBoolean, !aBoolean);
                            }
                            if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == baseStatus) {
                                isSucceed[0] = true;
                            }
                            completeCount[0] += 1;
                            if (completeCount[0] >= 4) {
                                callback.onComplete(isSucceed[0]);
                            }
                            mProcessDesc.setVisibility(View.INVISIBLE);
                        }
                    });
                    requestCartoon(2, url, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                        @Override
                        public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                            final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                            if (mMakeListAdapter != null) {
                                mMakeListAdapter.updateMakeDetailByPosition(2, baseStatus, bitmap, s, aBoolean, !aBoolean);
                            }
                            if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == baseStatus) {
                                isSucceed[0] = true;
                            }
                            completeCount[0] += 1;
                            if (completeCount[0] >= 4) {
                                callback.onComplete(isSucceed[0]);
                            }
                            mProcessDesc.setVisibility(View.INVISIBLE);
                        }
                    });
                    requestCartoon(3, url, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                        @Override
                        public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                            final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                            if (mMakeListAdapter != null) {
                                mMakeListAdapter.updateMakeDetailByPosition(3, baseStatus, bitmap, s, aBoolean, !aBoolean);
                            }
                            if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == baseStatus) {
                                isSucceed[0] = true;
                            }
                            completeCount[0] += 1;
                            if (completeCount[0] >= 4) {
                                callback.onComplete(isSucceed[0]);
                            }
                            mProcessDesc.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    // Upload failure: all four slots are marked failed so each can be retried by
                    // tapping, and the caller is told false.
                    if (mMakeListAdapter != null) {
                        mMakeListAdapter.updateMakeDetailByPosition(0, AIPaintingMakeDetail.MAKE_STATUS_FAILED, null, null, true, false);
                        mMakeListAdapter.updateMakeDetailByPosition(1, AIPaintingMakeDetail.MAKE_STATUS_FAILED, null, null, true, false);
                        mMakeListAdapter.updateMakeDetailByPosition(2, AIPaintingMakeDetail.MAKE_STATUS_FAILED, null, null, true, false);
                        mMakeListAdapter.updateMakeDetailByPosition(3, AIPaintingMakeDetail.MAKE_STATUS_FAILED, null, null, true, false);
                    }
                    mProcessDesc.setVisibility(View.INVISIBLE);
                    callback.onComplete(false);
                }
            }
        });
    }

    /**
     * Counts every list item, saved or skipped, and shows the toast and closes the loading dialog
     * once the count reaches the list size. Only succeeded, selected, non-unsafe items with a
     * bitmap are written, at quality 100. Example: with 4 items and 2 selected, the two skipped
     * ones bring the count to 2 and the two save callbacks bring it to 4; one failed save turns
     * the toast into save_failed. If none are selected, success is shown at once.
     */
    private void saveSelectedImages(){
        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        final int[] saveCount = {0};
        final boolean[] saveFailed = {false};
        for (AIPaintingMakeDetail item : mMakeListAdapter.getMakeDetailList()) {
            if (item.status == AIPaintingMakeDetail.MAKE_STATUS_SUCCEED && !item.isUnsafeResult && item.isSelected && item.resultBitmap != null) {
                ImageUtil.saveBitmapToAlbumAsync(this, item.resultBitmap, mIsCartoonStyle, 100, new Callback.OnComplete1<Boolean>() {
                    @Override
                    public void onComplete(Boolean data) {
                        saveCount[0]++;
                        if (!Boolean.TRUE.equals(data)) {
                            saveFailed[0] = true;
                        }
                        if (saveCount[0] >= mMakeListAdapter.getMakeDetailList().size()) {
                            ToastUtil.showShort(saveFailed[0] ? R.string.save_failed : R.string.save_succeed);
                            ProgressUtils.dismissLoadingDialog();
                        }
                    }
                });
            } else {
                saveCount[0]++;
                if (saveCount[0] >= mMakeListAdapter.getMakeDetailList().size()) {
                    ToastUtil.showShort(saveFailed[0] ? R.string.save_failed : R.string.save_succeed);
                    ProgressUtils.dismissLoadingDialog();
                }
            }
        }
    }

    @Override
    public void onAIPaintingMakeItemClick(final int position, AIPaintingMakeDetail data) {
        // A succeeded tile opens the preview; a failed tile is retried; a tile still processing
        // ignores the tap.
        if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == data.status) {
            List<String> dataList = new ArrayList<>();
            int targetPos = 0;
            // Collects the URLs of succeeded, non-unsafe results, and targetPos becomes the tapped
            // item's index among them. Example: slot 0 ok, slot 1 unsafe, slot 2 ok and tapped
            // gives [u0, u2] and targetPos 1.
            for (AIPaintingMakeDetail item : mMakeListAdapter.getMakeDetailList()) {
                if (item != null && AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == item.status && !item.isUnsafeResult) {
                    dataList.add(item.resultUrl);
                }
                if (TextUtils.equals(data.resultUrl, item.resultUrl)) {
                    targetPos = dataList.size() - 1;
                }
            }
            if (targetPos >= dataList.size()) {
                return ;
            }

            // The fifth argument is the same VIP-or-quota test that gates saving.
            ImagePreviewDialog.showDialog(getSupportFragmentManager(), "", dataList, targetPos, UserManager.getInstance().isVip() || mHasQuota, true);
        } else if (AIPaintingMakeDetail.MAKE_STATUS_FAILED == data.status) {
            if (mMakeListAdapter != null) {
                // Marked processing first, so the tile shows progress and further taps on it are
                // ignored until a result arrives.
                mMakeListAdapter.updateMakeDetailByPosition(position , AIPaintingMakeDetail.MAKE_STATUS_PROCESSING, null, null, true, false);
            }
            // Reuses the uploaded URL when there is one; otherwise uploads again and stores the
            // new URL for later retries.
            if (!TextUtils.isEmpty(mSourceUrl)) {
                requestCartoon(position, mSourceUrl, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                    @Override
                    public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                        final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                        if (mMakeListAdapter != null) {
                            mMakeListAdapter.updateMakeDetailByPosition(position, baseStatus, bitmap, s, aBoolean, !aBoolean);
                        }
                        // Retry success may complete the set of four bitmaps, which is when
                        // decreaseQuota actually charges.
                        decreaseQuota();
                    }
                });
            } else {
                AIPaintingManager.getInstance().uploadAIPaintingReferenceImage(mSourceBmp, mIsCartoonStyle, new Callback.OnComplete2<Boolean, String>() {
                    @Override
                    public void onComplete(Boolean ok, String url) {
                        mSourceUrl = url;
                        if (!TextUtils.isEmpty(url)) {
                            requestCartoon(position, mSourceUrl, new Callback.OnComplete3<Bitmap, String, Boolean>() {
                                @Override
                                public void onComplete(Bitmap bitmap, String s, Boolean aBoolean) {
                                    final int baseStatus = bitmap != null && !TextUtils.isEmpty(s) ? AIPaintingMakeDetail.MAKE_STATUS_SUCCEED : AIPaintingMakeDetail.MAKE_STATUS_FAILED;
                                    if (mMakeListAdapter != null) {
                                        mMakeListAdapter.updateMakeDetailByPosition(position, baseStatus, bitmap, s, aBoolean, !aBoolean);
                                    }
                                    decreaseQuota();
                                }
                            });
                        } else {
                            if (mMakeListAdapter != null) {
                                mMakeListAdapter.updateMakeDetailByPosition(position, AIPaintingMakeDetail.MAKE_STATUS_FAILED, null, null, true, false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps slot to style: 0→1, 1→5, 2→4, 3→10, and any other index to 1. Only the first task id
     * returned is polled. The callback gets (null, null, true) if the request fails, otherwise
     * (bitmap, url, bitmap == null) from the polled result.
     */
    private void requestCartoon(int paintingIndex, String contentImage, final Callback.OnComplete3<Bitmap, String, Boolean> callback){
        float weight = 1.f;
        int paintingStyle = 1;
        if (1 == paintingIndex) {
            paintingStyle = 5;
        } else if (2 == paintingIndex) {
            paintingStyle = 4;
        } else if (3 == paintingIndex){
            paintingStyle = 10;
        }
        AIPaintingManager.getInstance().batchDoAIPaintint("", contentImage, 2, weight, paintingStyle, 1, new Callback.OnComplete2<Boolean, List<HandleTaskID>>() {
            @Override
            public void onComplete(Boolean ok, List<HandleTaskID> taskIdList) {
                // When ok is true the task list must be non-empty, since get(0) is read without a
                // check.
                if (!ok) {
                    if (callback != null) {
                        callback.onComplete(null, null, true);
                    }
                    return;
                }

                AIPaintingManager.getInstance().scheduleGetAIPaintingResult(taskIdList.get(0).taskId, null,
                        new Callback.OnComplete5<Integer, Integer, String, String, Bitmap>() {
                            @Override
                            public void onComplete(Integer code, Integer apiCode, String taskId, String imageUrl, Bitmap resource) {
                                if (callback != null) {
                                    callback.onComplete(resource, imageUrl, resource == null);
                                }
                                if (resource != null) {
                                    if (mSavedPathList == null) {
                                        mSavedPathList = new ArrayList<>();
                                    }
                                    // The file name is the session path with a random UUID and
                                    // .jpg appended; only writes that succeed are added to the
                                    // report list.
                                    String savedFileName = mSessionId +  UUID.randomUUID().toString() + ".jpg";
                                    if (ImageUtil.saveBitmapToPath(resource, savedFileName, false)) {
                                        mSavedPathList.add(savedFileName);
                                    }
                                }
                            }
                        });
            }
        });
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
    public void onBackPressed()
    {
        // Back just closes the screen, the same as the back icon.
        finish();
    }
}
