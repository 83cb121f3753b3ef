/*
 * A bottom sheet popup, built on SwipeBottomPopupWindow, that lets the user pick a local photo, a
 * solid colour or a network wallpaper and reports the choice through listener interfaces. An
 * integer mode decides which title bar and which of three pages show: 0 is colours, 1 is the local
 * album grid, 2 is the wallpaper tag grid or the wallpaper list. selectPager loads data lazily:
 * albums come from MediaStoreHelper, and tags and wallpapers come from Api, 50 wallpapers per
 * page. Item touch listeners on the three RecyclerViews route each tap to OnSelectPhotoListener or
 * OnSelectBackgroundListener, based on mode and currentPager. The static showWindow methods keep
 * one shared instance in window, dismiss the previous one first, and onDismiss clears that
 * reference.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AlbumListAdapter;
import com.elrebex.base.adapter.SelectPhotoListAdapter;
import com.elrebex.base.adapter.WallpaperListAdapter;
import com.elrebex.base.adapter.WallpaperTagListAdapter;
import com.elrebex.base.albumloader.MediaStoreHelper;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.model.EditWallpaperTag;
import com.elrebex.base.model.GalleryModel;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.popupWindow.SwipeBottomPopupWindow;
import com.elrebex.base.ui.recyclerView.RecyclerViewItemDecoration;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup is its own click listener and its own dismiss listener. init registers it through
 * super.setOnDismissListener, because the public setOnDismissListener override below only stores
 * an outer listener and does not register anything.
 */
public class EditSelectPhotoPopupWindow extends SwipeBottomPopupWindow implements View.OnTouchListener, View.OnClickListener, PopupWindow.OnDismissListener {
    /**
     * These are the values of mode. setViewStateByMode turns each value into a set of visible
     * title bars and a starting page, and the photo-grid click listener branches on them.
     */
    public static final int SELECT_PHOTO_MODE = 0;
    public static final int SELECT_BACKGROUND_MODE = 1;
    public static final int FEED_BACK_MODE = 2;
    public static final int SELECT_COLOR_MODE = 3;
    public static final int REPLACE_PHOTO_MODE = 4;
    public static final int SELECT_NET_BACKGROUND_MODE = 5;
    /**
     * This is the single instance created by showWindow. dismissWindow clears it, and so does
     * onDismiss unless isShowWallpaperWindow is set.
     */
    private static EditSelectPhotoPopupWindow window;
    private RecyclerView recyclerviewPhotoList;
    private RecyclerView recyclerviewWallpaperList;
    private FrameLayout photoListFrameLayout, wallpaperListFrameLayout;
    private RecyclerView recyclerviewWallpaperTagList;
    private FrameLayout wallpaperTagListFrameLayout;
    private EmptyPageView emptyPageView;
    private SmartRefreshLayout smartRefreshLayout;
    private SmartRefreshLayout wallpaperSmartRefreshLayout;
    private View selectPhotoTopBar, selectNetPhotoTopBar;
    private TextView tvAlbum, tvAddPhotoType;
    private TextView tvGallery;
    private TextView tvColor;
    private TextView btnPhotoList;
    private EditColorSelectView mColorSelectView;
    private View drawLine;
    private ImageView ivDismiss;
    private ImageView ivBgConfirm;
    private ImageView ivBgConfirm2;
    private ImageView ivPhotoConfirm;
    private ConstraintLayout conSelectBackgroundTitle;
    private View conSelectPhotoTitle;
    private OnSelectBackgroundListener onSelectBackgroundListener;
    private OnSelectPhotoListener onSelectPhotoListener;
    private OnCloseListener onCloseListener;
    /**
     * It stays -1 until callbackSelectBackgroundListener stores one of the BG_TYPE values. The
     * ivBgConfirm button passes this value back, so a confirm with no prior pick sends -1.
     */
    private int selectedType = -1;
    private String selectedUrl;
    private String selectedPath;
    private int selectedColor;
    private final String defaultAlbumName = "DCIM";
    private WallpaperListAdapter wallpaperAdapter;
    private SelectPhotoListAdapter photoListadapter;
    /**
     * This adapter is swapped into recyclerviewPhotoList when btnPhotoList is pressed. Both
     * photo-list touch listeners compare getAdapter() against this instance to decide which of
     * them handles a tap.
     */
    private final AlbumListAdapter albumListAdapter = new AlbumListAdapter();
    /**
     * It stays null until the first getData result arrives. selectPager(1) treats null as "not
     * loaded yet" and starts loading.
     */
    private List<PhotoDirectory> albumList;
    /**
     * Holds the photos of the album shown in the grid. Click handlers index it directly with the
     * adapter position.
     */
    private List<Photo> albumMediaInfoList;
    //选中背景tag的id
    private Long selectedTagId = 0L;
    /**
     * Page number for wallpaper requests. Load-more increments it, each response overwrites it
     * with the server's page number, and choosing a new tag resets it to 1.
     */
    private int pagerNum = 1;
    public EditSelectPhotoPopupWindow wallpaperWindow;
    /**
     * Set after each wallpaper page to whether more pages remain on the server.
     */
    private boolean moreIsLoadMore = false;
    /**
     * While true, the next onDismiss only resets this flag and returns, skipping the outer
     * listener and leaving window set.
     */
    private boolean isShowWallpaperWindow;
    /**
     * The index last passed to selectPager: 0 is colours, 1 is the album and 2 is wallpapers. The
     * height-adjusting overrides and the click routing both read it.
     */
    private int currentPager;
    /**
     * When non-zero at the time the tag list arrives, this tag is selected instead of the first
     * one and scrolled into view. It is then reset to 0, so it applies once.
     */
    private Long showTagId = 0L;
    private WallpaperTagListAdapter wallpaperTagAdapter;
    public String selectTagName;
    private Activity mActivity;
    /**
     * Passed unchanged as the last argument of every onSelectOnePhoto call.
     */
    public boolean isReplace;
    private OnDismissListener onDismissListener;
    /**
     * Only the Activity constructor sets this to true; the replace constructor leaves it at the
     * default false. isClickOutsideDismiss() hands it to the base class.
     */
    public boolean isClickOutsideDismiss;

