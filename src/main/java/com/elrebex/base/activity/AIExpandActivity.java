/*
 * Hosts a canvas where the user places an input picture inside a larger target frame before AI
 * expansion. The picture comes either from AIManager, via launchActivity, or from a sample URL
 * that Glide loads, via launchActivityWithSample. Its aspect ratio sets the first target size.
 * initEditStage then builds a CanvasEditStage on the edit layout, and onEditLayoutInitCompleted
 * adds the picture as one photo element. Picking a ratio entry or a custom size changes
 * mTargetWidth and mTargetHeight, resizes the stage and re-fits the picture. Generating checks
 * login and quota, then passes the bitmap, target size and the element's placement to
 * AIExpandGenerateActivity, and a login started from here is resumed in onEventReceive.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.CanvasSizeListAdapter;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditListener;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AIExpandActivity extends BaseFragmentActivity implements CanvasEditListener, EditCustomSizeDialog.OnEditCustomSizeListener, View.OnClickListener {
    /**
     * All three ids passed to createEditStage share the value -300; this class reads them nowhere
     * else.
     */
    private final int PHOTO_EXPAND_USERID = -300;
    private final int PHOTO_EXPAND_WORKSID = -300;
    private final int PHOTO_EXPAND_DESIGNID = -300;

    private ImageView mUndoImgView;
    private ImageView mRedoImgView;
    private CanvasEditLayout mEditLayout;
    private RecyclerView mCanvasSizeListRecyView;
    private LinearLayout mGenerateLayout;
    private TextView mGenerateQuotaTxtView;

    private CanvasSizeListAdapter mCanvasSizeListAdapter;

    /**
     * Source picture for the stage and for generation; sizing, stage setup, re-fitting and
     * generating all return early while it is null.
     */
    private Bitmap mInputBitmap = null;
    private boolean mInputBitmapHasAlpha = false;
    private String mSampleImageUrl;
    /**
     * Target canvas size in pixels, zero until updateTargetSizeByRatio or onGetEditCustomSize
     * first sets it; every step that uses it returns early on a non-positive value.
     */
    private int mTargetWidth;
    private int mTargetHeight;

    /**
     * Created later inside a posted runnable, so it can still be null when undo, redo or a size
     * entry is tapped; each use checks it.
     */
    private CanvasEditStage mEditStage = null;
    /**
     * Set in onEditLayoutInitCompleted; its transform is the placement that
     * checkQuotaAndStartGenerate sends to the generate screen.
     */
    private CanvasEditPhotoElement mEditPhotoElement = null;

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    /**
     * Undo and redo go straight to the stage, and are ignored until it exists.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.imgv_undo == id) {
            if (mEditStage != null) {
                mEditStage.undoEdit();
            }
        } else if (R.id.imgv_redo == id) {
            if (mEditStage != null) {
                mEditStage.redoEdit();
            }
        } else if (R.id.llayout_generate == id) {
            // Without a session a result flag is stored before login opens, so onEventReceive can
            // tell that this screen's generate request is waiting.
            if (UserManager.getInstance().isUserLogin()) {
                checkQuotaAndStartGenerate();
            } else {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_EXPAND);
                LoginActivity.launchActivity(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Checks quota first, then input state, and launches generation only when the bitmap, a
     * positive target size and the photo element all exist; otherwise it does nothing silently.
     */
    private void checkQuotaAndStartGenerate() {
        int remainingNum = 0;
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null) {
            // VIP users read aiRemainTimes, others read fileDownload; with no user info the count
            // stays 0.
            remainingNum = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
        }

        // Only a non-VIP user is stopped by a count of 0 or less, and gets the quota dialog; a VIP
        // goes on whatever the count.
        if (!UserManager.getInstance().isVip() && remainingNum <= 0) {
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
            return;
        }

        if (mInputBitmap == null || mTargetWidth <= 0 || mTargetHeight <= 0) {
            return;
        }

        if (mEditPhotoElement == null) {
            return;
        }

        // The element's transform gives its placement inside the target canvas: position from left
        // and top, shown size as base size times scale, rotation in the same units, all truncated
        // to int. For example, a width of 2000 at scaleX 0.64 is sent as 1280.
        CanvasTransform transform = mEditPhotoElement.getContentData().transform;
        AIExpandGenerateActivity.launchActivity(this, mInputBitmap, mInputBitmapHasAlpha, mTargetWidth, mTargetHeight, (int) transform.left, (int) transform.top, (int) (transform.width * transform.scaleX), (int) (transform.height * transform.scaleY), (int) transform.rotate);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_expand);

        mUndoImgView = findViewById(R.id.imgv_undo);
        mRedoImgView = findViewById(R.id.imgv_redo);
        mEditLayout = findViewById(R.id.customv_edit_layout);
        mCanvasSizeListRecyView = findViewById(R.id.recyv_size_list);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mGenerateQuotaTxtView = findViewById(R.id.txt_generate_quota);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mRedoImgView.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);

        mUndoImgView.setEnabled(false);
        mRedoImgView.setEnabled(false);

        initCanvasSizeList();

        // The bitmap handed over through AIManager is read first; a non-empty sample URL below
        // replaces it once loaded.
        mInputBitmap = AIManager.getInstance().getAIExpandBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIExpandBitmapHasAlpha();
        if (getIntent() != null) {
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
        }

        // Glide skips both memory and disk cache, so the sample is always fetched again. Sizing
        // and stage setup wait for onResourceReady.
        if (!TextUtils.isEmpty(mSampleImageUrl)) {
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource == null) {
                                return;
                            }

                            mInputBitmap = resource;
                            // A downloaded sample is always treated as having no alpha, whatever
                            // flag AIManager held.
                            mInputBitmapHasAlpha = false;
                            float ratio = mInputBitmap.getWidth() * 1.0f / mInputBitmap.getHeight();
                            // The first target follows the bitmap's own ratio, the same rule as
                            // the list entry selected by default.
                            updateTargetSizeByRatio(ratio);
                            initEditStage();
                        }
                    });
        } else {
            // With neither a URL nor a handed-over bitmap, no target size is set and no stage is
            // created.
            if (mInputBitmap != null) {
                float ratio = mInputBitmap.getWidth() * 1.0f / mInputBitmap.getHeight();
                updateTargetSizeByRatio(ratio);
                initEditStage();
            }
        }
    }

    private void initCanvasSizeList() {
        // Horizontal list of ratio entries with 8dp spacing on both sides of each item.
        mCanvasSizeListRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mCanvasSizeListAdapter = new CanvasSizeListAdapter();
        mCanvasSizeListRecyView.setAdapter(mCanvasSizeListAdapter);
        mCanvasSizeListRecyView.addOnItemTouchListener(new OnCanvasSizeItemTouchListener(mCanvasSizeListRecyView));
        mCanvasSizeListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
            }
        });

        // Each entry carries only a negative templateCommonId. OnCanvasSizeItemTouchListener maps
        // these ids to the custom-size dialog or to a ratio, so the ids here and there must stay
        // in step.
        List<DesignTemplateDimension> dimensionList = new ArrayList<>();
        DesignTemplateDimension templateDimension0 = new DesignTemplateDimension();
        templateDimension0.templateCommonId = -2;
        dimensionList.add(0, templateDimension0);

        DesignTemplateDimension templateDimension1 = new DesignTemplateDimension();
        templateDimension1.templateCommonId = -1;
        dimensionList.add(1, templateDimension1);

        DesignTemplateDimension templateDimension2 = new DesignTemplateDimension();
        templateDimension2.templateCommonId = -3;
        dimensionList.add(2, templateDimension2);

        DesignTemplateDimension templateDimension3 = new DesignTemplateDimension();
        templateDimension3.templateCommonId = -4;
        dimensionList.add(3, templateDimension3);

        DesignTemplateDimension templateDimension4 = new DesignTemplateDimension();
        templateDimension4.templateCommonId = -5;
        dimensionList.add(4, templateDimension4);

        DesignTemplateDimension templateDimension5 = new DesignTemplateDimension();
        templateDimension5.templateCommonId = -6;
        dimensionList.add(5, templateDimension5);

        DesignTemplateDimension templateDimension6 = new DesignTemplateDimension();
        templateDimension6.templateCommonId = -7;
        dimensionList.add(6, templateDimension6);

        DesignTemplateDimension templateDimension7 = new DesignTemplateDimension();
        templateDimension7.templateCommonId = -8;
        dimensionList.add(7, templateDimension7);

        DesignTemplateDimension templateDimension8 = new DesignTemplateDimension();
        templateDimension8.templateCommonId = -9;
        dimensionList.add(8, templateDimension8);

        if (mCanvasSizeListAdapter != null) {
            mCanvasSizeListAdapter.setDimensionList(dimensionList);
            // Position 1 holds id -1, the bitmap's own ratio, which matches how onCreate sizes the
            // first target.
            mCanvasSizeListAdapter.setSelectedPosition(1);
        }
    }

    /**
     * The bitmap travels through the AIManager singleton rather than the Intent; a null bitmap
     * starts nothing.
     */
    public static void launchActivity(Context context, Bitmap inputBitmap, boolean hasAlpha) {
        if (inputBitmap == null) {
            return;
        }
        AIManager.getInstance().setAIExpandBitmap(inputBitmap, hasAlpha);
        Intent intent = new Intent(context, AIExpandActivity.class);

        context.startActivity(intent);
    }

    /**
     * The URL is passed under EXTRA_IMAGE_URL, which onCreate reads back; an empty URL starts
     * nothing.
     */
    public static void launchActivityWithSample(Context context, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        Intent intent = new Intent(context, AIExpandActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", imageUrl);

        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A user info refresh is requested every time the screen resumes with a session, including
        // on return from login.
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    private class OnCanvasSizeItemTouchListener extends OnRecyclerViewItemClickListener {

        public OnCanvasSizeItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        /**
         * Turns a tapped entry into a ratio, or opens the custom-size dialog. getAdapterPosition
         * can be negative for a holder being removed, so the bounds check guards both ends.
         */
        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            int position = vh.getAdapterPosition();
            List<DesignTemplateDimension> dimensionList = mCanvasSizeListAdapter.getmDimensionList();
            if (dimensionList == null || position < 0 || position >= dimensionList.size()) {
                return;
            }

            DesignTemplateDimension templateDimension = dimensionList.get(position);
            float ratio = 0;
            if (-2 == templateDimension.templateCommonId) {
                // The dialog opens with the current target in pixels and in millimetres from
                // EditManager, with 320 and 1600 as bounds, the same limits
                // updateTargetSizeByRatio uses. The chosen size comes back in onGetEditCustomSize.
                int[] mmSize = EditManager.getInstance().convertEditSizePxToMM(mTargetWidth, mTargetHeight);

                int mm_w, mm_h;
                {
                    mm_w = mmSize[0];
                    mm_h = mmSize[1];
                }

                EditCustomSizeDialog.showDialog(getSupportFragmentManager()
                        , 1
                        , mTargetWidth, mTargetHeight, mm_w, mm_h
                        , 320, 1600
                        , true
                        , AIExpandActivity.this
                        , null);
            } else if (-1 == templateDimension.templateCommonId) { // 原始比例
                if (mInputBitmap != null) {
                    ratio = mInputBitmap.getWidth() * 1.0f / mInputBitmap.getHeight();
                }
            } else if (-3 == templateDimension.templateCommonId) { // 1:1
                ratio = 1;
            } else if (-4 == templateDimension.templateCommonId) { // 3:2
                ratio = 3 / 2f;
            } else if (-5 == templateDimension.templateCommonId) { // 2:3
                ratio = 2 / 3f;
            } else if (-6 == templateDimension.templateCommonId) { // 4:3
                ratio = 4 / 3f;
            } else if (-7 == templateDimension.templateCommonId) { // 3:4
                ratio = 3 / 4f;
            } else if (-8 == templateDimension.templateCommonId) { // 16:9
                ratio = 16 / 9f;
            } else if (-9 == templateDimension.templateCommonId) { // 9:16
                ratio = 9 / 16f;
            }

            // ratio stays 0 for the custom entry and for id -1 without a bitmap, so nothing is
            // resized then. Otherwise the stage is resized and the picture re-fitted, because its
            // scale and position were worked out for the previous canvas.
            if (ratio > 0) {
                updateTargetSizeByRatio(ratio);
                if (mEditStage != null) {
                    mEditStage.adjustSize(1, 100, mTargetWidth, mTargetHeight);
                    resetPhotoElementTransform();
                }
            }
        }
    }

    /**
     * Dialog values are applied as given, with no clamping here, then follow the same resize and
     * re-fit steps as a ratio pick.
     */
    @Override
    public void onGetEditCustomSize(int dialogType, int width, int height, int width_mm, int height_mm) {
        mTargetWidth = width;
        mTargetHeight = height;
        if (mEditStage != null) {
            mEditStage.adjustSize(1, 100, mTargetWidth, mTargetHeight);
            resetPhotoElementTransform();
        }
    }

    /**
     * Keeps the bitmap's limiting side, clamped to 320..1600, and derives the other side from
     * ratio. If that side passes a bound, it is clamped and the first side is recomputed. For
     * example, a 2000x1000 bitmap (ratio 2) with ratio 9/16 gives width 1600 and height 2844; the
     * height is clamped to 1600 and the width becomes 900.
     */
    private void updateTargetSizeByRatio(float ratio) {
        if (mInputBitmap == null || ratio <= 0) {
            return;
        }

        float inputBitmapRatio = mInputBitmap.getWidth() * 1.0f / mInputBitmap.getHeight();
        if (inputBitmapRatio > ratio) {
            mTargetWidth = Math.max(320, Math.min(1600, mInputBitmap.getWidth()));
            mTargetHeight = (int) (mTargetWidth / ratio);
            if (mTargetHeight > 1600) {
                mTargetHeight = 1600;
                mTargetWidth = (int) (mTargetHeight * ratio);
            } else if (mTargetHeight < 320) {
                mTargetHeight = 320;
                mTargetWidth = (int) (mTargetHeight * ratio);
            }
        } else {
            mTargetHeight = Math.max(320, Math.min(1600, mInputBitmap.getHeight()));
            mTargetWidth = (int) (mTargetHeight * ratio);
            if (mTargetWidth > 1600) {
                mTargetWidth = 1600;
                mTargetHeight = (int) (mTargetWidth / ratio);
            } else if (mTargetWidth < 320) {
                mTargetWidth = 320;
                mTargetHeight = (int) (mTargetWidth / ratio);
            }
        }
    }

    /**
     * Returns until the stage exists. It then adds the bitmap as the only photo element, turns off
     * four auxiliary options on its edit view, sets its mode and restricted transform, and centres
     * it. The layout's full frame and align lines are turned off whether or not the element was
     * added.
     */
    @Override
    public void onEditLayoutInitCompleted() {
        if (mEditStage == null || mEditLayout == null) {
            return;
        }

        if (mInputBitmap == null) {
            return;
        }

        mEditPhotoElement = mEditStage.addPhotoElement(mInputBitmap, mInputBitmapHasAlpha, null, false);
        if (mEditPhotoElement != null) {
            if (mEditPhotoElement.getEditView() != null) {
                mEditPhotoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, false);
                mEditPhotoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, false);
                mEditPhotoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, false);
                mEditPhotoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, false);
            }

            mEditPhotoElement.setMode(CanvasEditElement.MODE_ELEMENT_ALWAYS_SELECTED);
            mEditPhotoElement.setRestrictTransformEnable(true);
            resetPhotoElementTransform();
        }
        mEditLayout.setIsShowFullFrame(false);
        mEditLayout.setIsShowAlignLine(false);
    }

    /**
     * The undo and redo buttons follow the stage's history; selected is set together with enabled.
     */
    @Override
    public void onEditUndoEnabled(boolean enabled) {
        mUndoImgView.setEnabled(enabled);
        mUndoImgView.setSelected(enabled);
    }

    @Override
    public void onEditRedoEnabled(boolean enabled) {
        mRedoImgView.setEnabled(enabled);
        mRedoImgView.setSelected(enabled);
    }

    /**
     * These listener callbacks do nothing on this screen.
     */
    @Override
    public void onEditBackgroundClicked(CanvasBackground canvasBackground) {

    }

    @Override
    public void onEditTextSizeChanged(CanvasEditTextElement textElement, float scale) {

    }

    @Override
    public void onEditElementSelected(int elementType, @NonNull CanvasEditElement element) {

    }

    @Override
    public void onEditElementDoubleClicked(int elementType, @NonNull CanvasEditElement element) {

    }

    @Override
    public void onEditElementBoxSelected(List<CanvasEditElement> list) {

    }

    @Override
    public void onEditGroupMemberSelected(CanvasEditElementGroup group, int elementType, CanvasEditElement editElement) {

    }

    @Override
    public void onEditGroupMemberDoubleClicked(CanvasEditElementGroup group, int elementType, CanvasEditElement editElement) {

    }

    @Override
    public void onEditPhotoReplaced(CanvasEditPhotoElement element) {

    }

    /**
     * Creation is posted to mEditLayout's message queue, so mEditStage stays null until that
     * runnable runs. The size used is the one current at that moment, not at posting.
     */
    private void initEditStage() {
        if (mInputBitmap == null || mTargetWidth <= 0 || mTargetHeight <= 0) {
            return;
        }
        mEditLayout.post(() -> {
            final CanvasModel model = new CanvasModel();
            model.data = new CanvasModel.CanvasData();
            model.data.width = mTargetWidth;
            model.data.height = mTargetHeight;
            model.data.background = new CanvasBackground();
            model.data.background.colour = new CanvasColour();
            model.data.background.colour.type = "solid";
            // The background is one fully transparent solid colour, so only the photo element
            // carries content.
            model.data.background.colour.colors = Arrays.asList("#00000000");

            // The working folder is created before the stage that uses it; onDestroy deletes the
            // stage's design root.
            String rootPath = Const.FILE_ROOT_PATH + "image_expand/";
            File file = new File(rootPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            mEditStage = CanvasEditManager.getInstance().createEditStage(model, PHOTO_EXPAND_USERID, PHOTO_EXPAND_WORKSID, PHOTO_EXPAND_DESIGNID, rootPath, "https://cdn.example/", mEditLayout, this);
        });
    }

    /**
     * Fits the bitmap into 80% of the target on its limiting side and centres it. For example, a
     * 1600x1600 target with a 2000x1000 bitmap gives scale min(0.64, 1.28) = 0.64, so the picture
     * is 1280x640 placed at 160, 480.
     */
    private void resetPhotoElementTransform() {
        if (mInputBitmap == null || mTargetWidth <= 0 || mTargetHeight <= 0) {
            return;
        }

        if (mEditPhotoElement == null) {
            return;
        }

        float scale = Math.min(mTargetWidth * 0.8f / mInputBitmap.getWidth(), mTargetHeight * 0.8f / mInputBitmap.getHeight());
        float transX = (mTargetWidth - mInputBitmap.getWidth() * scale) / 2.f;
        float transY = (mTargetHeight - mInputBitmap.getHeight() * scale) / 2.f;
        mEditPhotoElement.setScale(scale, scale);
        mEditPhotoElement.setPosition(transX, transY);
    }

    /**
     * The design root is read and deleted before release is called on the stage.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEditStage != null) {
            FileUtil.deleteDirOrFile(mEditStage.getUserDesignRoot());
            mEditStage.release();
        }
    }

    /**
     * Shows the remaining count only to logged-in non-VIP users and hides it otherwise, using the
     * same field choice as checkQuotaAndStartGenerate. It runs only on event 3.
     */
    private void updateGenerateButtonText() {
        if (UserManager.getInstance().isUserLogin()) {
            int remainingNum = 0;
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                remainingNum = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
            }
            if (!UserManager.getInstance().isVip()) {
                mGenerateQuotaTxtView.setVisibility(View.VISIBLE);
                mGenerateQuotaTxtView.setText(String.format(getString(R.string.remaining_num_format), remainingNum));
            } else {
                mGenerateQuotaTxtView.setVisibility(View.GONE);
            }
        } else {
            mGenerateQuotaTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * Events 0, 5 and 2 share the login check. When the stored flag belongs to this screen, only
     * event 0 re-runs checkQuotaAndStartGenerate, and all three clear the flag so a later event
     * cannot fire it again.
     */
    @Override
    public void onEventReceive(int eventId, Intent intent) {
        super.onEventReceive(eventId, intent);
        switch (eventId) {
            case ReceiverAction.ACTION_USER_LOGIN:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
                int resultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_EXECUTE_AI_EXPAND == resultFlag) {
                    // only event 0 continues the pending generate request
                    if (eventId == ReceiverAction.ACTION_USER_LOGIN) {
                        checkQuotaAndStartGenerate();
                    }
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                }
                break;
            case ReceiverAction.ACTION_USER_INFO_CHANGED:
                updateGenerateButtonText();
                break;
        }
    }
}
