/*
 * Bottom sheet popup for editing a cut-out subject. Its four tabs let the user pick a template,
 * place and size the subject, choose a canvas size, and set a background from a color, a server
 * wallpaper catalog or the device albums. init binds the views, installs the adapters and touch
 * listeners, and starts the template, canvas size and wallpaper tag requests; each request shows
 * its list on success or an empty page with a retry button otherwise. Every user choice ends in a
 * call on the OnMattingAdvancedOptionsListener, made only when one is set. The current tab,
 * subtab, location, size ratio, wallpaper tag, page and album live in fields, and the list heights
 * are rewritten whenever the base window switches between its normal and expanded heights.
 */
package com.elrebex.base.ui.popupWindow;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AlbumListAdapter;
import com.elrebex.base.adapter.CanvasSizeListAdapter;
import com.elrebex.base.adapter.MattingTemplateCategoryAdapter;
import com.elrebex.base.adapter.PhotoListAdapter;
import com.elrebex.base.adapter.WallpaperListAdapter;
import com.elrebex.base.adapter.WallpaperTagListAdapter;
import com.elrebex.base.albumloader.MediaStoreHelper;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.model.EditWallpaperTag;
import com.elrebex.base.model.GalleryModel;
import com.elrebex.base.ui.EmptyPageView;
import com.elrebex.base.ui.edit.EditColorPickerWindow;
import com.elrebex.base.ui.edit.EditColorSelectView;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.ui.recyclerView.RecyclerViewItemDecoration;
import com.elrebex.base.ui.recyclerView.SwipePopupRecyclerView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能抠图 编辑窗口
 */