    public int getSelectedType() {
        return selectedType;
    }

    public interface OnSelectTagListener {
        void onSelectTag(WallpaperTagListAdapter.TagModel tagModel);
    }

    /**
     * Keeps the Activity, because getData casts it to FragmentActivity for the media query and the
     * custom colour picker uses it as context and anchor.
     */
    public EditSelectPhotoPopupWindow(Context context, Activity activity) {
        super(context);
        isClickOutsideDismiss = true;
        mActivity = activity;
    }

    /**
     * Sets mActivity to null and only records isReplace, which is later forwarded to
     * onSelectOnePhoto.
     */
    public EditSelectPhotoPopupWindow(Context context, boolean replace) {
        super(context);
        mActivity = null;
        isReplace = replace;
    }

    /**
     * Acts only when the shared instance is showing. A stored instance that is not showing keeps
     * its reference until onDismiss or the next showWindow replaces it.
     */
    public static void dismissWindow() {
        if (window != null && window.isShowing()) {
            window.dismiss();
            window = null;
        }
    }

    /**
     * Any previous shared popup is dismissed before a new one is built from the decor view's
     * context. The new one is shown at the bottom of the decor view in the given mode.
     */
    public static void showWindow(Activity activity, int mode) {
        dismissWindow();
        window = new EditSelectPhotoPopupWindow(activity.getWindow().getDecorView().getContext(), activity);
        window.show(activity.getWindow().getDecorView(), mode);
    }

    /**
     * Used for the network background flow. show() with a category name and id fetches page 1 of
     * that category at once, before the view state is applied.
     */
    public static void showWindow(Activity activity, int mode, String categoryName, long categoryId) {
        dismissWindow();
        window = new EditSelectPhotoPopupWindow(activity.getWindow().getDecorView().getContext(), activity);
        window.show(activity.getWindow().getDecorView(), mode, categoryName, categoryId);
    }


    public static EditSelectPhotoPopupWindow getInstance() {
        return window;
    }

    /**
     * Resets the photo grid selection and the colour selection. Both views are created in init, so
     * that must already have run.
     */
    public void clearSelectedData() {
        photoListadapter.clearSelectedData();
        mColorSelectView.resetColorSelect();
    }

    /**
     * Public and changed from several places: the show methods, the back button in onClick and a
     * tag tap. Load-more, selectPager and the photo click listener read it.
     */
    public int mode;

    @Override
    protected boolean canChangeState() {
        return true;
    }

