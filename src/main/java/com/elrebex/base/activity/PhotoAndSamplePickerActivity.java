/*
 * Lets the user pick an image for one editing tool from a four-column grid that mixes sample
 * images from the server, photos from a local album and a camera entry. A drop-down album list
 * switches which album fills the grid. onCreate reads the tool type and optional params from the
 * intent, builds both lists, requests samples for that tool and loads album directories once media
 * read permission is held. Every click resolves to a sample URL, a local file path or a camera
 * capture, and handlePhoto routes it to the editor that matches the tool type. mAlbumIsExpanded
 * and mAnimIsRunning together make sure only one reveal animation runs at a time.
 */
package com.elrebex.base.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AlbumListAdapter;
import com.elrebex.base.adapter.PhotoAndSampleListAdapter;
import com.elrebex.base.albumloader.MediaStoreHelper;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.model.SampleImageContent;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is itself the click, album-loading, album-click and grid-click listener, so every
 * callback registered in onCreate comes back here.
 */
public class PhotoAndSamplePickerActivity extends BaseFragmentActivity implements View.OnClickListener,
        MediaStoreHelper.PhotosResultCallback, AlbumListAdapter.OnAlbumClickListener, PhotoAndSampleListAdapter.OnPhotoOrSampleClickListener {
    private RecyclerView mPhotoAndSampleListRecyView;
    private RecyclerView mAlbumListRecyView;

    private List<PhotoDirectory> mAlbumList = null;
    private PhotoAndSampleListAdapter mPhotoAndSampleListAdapter;
    private AlbumListAdapter mAlbumListAdapter;

    /**
     * Starts null, so the first "ALL" selection is never skipped by the equality check in
     * setCurrentAlbumID.
     */
    private String mCurrentAlbumID;

    private ImageView mAlbumExpandImgView;
    private boolean mAlbumIsExpanded = false;
    // 列表展开或合并炫酷动画是否正在执行中
    private boolean mAnimIsRunning = false;

    /**
     * Output path returned by StartUtil.openCamera. It is held until onActivityResult for request
     * 1007 reads it, then reset to an empty string so one capture is handled only once.
     */
    private String mPhotoPathForSystemCamera;

    /**
     * Tool key from EXTRA_DATAS. It chooses both the sample subtype to request and the editor
     * opened for a picked sample. A null or unlisted key requests no samples, and a tapped sample
     * URL then launches nothing.
     */
    private String mToolType;
    /**
     * Null unless the launcher passed a non-empty value. It is parsed as an integer for the AI
     * filter and change-clothes tools and passed through unchanged to the others.
     */
    private String mToolTypeParams;
    /**
     * Stays null until a successful sample response arrives. handlePhoto searches it by original
     * image URL to recover a tapped sample's result data.
     */
    private List<SampleImageContent> mSampleImageList;

    public static void launchActivity(Context context, String data) {
        launchActivity(context, data, null);
    }

    /**
     * EXTRA_PARAMS is added only for non-empty params, so the receiving side reads null instead of
     * an empty string.
     */
    public static void launchActivity(Context context, String data, String params) {
        Intent intent = new Intent(context, PhotoAndSamplePickerActivity.class);
        intent.putExtra("EXTRA_DATAS", data);
        if (!TextUtils.isEmpty(params)) {
            intent.putExtra("EXTRA_PARAMS", params);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoPathForSystemCamera = savedInstanceState.getString("STATE_PHOTO_PATH_FOR_SYSTEM_CAMERA");
        }

        setContentView(R.layout.activity_photo_and_sample_picker);
        mAlbumExpandImgView = findViewById(R.id.imgv_album_expand);
        mPhotoAndSampleListRecyView = findViewById(R.id.recyv_photo_and_sample_list);
        mAlbumListRecyView = findViewById(R.id.recyv_album_list);
        // 点击事件
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_photo_list).setOnClickListener(this);

        if (getIntent() != null) {
            mToolType = getIntent().getStringExtra("EXTRA_DATAS");
            mToolTypeParams = getIntent().getStringExtra("EXTRA_PARAMS");
        }

        // 照片列表
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // Position 0 spans all four columns as a full-width row; every other item takes one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 0 == position ? 4 : 1;
            }
        });
        mPhotoAndSampleListRecyView.setLayoutManager(layoutManager);
        mPhotoAndSampleListAdapter = new PhotoAndSampleListAdapter();
        mPhotoAndSampleListAdapter.setOnPhotoOrSampleClickListener(this);
        mPhotoAndSampleListRecyView.setAdapter(mPhotoAndSampleListAdapter);
        mPhotoAndSampleListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Position 0 gets no offsets. Every other cell gets 4dp on each side and 8dp
                // below, and the item width computed below subtracts exactly the 8dp of side
                // margins.
                if (0 != parent.getChildAdapterPosition(view)) {
                    outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(0), ScreenUtil.dp2px(4), ScreenUtil.dp2px(8));
                }
            }
        });
        mPhotoAndSampleListRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The item width is recomputed only when the width actually changes. For example,
                // a 1080px list where 8dp is 24px gives 1080 / 4 - 24 = 246px per cell.
                int width = right - left;
                if (width != oldRight - oldLeft) {
                    // width / 4为整体，4dp为间距
                    mPhotoAndSampleListAdapter.setItemViewWidth(width / 4 - ScreenUtil.dp2px(8));
                }
            }
        });

        // 相册列表
        mAlbumListRecyView.setLayoutManager(new LinearLayoutManager(this));
        mAlbumListAdapter = new AlbumListAdapter();
        mAlbumListAdapter.setOnAlbumClickListener(this);
        mAlbumListRecyView.setAdapter(mAlbumListAdapter);

        // 获取简单操作（轻加工）示例图
        requestAndSetSampleList();

        // 缺少读取权限时先申请，否则直接加载本地相册
        if (PermissionUtil.lackMediaReadPermission()) {
            // Without media read permission, albums load later in onRequestPermissionsResult for
            // request 10160. If permission is denied, the grid shows only samples.
            PermissionUtil.requestMediaReadPermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER);
        } else {
            MediaStoreHelper.getPhotoDirs(this, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STATE_PHOTO_PATH_FOR_SYSTEM_CAMERA", mPhotoPathForSystemCamera);
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    public void onEventReceive(int type, Intent data) {
        super.onEventReceive(type, data);

        // Event types 2 and 5 only clear a pending RESULT_FLAG_HANDLE_PHOTO marker and its
        // parameters. Type 66 closes the picker.
        switch (type) {
            case ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY:
                finish();
                break;

            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
                // 重置标志位
                int loginFlagLoginSuc = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_HANDLE_PHOTO == loginFlagLoginSuc) {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;

            case ReceiverAction.ACTION_USER_LOGIN:
                // For event type 0, a pending RESULT_FLAG_HANDLE_PHOTO is replayed from its stored
                // list, read in order as tool type (String), Bitmap and update flag (boolean). The
                // flag is cleared whether or not the list had exactly three entries, so a
                // malformed list is dropped rather than retried.
                int loginFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_HANDLE_PHOTO == loginFlag) {
                    // 继续动作
                    List<Object> flagParams = LoginManager.getInstance().getLoginResultFlagParamList();
                    if (flagParams != null && 3 == flagParams.size()) {
                        String toolType = (String) flagParams.get(0);
                        Bitmap bitmap = (Bitmap) flagParams.get(1);
                        boolean updateEffect = (boolean) flagParams.get(2);
                        FunctionManager.getInstance().handlePhoto(this, toolType, null, bitmap, updateEffect);
                    }
                    // 重置状态
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.txt_photo_list == viewId) {
            onPhotoListClick();
        }
    }

    @Override
    public void onPhotoOrSampleItemClick(Photo photo) {
        if (photo == null) {
            return;
        }

        // id为-1标识拍照
        if (-1 == photo.getId()) {
            // The camera entry is the sentinel item with id -1 added by setCurrentAlbumID. Without
            // camera permission, the result handler for request 10161 opens the camera instead.
            if (PermissionUtil.lackCameraPermission()) {
                PermissionUtil.requestCameraPermission(this, Const.PERMISSION_ASK_CODE_FOR_CAMERA);
            } else {
                mPhotoPathForSystemCamera = StartUtil.openCamera(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
            }
            return;
        }

        // 图片路径不合法，返回
        if (TextUtils.isEmpty(photo.getPath())) {
            return;
        }

        // Sample placeholders carry an empty path, so taps on them stop at the check above and
        // never reach handlePhoto.
        handlePhoto(photo.getPath());
    }

    /**
     * Accepts either a sample URL or a local path; an input that is neither is ignored.
     */
    private void handlePhoto(String imgSrc) {
        if (TextUtils.isEmpty(imgSrc)) {
            return;
        }

        // A URL counts as a sample only if it matches an oriImgUrl in mSampleImageList, so taps
        // made before the sample response arrives do nothing.
        if (imgSrc.startsWith("http")) {
            // 远程图片
            SampleImageContent sampleImageContent = null;
            if (mSampleImageList != null && !mSampleImageList.isEmpty()) {
                for (SampleImageContent content : mSampleImageList) {
                    if (TextUtils.equals(content.oriImgUrl, imgSrc)) {
                        sampleImageContent = content;
                        break;
                    }
                }
            }

            if (sampleImageContent == null) {
                return;
            }

            // Matting and AI background both open PhotoMattingActivity and differ only in the mode
            // number passed. Eliminate and watermark removal both open PhotoInpaintActivity with
            // mode 0 and mode 1.
            if (TextUtils.equals(mToolType, "TOOL_TYPE_MATTING")) {
                PhotoMattingActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, sampleImageContent.result, 1, 100, mToolTypeParams);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_ELIMINATE")) {
                PhotoInpaintActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, sampleImageContent.oriImgUrlMd5, sampleImageContent.result, 0);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_REMOVE_WATERMARK")) {
                PhotoInpaintActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, sampleImageContent.oriImgUrlMd5, sampleImageContent.result, 1);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_HD")) {
                PhotoMakeHDActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, sampleImageContent.result);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_BACKGROUND")) {
                PhotoMattingActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, sampleImageContent.result, 1, 102, mToolTypeParams);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_FILTER")) {
                // An empty params value yields -1. A non-numeric value makes parseInt throw.
                int type = -1;
                if (!TextUtils.isEmpty(mToolTypeParams)) {
                    type = Integer.parseInt(mToolTypeParams);
                }
                AIFilterActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, type);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_EXPAND")) {
                AIExpandActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_REPLACE")) {
                AIReplaceActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl);
            } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_CHANGE_CLOTHES")) {
                int clothType = -1;
                if (!TextUtils.isEmpty(mToolTypeParams)) {
                    clothType = Integer.parseInt(mToolTypeParams);
                }
                AIChangeClothesActivity.launchActivityWithSample(this, sampleImageContent.oriImgUrl, clothType);
            }
        } else if (FileUtil.isFileExist(imgSrc)) {
            FunctionManager.getInstance().handlePhoto(this, mToolType, mToolTypeParams, imgSrc);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled capture, is ignored. A result whose file is
        // missing shows an error toast.
        if (Const.REQUEST_CODE_TO_TAKE_PHOTO == requestCode && RESULT_OK == resultCode) {
            String photoPath = "";
            // The path is copied and the field cleared before it is used, so a later result cannot
            // reprocess the same capture.
            if (FileUtil.isFileExist(mPhotoPathForSystemCamera)) {
                photoPath = mPhotoPathForSystemCamera;
                mPhotoPathForSystemCamera = "";
            }

            if (FileUtil.isFileExist(photoPath)) {
                handlePhoto(photoPath);
            } else {
                ToastUtil.showShort("camera take photo error.");
            }
        }
    }

    @Override
    public void onAlbumItemClick(PhotoDirectory photoDirectory) {
        if (photoDirectory == null) {
            return;
        }
        // The grid switches albums first, then the album list collapses. If an animation is
        // already running, the collapse is skipped and the list stays open.
        setCurrentAlbumID(photoDirectory.getId());
        // 关闭相册列表
        collapseAlbumList();
    }

    @Override
    public void onResultCallback(List<PhotoDirectory> dirs) {
        if (dirs == null) {
            return;
        }

        // Kept so that getAlbumContent can look up an album by id when the user changes albums.
        mAlbumList = dirs;

        // 目录列表
        if (mAlbumListAdapter != null && dirs != null) {
            // The grid defaults to the "ALL" album after loading, and this only happens when
            // mCurrentAlbumID is not already "ALL".
            mAlbumListAdapter.setAlbumList(dirs);
        }

        // 默认一个值
        setCurrentAlbumID("ALL");
    }

    public void onPhotoListClick() {
        if (!mAlbumIsExpanded) {
            expandAlbumList();
        } else {
            collapseAlbumList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant result is computed once and shared by both request codes. Request 10160 loads
        // albums and request 10161 opens the camera.
        boolean isGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER == requestCode) {
            if (isGranted) {
                MediaStoreHelper.getPhotoDirs(this, null, this);
            }
        } else if (Const.PERMISSION_ASK_CODE_FOR_CAMERA == requestCode) {
            if (isGranted) {
                mPhotoPathForSystemCamera = StartUtil.openCamera(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
            } else {
                ToastUtil.showShort("no camera permisssion");
            }
        }
    }

    /**
     * 收起相册列表
     */
    private void collapseAlbumList() {
        // Ignored when the list is already closed or an animation is running, so repeated taps
        // cannot start overlapping animations.
        if (!mAlbumIsExpanded || mAnimIsRunning) {
            return;
        }

        int width = ScreenUtil.getScreenWidthPx(this);
        int height = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        try {
            mAnimIsRunning = true;
            // The reveal shrinks from a radius of screen height minus 50dp to 0, centred at the
            // top middle of the list.
            Animator anim = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, width / 2, 0, height, 0);
            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is hidden only after the shrink ends. If the animation is
                    // cancelled, the list stays visible and mAlbumIsExpanded stays true.
                    mAlbumListRecyView.setVisibility(View.GONE);
                    mAlbumIsExpanded = false;
                    mAnimIsRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mAnimIsRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();

            // setFillAfter keeps the arrow at its end rotation. Collapse turns it from 180 back to
            // 0 degrees.
            Animation moveToBottom = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            moveToBottom.setDuration(300);
            moveToBottom.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(moveToBottom);
        } catch (Exception e) {
            e.printStackTrace();
            // If creating or starting the animation throws, the running flag is cleared so later
            // toggles still work, and the expanded state is left as it was.
            mAnimIsRunning = false;
        }
    }

    /**
     * 展开相册列表
     */
    private void expandAlbumList() {
        if (mAlbumIsExpanded || mAnimIsRunning) {
            return;
        }

        int width = ScreenUtil.getScreenWidthPx(this);
        int height = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        // The list must be visible before the reveal starts, or the growing circle would have
        // nothing to show.
        mAlbumListRecyView.setVisibility(View.VISIBLE);
        try {
            mAnimIsRunning = true;
            // The circle grows from 0 to screen height minus 50dp from the top centre.
            // mAlbumIsExpanded turns true only when it ends.
            Animator anim = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, width / 2, 0, 0, height);
            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAlbumIsExpanded = true;
                    mAnimIsRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mAnimIsRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();

            Animation moveToBottom = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            moveToBottom.setDuration(300);
            moveToBottom.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(moveToBottom);
        } catch (Exception e) {
            e.printStackTrace();
            mAnimIsRunning = false;
        }
    }

    /**
     * 设置当前展示的相册，并刷新界面
     */
    private void setCurrentAlbumID(String albumId) {
        // Reselecting the current album returns at once and the grid is not rebuilt.
        if (TextUtils.equals(mCurrentAlbumID, albumId)) {
            return;
        }

        // The id is stored before the lookup, so an id that has no matching album is still
        // recorded. A later call with that same id then returns early.
        mCurrentAlbumID = albumId;
        PhotoDirectory photoDirectory = getAlbumContent(albumId);
        if (photoDirectory == null) {
            return;
        }

        // An empty or missing list, or one whose first item is not the camera sentinel, gets a
        // Photo with id -1 and an empty path inserted at index 0. An album with null photos
        // therefore shows only the camera entry.
        List<Photo> photos = photoDirectory.getPhotos();
        if (photos == null) {
            photos = new ArrayList<>();
        }

        // photos为空或者第一个条目不是拍照
        if (photos.isEmpty() || (!photos.isEmpty() && photos.get(0).getId() != -1)) {
            // add一个假数据在头部，用来标识拍照按钮
            photos.add(0, new Photo(-1, ""));
        }

        if (mPhotoAndSampleListAdapter != null) {
            mPhotoAndSampleListAdapter.setPhotoList(photos);
        }
    }

    /**
     * 通过id获取图片列表数据容器
     */
    private PhotoDirectory getAlbumContent(String albumID) {
        // Returns null before albums have loaded or when no directory has that id. The first match
        // wins if ids repeat.
        if (mAlbumList == null) {
            return null;
        }

        PhotoDirectory photoDirectory = null;
        for (PhotoDirectory photo : mAlbumList) {
            if (TextUtils.equals(photo.getId(), albumID)) {
                photoDirectory = photo;
                break;
            }
        }
        return photoDirectory;
    }

    /**
     * 获取简单操作（轻加工）示例图
     */
    private void requestAndSetSampleList() {
        // 先设置空地址以显示占位图
        if (mPhotoAndSampleListAdapter != null) {
            // Four empty URLs fill the sample row with placeholders until the response replaces
            // them. If no subtype matches the tool type, the placeholders remain.
            mPhotoAndSampleListAdapter.setSampleList(Arrays.asList("", "", "", ""));
        }

        // Maps the tool type to the subtype string the sample API expects. Every tool type handled
        // by handlePhoto has an entry.
        String subType = "";
        if (TextUtils.equals(mToolType, "TOOL_TYPE_MATTING")) {
            subType = "matting";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_ELIMINATE")) {
            subType = "segment";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_HD")) {
            subType = "superResolution";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_BACKGROUND")) {
            subType = "aiBG";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_FILTER")) {
            subType = "imgFilter";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_EXPAND")) {
            subType = "imgExtend";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_REPLACE")) {
            subType = "imgReplace";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_AI_CHANGE_CLOTHES")) {
            subType = "AIChangeCloth";
        } else if (TextUtils.equals(mToolType, "TOOL_TYPE_REMOVE_WATERMARK")) {
            subType = "removeWatermark";
        }

        if (TextUtils.isEmpty(subType)) {
            return;
        }

        Api.getInstance().getSampleImages(subType).subscribe(new ApiListener<BaseListResponse<SampleImageContent>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }

            @Override
            public void onResponse(BaseListResponse<SampleImageContent> response) {
                // Failed or null responses leave the placeholders and any earlier mSampleImageList
                // as they were.
                if (response == null || !response.isSucceed()) {
                    return;
                }

                // The full list is stored before it is filtered, so handlePhoto can still find
                // entries by URL.
                mSampleImageList = response.getResultList().getList();
                if (mSampleImageList == null || mSampleImageList.isEmpty()) {
                    return;
                }

                // 获取示例图地址列表
                List<String> needList = new ArrayList<>();
                // Samples without an oriImgUrl are dropped from the displayed list. The row may
                // therefore show fewer items than mSampleImageList holds.
                for (SampleImageContent content : mSampleImageList) {
                    if (!TextUtils.isEmpty(content.oriImgUrl)) {
                        needList.add(content.oriImgUrl);
                    }
                }

                // 再设置具体Url
                if (mPhotoAndSampleListAdapter != null) {
                    mPhotoAndSampleListAdapter.setSampleList(needList);
                }
            }

        });
    }
}
