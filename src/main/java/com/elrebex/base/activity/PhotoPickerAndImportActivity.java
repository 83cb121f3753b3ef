/*
 * Runs a photo picker that shows the device's albums in a four-column grid and collects the chosen
 * paths into a horizontal import strip, in one of four modes fixed at launch by the static
 * launchers. onCreate reads the mode and any preloaded paths from the Intent, wires the grid,
 * album and import-strip adapters, and then loads albums from MediaStoreHelper, asking for the
 * media read permission first if needed. The album and grid adapters are fed through
 * onResultCallback and setCurrentAlbumID. Taps on grid items go through onPhotoItemClick, which
 * applies the mode's limits and pushes the new list to the grid and the strip. mImportedPhotoList
 * is the shared selection state, and updateConfirmButton derives the confirm button's enabled
 * state from it after each change.
 */
package com.elrebex.base.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AlbumListAdapter;
import com.elrebex.base.adapter.PhotoImportListAdpater;
import com.elrebex.base.adapter.PhotoListAdapter;
import com.elrebex.base.albumloader.MediaStoreHelper;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册图片选择导入页面
 */
public class PhotoPickerAndImportActivity extends BaseFragmentActivity implements View.OnClickListener, MediaStoreHelper.PhotosResultCallback
        , AlbumListAdapter.OnAlbumClickListener, PhotoListAdapter.OnPhotoClickListener, PhotoImportListAdpater.OnPhotoImportListener {
    /**
     * Intent extra keys. They are written only by the launchers below and read only in onCreate.
     */
    private static final String EXTRA_USE_MODE = "EXTRA_USE_MODE";
    private static final String EXTRA_IMPORT_COUNT = "EXTRA_IMPORT_COUNT";
    private static final String EXTRA_PHOTO_PATH_LIST = "EXTRA_PHOTO_PATH_LIST";
    private static final String EXTRA_PLACEHOLD_PHOTO_PATH_LIST = "EXTRA_PLACEHOLD_PHOTO_PATH_LIST";

    // 使用模式
    public static final int MODE_FREE_IMPORT = 0; // 自由导入
    public static final int MODE_FIXED_IMPORT = 1; // 占位图导入

    public static final int MODE_SPLICE = 2; // 拼图模式
    public static final int MODE_BATCH_MATTING = 3; // 批量抠图

    private TextView mPhotoListTxtView;
    private ImageView mAlbumExpandImgView;
    private ImageView mConfirmImgView;

    private RecyclerView mPhotoListRecyView;

    private TextView mSelectDescTxtView;
    private RecyclerView mPhotoImportListRecyView;


    private RecyclerView mAlbumListRecyView;
    private AlbumListAdapter mAlbumListAdapter;
    private PhotoListAdapter mPhotoListAdapter;

    /**
     * Albums from the last non-null MediaStoreHelper result. Stays null until then, so
     * getAlbumContent returns null for every ID.
     */
    private List<PhotoDirectory> mAlbumList = null;
    /**
     * Expansion state of the album overlay. It flips only in the animators' onAnimationEnd, never
     * when an animation starts.
     */
    private boolean mAlbumIsExpanded = false;
    /**
     * Set while an expand or collapse animation is running. Both toggles return early while it is
     * set, so a second tap during the 300 ms animation is ignored rather than stacking animations.
     */
    private boolean mAnimIsRunning = false;

    private PhotoImportListAdpater mPhotoImportListAdapter;

    /**
     * ID of the album shown in the grid. setCurrentAlbumID compares against it to skip reloading
     * the same album.
     */
    private String mCurrentAlbumID;

    private int mUseMode = MODE_FREE_IMPORT;
    /**
     * Number of slots in fixed mode. Read from the Intent and defaulting to 1 there; stays 0 in
     * the other modes.
     */
    private int mImportCount;
    /**
     * Current selection. In fixed mode it keeps one entry per slot with "" for empty slots; in the
     * other modes the rebuild paths below drop empty entries.
     */
    private List<String> mImportedPhotoList = null;
    private List<String> mPlaceholdPhotoList = null;

    /**
     * Hides the album overlay by shrinking a circular clip from radius cy to 0, centred at the top
     * middle of the list. The view is set to GONE only when the animation ends.
     */
    private void collapseAlbumList() {
        if (!mAlbumIsExpanded || mAnimIsRunning) {
            return;
        }
        // Radius spans the screen height minus 50 dp. For example, a 2340 px tall screen at
        // density 3 gives 2340 - 150 = 2190 px.
        int cx = ScreenUtil.getScreenWidthPx(this);
        int cy = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        try {
            mAnimIsRunning = true;
            Animator animator = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, cx / 2, 0, cy, 0);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAlbumListRecyView.setVisibility(View.GONE);
                    mAlbumIsExpanded = false;
                    mAnimIsRunning = false;
                }

                // A cancelled collapse clears only the running flag. The overlay stays visible and
                // mAlbumIsExpanded stays true, so the next tap tries to collapse again.
                @Override
                public void onAnimationCancel(Animator animation) {
                    mAnimIsRunning = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();

            // Turns the arrow from 180 back to 0 degrees about its centre. fillAfter keeps the
            // final angle after the animation ends.
            Animation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(rotateAnimation);
        } catch (Exception e) {
            e.printStackTrace();
            mAnimIsRunning = false;
        }
    }

    /**
     * Shows the album overlay by growing a circular clip from radius 0 to cy at the top middle.
     * The view must be VISIBLE before the reveal starts, or nothing would be drawn.
     */
    private void expandAlbumList() {
        if (mAlbumIsExpanded || mAnimIsRunning) {
            return;
        }
        int cx = ScreenUtil.getScreenWidthPx(this);
        int cy = ScreenUtil.getScreenHeightPx(this) - ScreenUtil.dp2px(50);
        mAlbumListRecyView.setVisibility(View.VISIBLE);
        try {
            mAnimIsRunning = true;
            // Same centre and radius as the collapse, reversed. The overlay therefore opens and
            // closes along the same circle.
            Animator animator = ViewAnimationUtils.createCircularReveal(mAlbumListRecyView, cx / 2, 0, 0, cy);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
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
            animator.start();

            Animation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            mAlbumExpandImgView.startAnimation(rotateAnimation);
        } catch (Exception e) {
            e.printStackTrace();
            mAnimIsRunning = false;
        }
    }

    /**
     * Linear search of mAlbumList by ID with TextUtils.equals, so a null ID matches only a
     * directory whose ID is also null. Returns null when there are no albums yet or no match is
     * found.
     */
    private PhotoDirectory getAlbumContent(String albumID) {
        if (mAlbumList == null) {
            return null;
        }
        for (PhotoDirectory photoDirectory : mAlbumList) {
            if (TextUtils.equals(photoDirectory.getId(), albumID)) {
                return photoDirectory;
            }
        }
        return null;
    }

    /**
     * 批量抠图图片导入页面
     *
     * @param context
     */
    public static void launchActivityForBatchMatting(Context context) {
        Intent intent = new Intent(context, PhotoPickerAndImportActivity.class);
        intent.putExtra(EXTRA_USE_MODE, MODE_BATCH_MATTING);
        context.startActivity(intent);
    }

    /**
     * 固定数量图片导入页面
     *
     * @param context
     * @param importCount             导入数量
     * @param photoPathList           导入的图片路径
     * @param placeholdPhotoPathList  占位图路径
     */
    public static void launchActivityForFixed(Context context, int importCount, ArrayList<String> photoPathList, ArrayList<String> placeholdPhotoPathList) {
        Intent intent = new Intent(context, PhotoPickerAndImportActivity.class);
        intent.putExtra(EXTRA_USE_MODE, MODE_FIXED_IMPORT);
        intent.putExtra(EXTRA_IMPORT_COUNT, importCount);
        if (photoPathList != null && !photoPathList.isEmpty() && photoPathList.size() <= importCount) {
            intent.putStringArrayListExtra(EXTRA_PHOTO_PATH_LIST, photoPathList);
        }
        if (placeholdPhotoPathList != null && placeholdPhotoPathList.size() == importCount) {
            intent.putStringArrayListExtra(EXTRA_PLACEHOLD_PHOTO_PATH_LIST, placeholdPhotoPathList);
        }
        context.startActivity(intent);
    }

    /**
     * 自由图片导入页面
     *
     * @param context
     * @param photoPathList 导入的图片路径
     */
    public static void launchActivityForFree(Context context, ArrayList<String> photoPathList) {
        Intent intent = new Intent(context, PhotoPickerAndImportActivity.class);
        intent.putExtra(EXTRA_USE_MODE, MODE_FREE_IMPORT);
        if (photoPathList != null && !photoPathList.isEmpty()) {
            intent.putStringArrayListExtra(EXTRA_PHOTO_PATH_LIST, photoPathList);
        }
        context.startActivity(intent);
    }

    /**
     * 拼图图片导入页面
     *
     * @param context
     */
    public static void launchActivityForSplice(Context context) {
        Intent intent = new Intent(context, PhotoPickerAndImportActivity.class);
        intent.putExtra(EXTRA_USE_MODE, MODE_SPLICE);
        context.startActivity(intent);
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker_and_import);

        mPhotoListTxtView = (TextView) findViewById(R.id.txt_photo_list);
        mAlbumExpandImgView = (ImageView) findViewById(R.id.imgv_album_expand);
        mConfirmImgView = (ImageView) findViewById(R.id.imgv_confirm);
        mPhotoListRecyView = (RecyclerView) findViewById(R.id.recyv_photo_list);
        mSelectDescTxtView = (TextView) findViewById(R.id.txt_photo_selection_desc);
        mPhotoImportListRecyView = (RecyclerView) findViewById(R.id.recyv_photo_import_list);
        mAlbumListRecyView = (RecyclerView) findViewById(R.id.recyv_album_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mPhotoListTxtView.setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);
        // Defaults are set before reading the Intent, so a missing extra leaves free mode with an
        // empty list.
        mUseMode = MODE_FREE_IMPORT;
        mImportedPhotoList = new ArrayList<>();
        mImportCount = 0;
        if (getIntent() != null) {
            mUseMode = getIntent().getIntExtra(EXTRA_USE_MODE, MODE_FREE_IMPORT);
            List<String> photoPathList = getIntent().getStringArrayListExtra(EXTRA_PHOTO_PATH_LIST);
            if (photoPathList != null && !photoPathList.isEmpty()) {
                mImportedPhotoList.addAll(photoPathList);
            }
            if (MODE_FIXED_IMPORT == mUseMode) {
                // Count and placeholders are read only in fixed mode. In the other modes
                // mImportCount stays 0 and mPlaceholdPhotoList stays null.
                mImportCount = getIntent().getIntExtra(EXTRA_IMPORT_COUNT, 1);
                mPlaceholdPhotoList = getIntent().getStringArrayListExtra(EXTRA_PLACEHOLD_PHOTO_PATH_LIST);
            }
        }
        // 固定数量模式下用空路径补齐待导入的位置
        int size = mImportedPhotoList.size();
        // Pads the list up to the slot count. For example, an import count of 4 with 1 preloaded
        // path appends three "" entries, giving four slots.
        if (MODE_FIXED_IMPORT == mUseMode
                && mImportCount > size) {
            for (int i = 0; i < mImportCount - size; i++) {
                mImportedPhotoList.add("");
            }
        }

        if (MODE_FIXED_IMPORT == mUseMode) {
            mSelectDescTxtView.setText(String.format(getString(R.string.select_photos_format), mImportCount));
        } else if (MODE_SPLICE == mUseMode) {
            mSelectDescTxtView.setText(R.string.select_photos_desc2);
        } else if (MODE_BATCH_MATTING == mUseMode) {
            mSelectDescTxtView.setText(R.string.select_photos_desc3);
        } else {
            mSelectDescTxtView.setText(R.string.select_photos_desc);
        }

        mPhotoListRecyView.setLayoutManager(new GridLayoutManager(this, 4));
        mPhotoListAdapter = new PhotoListAdapter();
        mPhotoListAdapter.setHasSelectView(true);
        mPhotoListAdapter.setOnPhotoClickListener(this);
        mPhotoListRecyView.setAdapter(mPhotoListAdapter);
        mPhotoListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(0), ScreenUtil.dp2px(4), ScreenUtil.dp2px(8));
            }
        });
        // Item width is recomputed only when the grid's width changes, not its height. For
        // example, a 1080 px wide grid at density 3 gives 1080 / 4 - 30 = 240 px per item.
        mPhotoListRecyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if ((right - left) != (oldRight - oldLeft)) {
                    mPhotoListAdapter.setItemViewWidth((right - left) / 4 - ScreenUtil.dp2px(10));
                }
            }
        });

        mAlbumListRecyView.setLayoutManager(new LinearLayoutManager(this));
        mAlbumListAdapter = new AlbumListAdapter();
        mAlbumListAdapter.setOnAlbumClickListener(this);
        mAlbumListRecyView.setAdapter(mAlbumListAdapter);

        mPhotoImportListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mPhotoImportListAdapter = new PhotoImportListAdpater();
        mPhotoImportListAdapter.setOnPhotoImportListener(this);
        // The strip is given the padded list, so in fixed mode it starts with one entry per slot,
        // empty ones included.
        mPhotoImportListAdapter.setImportedPhotoList(mImportedPhotoList);
        mPhotoImportListRecyView.setAdapter(mPhotoImportListAdapter);
        mPhotoImportListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(2), ScreenUtil.dp2px(0), ScreenUtil.dp2px(2), ScreenUtil.dp2px(0));
            }
        });

        // Run before any photo is tapped so the button already reflects the preloaded paths. In
        // fixed mode any "" slot leaves it disabled.
        updateConfirmButton();

        // Albums load here only if the permission is already held. Otherwise the load waits for
        // onRequestPermissionsResult with the same request code.
        if (PermissionUtil.lackMediaReadPermission()) {
            PermissionUtil.requestMediaReadPermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER);
        } else {
            MediaStoreHelper.getPhotoDirs(this, null, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to the request code used in onCreate. If the grant is refused, nothing loads
        // and the grid stays empty.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_PICKER == requestCode) {
            if (PermissionUtil.checkPermissionsGrantResults(permissions, grantResults)) {
                MediaStoreHelper.getPhotoDirs(this, null, this);
            }
        }
    }

    @Override
    public void onResultCallback(List<PhotoDirectory> dirs) {
        // A null result leaves the previous albums and grid untouched.
        if (dirs == null) {
            return;
        }
        mAlbumList = dirs;
        if (mAlbumListAdapter != null) {
            mAlbumListAdapter.setAlbumList(dirs);
        }
        // Selects the album whose ID is "ALL". If that ID is already current, setCurrentAlbumID
        // returns early and the grid is not refreshed with the new data.
        setCurrentAlbumID("ALL");
    }

    @Override
    public void onAlbumItemClick(PhotoDirectory photoDirectory) {
        if (photoDirectory == null) {
            return;
        }
        setCurrentAlbumID(photoDirectory.getId());
        // Choosing an album also closes the overlay. If an animation is running, collapseAlbumList
        // ignores the call and the overlay stays open.
        collapseAlbumList();
    }

    /**
     * The ID is stored before the lookup. An unknown ID therefore becomes current while the grid
     * keeps showing the previous album's photos.
     */
    private void setCurrentAlbumID(String currentAlbumID) {
        if (TextUtils.equals(mCurrentAlbumID, currentAlbumID)) {
            return;
        }
        mCurrentAlbumID = currentAlbumID;
        PhotoDirectory photoDirectory = getAlbumContent(mCurrentAlbumID);
        if (photoDirectory == null) {
            return;
        }
        List<Photo> photoList = photoDirectory.getPhotos();
        if (mPhotoListAdapter != null) {
            mPhotoListAdapter.setPhotoList(photoList);
        }
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (R.id.imgv_back == viewID) {
            finish();
        } else if (R.id.txt_photo_list == viewID) {
            // Toggles by the settled state. Taps made mid-animation are dropped inside expand and
            // collapse.
            if (!mAlbumIsExpanded) {
                expandAlbumList();
            } else {
                collapseAlbumList();
            }
        } else if (R.id.imgv_confirm == viewID) {
            onConfirmClick();
        }
    }

    /**
     * Does nothing on an empty selection. Only splice and batch-matting modes hand the paths to
     * the next screen, each as a new ArrayList built from the current selection.
     */
    public void onConfirmClick() {
        if (mImportedPhotoList == null || mImportedPhotoList.isEmpty()) {
            return;
        }
        if (MODE_SPLICE == mUseMode) {
            ArrayList<String> photoPathList = new ArrayList<>();
            photoPathList.addAll(mImportedPhotoList);
            PhotoSpliceActivity.launchActivity(this, photoPathList);
        } else if (MODE_BATCH_MATTING == mUseMode) {
            ArrayList<String> photoPathList = new ArrayList<>();
            photoPathList.addAll(mImportedPhotoList);
            BatchMattingActivity.launchActivity(this, photoPathList);
        }
    }

    /**
     * Confirm rules by mode: free needs at least one path; fixed needs every slot non-empty;
     * splice needs at least 2; batch matting needs at least 1.
     */
    private void updateConfirmButton() {
        if (MODE_FREE_IMPORT == mUseMode) {
            mConfirmImgView.setEnabled(mImportedPhotoList != null && !mImportedPhotoList.isEmpty());
        } else if (MODE_FIXED_IMPORT == mUseMode) {
            // Counts filled slots. For example, 3 filled out of 4 gives 3 != 4, so the button
            // stays disabled until the last slot is filled.
            int importedCount = 0;
            if (mImportedPhotoList != null) {
                for (String it : mImportedPhotoList) {
                    if (!TextUtils.isEmpty(it)) {
                        importedCount++;
                    }
                }
            }
            mConfirmImgView.setEnabled(mImportedPhotoList != null && importedCount == mImportedPhotoList.size());
        } else if (MODE_SPLICE == mUseMode) {
            mConfirmImgView.setEnabled(mImportedPhotoList != null && mImportedPhotoList.size() >= 2);
        } else if (MODE_BATCH_MATTING == mUseMode) {
            mConfirmImgView.setEnabled(mImportedPhotoList != null && mImportedPhotoList.size() >= 1);
        }
    }

    /**
     * Replaces the selection reference and marks those paths as selected in the grid. It leaves
     * the import strip alone, so callers push the list to it themselves.
     */
    private void updatePhotoImportedList(List<String> importedPhotoList) {
        this.mImportedPhotoList = importedPhotoList;
        if (mPhotoListAdapter != null) {
            mPhotoListAdapter.setSelectedPhotoPathList(importedPhotoList);
        }
        updateConfirmButton();
    }

    @Override
    public void onEventReceive(int eventID, Intent bundle) {
        super.onEventReceive(eventID, bundle);
        // Closes this picker when event 67 arrives. The base class still handles every event
        // first.
        if (ReceiverAction.ACTION_FINISH_PHOTO_PICKER_AND_IMPORT_ACTIVITY == eventID) {
            finish();
        }
    }

    @Override
    public void onPhotoItemClick(Photo photo) {
        // Taps on a photo without a path, or before a selection list exists, are ignored.
        if (photo == null || TextUtils.isEmpty(photo.getPath()) || mImportedPhotoList == null) {
            return;
        }
        if (MODE_FREE_IMPORT == mUseMode
                || MODE_SPLICE == mUseMode) {
            // Free and splice modes stop at 9 photos. The tenth tap returns without any change.
            if (mImportedPhotoList.size() >= 9) {
                return;
            }
            // Builds a new list without "" entries and appends the tapped path. For example, [a,
            // b] plus c becomes [a, b, c], and the strip scrolls to index 2.
            List<String> photoPathList = new ArrayList<>();
            for (String photoPath : mImportedPhotoList) {
                if (TextUtils.isEmpty(photoPath)) {
                    continue;
                }
                photoPathList.add(photoPath);
            }
            photoPathList.add(photo.getPath());
            updatePhotoImportedList(photoPathList);
            mPhotoImportListAdapter.setImportedPhotoList(photoPathList);
            mPhotoImportListRecyView.scrollToPosition(photoPathList.size() - 1);
        } else if (MODE_FIXED_IMPORT == mUseMode) {
            // 填入第一个空位
            int emptyItemIndex = -1;
            // Finds the lowest-index slot holding "". For example, with slots [a, "", ""] the
            // tapped path goes to index 1.
            for (int index = 0; index < mImportedPhotoList.size(); index++) {
                if (TextUtils.isEmpty(mImportedPhotoList.get(index))) {
                    emptyItemIndex = index;
                    break;
                }
            }
            // When every slot is full, the tap is ignored. Unlike the other modes, this branch
            // writes the path into the adapter's slot and does not rebuild mImportedPhotoList
            // here.
            if (emptyItemIndex != -1) {
                mPhotoImportListAdapter.setPhotoPath(emptyItemIndex, photo.getPath());
                mPhotoImportListRecyView.scrollToPosition(emptyItemIndex);
            }
        } else if (MODE_BATCH_MATTING == mUseMode) {
            // Batch matting stops at 30 photos. It also rejects a path that is already selected.
            if (mImportedPhotoList.size() >= 30) {
                return;
            }
            if (mImportedPhotoList.contains(photo.getPath())) {
                return;
            }
            List<String> photoPathList = new ArrayList<>();
            for (String photoPath : mImportedPhotoList) {
                if (TextUtils.isEmpty(photoPath)) {
                    continue;
                }
                photoPathList.add(photoPath);
            }
            photoPathList.add(photo.getPath());
            updatePhotoImportedList(photoPathList);
            mPhotoImportListAdapter.setImportedPhotoList(photoPathList);
            mPhotoImportListRecyView.scrollToPosition(photoPathList.size() - 1);
        }
    }

    @Override
    public void onPhotoImportedListChanged(List<String> photoPathList) {
        // Copies the strip's reported list, dropping "" entries except in fixed mode where they mark
        // empty slots, before it becomes the selection. The copied list is then pushed back to the
        // strip, so the strip and the grid show the same entries.
        List<String> photoList = new ArrayList<>();
        for (String photoPath : photoPathList) {
            if (MODE_FIXED_IMPORT != mUseMode && TextUtils.isEmpty(photoPath)) {
                continue;
            }
            photoList.add(photoPath);
        }
        updatePhotoImportedList(photoList);
        mPhotoImportListAdapter.setImportedPhotoList(photoList);
    }
}