    /**
     * Switches the visible page and marks the matching tab selected. The album case reattaches
     * photoListadapter and its 20dp padding, because btnPhotoList may have swapped the album list
     * in. Refresh is disabled on both refresh layouts, and load-more is only enabled for the
     * wallpaper page.
     */
    public void selectPager(int index) {
        currentPager = index;
        tvColor.setSelected(index == 0);
        tvAlbum.setSelected(index == 1);
        tvGallery.setSelected(index == 2);
        switch (index) {
            case 0:
                hideEmptyPageView();
                btnPhotoList.setVisibility(View.GONE);
                recyclerviewPhotoList.setVisibility(View.GONE);
                mColorSelectView.setVisibility(View.VISIBLE);
                photoListFrameLayout.setVisibility(View.GONE);
                wallpaperTagListFrameLayout.setVisibility(View.GONE);
                // Reapplies the stored colour after layout, so a colour set while this page was
                // hidden shows as selected.
                setSelectedColor();
                break;
            case 1:
                hideEmptyPageView();
                mColorSelectView.setVisibility(View.GONE);
                photoListFrameLayout.setVisibility(View.VISIBLE);
                btnPhotoList.setVisibility(View.VISIBLE);
                recyclerviewPhotoList.setVisibility(View.VISIBLE);
                wallpaperTagListFrameLayout.setVisibility(View.GONE);
                recyclerviewPhotoList.setAdapter(photoListadapter);
                recyclerviewPhotoList.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);
                smartRefreshLayout.setEnableRefresh(false);
                smartRefreshLayout.setEnableLoadMore(false);
                // A null albumList means directories were never loaded, so the first visit to the
                // album page starts the media query.
                if (albumList == null) {
                    getData();
                }
                break;
            case 2:
                mColorSelectView.setVisibility(View.GONE);
                photoListFrameLayout.setVisibility(View.GONE);
                btnPhotoList.setVisibility(View.GONE);
                recyclerviewPhotoList.setVisibility(View.GONE);
                wallpaperTagListFrameLayout.setVisibility(View.VISIBLE);
                wallpaperSmartRefreshLayout.setEnableRefresh(false);
                wallpaperSmartRefreshLayout.setEnableLoadMore(true);
                // Tags are fetched only in background mode and only while no tag adapter exists.
                // After a failed or empty response the adapter stays null, so the next visit asks
                // again.
                if (wallpaperTagAdapter == null && mode == SELECT_BACKGROUND_MODE) {
                    getWallpaperTagList();
                }
                break;
        }
    }

    /**
     * 获取壁纸标签列表
     */
    private void getWallpaperTagList() {
        // On a non-empty result, this builds the tag grid, picks a tag (the first one, or
        // showTagId when set) and loads page 1 of that tag's wallpapers.
        Api.getInstance().getWallpaperTagList(0, 100).subscribe(new ApiListener<BaseListResponse<EditWallpaperTag>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The error state hides the grid and shows the tag empty page in its error style.
                // Unlike the empty case, no retry action is attached here.
                tagEmptyPageView.setIsError(true);
                tagEmptyPageView.setVisibility(View.VISIBLE);
                recyclerviewWallpaperTagList.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(BaseListResponse<EditWallpaperTag> response) {
                List<EditWallpaperTag> list = response.getResultList().getList();
                // A null or empty list shows the non-error empty page, whose action button repeats
                // this request.
                if (list == null || list.isEmpty()) {
                    tagEmptyPageView.setIsError(false);
                    tagEmptyPageView.setVisibility(View.VISIBLE);
                    recyclerviewWallpaperTagList.setVisibility(View.GONE);
                    tagEmptyPageView.setOnActionButtonClickListener(v -> {
                        getWallpaperTagList();
                    });
                    return;
                }

                // The first tag is the default choice, and the showTagId override below may
                // replace it.
                EditWallpaperTag tagTmp = list.get(0);
                selectedTagId = tagTmp.wallpaperCategoryId;
                initWallpaperTagList(list);

                // Reset before the request so that the new tag starts from its first page.
                pagerNum = 1;
                if (showTagId != 0) {
                    selectedTagId = showTagId;
                    // selectItem looks the tag up by id and returns its position, which is then
                    // used to scroll the tag grid to it.
                    int selectPosition = wallpaperTagAdapter.selectItem(selectedTagId.longValue());
                    showTagId = 0L;
                    recyclerviewWallpaperTagList.scrollToPosition(selectPosition);
                }
                getWallpaperByTagId(selectedTagId, pagerNum);
            }
        });
    }

    /**
     * Copies name, category id and image url of each tag into a TagModel, keeping the server
     * order. A new adapter replaces any earlier one, so positions in the tag click listener match
     * this list.
     */
    private void initWallpaperTagList(List<EditWallpaperTag> tagList) {
        List<WallpaperTagListAdapter.TagModel> tagModelList = new ArrayList<>();
        for (EditWallpaperTag tagTmp : tagList) {
            WallpaperTagListAdapter.TagModel tagModel = new WallpaperTagListAdapter.TagModel();
            tagModel.setName(tagTmp.name);
            tagModel.setCategoryId(tagTmp.wallpaperCategoryId);
            tagModel.setImgUrl(tagTmp.imgUrl);
            tagModelList.add(tagModel);
        }
        wallpaperTagAdapter = new WallpaperTagListAdapter(tagModelList);
        recyclerviewWallpaperTagList.setAdapter(wallpaperTagAdapter);
    }


    @Override
    protected void init() {
        super.setOnDismissListener(this);
        setBackgroundDrawable(new BitmapDrawable());
        ivPhotoConfirm = rootView.findViewById(R.id.ivPhotoConfirm);
        ivDismiss = rootView.findViewById(R.id.ivDismiss);
        conSelectPhotoTitle = rootView.findViewById(R.id.conSelectChangePhotoTitle);
        smartRefreshLayout = rootView.findViewById(R.id.smartRefreshLayout);
        wallpaperSmartRefreshLayout = rootView.findViewById(R.id.wallpaperSmartRefreshLayout);
        conSelectBackgroundTitle = rootView.findViewById(R.id.conSelectBackgroundTitle);
        wallpaperTagListFrameLayout = rootView.findViewById(R.id.wallpaperTagListLayout);
        wallpaperListFrameLayout = rootView.findViewById(R.id.wallpaperListLayout);
        photoListFrameLayout = rootView.findViewById(R.id.framePhotoListLayout);
        ivBgConfirm = rootView.findViewById(R.id.ivConfirm);
        ivBgConfirm2 = rootView.findViewById(R.id.ivConfirm2);
        selectPhotoTopBar = rootView.findViewById(R.id.conSelectAddPhotoTitle);
        selectNetPhotoTopBar = rootView.findViewById(R.id.conSelectNetPhotoTitle);
        tagEmptyPageView = rootView.findViewById(R.id.tagEmptyPageView);
        emptyPageView = rootView.findViewById(R.id.wallpaperEmptyPageView);
        mColorSelectView = rootView.findViewById(R.id.customv_color_select);
        tvAlbum = rootView.findViewById(R.id.tvAlbum);
        tvGallery = rootView.findViewById(R.id.tvGallery);
        tvAddPhotoType = rootView.findViewById(R.id.tv_add_photo_type);
        tvColor = rootView.findViewById(R.id.tvColor);
        drawLine = rootView.findViewById(R.id.draw_line);
        btnPhotoList = rootView.findViewById(R.id.btnPhotoList);
        // wallpaperAdapter is assigned further down in this method; this callback only fires on a
        // user tap, after init has finished. A colour tap clears any photo or wallpaper selection
        // and collapses the sheet. The value 100 opens the custom picker; any other value is sent
        // as a preview with isConfirm false.
        mColorSelectView.setOnSelectColorListener(new EditColorSelectView.OnSelectColorListener() {
            @Override
            public void onSelectColor(int color) {
                photoListadapter.clearSelectedData();
                wallpaperAdapter.clearSelectedData();
                EditSelectPhotoPopupWindow.this.setExpand(false);
                if (100 == color) {
                    showCustomColorPickerWindow();
                } else {
                    callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_COLOR, "", "", color, "");
                }
            }
        });
        mColorSelectView.setStates(0);

        recyclerviewPhotoList = rootView.findViewById(R.id.recyclerviewPhotoList);
        // The local photos are shown as a four-column grid.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
        recyclerviewPhotoList.setLayoutManager(layoutManager);
        photoListadapter = new SelectPhotoListAdapter();
        recyclerviewPhotoList.setAdapter(photoListadapter);
        recyclerviewPhotoList.addItemDecoration(new RecyclerViewItemDecoration(0, 0, 0, ScreenUtil.dp2px(6)));
        // Both listeners sit on the same RecyclerView. Each one first checks which adapter is
        // attached, so a tap on the photo grid or on the album list is handled by only one of
        // them.
        recyclerviewPhotoList.addOnItemTouchListener(new OnSelectPhotoRecyclerViewItemOnClickListener(recyclerviewPhotoList));
        recyclerviewPhotoList.addOnItemTouchListener(new OnAlbumSelectListener(recyclerviewPhotoList));
        recyclerviewPhotoList.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);

        recyclerviewWallpaperTagList = rootView.findViewById(R.id.rvWallpaperTagList);
        GridLayoutManager wallpaperTagLayoutManager = new GridLayoutManager(mContext, 4);
        recyclerviewWallpaperTagList.setLayoutManager(wallpaperTagLayoutManager);
        recyclerviewWallpaperTagList.addItemDecoration(new RecyclerViewItemDecoration(0, 0, 0, ScreenUtil.dp2px(6)));
        recyclerviewWallpaperTagList.addOnItemTouchListener(new OnSelectWallpaperTagRecyclerViewItemOnClickListener(recyclerviewWallpaperTagList));
        recyclerviewWallpaperTagList.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);


        recyclerviewWallpaperList = rootView.findViewById(R.id.rvWallpaperList);
        GridLayoutManager layoutManager2 = new GridLayoutManager(mContext, 4);
        recyclerviewWallpaperList.setLayoutManager(layoutManager2);
        wallpaperAdapter = new WallpaperListAdapter();
        recyclerviewWallpaperList.setAdapter(wallpaperAdapter);
        recyclerviewWallpaperList.addItemDecoration(new RecyclerViewItemDecoration(0, 0, 0, ScreenUtil.dp2px(5)));
        recyclerviewWallpaperList.addOnItemTouchListener(new OnSelectWallpaperRecyclerViewItemOnClickListener(recyclerviewWallpaperList));
        recyclerviewWallpaperList.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);

        // Touches on the lists and title bars are routed to this popup's onTouch, which handles
        // the swipe gesture of the sheet.
        recyclerviewWallpaperTagList.setOnTouchListener(this);
        recyclerviewPhotoList.setOnTouchListener(this);
        conSelectBackgroundTitle.setOnTouchListener(this);
        selectPhotoTopBar.setOnTouchListener(this);
        selectNetPhotoTopBar.setOnTouchListener(this);
        conSelectPhotoTitle.setOnTouchListener(this);
        recyclerviewWallpaperList.setOnTouchListener(this);

        // Pull and load-more start disabled. selectPager(2) turns wallpaper load-more on, and
        // getWallpaperByTagId turns it off once the last page has arrived.
        smartRefreshLayout.setEnableLoadMore(false);
        smartRefreshLayout.setEnableRefresh(false);

        wallpaperSmartRefreshLayout.setEnableLoadMore(false);
        wallpaperSmartRefreshLayout.setEnableRefresh(false);
        // The counter moves forward on every load-more, but a request is only made in
        // SELECT_BACKGROUND_MODE.
        wallpaperSmartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            pagerNum++;
            if (mode == SELECT_BACKGROUND_MODE) {
                getWallpaperByTagId(selectedTagId, pagerNum);
            }
        });

        ivBgConfirm.setOnClickListener(this);
        ivBgConfirm2.setOnClickListener(this);
        tvAlbum.setOnClickListener(this);
        tvGallery.setOnClickListener(this);
        tvColor.setOnClickListener(this);
        btnPhotoList.setOnClickListener(this);
        ivDismiss.setOnClickListener(this);
        ivPhotoConfirm.setOnClickListener(this);

    }

    @Override
    public void show(View parent) {
        super.show(parent);
        mode = SELECT_PHOTO_MODE;
        setViewStateByMode(mode);
    }

    /**
     * mode is stored before setViewStateByMode runs, because selectPager reads this.mode when
     * deciding whether to fetch tags.
     */
    public void show(View parent, int mode) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        this.mode = mode;
        setViewStateByMode(this.mode);
    }

    /**
     * The tag id and name are stored before the view state is applied, because
     * SELECT_NET_BACKGROUND_MODE writes selectTagName into the top bar. Page 1 of that tag is
     * requested immediately.
     */
    public void show(View parent, int mode, String selectTagName, long tagId) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        selectedTagId = tagId;
        this.mode = mode;
        this.selectTagName = selectTagName;
        getWallpaperByTagId(selectedTagId, 1);
        setViewStateByMode(mode);
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Stores the colour, but pushes it to the colour view only while that page is visible;
     * otherwise selectPager(0) applies it later. The sheet is collapsed either way.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        if (mColorSelectView.getVisibility() == View.VISIBLE) {
            setSelectedColor();
        }
        setExpand(false);
    }

    /**
     * Posted to the colour view so that it runs after pending layout. It also clears the photo and
     * wallpaper selections, so only one kind of background appears selected.
     */
    private void setSelectedColor() {
        mColorSelectView.post(() -> {
            mColorSelectView.setColorSelected(selectedColor);
            photoListadapter.clearSelectedData();
            wallpaperAdapter.clearSelectedData();
        });
    }

    /**
     * Calls selectPager first and then sets the four title bars. Each case makes exactly one of
     * them visible; a value outside the six constants changes nothing.
     */
    private void setViewStateByMode(int mode) {
        switch (mode) {
            case REPLACE_PHOTO_MODE:
            case FEED_BACK_MODE:
                selectPager(1);
                selectPhotoTopBar.setVisibility(View.GONE);
                selectNetPhotoTopBar.setVisibility(View.GONE);
                conSelectBackgroundTitle.setVisibility(View.GONE);
                conSelectPhotoTitle.setVisibility(View.VISIBLE);
                break;
            case SELECT_BACKGROUND_MODE:
                selectPager(0);
                tvColor.setVisibility(View.VISIBLE);
                drawLine.setVisibility(View.GONE);
                wallpaperListFrameLayout.setVisibility(View.GONE);
                recyclerviewWallpaperList.setVisibility(View.GONE);
                selectPhotoTopBar.setVisibility(View.GONE);
                selectNetPhotoTopBar.setVisibility(View.GONE);
                conSelectBackgroundTitle.setVisibility(View.VISIBLE);
                conSelectPhotoTitle.setVisibility(View.GONE);
                break;
            // Photo mode hides the colour tab, so only the album and gallery tabs remain.
            case SELECT_PHOTO_MODE:
                selectPager(1);
                tvColor.setVisibility(View.GONE);
                selectPhotoTopBar.setVisibility(View.VISIBLE);
                selectNetPhotoTopBar.setVisibility(View.GONE);
                conSelectBackgroundTitle.setVisibility(View.GONE);
                conSelectPhotoTitle.setVisibility(View.GONE);
                break;
            // Colour mode hides all three tabs, which leaves only the colour page.
            case SELECT_COLOR_MODE:
                selectPager(0);
                drawLine.setVisibility(View.GONE);
                selectPhotoTopBar.setVisibility(View.GONE);
                selectNetPhotoTopBar.setVisibility(View.GONE);
                conSelectBackgroundTitle.setVisibility(View.VISIBLE);
                conSelectPhotoTitle.setVisibility(View.GONE);
                tvColor.setVisibility(View.GONE);
                tvGallery.setVisibility(View.GONE);
                tvAlbum.setVisibility(View.GONE);
                break;
            // selectPager(2) shows the tag grid, and the lines below override it: the tags are
            // hidden and the wallpaper list of one tag is shown under a bar titled with
            // selectTagName.
            case SELECT_NET_BACKGROUND_MODE:
                selectPager(2);
                mColorSelectView.setVisibility(View.GONE);
                photoListFrameLayout.setVisibility(View.GONE);
                btnPhotoList.setVisibility(View.GONE);
                recyclerviewPhotoList.setVisibility(View.GONE);
                wallpaperTagListFrameLayout.setVisibility(View.GONE);
                wallpaperListFrameLayout.setVisibility(View.VISIBLE);
                recyclerviewWallpaperList.setVisibility(View.VISIBLE);
                selectPhotoTopBar.setVisibility(View.GONE);
                selectNetPhotoTopBar.setVisibility(View.VISIBLE);
                conSelectBackgroundTitle.setVisibility(View.GONE);
                conSelectPhotoTitle.setVisibility(View.GONE);
                tvAddPhotoType.setText(selectTagName);
                break;
        }
    }


    @Override
    protected View getChildContentView() {
        // Inflated with rootView as parent so the layout params resolve, but not attached here.
        return LayoutInflater.from(mContext).inflate(R.layout.popup_select_photo, rootView, false);
    }

    @Override
    public int getNormalWindowHeight() {
        // The collapsed height is a fixed 273dp, converted to pixels.
        return ScreenUtil.dp2px(273);
    }

    @Override
    public int getExpandWindowHeight() {
        // The expanded height is the raw screen height minus the status bar, the navigation bar
        // and the edit title bar, so the expanded sheet stops below that title bar. For example,
        // 2400 − 80 − 130 − 150 gives 2040 px.
        return ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication())
                - QMUIDisplayHelper.getStatusBarHeight(BaseApplication.getDefaultApplication())
                - ScreenUtil.getNavMenuHeightEx(BaseApplication.getDefaultApplication())
                - BaseApplication.getDefaultApplication().getResources().getDimensionPixelOffset(R.dimen.edit_title_bar_height);
    }

    @Override
    protected boolean isClickOutsideDismiss() {
        return isClickOutsideDismiss;
    }

    @Override
    protected void onExpandStateChange(boolean expand) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnPhotoList.getLayoutParams();
        if (expand) {
            params.bottomMargin = ScreenUtil.dp2px(15);
        } else {
            params.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT + ScreenUtil.dp2px(15);
        }
        btnPhotoList.setLayoutParams(params);
    }

    @Override
    public void onDismiss() {
        if (isShowWallpaperWindow) {
            isShowWallpaperWindow = false;
            return;
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
        window = null;
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    protected List<RecyclerView> getRecyclerViewList() {
        List<RecyclerView> list = new ArrayList<>();
        list.add(recyclerviewPhotoList);
        return list;
    }

    @Override
    protected RecyclerView getChangeHeightScrollView() {
        return recyclerviewPhotoList;
    }

    @Override
    protected void changeScrollViewMatchHeight(boolean isMargin) {
        super.changeScrollViewMatchHeight(isMargin);
        if (currentPager == 2) {
            if (recyclerviewWallpaperTagList != null) {
                boolean isScrollToBottom = recyclerviewWallpaperTagList.canScrollVertically(1);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerviewWallpaperTagList.getLayoutParams();
                // scrollDownOffset is shared by both lists, so the second block sees the value the
                // first one just set.
                if (isMargin && !isScrollToBottom && scrollDownOffset == 0) {
                    scrollDownOffset = totalDy;
                    marginLayoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
                } else {
                    if (Math.abs((totalDy - scrollDownOffset)) < 20 && isMargin) {
                        marginLayoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
                    } else {
                        marginLayoutParams.bottomMargin = 0;
                        scrollDownOffset = 0;
                    }
                }

                if (marginLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    marginLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                recyclerviewWallpaperTagList.setLayoutParams(marginLayoutParams);
            }
            if (recyclerviewWallpaperList != null) {
                boolean isScrollToBottom = recyclerviewWallpaperList.canScrollVertically(1);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerviewWallpaperList.getLayoutParams();
                if (isMargin && !isScrollToBottom && scrollDownOffset == 0) {
                    scrollDownOffset = totalDy;
                    marginLayoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
                } else {
                    if (Math.abs((totalDy - scrollDownOffset)) < 20 && isMargin) {
                        marginLayoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
                    } else {
                        marginLayoutParams.bottomMargin = 0;
                        scrollDownOffset = 0;
                    }
                }

                if (marginLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    marginLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                recyclerviewWallpaperList.setLayoutParams(marginLayoutParams);
            }
        }
    }

    @Override
    protected void changeScrollViewNormalHeight() {
        super.changeScrollViewNormalHeight();
        if (currentPager == 2) {
            if (recyclerviewWallpaperTagList != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerviewWallpaperTagList.getLayoutParams();
                marginLayoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(60);
                marginLayoutParams.bottomMargin = 0;
                recyclerviewWallpaperTagList.setLayoutParams(marginLayoutParams);
                scrollDownOffset = 0;
            }

            if (recyclerviewWallpaperList != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerviewWallpaperList.getLayoutParams();
                marginLayoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(60);
                marginLayoutParams.bottomMargin = 0;
                recyclerviewWallpaperList.setLayoutParams(marginLayoutParams);
                scrollDownOffset = 0;
            }
        }
    }

    @Override
    protected boolean isFullScrollView() {
        if (mode == SELECT_PHOTO_MODE) {
            if (currentPager == 1) {
                if (recyclerviewPhotoList.getAdapter() == albumListAdapter) {
                    return ScreenUtil.dp2px(77) * albumListAdapter.getItemCount()
                            >= (getExpandWindowHeight() - ScreenUtil.dp2px(60));
                }
                return ScreenUtil.dp2px(82) * photoListadapter.getItemCount() / 4 >= (getExpandWindowHeight() - ScreenUtil.dp2px(60));
            }
            return ScreenUtil.dp2px(82) * wallpaperAdapter.getItemCount() / 3 >= (getExpandWindowHeight() - ScreenUtil.dp2px(60));
        }
        // Outside photo mode, the colour page is measured by the photo count and every other page
        // by the wallpaper count.
        if (currentPager == 0) {
            return ScreenUtil.dp2px(82) * photoListadapter.getItemCount() / 4 >= (getExpandWindowHeight() - ScreenUtil.dp2px(60));
        }
        return ScreenUtil.dp2px(82) * wallpaperAdapter.getItemCount() / 3 >= (getExpandWindowHeight() - ScreenUtil.dp2px(60));
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnSelectBackgroundListener {
        int BG_TYPE_COLOR = 0;
        int BG_TYPE_LOCAL_FILE = 1;
        int BG_TYPE_NET_PHOTO = 2;
        int BG_TYPE_TEXTURE = 3;

        /**
         * isConfirm is false for previews sent on a tap and true from ivBgConfirm or the custom
         * picker's confirm. Unused arguments are passed as empty strings or 0.
         */
        void onSelectBackground(boolean isConfirm, int type, String url, String path, int color, String categoryName);
    }

    public interface OnSelectPhotoListener {
        /**
         * Network wallpapers pass their model width and height; local photos always pass 0 and 0.
         */
        void onSelectOnePhoto(String path, int width, int height, boolean isReplace);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnSelectBackgroundListener(OnSelectBackgroundListener onSelectBackgroundListener) {
        this.onSelectBackgroundListener = onSelectBackgroundListener;
    }

    public void setOnSelectPhotoListener(OnSelectPhotoListener onSelectPhotoListener) {
        this.onSelectPhotoListener = onSelectPhotoListener;
    }

    /**
     * Loads the photo directories asynchronously; the result goes to handleAlbumInfos. This needs
     * mActivity to be a FragmentActivity.
     */
    private void getData() {
        MediaStoreHelper.getPhotoDirs((FragmentActivity) mActivity, null, photoDirectories -> handleAlbumInfos(photoDirectories));
    }

    /**
     * Stores the directories and gives them to the album adapter. It then shows the directory
     * whose id is "ALL", taking the last one if several match, or else the first directory. An
     * empty list leaves the grid unchanged.
     */
    private void handleAlbumInfos(List<PhotoDirectory> directories) {
        albumList = directories;
        PhotoDirectory photoDirectory = null;
        albumListAdapter.setAlbumList(albumList);
        for (PhotoDirectory directory : directories) {
            if (TextUtils.equals("ALL", directory.getId())) {
                photoDirectory = directory;
            }
        }
        if (photoDirectory == null && directories.size() > 0) {
            photoDirectory = directories.get(0);
        }
        getMediaInfosInAlbum(photoDirectory);
    }

    /**
     * A null directory is ignored. Otherwise the grid shows its photos, and click positions from
     * then on index into this list.
     */
    private void getMediaInfosInAlbum(PhotoDirectory photoDirectory) {
        if (photoDirectory == null) {
            return;
        }
        albumMediaInfoList = photoDirectory.getPhotos();
        photoListadapter.setAlbumMediaInfoData(albumMediaInfoList);
    }

    @Override
    public void onClick(View v) {
        // Sends the last stored selection with isConfirm true, then dismisses, even when no
        // listener is set.
        if (v == ivBgConfirm) {
            if (onSelectBackgroundListener != null) {
                onSelectBackgroundListener.onSelectBackground(true, selectedType, selectedUrl, selectedPath, selectedColor, "");
            }
            dismiss();
        }

        // In network mode this button acts as a back step.
        // setViewStateByMode(SELECT_BACKGROUND_MODE) opens the colour page, and selectPager(2)
        // then moves on to the tag grid. In other modes it only dismisses.
        if (v == ivBgConfirm2) {
            if (SELECT_NET_BACKGROUND_MODE == mode) {
                mode = SELECT_BACKGROUND_MODE;
                setViewStateByMode(mode);
                selectPager(2);
            } else {
                dismiss();
            }
        }

        // The popup is dismissed before onClose is called.
        if (ivDismiss == v || ivPhotoConfirm == v) {
            dismiss();
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        }

        // Swaps in the album list as a single column with narrower padding and queries the
        // directories again on every press.
        if (v == btnPhotoList) {
            recyclerviewPhotoList.setLayoutManager(new LinearLayoutManager(mContext));
            recyclerviewPhotoList.setAdapter(albumListAdapter);
            recyclerviewPhotoList.setPadding(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);
            getData();
        }
        // The divider line shows under the album and gallery tabs and is hidden on the colour tab.
        if (v == tvAlbum) {
            selectPager(1);
            drawLine.setVisibility(View.VISIBLE);
        }
        if (v == tvGallery) {
            selectPager(2);
            drawLine.setVisibility(View.VISIBLE);
        }
        if (v == tvColor) {
            selectPager(0);
            drawLine.setVisibility(View.GONE);
        }
    }

    /**
     * The selection is stored only when a listener exists. That stored value is what ivBgConfirm
     * later sends back as the confirmed choice.
     */
    private void callbackSelectBackgroundListener(boolean isConfirm, int type, String url, String path, int color, String categoryName) {
        if (onSelectBackgroundListener != null) {
            this.selectedType = type;
            this.selectedUrl = url;
            this.selectedPath = path;
            this.selectedColor = color;
            onSelectBackgroundListener.onSelectBackground(isConfirm, type, url, path, color, categoryName);
        }
    }

    /**
     * Shows the state of the tag request, separately from emptyPageView, which covers the
     * wallpaper list.
     */
    private EmptyPageView tagEmptyPageView;

    /**
     * Requests one page of 50 wallpapers for a tag and fills the wallpaper list. Page 1 replaces
     * the list and later pages are appended.
     */
    private void getWallpaperByTagId(Long id, int pageNum) {
        Api.getInstance().getWallpaperListByTagId(id, pageNum, 50).subscribe(new ApiListener<BaseListResponse<GalleryModel>>() {
            @Override
            public void onError(Throwable e) {
                // Load-more is finished as failed. The error page only appears for page 1, so a
                // failed later page keeps the items already loaded.
                super.onError(e);
                wallpaperSmartRefreshLayout.finishLoadMore(false);
                if (pageNum == 1) {
                    showEmptyPageView(true);
                }
            }

            @Override
            public void onResponse(BaseListResponse<GalleryModel> response) {
                // A missing result or page info ends a later page silently. For page 1 it clears
                // the list and shows the non-error empty page.
                if (response.getResultList() == null || response.getResultList().getPageInfo() == null) {
                    wallpaperSmartRefreshLayout.finishLoadMore();
                    if (pageNum > 1) {
                        return;
                    }
                    wallpaperAdapter.clearData();
                    showEmptyPageView(false);
                    return;
                }
                hideEmptyPageView();
                List<GalleryModel> list = response.getResultList().getList();
                BaseListResponse.PageInfoBean pageInfo = response.getResultList().getPageInfo();
                // The page number is taken from the server's page info, not from the requested
                // pageNum.
                pagerNum = pageInfo.getPageNum();
                int total = pageInfo.getTotal();
                int pageSize = pageInfo.getPageSize();
                // Each item is stamped with the tag id held at the time the response arrives.
                for (GalleryModel gm : list) {
                    gm.setPhotoId(selectedTagId);
                }
                if (pagerNum == 1) {
                    wallpaperAdapter.setData(list);
                } else {
                    wallpaperAdapter.addData(list);
                }

                wallpaperSmartRefreshLayout.finishLoadMore();
                // More pages exist while page × size is below the total. For example, page 2 × 50
                // = 100 < 120 keeps load-more on, and page 3 gives 150, which turns it off.
                moreIsLoadMore = pagerNum * pageSize < total;
                wallpaperSmartRefreshLayout.setEnableLoadMore(pagerNum * pageSize < total ? true : false);
            }
        });
    }

    /**
     * Handles taps on the local photo grid; taps while the album list is attached are left to
     * OnAlbumSelectListener.
     */
    class OnSelectPhotoRecyclerViewItemOnClickListener extends OnRecyclerViewItemClickListener {

        public OnSelectPhotoRecyclerViewItemOnClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            if (recyclerviewPhotoList.getAdapter() == albumListAdapter) {
                return;
            }
            int position = viewHolder.getAdapterPosition();
            if (position < 0) {
                return;
            }

            // In photo mode, page 2 reports a wallpaper with its size and page 1 reports a local
            // path with 0 × 0. The popup is then dismissed whatever the page.
            if (onSelectPhotoListener != null && mode == SELECT_PHOTO_MODE) {
                switch (currentPager) {
                    case 2:
                        GalleryModel wallpaperModel = wallpaperAdapter.getData(position);
                        onSelectPhotoListener.onSelectOnePhoto(wallpaperModel.getImgUrl(), wallpaperModel.getWidth(), wallpaperModel.getHeight(), isReplace);
                        break;
                    case 1:
                        Photo photoInfo = albumMediaInfoList.get(position);
                        onSelectPhotoListener.onSelectOnePhoto(photoInfo.getPath(), 0, 0, isReplace);
                        break;
                }
                dismiss();
            } else {
                // Background mode only previews, with isConfirm false. It marks the tapped cell,
                // clears the wallpaper selection and the colour selection, and collapses the sheet
                // while staying open.
                if (mode == SELECT_BACKGROUND_MODE) {
                    if (onSelectBackgroundListener != null) {
                        switch (currentPager) {
                            case 2:
                                GalleryModel serverEffectModel = wallpaperAdapter.getData(position);
                                callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_NET_PHOTO, serverEffectModel.getImgUrl(), "", 0, "");
                                break;
                            case 1:
                                Photo photoMediaInfo = albumMediaInfoList.get(position);
                                callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_LOCAL_FILE, "", photoMediaInfo.getPath(), 0, "");
                                break;
                        }
                    }

                    if (viewHolder instanceof SelectPhotoListAdapter.NormalViewHolder) {
                        ((SelectPhotoListAdapter.NormalViewHolder) viewHolder).select();
                        wallpaperAdapter.clearSelectedData();
                    }
                    setExpand(false);
                    mColorSelectView.resetColorSelect();
                } else if (mode == FEED_BACK_MODE) {
                    if (onSelectPhotoListener != null) {
                        Photo photoMediaInfo = albumMediaInfoList.get(position);
                        onSelectPhotoListener.onSelectOnePhoto(photoMediaInfo.getPath(), 0, 0, isReplace);
                    }
                    dismiss();
                } else if (mode == REPLACE_PHOTO_MODE) {
                    if (onSelectPhotoListener != null) {
                        Photo photoMediaInfo = albumMediaInfoList.get(position);
                        onSelectPhotoListener.onSelectOnePhoto(photoMediaInfo.getPath(), 0, 0, isReplace);
                    }
                    if (viewHolder instanceof SelectPhotoListAdapter.NormalViewHolder) {
                        ((SelectPhotoListAdapter.NormalViewHolder) viewHolder).select();
                    }
                    setExpand(false);
                } else if (mode == SELECT_NET_BACKGROUND_MODE) {
                    if (onSelectBackgroundListener != null) {
                        GalleryModel serverEffectModel = wallpaperAdapter.getData(position);
                        callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_NET_PHOTO, serverEffectModel.getImgUrl(), "", 0, "");
                    }
                    if (viewHolder instanceof SelectPhotoListAdapter.NormalViewHolder) {
                        ((SelectPhotoListAdapter.NormalViewHolder) viewHolder).select();
                        wallpaperAdapter.clearSelectedData();
                    }
                    setExpand(false);
                    mColorSelectView.resetColorSelect();
                }
            }

        }
    }

    /**
     * A tag tap clears the old wallpapers, resets to page 1 and stores the tag's id and name. It
     * switches to SELECT_NET_BACKGROUND_MODE and requests page 1. The view state is applied after
     * selectTagName is set, so the top bar shows the new name.
     */
    class OnSelectWallpaperTagRecyclerViewItemOnClickListener extends OnRecyclerViewItemClickListener {

        public OnSelectWallpaperTagRecyclerViewItemOnClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            if (position < 0) {
                return;
            }
            wallpaperAdapter.clearData();
            wallpaperTagAdapter.selectItem(position, true);
            WallpaperTagListAdapter.TagModel tagModel = wallpaperTagAdapter.getData(position);
            pagerNum = 1;
            selectedTagId = tagModel.getCategoryId();
            selectTagName = tagModel.getName();
            mode = SELECT_NET_BACKGROUND_MODE;
            getWallpaperByTagId(selectedTagId, 1);
            setViewStateByMode(mode);
            recyclerviewWallpaperTagList.setScrollY(0);
        }
    }

    /**
     * A wallpaper tap only previews, with isConfirm false. It marks the cell and collapses the
     * sheet; confirming happens through ivBgConfirm.
     */
    class OnSelectWallpaperRecyclerViewItemOnClickListener extends OnRecyclerViewItemClickListener {

        public OnSelectWallpaperRecyclerViewItemOnClickListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            if (position < 0) {
                return;
            }
            if (onSelectBackgroundListener != null) {
                GalleryModel serverEffectModel = wallpaperAdapter.getData(position);
                callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_NET_PHOTO, serverEffectModel.getImgUrl(), "", 0, "");
            }
            if (viewHolder instanceof WallpaperListAdapter.WallpaperListHolder) {
                ((WallpaperListAdapter.WallpaperListHolder) viewHolder).select();
            }
            setExpand(false);
        }
    }

    /**
     * Also makes the wallpaper list visible. Whether the user sees it depends on the visibility of
     * its container frame.
     */
    private void hideEmptyPageView() {
        emptyPageView.setVisibility(View.GONE);
        recyclerviewWallpaperList.setVisibility(View.VISIBLE);
    }

    /**
     * The retry action requests the current tag again at the current pagerNum.
     */
    private void showEmptyPageView(boolean isError) {
        emptyPageView.setIsError(isError);
        emptyPageView.setVisibility(View.VISIBLE);
        recyclerviewWallpaperList.setVisibility(View.GONE);
        emptyPageView.setOnActionButtonClickListener(v -> {
            getWallpaperByTagId(selectedTagId, pagerNum);
        });
    }

    /**
     * A tap in the album list switches back to the four-column photo grid with 20dp padding and
     * shows the tapped album. The position is checked against albumList so that stale taps are
     * ignored.
     */
    class OnAlbumSelectListener extends OnRecyclerViewItemClickListener {

        public OnAlbumSelectListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            if (recyclerviewPhotoList.getAdapter() != albumListAdapter) {
                return;
            }
            int position = viewHolder.getAdapterPosition();
            if (position < 0 || position >= albumList.size()) {
                return;
            }
            PhotoDirectory photoDirectory = albumList.get(position);
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4);
            recyclerviewPhotoList.setLayoutManager(layoutManager);
            recyclerviewPhotoList.setAdapter(photoListadapter);
            recyclerviewPhotoList.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);
            getMediaInfosInAlbum(photoDirectory);
        }
    }

    /**
     * The custom picker starts from selectedColor. Each change is sent as a preview and the final
     * choice with isConfirm true, and both pass null as categoryName where other calls pass "". It
     * is shown only when the Activity has a window and a decor view.
     */
    private void showCustomColorPickerWindow() {
        EditColorPickerWindow editColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, selectedColor);
        editColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.choose_background_color));
        editColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                callbackSelectBackgroundListener(false, OnSelectBackgroundListener.BG_TYPE_COLOR, "", "", color, null);
            }

            @Override
            public void onColorConfirm(int color) {
                callbackSelectBackgroundListener(true, OnSelectBackgroundListener.BG_TYPE_COLOR, "", "", color, null);
            }
        });
        if (mActivity.getWindow() != null && mActivity.getWindow().getDecorView() != null) {
            editColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }
}