public class MattingAdvancedOptionsWindow extends SwipeBottomPopupWindow implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MattingTemplateCategoryAdapter.OnMattingTemplateCategoryListener,
        EditCustomSizeDialog.OnEditCustomSizeListener, EditColorSelectView.OnSelectColorListener,
        MediaStoreHelper.PhotosResultCallback, OnLoadMoreListener {
    // 选择模板标签
    public static final int TAB_SELECT_TEMPLATE = 0;
    // 元素位置标签
    public static final int TAB_ITEM_LOCATION = 1;
    // 画布尺寸标签
    public static final int TAB_CANVAS_SIZE = 2;
    // 更改背景标签
    public static final int TAB_CHANGE_BACKGROUND = 3;

    // 背景颜色选项
    public static final int BACKGROUND_TAB_COLOR = 100;
    // 壁纸库选项
    public static final int BACKGROUND_TAB_GALLARY = 101;
    // 相册选项
    public static final int BACKGROUND_TAB_ALBUM = 102;

    // 原位
    public static final int ITEM_LOCATION_ORIGIN = 800;
    // 居中
    public static final int ITEM_LOCATION_CENTER = 801;
    // 模板位置
    public static final int ITEM_LOCATION_TEMPLATE = 802;

    /**
     * Host activity, kept apart from the base context because it supplies strings, the fragment
     * manager for the custom size dialog, the MediaStore album query and the decor view that
     * anchors the color picker.
     */
    private FragmentActivity mActivity;
    /**
     * Receives every choice made in this window; each call site checks it for null, so the window
     * works with no listener but then reports nothing.
     */
    private OnMattingAdvancedOptionsListener mListener;

    // 拖拽布局
    private LinearLayout mDragLayout;
    // 主要选项入口布局
    private LinearLayout mMainOptionEntryLayout;
    // 选择模板标签
    private TextView mSelectTemplateTxtView;
    // 选择模板标签切换线view
    private View mSelectTemplateLineView;
    // 选择模板内容布局
    private FrameLayout mTemplateCategoryContentLayout;
    // 模板类别列表
    private SwipePopupRecyclerView mTemplateCategoryRecyView;
    // 模板类别错误页
    private EmptyPageView mTemplateCategoryEmptyPage;
    /**
     * Template adapter; this window registers itself as its listener, so template clicks arrive in
     * onMattingTemplateContentClick before they are forwarded.
     */
    private MattingTemplateCategoryAdapter mTemplateCategoryAdapter;
    // 元素位置标签
    private TextView mItemLocationTxtView;
    // 元素位置标签切换线view
    private View mItemLocationLineView;
    // 元素位置内容布局
    private LinearLayout mItemLocationContentLayout;
    // 原位图片
    private ImageView mItemLocationOriginImgView;
    // 原位文字
    private TextView mItemLocationOriginTxtView;
    // 居中图片
    private ImageView mItemLocationCenterImgView;
    // 居中文字
    private TextView mItemLocationCenterTxtView;
    // 模板位置布局
    private LinearLayout mItemLocationTemplateLayout;
    // 模板位置图片
    private ImageView mItemLocationTemplateImgView;
    // 模板位置文字
    private TextView mItemLocationTemplateTxtView;
    // 元素大小布局
    private LinearLayout mItemSizeLayout;
    // 元素大小进度条
    private SeekBar mItemSizeSeekBar;
    // 元素数值文字
    private TextView mItemSizeValueTxtView;
    // 画布尺寸标签
    private TextView mCanvasSizeTxtView;
    // 画布尺寸标签切换线view
    private View mCanvasSizeLineView;
    // 画布尺寸内容布局
    private LinearLayout mCanvasSizeContentLayout;
    // 画布尺寸数值文字
    private TextView mCanvasSizeValueTxtView;
    // 画布尺寸列表
    private RecyclerView mCanvasSizeListRecyView;
    /**
     * Holds the canvas size entries, including the three local entries that requestCanvasSizeList
     * puts in front of the server list; the click handler reads its list back through
     * getmDimensionList.
     */
    private CanvasSizeListAdapter mCanvasSizeListAdapter;
    // 画布尺寸错误页
    private EmptyPageView mCanvasSizeEmptyPage;
    // 背景更换标签
    private TextView mChangeBackgroundTxtView;
    // 背景更换标签切换线view
    private View mChangeBackgroundLineView;
    // 背景更换内容布局
    private LinearLayout mChangeBackgroundContentLayout;
    // 背景颜色标签
    private TextView mBackgroundColorTxtView;
    // 背景壁纸库标签
    private TextView mBackgroundGalleryTxtView;
    // 背景相册标签
    private TextView mBackgroundAlbumTxtView;
    // 背景颜色选择
    private EditColorSelectView mBackgroundColorSelectView;
    /**
     * Container for the wallpaper tag grid, shown only while the gallery background subtab is
     * selected.
     */
    private FrameLayout mBackgroundGalleryTagContentLayout;
    /**
     * Wallpaper tag grid; it has no adapter until requestBackgroundGallaryTagList succeeds.
     */
    private SwipePopupRecyclerView mBackgroundGalleryTagListRecyView;
    /**
     * Created anew on each successful tag request, so the click handler compares the grid's
     * current adapter with this field before it trusts a position.
     */
    private WallpaperTagListAdapter mGalleryTagListAdapter;
    // 壁纸库标签列表错误页
    private EmptyPageView mBackgroundGalleryTagEmptyPage;
    // 壁纸库tag名称
    private TextView mBackgroundGalleryTagNameTxtView;
    /**
     * Wraps the wallpaper grid; only load more is enabled, and each load more fetches the next
     * page for the current tag.
     */
    private SmartRefreshLayout mBackgroundGalleryContentRefreshLayout;
    /**
     * Grid of wallpapers for the chosen tag, shown inside the gallery entry layout.
     */
    private SwipePopupRecyclerView mBackgroundGalleryContentListRecyView;
    /**
     * Wallpaper adapter; page 1 replaces its data and later pages are appended.
     */
    private WallpaperListAdapter mGalleryContentListAdapter;
    /**
     * Error page for the wallpaper grid; its retry button only requests again once a tag has been
     * chosen.
     */
    private EmptyPageView mBackgroundGalleryContentEmptyPage;
    /**
     * Container for the album subtab, holding both the photo grid and the album list; only one of
     * the two is visible at a time.
     */
    private FrameLayout mBackgroundPhotoContentLayout;
    /**
     * Photo grid for the current album; positions in it are matched against the photos of the
     * album found by mCurrentAlbumID.
     */
    private SwipePopupRecyclerView mBackgroundPhotoListRecyView;
    /**
     * Receives the photo list of the album chosen in setCurrentAlbumID.
     */
    private PhotoListAdapter mPhotoListAdapter;
    /**
     * List of device albums; picking one hides it and shows the photo grid.
     */
    private SwipePopupRecyclerView mBackgroundAlbumListRecyView;
    /**
     * Adapter for mAlbumList; the click handler checks it is still installed before using a
     * position.
     */
    private AlbumListAdapter mAlbumListAdapter;
    // 照片列表标签
    private TextView mPhotoListTxtView;
    // 背景图选择入口布局
    private LinearLayout mBackgroundGalleryEntryLayout;

    // 颜色选择器
    private EditColorPickerWindow mColorPickerWindow;
    // 当前选择tab
    private int mSelectTab = TAB_SELECT_TEMPLATE;
    // 当前选择的更换背景tab
    private int mSelectBackgroundTab = BACKGROUND_TAB_COLOR;
    // 当前选择的元素位置
    private int mSelectItemPosition = ITEM_LOCATION_ORIGIN;
    // 当前选择的元素位置大小
    private float mCurrentItemSizeRatio = 0.95f;

    /**
     * Category ID of the wallpaper tag whose content is shown; 0 means no tag has been chosen yet,
     * and retry and load more then do nothing.
     */
    private long mCurrentGalleryTagID;
    /**
     * Tags from the last successful tag request, in the same order as the tag adapter, so a grid
     * position indexes both.
     */
    private List<EditWallpaperTag> mGalleryTagList = null;
    /**
     * Next page to request for the current tag; it starts at 1, is reset to 1 on a tag change and
     * goes up by one only after a non-empty successful page.
     */
    private int mReqGalleryContentPageNumber = 1;
    /**
     * ID of the album whose photos fill the photo grid; set to "ALL" whenever the album query
     * returns.
     */
    private String mCurrentAlbumID;
    /**
     * Albums from the last MediaStore query; null until it returns, and album and photo clicks are
     * ignored while it is null.
     */
    private List<PhotoDirectory> mAlbumList = null;

    // 当前画布宽高
    private int mRecordCurrentCanvasWidth = 0;
    /**
     * Recorded canvas size, reported as is when the first canvas entry is tapped; it stays 0 x 0
     * until setRecordCurrentCanvasSize is called.
     */
    private int mRecordCurrentCanvasHeight = 0;

    /**
     * Only the fields are set here; the views are bound in init.
     */
    public MattingAdvancedOptionsWindow(Context context, FragmentActivity activity) {
        super(context);
        mActivity = activity;
    }

    /**
     * Inflated without attaching, so the base window decides where the content view goes.
     */
    @Override
    protected View getChildContentView() {
        return LayoutInflater.from(mContext).inflate(R.layout.window_matting_advanced_options, rootView, false);
    }

    /**
     * Expanded height is the raw screen height minus the status bar, the navigation bar and the
     * edit title bar; for example 2400 - 80 - 130 - 150 gives 2040 px.
     */
    @Override
    public int getExpandWindowHeight() {
        return ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication())
                - QMUIDisplayHelper.getStatusBarHeight(BaseApplication.getDefaultApplication())
                - ScreenUtil.getNavMenuHeightEx(BaseApplication.getDefaultApplication())
                - BaseApplication.getDefaultApplication().getResources().getDimensionPixelOffset(R.dimen.edit_title_bar_height);
    }

    /**
     * Collapsed height is a fixed 280 dp, about 840 px on a density 3 screen.
     */
    @Override
    public int getNormalWindowHeight() {
        return ScreenUtil.dp2px(280);
    }

    /**
     * The template list is the view whose height the base window adjusts when it changes state.
     */
    @NonNull
    @Override
    protected View getChangeHeightScrollView() {
        return mTemplateCategoryRecyView;
    }

    /**
     * Gives every list a fixed height that fits the collapsed window and clears the extra bottom
     * margin used while expanded.
     */
    @Override
    protected void changeScrollViewNormalHeight() {
        super.changeScrollViewNormalHeight();

        // The template list keeps 60 dp for the tab row, so with an 840 px window at density 3 it
        // gets 840 - 180 = 660 px.
        if (null != mTemplateCategoryRecyView) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTemplateCategoryRecyView.getLayoutParams();
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(60);
            layoutParams.bottomMargin = 0;
            mTemplateCategoryRecyView.setLayoutParams(layoutParams);

            // Resetting the shared offset means the next expand measures the scroll position
            // afresh.
            scrollDownOffset = 0;
        }

        // The tag grid keeps 130 dp, leaving room for the tabs and the background subtab row.
        if (null != mBackgroundGalleryTagListRecyView) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundGalleryTagListRecyView.getLayoutParams();
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(130);
            layoutParams.bottomMargin = 0;
            mBackgroundGalleryTagListRecyView.setLayoutParams(layoutParams);

            scrollDownOffset = 0;
        }

        // The wallpaper grid keeps 80 dp, since its page shows a tag name row instead of the tabs.
        if (null != mBackgroundGalleryContentListRecyView) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundGalleryContentListRecyView.getLayoutParams();
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(80);
            layoutParams.bottomMargin = 0;
            mBackgroundGalleryContentListRecyView.setLayoutParams(layoutParams);

            scrollDownOffset = 0;
        }

        // The photo grid and the album list below both keep 130 dp, like the tag grid.
        if (null != mBackgroundPhotoListRecyView) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundPhotoListRecyView.getLayoutParams();
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(130);
            layoutParams.bottomMargin = 0;
            mBackgroundPhotoListRecyView.setLayoutParams(layoutParams);

            scrollDownOffset = 0;
        }

        if (null != mBackgroundAlbumListRecyView) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundAlbumListRecyView.getLayoutParams();
            layoutParams.height = WINDOW_HEIGHT - ScreenUtil.dp2px(130);
            layoutParams.bottomMargin = 0;
            mBackgroundAlbumListRecyView.setLayoutParams(layoutParams);

            scrollDownOffset = 0;
        }
    }

    /**
     * In the expanded state each list is resized to match its parent, and its bottom margin is set
     * according to whether it can still scroll down.
     */
    @Override
    protected void changeScrollViewMatchHeight(boolean force) {
        super.changeScrollViewMatchHeight(force);

        // 调整模板列表高度
        if (null != mTemplateCategoryRecyView) {
            // canScrollVertically(1) is false once the list cannot scroll any further toward its
            // end.
            boolean canScrollDown = mTemplateCategoryRecyView.canScrollVertically(1);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTemplateCategoryRecyView.getLayoutParams();
            changeScrollViewLayoutParams(layoutParams, canScrollDown, force);
            mTemplateCategoryRecyView.setLayoutParams(layoutParams);
        }

        // 调整壁纸库分类标签高度
        if (null != mBackgroundGalleryTagListRecyView) {
            boolean canScrollDown = mBackgroundGalleryTagListRecyView.canScrollVertically(1);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundGalleryTagListRecyView.getLayoutParams();
            changeScrollViewLayoutParams(layoutParams, canScrollDown, force);
            mBackgroundGalleryTagListRecyView.setLayoutParams(layoutParams);
        }

        // 调整壁纸库内容高度
        if (null != mBackgroundGalleryContentListRecyView) {
            boolean canScrollDown = mBackgroundGalleryContentListRecyView.canScrollVertically(1);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundGalleryContentListRecyView.getLayoutParams();
            changeScrollViewLayoutParams(layoutParams, canScrollDown, force);
            mBackgroundGalleryContentListRecyView.setLayoutParams(layoutParams);
        }

        // 调整相册内容高度
        if (null != mBackgroundPhotoListRecyView) {
            boolean canScrollDown = mBackgroundPhotoListRecyView.canScrollVertically(1);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundPhotoListRecyView.getLayoutParams();
            changeScrollViewLayoutParams(layoutParams, canScrollDown, force);
            mBackgroundPhotoListRecyView.setLayoutParams(layoutParams);
        }

        // 调整相册列表高度
        if (null != mBackgroundAlbumListRecyView) {
            boolean canScrollDown = mBackgroundAlbumListRecyView.canScrollVertically(1);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBackgroundAlbumListRecyView.getLayoutParams();
            changeScrollViewLayoutParams(layoutParams, canScrollDown, force);
            mBackgroundAlbumListRecyView.setLayoutParams(layoutParams);
        }
    }

    /**
     * scrollDownOffset is shared by all five lists, which are handled in order, so a list handled
     * later sees the offset recorded or cleared by an earlier one.
     */
    private void changeScrollViewLayoutParams(ViewGroup.MarginLayoutParams layoutParams, boolean canScrollDown, boolean expand) {
        // The first time an expanded list is at its end, the scroll distance so far is recorded
        // and the bottom margin is set to the gap between the two window heights; for example 2040
        // - 840 gives 1200 px.
        if (expand && !canScrollDown && 0 == scrollDownOffset) {
            scrollDownOffset = totalDy;
            layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
        } else if (Math.abs(totalDy - scrollDownOffset) < 20 && expand) {
            layoutParams.bottomMargin = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT;
        } else {
            // Any other case removes the margin and clears the offset, so the next list or the
            // next call starts a new measurement.
            layoutParams.bottomMargin = 0;
            scrollDownOffset = 0;
        }

        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the list fills its parent in the expanded
        // state.
        if (-1 != layoutParams.height) {
            layoutParams.height = -1;
        }
    }

    @Override
    protected void onExpandStateChange(boolean expand) {
        super.onExpandStateChange(expand);

        // Stops any fling of the template list so it does not keep scrolling while the window
        // height changes.
        if (null != mTemplateCategoryRecyView) {
            mTemplateCategoryRecyView.stopScroll();
        }
    }

    @Override
    protected boolean canFold() {
        return false;
    }

    @Override
    protected boolean canChangeState() {
        return true;
    }

    @Override
    protected boolean isClickOutsideDismiss() {
        return false;
    }

    @Override
    protected void init() {
        // Gives the popup a non-null empty background drawable.
        setBackgroundDrawable(new BitmapDrawable());

        mDragLayout = rootView.findViewById(R.id.llayout_drag);
        mMainOptionEntryLayout = rootView.findViewById(R.id.llayout_main_option_entry);
        mBackgroundGalleryEntryLayout = rootView.findViewById(R.id.llayout_background_gallery_entry);
        mSelectTemplateTxtView = rootView.findViewById(R.id.txt_select_template);
        mSelectTemplateLineView = rootView.findViewById(R.id.view_select_template_line);
        mTemplateCategoryContentLayout = rootView.findViewById(R.id.flayout_template_category_content);
        mTemplateCategoryRecyView = rootView.findViewById(R.id.recyv_template_category);
        mTemplateCategoryEmptyPage = rootView.findViewById(R.id.customv_template_category_empty_page);
        mItemLocationTxtView = rootView.findViewById(R.id.txt_item_location);
        mItemLocationLineView = rootView.findViewById(R.id.view_item_location_line);
        mItemLocationContentLayout = rootView.findViewById(R.id.llayout_item_location_content);
        mItemLocationOriginImgView = rootView.findViewById(R.id.imgv_origin_position);
        mItemLocationOriginTxtView = rootView.findViewById(R.id.txt_origin_position);
        mItemLocationCenterImgView = rootView.findViewById(R.id.imgv_center_position);
        mItemLocationCenterTxtView = rootView.findViewById(R.id.txt_center_position);
        mItemLocationTemplateLayout = rootView.findViewById(R.id.llayout_template_position);
        mItemLocationTemplateImgView = rootView.findViewById(R.id.imgv_template_position);
        mItemLocationTemplateTxtView = rootView.findViewById(R.id.txt_template_position);
        mItemSizeLayout = rootView.findViewById(R.id.llayout_item_size);
        mItemSizeSeekBar = rootView.findViewById(R.id.sb_item_size);
        mItemSizeValueTxtView = rootView.findViewById(R.id.txt_item_size_value);
        mCanvasSizeTxtView = rootView.findViewById(R.id.txt_canvas_size);
        mCanvasSizeLineView = rootView.findViewById(R.id.view_canvas_size_line);
        mCanvasSizeContentLayout = rootView.findViewById(R.id.llayout_canvas_size_content);
        mCanvasSizeValueTxtView = rootView.findViewById(R.id.txt_canvas_size_value);
        mCanvasSizeListRecyView = rootView.findViewById(R.id.recyv_canvas_size_list);
        mCanvasSizeEmptyPage = rootView.findViewById(R.id.customv_canvas_size_empty_page);
        mChangeBackgroundTxtView = rootView.findViewById(R.id.txt_change_background);
        mChangeBackgroundLineView = rootView.findViewById(R.id.view_change_background_line);
        mChangeBackgroundContentLayout = rootView.findViewById(R.id.llayout_change_background_content);
        mBackgroundColorTxtView = rootView.findViewById(R.id.txt_background_color);
        mBackgroundGalleryTxtView = rootView.findViewById(R.id.txt_background_gallery);
        mBackgroundAlbumTxtView = rootView.findViewById(R.id.txt_background_album);
        mBackgroundColorSelectView = rootView.findViewById(R.id.customv_background_color);
        mBackgroundGalleryTagContentLayout = rootView.findViewById(R.id.flayout_background_gallery_tag_content);
        mBackgroundGalleryTagListRecyView = rootView.findViewById(R.id.recyv_background_gallery_tag_list);
        mBackgroundGalleryTagEmptyPage = rootView.findViewById(R.id.customv_background_gallery_tag_empty_page);
        mBackgroundGalleryTagNameTxtView = rootView.findViewById(R.id.txt_background_gallery_tag_name);
        mBackgroundGalleryContentRefreshLayout = rootView.findViewById(R.id.srlayout_background_gallery_content_refresh);
        mBackgroundGalleryContentListRecyView = rootView.findViewById(R.id.recyv_background_gallery_content_list);
        mBackgroundGalleryContentEmptyPage = rootView.findViewById(R.id.customv_background_gallery_content_empty_page);
        mBackgroundPhotoContentLayout = rootView.findViewById(R.id.flayout_background_photo_content);
        mBackgroundPhotoListRecyView = rootView.findViewById(R.id.recyv_background_photo_list);
        mBackgroundAlbumListRecyView = rootView.findViewById(R.id.recyv_background_album_list);
        mPhotoListTxtView = rootView.findViewById(R.id.txt_photo_list);

        // The tab labels, background subtab labels, location options and the gallery confirm
        // button all go through onClick, which dispatches on the view ID.
        mSelectTemplateTxtView.setOnClickListener(this);
        mItemLocationTxtView.setOnClickListener(this);
        mCanvasSizeTxtView.setOnClickListener(this);
        mChangeBackgroundTxtView.setOnClickListener(this);
        mBackgroundColorTxtView.setOnClickListener(this);
        mBackgroundGalleryTxtView.setOnClickListener(this);
        mBackgroundAlbumTxtView.setOnClickListener(this);
        mPhotoListTxtView.setOnClickListener(this);
        rootView.findViewById(R.id.llayout_origin_position).setOnClickListener(this);
        rootView.findViewById(R.id.llayout_center_position).setOnClickListener(this);
        mItemLocationTemplateLayout.setOnClickListener(this);
        rootView.findViewById(R.id.imgv_background_gallery_confirm).setOnClickListener(this);
        mItemSizeSeekBar.setOnSeekBarChangeListener(this);

        // The drag handle and the five scrollable lists pass their touches to this window's touch
        // listener from the base class, so drags on them reach the base window.
        mDragLayout.setOnTouchListener(this);
        mTemplateCategoryRecyView.setOnTouchListener(this);
        mBackgroundGalleryTagListRecyView.setOnTouchListener(this);
        mBackgroundGalleryContentListRecyView.setOnTouchListener(this);
        mBackgroundPhotoListRecyView.setOnTouchListener(this);
        mBackgroundAlbumListRecyView.setOnTouchListener(this);

        mBackgroundColorSelectView.setOnSelectColorListener(this);

        // Each retry button repeats the request that filled its list.
        mTemplateCategoryEmptyPage.setOnActionButtonClickListener(v -> requestTemplateList());
        mCanvasSizeEmptyPage.setOnActionButtonClickListener(v -> requestCanvasSizeList());
        mBackgroundGalleryTagEmptyPage.setOnActionButtonClickListener(v -> requestBackgroundGallaryTagList());
        // The wallpaper grid can only be retried once a tag is chosen, because the request needs a
        // tag ID.
        mBackgroundGalleryContentEmptyPage.setOnActionButtonClickListener(v -> {
            if (0 != mCurrentGalleryTagID) {
                requestBackgroundGalleryContentByTagId(mCurrentGalleryTagID);
            }
        });
        // Load more fetches the next page of the current tag through onLoadMore.
        mBackgroundGalleryContentRefreshLayout.setOnLoadMoreListener(this);

        // 模板列表
        mTemplateCategoryAdapter = new MattingTemplateCategoryAdapter();
        mTemplateCategoryAdapter.setOnMattingTemplateCategoryListener(this);
        // 不展示会员标记
        mTemplateCategoryAdapter.setIsShowVipIcon(false);
        // 不展示ai背景入口
        mTemplateCategoryAdapter.setAIBackgroundEntranceEnable(false);
        // Template categories are shown as a single vertical list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mTemplateCategoryRecyView.setLayoutManager(layoutManager);
        mTemplateCategoryRecyView.setAdapter(mTemplateCategoryAdapter);
        // 列表最后一项底部留白
        mTemplateCategoryRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int childPosition = parent.getChildAdapterPosition(view);
                if (parent.getAdapter().getItemCount() - 1 == childPosition) {
                    outRect.bottom = ScreenUtil.dp2px(16);
                }
            }
        });

        // 画布尺寸列表
        mCanvasSizeListRecyView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        // The canvas size list is horizontal and filled later by requestCanvasSizeList.
        mCanvasSizeListAdapter = new CanvasSizeListAdapter();
        mCanvasSizeListRecyView.setAdapter(mCanvasSizeListAdapter);
        // Canvas size taps are handled by OnCanvasSizeItemTouchListener rather than by the
        // adapter.
        mCanvasSizeListRecyView.addOnItemTouchListener(new OnCanvasSizeItemTouchListener(mCanvasSizeListRecyView));
        // Every item gets 8 dp on both sides, the first gets 16 dp on the left and the last 16 dp
        // on the right; with a single item only the left edge is widened, because the first branch
        // wins.
        mCanvasSizeListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 设置分割线偏移量
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);

                int childPosition = parent.getChildAdapterPosition(view);
                if (0 == childPosition) {
                    outRect.left = ScreenUtil.dp2px(16);
                } else if (parent.getAdapter().getItemCount() - 1 == childPosition) {
                    outRect.right = ScreenUtil.dp2px(16);
                }
            }
        });

        // 分类壁纸库标签列表
        mBackgroundGalleryTagListRecyView.setLayoutManager(new GridLayoutManager(mContext, 4, GridLayoutManager.VERTICAL, false));
        // Tags are laid out four per row with 5 dp between rows and 20 dp padding at the sides;
        // the adapter is installed only after the tag request succeeds.
        mBackgroundGalleryTagListRecyView.addItemDecoration(new RecyclerViewItemDecoration(0, 0, 0,
                ScreenUtil.dp2px(5)));
        mBackgroundGalleryTagListRecyView.addOnItemTouchListener(new OnGalleryTagItemTouchListener(mBackgroundGalleryTagListRecyView));
        mBackgroundGalleryTagListRecyView.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);

        // 分类壁纸库内容
        mBackgroundGalleryContentRefreshLayout.setEnableRefresh(false);
        mBackgroundGalleryContentRefreshLayout.setEnableLoadMore(true);
        mBackgroundGalleryContentListRecyView.setLayoutManager(new GridLayoutManager(mContext, 4));
        mGalleryContentListAdapter = new WallpaperListAdapter();
        // Wallpapers in this window are shown without the VIP mark.
        mGalleryContentListAdapter.setVipShowable(false);
        mBackgroundGalleryContentListRecyView.setAdapter(mGalleryContentListAdapter);
        mBackgroundGalleryContentListRecyView.addItemDecoration(new RecyclerViewItemDecoration(0, 0, 0,
                ScreenUtil.dp2px(5)));
        mBackgroundGalleryContentListRecyView.addOnItemTouchListener(new OnGalleryContentItemTouchListener(mBackgroundGalleryContentListRecyView));
        mBackgroundGalleryContentListRecyView.setPadding(ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(20), 0);

        // 相册页
        // 照片列表
        mBackgroundPhotoListRecyView.setLayoutManager(new GridLayoutManager(mContext, 4));
        mPhotoListAdapter = new PhotoListAdapter();

        // Each photo is a quarter of the screen width minus 14 dp; for example 1080 / 4 = 270 px
        // minus 42 px at density 3 gives 228 px.
        final int columnCount = 4;
        int itemWidth = (ScreenUtil.getScreenWidthPx(mContext) / columnCount) - ScreenUtil.dp2px(14);
        mPhotoListAdapter.setItemViewWidth(itemWidth);

        mBackgroundPhotoListRecyView.setAdapter(mPhotoListAdapter);
        mBackgroundPhotoListRecyView.addOnItemTouchListener(new OnPhotoItemTouchListener(mBackgroundPhotoListRecyView));
        mBackgroundPhotoListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each photo cell gets 3 dp on both sides and 6 dp below.
                outRect.set(ScreenUtil.dp2px(3), ScreenUtil.dp2px(0), ScreenUtil.dp2px(3), ScreenUtil.dp2px(6));
            }
        });
        // 相册列表
        mBackgroundAlbumListRecyView.setLayoutManager(new LinearLayoutManager(mContext));
        mAlbumListAdapter = new AlbumListAdapter();
        // The touch listener is added before the adapter; album taps are ignored unless
        // mAlbumListAdapter is the installed adapter.
        mBackgroundAlbumListRecyView.addOnItemTouchListener(new OnAlbumItemTouchListener(mBackgroundAlbumListRecyView));
        mBackgroundAlbumListRecyView.setAdapter(mAlbumListAdapter);

        // 获取模板列表数据
        requestTemplateList();
        // 获取画布尺寸列表数据
        requestCanvasSizeList();
        // 背景颜色选择视图初始状态
        mBackgroundColorSelectView.setStates(0);
        // 获取分类壁纸库标签数据
        requestBackgroundGallaryTagList();
        // 默认选择模板标签
        selectTab(TAB_SELECT_TEMPLATE);
        // 默认选择背景颜色标签
        selectBackgroundTab(BACKGROUND_TAB_COLOR);
        // 默认选择原位
        mItemLocationOriginImgView.setSelected(true);
        mItemLocationOriginTxtView.setSelected(true);
        selectItemLocation(ITEM_LOCATION_ORIGIN);
        // 初始化禁用模板位置布局
        mItemLocationTemplateLayout.setEnabled(false);
        // The template position option stays disabled until a template is picked for use as a
        // foreground in onMattingTemplateContentClick.
        mItemLocationTemplateImgView.setEnabled(false);
        mItemLocationTemplateTxtView.setEnabled(false);
        mCurrentItemSizeRatio = 0.95f;
        // The bar runs from 0 to 90 and onProgressChanged adds 10, so the ratio spans 10% to 100%;
        // the start value 0.95 gives (int) 85.5 = 85, which maps back to 85 + 10 = 95%.
        mItemSizeSeekBar.setMax(90);
        mItemSizeSeekBar.setProgress((int) (mCurrentItemSizeRatio * 90));
        mItemSizeValueTxtView.setText(String.format("%s%%", (int) (mCurrentItemSizeRatio * 100)));
    }

    /**
     * Replaces any earlier listener; passing null stops all reports.
     */
    public void setOnMattingAdvancedOptionsListener(OnMattingAdvancedOptionsListener listener) {
        mListener = listener;
    }

    /**
     * Dispatches on the ID of the tapped view.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.txt_select_template == id) {
            selectTab(TAB_SELECT_TEMPLATE);
        } else if (R.id.txt_item_location == id) {
            selectTab(TAB_ITEM_LOCATION);
        } else if (R.id.llayout_origin_position == id) {
            // Each location option reports only when it differs from the current one, and before
            // selectItemLocation updates mSelectItemPosition, since that check needs the old
            // value. Type 1 is origin with ratio 0.
            if (mSelectItemPosition != ITEM_LOCATION_ORIGIN && null != mListener) {
                mListener.onMattingItemLocationClick(1, 0);
            }
            selectItemLocation(ITEM_LOCATION_ORIGIN);
        } else if (R.id.llayout_center_position == id) {
            // Type 2 is center and carries the current size ratio, for example 0.95 at first.
            if (mSelectItemPosition != ITEM_LOCATION_CENTER && null != mListener) {
                mListener.onMattingItemLocationClick(2, mCurrentItemSizeRatio);
            }
            selectItemLocation(ITEM_LOCATION_CENTER);
        } else if (R.id.llayout_template_position == id) {
            // Type 0 is template position; this option can only be tapped after it was enabled by
            // a foreground template choice.
            if (mSelectItemPosition != ITEM_LOCATION_TEMPLATE && null != mListener) {
                mListener.onMattingItemLocationClick(0, 0);
            }
            selectItemLocation(ITEM_LOCATION_TEMPLATE);
        } else if (R.id.txt_canvas_size == id) {
            selectTab(TAB_CANVAS_SIZE);
        } else if (R.id.txt_change_background == id) {
            selectTab(TAB_CHANGE_BACKGROUND);
        } else if (R.id.txt_background_color == id) {
            selectBackgroundTab(BACKGROUND_TAB_COLOR);
        } else if (R.id.txt_background_gallery == id) {
            selectBackgroundTab(BACKGROUND_TAB_GALLARY);
        } else if (R.id.txt_background_album == id) {
            selectBackgroundTab(BACKGROUND_TAB_ALBUM);
        } else if (R.id.txt_photo_list == id) {
            mPhotoListTxtView.setVisibility(View.GONE);
            mBackgroundPhotoListRecyView.setVisibility(View.GONE);
            mBackgroundAlbumListRecyView.setVisibility(View.VISIBLE);
        } else if (R.id.imgv_background_gallery_confirm == id) {
            mMainOptionEntryLayout.setVisibility(View.VISIBLE);
            mBackgroundGalleryEntryLayout.setVisibility(View.GONE);
            updateDragImpl();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the ratio, so the programmatic setProgress in init does not
        // override it; progress 40 gives 50 and a ratio of 0.5.
        if (fromUser) {
            int tmpProgress = progress + 10;
            mCurrentItemSizeRatio = tmpProgress / 100f;
            mItemSizeValueTxtView.setText(String.format("%s%%", tmpProgress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The new size is reported once, when the drag ends, always as a center placement of type 2.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (null != mListener) {
            mListener.onMattingItemLocationClick(2, mCurrentItemSizeRatio);
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Without a chosen tag there is nothing to page, so no request is made.
        if (0 != mCurrentGalleryTagID) {
            requestBackgroundGalleryContentByTagId(mCurrentGalleryTagID);
        }
    }

    /**
     * Only the template list is handed to the base window by this method.
     */
    @Override
    protected List<RecyclerView> getRecyclerViewList() {
        List<RecyclerView> list = new ArrayList<>();
        list.add(mTemplateCategoryRecyView);
        return list;
    }

    @Override
    public void onMattingTemplateContentsRequestCompleted(DesignTemplateCategory templateCategory,
                                                          List<DesignTemplateContent> resultList) {
    }

    /**
     * A null content is ignored and nothing is reported.
     */
    @Override
    public void onMattingTemplateContentClick(DesignTemplateContent content, boolean showAsBg) {
        if (null == content) {
            return;
        }

        // A template used as the background cannot hold a template position, so the subject goes
        // back to its origin and the template option is disabled.
        if (showAsBg) {
            selectItemLocation(ITEM_LOCATION_ORIGIN);
            mItemLocationTemplateLayout.setEnabled(false);
            mItemLocationTemplateImgView.setEnabled(false);
            mItemLocationTemplateTxtView.setEnabled(false);
        } else {
            selectItemLocation(ITEM_LOCATION_TEMPLATE);
            mItemLocationTemplateLayout.setEnabled(true);
            mItemLocationTemplateImgView.setEnabled(true);
            mItemLocationTemplateTxtView.setEnabled(true);
        }

        if (null != mListener) {
            mListener.onMattingTemplateContentClick(content, showAsBg);
        }
    }

    @Override
    public void onAIBackgroundEntranceClick() {
    }

    /**
     * The template categories are requested with the arguments 1 and 30.
     */
    private void requestTemplateList() {
        Api.getInstance().getMattingTemplateCategoryList(1, 30)
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateCategory>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On error the list is replaced by the empty page whose button calls this
                        // method again.
                        mTemplateCategoryRecyView.setVisibility(View.GONE);
                        mTemplateCategoryEmptyPage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateCategory> response) {
                        // A successful response with a null or empty list shows the list but
                        // leaves the adapter unchanged.
                        if (null != response && response.isSucceed()) {
                            mTemplateCategoryRecyView.setVisibility(View.VISIBLE);
                            mTemplateCategoryEmptyPage.setVisibility(View.GONE);

                            List<DesignTemplateCategory> templateCategoryList = response.getResultList().getList();
                            if (null != templateCategoryList && !templateCategoryList.isEmpty()) {
                                if (null != mTemplateCategoryAdapter) {
                                    mTemplateCategoryAdapter.setTemplateCategorys(templateCategoryList);
                                }
                            }
                        } else {
                            mTemplateCategoryRecyView.setVisibility(View.GONE);
                            mTemplateCategoryEmptyPage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * The canvas sizes are requested with the arguments 1, 50 and an empty string.
     */
    private void requestCanvasSizeList() {
        Api.getInstance().getTemplateDimensionList(1, 50, "")
                .subscribe(new ApiListener<BaseListResponse<DesignTemplateDimension>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mCanvasSizeListRecyView.setVisibility(View.GONE);
                        mCanvasSizeEmptyPage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateDimension> response) {
                        if (null != response && response.isSucceed()) {
                            mCanvasSizeListRecyView.setVisibility(View.VISIBLE);
                            mCanvasSizeEmptyPage.setVisibility(View.GONE);

                            List<DesignTemplateDimension> templateDimensionList = response.getResultList().getList();
                            // The three local entries are placed at indices 0, 1 and 2 ahead of
                            // the server entries, so a server list of 5 becomes 8 entries; an
                            // empty server list still yields the three.
                            if (null != templateDimensionList) {
                                // 模板ID为0的项
                                DesignTemplateDimension dimension = new DesignTemplateDimension();
                                // ID 0 is the entry that reports the recorded canvas size when
                                // tapped.
                                dimension.templateCommonId = 0;
                                templateDimensionList.add(0, dimension);

                                // 原图
                                DesignTemplateDimension origin = new DesignTemplateDimension();
                                // ID -2 is the entry that opens the custom size dialog when
                                // tapped.
                                origin.templateCommonId = -2;
                                templateDimensionList.add(1, origin);

                                // 正方形
                                DesignTemplateDimension square = new DesignTemplateDimension();
                                // ID -3 is not handled apart in the click handler; it falls into
                                // the general branch, which shows and reports 800x800.
                                square.templateCommonId = -3;
                                square.width = 800;
                                square.height = 800;
                                square.name = mActivity.getString(R.string.square);
                                templateDimensionList.add(2, square);

                                // 更新尺寸列表
                                if (null != mCanvasSizeListAdapter) {
                                    mCanvasSizeListAdapter.setDimensionList(templateDimensionList);
                                }
                            }
                        } else {
                            mCanvasSizeListRecyView.setVisibility(View.GONE);
                            mCanvasSizeEmptyPage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Repeated selection of the current tab is ignored. Otherwise the tab labels are restyled and
     * the content layouts swapped, and the drag handle is recomputed last, since it reads
     * mSelectTab.
     */
    private void selectTab(int tab) {
        if (mSelectTab == tab) {
            return;
        }

        mSelectTab = tab;
        mSelectTemplateTxtView.setTypeface(null, TAB_SELECT_TEMPLATE == tab ? Typeface.BOLD : Typeface.NORMAL);
        mSelectTemplateLineView.setVisibility(TAB_SELECT_TEMPLATE == tab ? View.VISIBLE : View.GONE);
        mItemLocationTxtView.setTypeface(null, TAB_ITEM_LOCATION == tab ? Typeface.BOLD : Typeface.NORMAL);
        mItemLocationLineView.setVisibility(TAB_ITEM_LOCATION == tab ? View.VISIBLE : View.GONE);
        mCanvasSizeTxtView.setTypeface(null, TAB_CANVAS_SIZE == tab ? Typeface.BOLD : Typeface.NORMAL);
        mCanvasSizeLineView.setVisibility(TAB_CANVAS_SIZE == tab ? View.VISIBLE : View.GONE);
        mChangeBackgroundTxtView.setTypeface(null, TAB_CHANGE_BACKGROUND == tab ? Typeface.BOLD : Typeface.NORMAL);
        mChangeBackgroundLineView.setVisibility(TAB_CHANGE_BACKGROUND == tab ? View.VISIBLE : View.GONE);

        if (TAB_SELECT_TEMPLATE == tab) {
            mTemplateCategoryContentLayout.setVisibility(View.VISIBLE);
            mItemLocationContentLayout.setVisibility(View.GONE);
            mCanvasSizeContentLayout.setVisibility(View.GONE);
            mChangeBackgroundContentLayout.setVisibility(View.GONE);
        } else if (TAB_ITEM_LOCATION == tab) {
            mTemplateCategoryContentLayout.setVisibility(View.GONE);
            mItemLocationContentLayout.setVisibility(View.VISIBLE);
            mCanvasSizeContentLayout.setVisibility(View.GONE);
            mChangeBackgroundContentLayout.setVisibility(View.GONE);

            // The location and canvas size tabs collapse the window; the template tab leaves its
            // state as it is.
            setExpandState(false);
        } else if (TAB_CANVAS_SIZE == tab) {
            mTemplateCategoryContentLayout.setVisibility(View.GONE);
            mItemLocationContentLayout.setVisibility(View.GONE);
            mCanvasSizeContentLayout.setVisibility(View.VISIBLE);
            mChangeBackgroundContentLayout.setVisibility(View.GONE);

            setExpandState(false);
        } else if (TAB_CHANGE_BACKGROUND == tab) {
            mTemplateCategoryContentLayout.setVisibility(View.GONE);
            mItemLocationContentLayout.setVisibility(View.GONE);
            mCanvasSizeContentLayout.setVisibility(View.GONE);
            mChangeBackgroundContentLayout.setVisibility(View.VISIBLE);

            // The background tab collapses the window only when its color subtab is active, since
            // the gallery and album subtabs use the expanded height.
            if (BACKGROUND_TAB_COLOR == mSelectBackgroundTab) {
                setExpandState(false);
            }
        }

        updateDragImpl();
    }

    /**
     * Repeated selection of the current subtab is ignored. Each selection of the album subtab runs
     * a new MediaStore query.
     */
    private void selectBackgroundTab(int tab) {
        if (mSelectBackgroundTab == tab) {
            return;
        }

        mSelectBackgroundTab = tab;
        mBackgroundColorTxtView.setSelected(BACKGROUND_TAB_COLOR == tab);
        mBackgroundColorSelectView.setVisibility(BACKGROUND_TAB_COLOR == tab ? View.VISIBLE : View.GONE);
        mBackgroundGalleryTxtView.setSelected(BACKGROUND_TAB_GALLARY == tab);
        mBackgroundGalleryTagContentLayout.setVisibility(BACKGROUND_TAB_GALLARY == tab ? View.VISIBLE : View.GONE);
        mBackgroundAlbumTxtView.setSelected(BACKGROUND_TAB_ALBUM == tab);
        mBackgroundPhotoContentLayout.setVisibility(BACKGROUND_TAB_ALBUM == tab ? View.VISIBLE : View.GONE);

        if (BACKGROUND_TAB_COLOR == tab) {
            // The color subtab collapses the window, as its picker needs no list.
            setExpandState(false);
        } else if (BACKGROUND_TAB_ALBUM == tab) {
            // 获取相册列表，完成后回调onResultCallback
            MediaStoreHelper.getPhotoDirs(mActivity, null, this);
        }

        updateDragImpl();
    }

    /**
     * Repeated selection is ignored and fires nothing; callers notify the listener themselves.
     */
    private void selectItemLocation(int position) {
        if (mSelectItemPosition == position) {
            return;
        }

        mSelectItemPosition = position;
        mItemLocationOriginImgView.setSelected(ITEM_LOCATION_ORIGIN == position);
        mItemLocationOriginTxtView.setSelected(ITEM_LOCATION_ORIGIN == position);
        mItemLocationCenterImgView.setSelected(ITEM_LOCATION_CENTER == position);
        mItemLocationCenterTxtView.setSelected(ITEM_LOCATION_CENTER == position);
        mItemLocationTemplateImgView.setSelected(ITEM_LOCATION_TEMPLATE == position);
        mItemLocationTemplateTxtView.setSelected(ITEM_LOCATION_TEMPLATE == position);

        // 元素大小布局在居中位置时才显示
        mItemSizeLayout.setVisibility(ITEM_LOCATION_CENTER == position ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the size reported by the first canvas entry; calling it after that tap does not
     * report again.
     */
    public void setRecordCurrentCanvasSize(int width, int height) {
        mRecordCurrentCanvasWidth = width;
        mRecordCurrentCanvasHeight = height;
    }

    /**
     * Shows the chosen pixel size, for example "1024x2268px", and reports only the pixel values;
     * type and the other two sizes are not used here.
     */
    @Override
    public void onGetEditCustomSize(int type, int pixelWidth, int pixelHeight, int width, int height) {
        mCanvasSizeValueTxtView.setVisibility(View.VISIBLE);
        mCanvasSizeValueTxtView.setText(pixelWidth + "x" + pixelHeight + "px");

        if (null != mListener) {
            mListener.onMattingCanvasSizeClick(pixelWidth, pixelHeight);
        }
    }

    /**
     * This also receives each live color from the picker window, through its onColorChange.
     */
    @Override
    public void onSelectColor(int color) {
        // The value is compared with BACKGROUND_TAB_COLOR, and only an equal value opens the
        // picker.
        if (BACKGROUND_TAB_COLOR == color) {
            showColorPickerWindow();
        } else {
            // Any other color is converted to a string and reported only when that string is not
            // empty.
            String colorStr = ConvertUtil.convertColorToString(color, true);
            if (null != mListener && !TextUtils.isEmpty(colorStr)) {
                mListener.onMattingBackgroundColorClick(colorStr);
            }
        }
    }

    /**
     * A new picker window is built on each call, and mColorPickerWindow holds the latest one.
     */
    private void showColorPickerWindow() {
        mColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, 0);
        mColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.select_sticker_color));
        // Every color change is forwarded at once through onSelectColor; confirming adds nothing.
        mColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onSelectColor(color);
            }

            @Override
            public void onColorConfirm(int color) {
            }
        });

        // The picker is shown at the bottom of the activity's decor view, and only when the window
        // and decor view exist.
        if (mActivity.getWindow() != null && mActivity.getWindow().getDecorView() != null) {
            mColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Linear search of mAlbumList by ID; returns the first match, or null when the list is null or
     * no ID matches.
     */
    private PhotoDirectory getAlbumContent(String id) {
        if (null == mAlbumList) {
            return null;
        }

        PhotoDirectory currentAlbum = null;
        for (PhotoDirectory album : mAlbumList) {
            if (TextUtils.equals(album.getId(), id)) {
                currentAlbum = album;
                break;
            }
        }
        return currentAlbum;
    }

    /**
     * An ID equal to the current one returns at once, so the photo grid is refreshed only when the
     * ID changes.
     */
    private void setCurrentAlbumID(String id) {
        if (TextUtils.equals(mCurrentAlbumID, id)) {
            return;
        }

        // The ID is stored before the lookup, so an ID with no matching album still becomes
        // current while the grid keeps its old photos.
        mCurrentAlbumID = id;
        // 更新照片内容
        PhotoDirectory photoDirectory = getAlbumContent(mCurrentAlbumID);
        if (photoDirectory == null) {
            return;
        }
        List<Photo> photos = photoDirectory.getPhotos();
        if (mPhotoListAdapter != null) {
            mPhotoListAdapter.setPhotoList(photos);
        }
    }

    /**
     * The wallpaper tags are requested with the arguments 0 and 100.
     */
    private void requestBackgroundGallaryTagList() {
        Api.getInstance().getWallpaperTagList(0, 100)
                .subscribe(new ApiListener<BaseListResponse<EditWallpaperTag>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mBackgroundGalleryTagListRecyView.setVisibility(View.GONE);
                        mBackgroundGalleryTagEmptyPage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(BaseListResponse<EditWallpaperTag> response) {
                        if (null != response && response.isSucceed()) {
                            mBackgroundGalleryTagListRecyView.setVisibility(View.VISIBLE);
                            mBackgroundGalleryTagEmptyPage.setVisibility(View.GONE);

                            // The raw tags are kept so that a tapped position can be read back
                            // with its category ID.
                            mGalleryTagList = response.getResultList().getList();
                            if (null != mGalleryTagList) {
                                // Each tag becomes a TagModel holding its name, category ID and
                                // image URL, in the same order, so the two lists stay aligned.
                                ArrayList<WallpaperTagListAdapter.TagModel> tagModelList = new ArrayList<>();
                                for (EditWallpaperTag wallpaperTag : mGalleryTagList) {
                                    WallpaperTagListAdapter.TagModel tagModel = new WallpaperTagListAdapter.TagModel();
                                    tagModel.setName(wallpaperTag.name);
                                    tagModel.setCategoryId(wallpaperTag.wallpaperCategoryId);
                                    tagModel.setImgUrl(wallpaperTag.imgUrl);
                                    tagModelList.add(tagModel);
                                }

                                // A new adapter is installed on each success; the tag click
                                // listener checks against this field, so taps bound to an older
                                // adapter are dropped.
                                mGalleryTagListAdapter = new WallpaperTagListAdapter(tagModelList);
                                mBackgroundGalleryTagListRecyView.setAdapter(mGalleryTagListAdapter);
                            }
                        } else {
                            mBackgroundGalleryTagListRecyView.setVisibility(View.GONE);
                            mBackgroundGalleryTagEmptyPage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Requests page mReqGalleryContentPageNumber of the tag, 50 wallpapers per page.
     */
    private void requestBackgroundGalleryContentByTagId(long tagId) {
        Api api = Api.getInstance();
        api.getWallpaperListByTagId(tagId, mReqGalleryContentPageNumber, 50)
                .subscribe(new ApiListener<BaseListResponse<GalleryModel>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // Completion and error both end the load more animation, so the footer
                        // does not stay spinning.
                        mBackgroundGalleryContentRefreshLayout.finishLoadMore();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mBackgroundGalleryContentRefreshLayout.finishLoadMore();
                        // A failed first page shows the error page; a failed later page keeps the
                        // wallpapers already shown and the same page number for the next try.
                        if (1 == mReqGalleryContentPageNumber) {
                            mBackgroundGalleryContentListRecyView.setVisibility(View.GONE);
                            mBackgroundGalleryContentEmptyPage.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(BaseListResponse<GalleryModel> response) {
                        if (null != response && response.isSucceed()) {
                            mBackgroundGalleryContentListRecyView.setVisibility(View.VISIBLE);
                            mBackgroundGalleryContentEmptyPage.setVisibility(View.GONE);

                            List<GalleryModel> wallpapers = response.getResultList().getList();
                            // An empty or null page returns before the page number goes up, so the
                            // next load more asks for the same page again.
                            if (null == wallpapers || wallpapers.isEmpty()) {
                                return;
                            }

                            if (null != mGalleryContentListAdapter) {
                                // Page 1 replaces the grid and later pages are appended; for
                                // example the first request sets page 1 and moves to 2, and the
                                // next load more appends page 2 and moves to 3.
                                if (1 == mReqGalleryContentPageNumber) {
                                    mGalleryContentListAdapter.setData(wallpapers);
                                } else {
                                    mGalleryContentListAdapter.addData(wallpapers);
                                }
                            }

                            mReqGalleryContentPageNumber++;
                        } else {
                            mBackgroundGalleryContentListRecyView.setVisibility(View.GONE);
                            mBackgroundGalleryContentEmptyPage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * A null result is ignored and the previous albums stay.
     */
    @Override
    public void onResultCallback(List<PhotoDirectory> directories) {
        if (directories == null) {
            return;
        }

        mAlbumList = directories;
        if (mAlbumListAdapter != null && directories != null) {
            mAlbumListAdapter.setAlbumList(directories);
        }
        // "ALL" is passed as the album ID to select, and the grid is filled only if an album with
        // that ID exists and the ID differs from the current one.
        setCurrentAlbumID("ALL");
    }

    /**
     * The drag handle shows on the template tab, on the background tab with its gallery or album
     * subtab, and on the wallpaper grid page; INVISIBLE elsewhere keeps its space in the layout.
     */
    private void updateDragImpl() {
        if (mMainOptionEntryLayout.getVisibility() == View.VISIBLE) {
            if (mSelectTab == TAB_SELECT_TEMPLATE) {
                mDragLayout.setVisibility(View.VISIBLE);
            } else if (TAB_CHANGE_BACKGROUND == mSelectTab) {
                if (BACKGROUND_TAB_GALLARY == mSelectBackgroundTab || BACKGROUND_TAB_ALBUM == mSelectBackgroundTab) {
                    mDragLayout.setVisibility(View.VISIBLE);
                } else {
                    mDragLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                mDragLayout.setVisibility(View.INVISIBLE);
            }
        } else if (mBackgroundGalleryEntryLayout.getVisibility() == View.VISIBLE) {
            mDragLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callbacks raised by this window; each is called only when a listener is set.
     */
    public interface OnMattingAdvancedOptionsListener {
        /**
         * 切换元素位置时调用
         *
         * @param type 位置类型 0:模板位置 1:原位 2:居中
         * @param percent 元素大小比例
         */
        void onMattingItemLocationClick(int type, float percent);

        /**
         * 选择智能抠图模板时调用
         * @param isBackground 模板是否用作背景
         */
        void onMattingTemplateContentClick(DesignTemplateContent design, boolean isBackground);

        /**
         * 切换画布尺寸时调用
         */
        void onMattingCanvasSizeClick(int widthPx, int heightPx);

        /**
         * 选择背景颜色时调用
         *
         * @param color 颜色字符串
         */
        void onMattingBackgroundColorClick(String color);

        /**
         * 选择背景图片时调用
         *
         * @param url 背景图片路径
         */
        void onMattingBackgroundImageClick(String url);
    }

    /**
     * Handles taps on canvas sizes and chooses the action from the entry's templateCommonId.
     */
    private class OnCanvasSizeItemTouchListener extends OnRecyclerViewItemClickListener {

        public OnCanvasSizeItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            // A stale or out of range position is ignored, which covers taps before the list is
            // loaded.
            int position = vh.getAdapterPosition();
            List<DesignTemplateDimension> dimensions = mCanvasSizeListAdapter.getmDimensionList();
            if (dimensions == null || position < 0 || position >= dimensions.size()) {
                return;
            }

            DesignTemplateDimension dimension = dimensions.get(position);

            // ID 0 hides the size label and reports the recorded size, 0 x 0 if
            // setRecordCurrentCanvasSize was never called.
            if (0 == dimension.templateCommonId) {
                mCanvasSizeValueTxtView.setVisibility(View.INVISIBLE);
                // 原图尺寸
                if (null != mListener) {
                    mListener.onMattingCanvasSizeClick(mRecordCurrentCanvasWidth, mRecordCurrentCanvasHeight);
                }
            } else if (-2 == dimension.templateCommonId) {
                mCanvasSizeValueTxtView.setVisibility(View.INVISIBLE);
                // 自定义尺寸
                // 初始化EditCustomSize
                int pixelWidth = 1024;
                int pixelHeight = 2268;

                // 单位转换
                int[] sizes = EditManager.getInstance().convertEditSizePxToMM(pixelWidth, pixelHeight);
                int width = sizes[0];
                int height = sizes[1];

                // Type 1 is passed to the dialog, and this window receives the result as its
                // listener.
                EditCustomSizeDialog.showDialog(mActivity.getSupportFragmentManager(), 1, pixelWidth, pixelHeight,
                        width, height, false, MattingAdvancedOptionsWindow.this, null);
            } else {
                // 显示当前模板尺寸
                mCanvasSizeValueTxtView.setVisibility(View.VISIBLE);
                mCanvasSizeValueTxtView.setText(dimension.width + "x" + dimension.height + "px");

                // 选择的模板
                if (null != mListener) {
                    mListener.onMattingCanvasSizeClick(dimension.width, dimension.height);
                }
            }
        }
    }

    /**
     * Opens the wallpaper grid page for a tapped tag.
     */
    private class OnGalleryTagItemTouchListener extends OnRecyclerViewItemClickListener {
        public OnGalleryTagItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            // Taps are accepted only while the installed adapter is the one built from
            // mGalleryTagList, so the position matches that list.
            if (mBackgroundGalleryTagListRecyView.getAdapter() != mGalleryTagListAdapter) {
                return;
            }
            int position = vh.getAdapterPosition();
            if (mGalleryTagList == null || position < 0 || position >= mGalleryTagList.size()) {
                return;
            }

            EditWallpaperTag wallpaperTag = mGalleryTagList.get(position);
            if (wallpaperTag == null) {
                return;
            }

            // The main tabs are swapped for the wallpaper page before any loading, and the drag
            // handle is recomputed for it.
            mMainOptionEntryLayout.setVisibility(View.GONE);
            mBackgroundGalleryEntryLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(wallpaperTag.name)) {
                mBackgroundGalleryTagNameTxtView.setText(wallpaperTag.name);
            }

            updateDragImpl();

            // 更新壁纸列表内容
            if (mCurrentGalleryTagID != wallpaperTag.wallpaperCategoryId) {
                if (mGalleryContentListAdapter != null) {
                    mGalleryContentListAdapter.clearData();
                }

                mCurrentGalleryTagID = wallpaperTag.wallpaperCategoryId;
                mReqGalleryContentPageNumber = 1;

                // 请求分类壁纸库内容
                requestBackgroundGalleryContentByTagId(mCurrentGalleryTagID);
            }
        }
    }

    /**
     * Reports the image URL of a tapped wallpaper.
     */
    private class OnGalleryContentItemTouchListener extends OnRecyclerViewItemClickListener {
        public OnGalleryContentItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            int position = vh.getAdapterPosition();
            // getData returns null for a position it cannot serve, and the tap is then ignored.
            GalleryModel wallpaper = mGalleryContentListAdapter.getData(position);
            if (null == wallpaper) {
                return;
            }

            if (null != mListener) {
                mListener.onMattingBackgroundImageClick(wallpaper.getImgUrl());
            }
        }
    }

    /**
     * Reports the file path of a tapped photo from the current album.
     */
    private class OnPhotoItemTouchListener extends OnRecyclerViewItemClickListener {
        public OnPhotoItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            if (mAlbumList == null || mAlbumList.isEmpty() || TextUtils.isEmpty(mCurrentAlbumID)) {
                return;
            }

            // The album is looked up again by mCurrentAlbumID, since the photo grid was filled
            // from that album's photos in setCurrentAlbumID.
            PhotoDirectory currAlbumPhoto = getAlbumContent(mCurrentAlbumID);
            if (currAlbumPhoto == null) {
                return;
            }

            int position = vh.getAdapterPosition();
            // The position must fall inside the album's photo list, and a photo with a missing or
            // empty path is not reported.
            if (currAlbumPhoto.getPhotos() == null || position < 0 || position >= currAlbumPhoto.getPhotos().size()) {
                return;
            }

            Photo selectPhoto = currAlbumPhoto.getPhotos().get(position);
            if (selectPhoto == null || TextUtils.isEmpty(selectPhoto.getPath())) {
                return;
            }

            if (null != mListener) {
                mListener.onMattingBackgroundImageClick(selectPhoto.getPath());
            }
        }
    }

    /**
     * Picks an album and switches the album subtab from the album list to its photo grid.
     */
    private class OnAlbumItemTouchListener extends OnRecyclerViewItemClickListener {
        public OnAlbumItemTouchListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            // Taps are ignored unless the album adapter is installed, so the position refers to
            // mAlbumList.
            if (mBackgroundAlbumListRecyView.getAdapter() != mAlbumListAdapter) {
                return;
            }
            int position = vh.getAdapterPosition();
            if (mAlbumList == null || position < 0 || position >= mAlbumList.size()) {
                return;
            }

            PhotoDirectory photoDirectory = mAlbumList.get(position);
            if (photoDirectory == null) {
                return;
            }

            // The photo grid is filled first and then shown; the photo list label is shown as
            // well, so it can lead back to the album list.
            setCurrentAlbumID(photoDirectory.getId());
            mPhotoListTxtView.setVisibility(View.VISIBLE);
            mBackgroundPhotoListRecyView.setVisibility(View.VISIBLE);
            mBackgroundAlbumListRecyView.setVisibility(View.GONE);
        }
    }
}
