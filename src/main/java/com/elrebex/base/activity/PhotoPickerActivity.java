/*
 * Android screen that shows device photos in a four-column grid, grouped into albums, and lets the
 * user pick one photo or take a new one with the camera. Album data is requested from
 * MediaStoreHelper once media read permission is held, and arrives in onResultCallback, which
 * fills the album list and selects the "ALL" album. Tapping an album or photo comes back through
 * the adapter listeners; camera shots come back through onActivityResult. Every chosen path ends
 * in handlePhoto, which either returns it to the caller or passes it to FunctionManager, depending
 * on the use mode read from the launch intent. Two flags keep the album panel's reveal animation
 * from overlapping itself.
 */
package com.elrebex.base.activity;

import android.animation.Animator;
import android.app.Activity;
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
import com.elrebex.base.adapter.PhotoListAdapter;
import com.elrebex.base.albumloader.MediaStoreHelper;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择
 */
public class PhotoPickerActivity extends BaseFragmentActivity implements View.OnClickListener,
        MediaStoreHelper.PhotosResultCallback, AlbumListAdapter.OnAlbumClickListener,
        PhotoListAdapter.OnPhotoClickListener
{
    /**
     * Read from EXTRA_USE_MODE: MODE_COMMON returns the picked path to the caller through
     * setResult and finishes, while MODE_TOOL_PROCESS hands the path to FunctionManager and stays
     * open.
     */
    public static final int MODE_COMMON = 0;
    public static final int MODE_TOOL_PROCESS = 1;

    /**
     * With CAMERA_TYPE_SYSTEM the output path comes from StartUtil.openCamera and is kept in a
     * field; with CAMERA_TYPE_CUSTOM it is read from the EXTRA_PHOTO_PATH_LIST of the result
     * intent.
     */
    public static final int CAMERA_TYPE_SYSTEM = 0;
    public static final int CAMERA_TYPE_CUSTOM = 1;

    private ImageView mAlbumExpandImgView;
    private RecyclerView mAlbumListRecyView;
    private AlbumListAdapter mAlbumListAdapter;
    private RecyclerView mPhotoListRecyView;
    private PhotoListAdapter mPhotoListAdapter;

    /**
     * Null until the first album load, so the first setCurrentAlbumID("ALL") is not skipped by its
     * equality check.
     */
    private String mCurrentAlbumID;
    private List<PhotoDirectory> mAlbumList = null;
    /**
     * mAlbumIsExpanded changes only when an animation ends; mAnimIsRunning makes expand and
     * collapse ignore taps while either animation plays.
     */
    private boolean mAlbumIsExpanded = false;
    private boolean mAnimIsRunning = false;
    private int mUseMode = MODE_COMMON;
    private int mCameraType = CAMERA_TYPE_SYSTEM;

    /**
     * Opaque caller data, echoed back in the result in common mode or passed to FunctionManager in
     * tool mode.
     */
    private String mExtraData;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, because the activity can be recreated
     * while the camera app is in front and onActivityResult needs this path afterwards.
     */
    private String mPhotoPathForSystemCamera;

    /**
     * Common mode with the system camera; the picked path reaches the caller's onActivityResult
     * under requestCode.
     */
    public static void launchActivityForResult(Activity activity, int requestCode, String extraData)
    {
        launchActivityForResult(activity, requestCode, CAMERA_TYPE_SYSTEM, extraData);
    }

    public static void launchActivityForResult(Activity activity, int requestCode, int cameraType, String extraData)
    {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("EXTRA_USE_MODE", PhotoPickerActivity.MODE_COMMON);
        intent.putExtra("EXTRA_CAMERA_TYPE", cameraType);
        intent.putExtra("EXTRA_DATAS", extraData);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForTool(Context context, String extraData)
    {
        launchActivityForTool(context, CAMERA_TYPE_SYSTEM, extraData);
    }

    /**
     * Tool mode uses startActivity, so no result goes back to the launcher; the photo is handled
     * inside this screen instead.
     */
    public static void launchActivityForTool(Context context, int cameraType, String extraData)
    {
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra("EXTRA_USE_MODE", PhotoPickerActivity.MODE_TOOL_PROCESS);
        intent.putExtra("EXTRA_CAMERA_TYPE", cameraType);
        intent.putExtra("EXTRA_DATAS", extraData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored before any camera result can arrive, so onActivityResult finds the path even
        // after recreation.
        if(savedInstanceState != null)
        {
            mPhotoPathForSystemCamera = savedInstanceState.getString("STATE_PHOTO_PATH_FOR_SYSTEM_CAMERA");
        }
        setContentView(R.layout.activity_photo_picker);
        mAlbumExpandImgView = findViewById(R.id.imgv_album_expand);
        mPhotoListRecyView = findViewById(R.id.recyv_photo_list);
        mAlbumListRecyView = findViewById(R.id.recyv_album_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_photo_list).setOnClickListener(this);

        // These defaults hold if the launch intent is absent or lacks the extras.
        mUseMode = MODE_COMMON;
        mCameraType = PhotoPickerActivity.CAMERA_TYPE_SYSTEM;
        if(getIntent() != null)
        {
            mUseMode = getIntent().getIntExtra("EXTRA_USE_MODE", MODE_COMMON);
            mExtraData = getIntent().getStringExtra("EXTRA_DATAS");
            mCameraType = getIntent().getIntExtra("EXTRA_CAMERA_TYPE", PhotoPickerActivity.CAMERA_TYPE_SYSTEM);
        }
        mPhotoListRecyView.setLayoutManager(new GridLayoutManager(this, 4));
        mPhotoListAdapter = new PhotoListAdapter();
        mPhotoListAdapter.setOnPhotoClickListener(this);
        mPhotoListRecyView.setAdapter(mPhotoListAdapter);
        // Gives each grid cell 4dp on the left and right, none on top and 8dp below.
        mPhotoListRecyView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(0), ScreenUtil.dp2px(4), ScreenUtil.dp2px(8));
            }
        });
        mPhotoListRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Cell width is recomputed only when the grid's width changes, e.g. a 1080px-wide
                // grid gives 270px per column, minus dp2px(10) for the margins, before the adapter
                // sizes its cells.
                int recyViewWidth = right - left;
                int oldRecyViewWidth = oldRight - oldLeft;
                if(recyViewWidth != oldRecyViewWidth)
                {
                    int itemViewWidth = recyViewWidth/4 - ScreenUtil.dp2px(10);
                    mPhotoListAdapter.setItemViewWidth(itemViewWidth);
                }
            }
        });
        mAlbumListRecyView.setLayoutManager(new LinearLayoutManager(this));
        mAlbumListAdapter = new AlbumListAdapter();
        mAlbumListAdapter.setOnAlbumClickListener(this);
        mAlbumListRecyView.setAdapter(mAlbumListAdapter);

        // Albums load only once read permission is held; otherwise the load is retried in
        // onRequestPermissionsResult after a grant.
        if(PermissionUtil.lackMediaReadPermission())
        {
            PermissionUtil.requestMediaReadPermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER);
        }
        else
        {
            MediaStoreHelper.getPhotoDirs(this, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path across recreation; paired with the restore in onCreate.
        outState.putString("STATE_PHOTO_PATH_FOR_SYSTEM_CAMERA", mPhotoPathForSystemCamera);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            finish();
        }
        else if(R.id.txt_photo_list == id)
        {
            // Toggles the album panel; both methods return at once while an animation is running.
            if(!mAlbumIsExpanded)
            {
                expandAlbumList();
            }
            else
            {
                collapseAlbumList();
            }
        }
    }

    @Override
    public void onResultCallback(List<PhotoDirectory> dirs)
    {
        // A null result leaves the current albums and grid untouched.
        if(dirs == null)
        {
            return;
        }

        mAlbumList = dirs;
        if(null != mAlbumListAdapter && dirs != null)
        {
            mAlbumListAdapter.setAlbumList(dirs);
        }

        // Shows the album whose id is "ALL"; if none has that id, the grid stays empty, and later
        // "ALL" calls are skipped because the id is already stored.
        setCurrentAlbumID("ALL");
    }

    @Override
    public void onAlbumItemClick(PhotoDirectory album)
    {
        if(album == null)
        {
            return;
        }

        // Switches the grid first, then folds the panel; collapse does nothing if the panel is not
        // expanded or is still animating.
        setCurrentAlbumID(album.getId());
        collapseAlbumList();
    }

    @Override
    public void onPhotoItemClick(Photo photo)
    {
        if(photo == null)
        {
            return;
        }

        // id -1 marks the camera entry at the head of the list
        if(-1 == photo.getId())
        {
            // Without camera permission this only asks for it; the camera is then opened from
            // onRequestPermissionsResult under PERMISSION_ASK_CODE_FOR_CAMERA.
            if(PermissionUtil.lackCameraPermission())
            {
                PermissionUtil.requestCameraPermission(this, Const.PERMISSION_ASK_CODE_FOR_CAMERA);
            }
            else
            {
                if(CAMERA_TYPE_SYSTEM == mCameraType)
                {
                    // openCamera returns the path the shot will be written to, which
                    // onActivityResult checks later.
                    mPhotoPathForSystemCamera = StartUtil.openCamera(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
                }
                else
                {
                    CameraActivity.launchActivityForResult(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
                }
            }
        }
        else
        {
            // Real photos with an empty path are ignored silently.
            if(!TextUtils.isEmpty(photo.getPath()))
            {
                handlePhoto(photo.getPath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Computed once and used by both request codes below.
        boolean permissionGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if(Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER == requestCode)
        {
            // On denial the albums are not loaded and the grid stays empty without any message.
            if(permissionGranted)
            {
                MediaStoreHelper.getPhotoDirs(this, null, this);
            }
        }
        else if(Const.PERMISSION_ASK_CODE_FOR_CAMERA == requestCode)
        {
            if(permissionGranted)
            {
                // Same branch as in onPhotoItemClick, run here once the requested permission is
                // granted.
                if(CAMERA_TYPE_SYSTEM == mCameraType)
                {
                    mPhotoPathForSystemCamera = StartUtil.openCamera(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
                }
                else
                {
                    CameraActivity.launchActivityForResult(this, Const.REQUEST_CODE_TO_TAKE_PHOTO);
                }
            }
            else
            {
                ToastUtil.showShort(R.string.no_camera_permission);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled captures are ignored.
        if(Const.REQUEST_CODE_TO_TAKE_PHOTO == requestCode && resultCode == RESULT_OK)
        {
            String photoPath = "";
            if(CAMERA_TYPE_SYSTEM == mCameraType)
            {
                // The field is cleared after use, so a path from an earlier capture cannot be
                // handled again.
                if(FileUtil.isFileExist(mPhotoPathForSystemCamera))
                {
                    photoPath = mPhotoPathForSystemCamera;
                    mPhotoPathForSystemCamera = "";
                }
            }
            else if(CAMERA_TYPE_CUSTOM == mCameraType)
            {
                // Only the first returned path is used, even if the custom camera returns several.
                ArrayList<String> pathList = data.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
                if(pathList != null && !pathList.isEmpty())
                {
                    photoPath = pathList.get(0);
                }
            }

            // One check covers both camera types; if neither branch found an existing file, a
            // toast is shown instead.
            if(FileUtil.isFileExist(photoPath))
            {
                handlePhoto(photoPath);
            }
            else
            {
                ToastUtil.showShort("camera take photo error.");
            }
        }
    }

    @Override
    public void onEventReceive(int eventType, Intent intent)
    {
        super.onEventReceive(eventType, intent);
        switch (eventType)
        {
            case ReceiverAction.ACTION_USER_LOGIN:
            {
                // A photo action postponed for login is stored in LoginManager as a flag plus a
                // parameter list; it is resumed here only when the flag is
                // RESULT_FLAG_HANDLE_PHOTO.
                int loginFlag = LoginManager.getInstance().getLoginResultFlag();
                if(LoginManager.RESULT_FLAG_HANDLE_PHOTO == loginFlag)
                {
                    //获取传递过去的参数
                    List<Object> objects = LoginManager.getInstance().getLoginResultFlagParamList();
                    // The casts expect exactly String, Bitmap, boolean in that order; the size
                    // check guards only the count.
                    if(objects != null && objects.size() == 3)
                    {
                        String dataText = (String) objects.get(0);
                        Bitmap bitmap = (Bitmap) objects.get(1);
                        boolean isCrop = (boolean) objects.get(2);
                        FunctionManager.getInstance().handlePhoto(this, dataText, null, bitmap, isCrop);
                    }

                    // The flag and parameters are cleared even when the list was not usable, so a
                    // later login does not replay this request.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }
            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            {
                // A failed or cancelled login drops the pending photo action without running it.
                int loginFlag = LoginManager.getInstance().getLoginResultFlag();
                if(LoginManager.RESULT_FLAG_HANDLE_PHOTO == loginFlag)
                {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }
            case ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY:
            {
                // Lets other screens close this picker by broadcast.
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    /**
     * Does nothing when the id is unchanged; otherwise it looks up the album, makes sure the
     * camera entry leads its list, and gives the list to the adapter. E.g. an album [a, b] is
     * shown as [camera, a, b], and a list that already starts with id -1 gets no second entry.
     */
    private void setCurrentAlbumID(String currentAlbumID)
    {
        if(TextUtils.equals(mCurrentAlbumID, currentAlbumID))
        {
            return;
        }

        mCurrentAlbumID = currentAlbumID;
        PhotoDirectory photoDirectory = getAlbumContent(mCurrentAlbumID);
        // The new id is already stored at this point, so an unknown id leaves the old grid
        // showing.
        if(photoDirectory == null)
        {
            return;
        }

        List<Photo> photoList = photoDirectory.getPhotos();
        if(photoList == null)
        {
            photoList = new ArrayList<>();
        }
        // make sure the camera entry (id -1) leads the list
        if(photoList.isEmpty() || (!photoList.isEmpty() && photoList.get(0).getId() != -1))
        {
            photoList.add(0, new Photo(-1, ""));
        }

        if(mPhotoListAdapter != null)
        {
            mPhotoListAdapter.setPhotoList(photoList);
        }
    }

    /**
     * Linear search that compares the argument to each album's getId(); the first match wins, and
     * null is returned when albums are not loaded yet or no id matches.
     */
    private PhotoDirectory getAlbumContent(String albumName)
    {
        if(mAlbumList == null)
        {
            return null;
        }

        PhotoDirectory targetAlbumContent = null;
        for(PhotoDirectory albumContent : mAlbumList)
        {
            if(TextUtils.equals(albumContent.getId(), albumName))
            {
                targetAlbumContent = albumContent;
                break;
            }
        }
        return targetAlbumContent;
    }

    /**
     * Common mode returns a one-element EXTRA_PHOTO_PATH_LIST, adds EXTRA_DATAS only when
     * non-empty, and finishes. Tool mode keeps the activity open and leaves further steps to
     * FunctionManager.
     */
    private void handlePhoto(String photoPath)
    {
        if(MODE_COMMON == mUseMode)
        {
            ArrayList<String> photoPathList = new ArrayList<>();
            photoPathList.add(photoPath);
            Intent intent = new Intent();
            intent.putStringArrayListExtra("EXTRA_PHOTO_PATH_LIST", photoPathList);
            if(!TextUtils.isEmpty(mExtraData))
            {
                intent.putExtra("EXTRA_DATAS", mExtraData);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if(MODE_TOOL_PROCESS == mUseMode)
        {
            FunctionManager.getInstance().handlePhoto(this, mExtraData, null, photoPath);
        }
    }

    private void expandAlbumList()
    {
        if(mAlbumIsExpanded || mAnimIsRunning)
        {
            return;
        }

        // centerX holds the full screen width and is halved below, so the reveal starts at the top
        // centre, e.g. x = 540 on a 1080px-wide screen; centerY, the screen height less 50dp, is
        // the final radius.
        int centerX = ScreenUtil.getScreenWidthPx(this);
        int centerY = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        // Made visible before the reveal starts so that the growing circle is actually drawn.
        mAlbumListRecyView.setVisibility(View.VISIBLE);
        try {
            mAnimIsRunning = true;
            Animator reveal = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, centerX/2, 0, 0, centerY);
            reveal.setDuration(300);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a completed reveal marks the panel expanded; a cancel just clears the
                    // running flag, so the next tap tries to expand again.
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
            reveal.start();

            // Turns the arrow 180 degrees about its centre; fillAfter keeps it flipped once the
            // animation ends.
            Animation anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(300);
            anim.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
            mAnimIsRunning = false;
        }
    }

    private void collapseAlbumList()
    {
        if(!mAlbumIsExpanded || mAnimIsRunning)
        {
            return;
        }

        int centerX = ScreenUtil.getScreenWidthPx(this);
        int centerY = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        try {
            mAnimIsRunning = true;
            // Mirror of the expand reveal: the radius shrinks from centerY to 0 around the same
            // top-centre point.
            Animator reveal = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, centerX/2, 0, centerY, 0);
            reveal.setDuration(300);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden only after the shrink finishes, so the closing circle stays visible
                    // while it plays.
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
            reveal.start();

            // Turns the arrow back from 180 to 0 degrees, the reverse of the expand rotation.
            Animation anim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(300);
            anim.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
            mAnimIsRunning = false;
        }
    }
}
