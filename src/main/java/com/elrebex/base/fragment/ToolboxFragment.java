/*
 * Shows a toolbox screen with three two-column grids of tool tiles, for retouching, AI creation
 * and construction, each tile built from a FunctionContent holding a type code, a label and a
 * decoded preview bitmap. initView binds the views, sizes or hides a status-bar placeholder and
 * the title bar, then runs one init method per grid. Each init method sets up the grid's layout
 * manager, adapter and spacing, then calls its update method. The update methods rebuild the tile
 * list from config flags or locale, hand it to the adapter and set the RecyclerView height to fit
 * every row. Tapping a tile passes its type to FunctionManager, and the settings icon opens
 * SettingActivity.
 */
package com.elrebex.base.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.activity.SettingActivity;
import com.elrebex.base.adapter.ToolListAdapter;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.model.FunctionContent;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class ToolboxFragment extends BaseFragment implements View.OnClickListener, ToolListAdapter.OnToolClickListener {
    private View mPlaceholderView;
    private LinearLayout mAICreationLayout;
    /**
     * Read only in initView, so setIsNeedPlaceholder must be called before the view is built to
     * have any effect.
     */
    private boolean mIsNeedPlaceholder = true;
    /**
     * Like the placeholder flag, read only once in initView.
     */
    private boolean mIsShowTitleBar = true;
    private RecyclerView mRetouchingListRecyView;
    private RecyclerView mAICreationListRecyView;
    private RecyclerView mConstructionListRecyView;
    private ToolListAdapter mRetouchingListAdapter;
    private ToolListAdapter mAICreationListAdapter;
    private ToolListAdapter mConstructionListAdapter;
    private ConstraintLayout mTitleBarLayout;

    private void initAICreationList() {
        // Tile width is the screen width less 48 dp, split between two columns. If dp2px(48) gives
        // 144 px on a 1080 px screen, each tile is (1080 - 144) / 2 = 468 px wide.
        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;

        // Two spans stacked vertically, matching the halved width handed to the adapter.
        mAICreationListRecyView.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false));
        mAICreationListAdapter = new ToolListAdapter();
        mAICreationListAdapter.setItemViewWidth(screenWidth);
        mAICreationListAdapter.setOnToolClickListener(this);
        mAICreationListRecyView.setAdapter(mAICreationListAdapter);
        // Each call adds one more decoration, so the offsets would add up if this ran twice on the
        // same view.
        mAICreationListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 8 dp on the left, top and right and 3 dp below each tile.
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(3));
            }
        });

        // The adapter is assigned above, so the null guard in the update method lets this first
        // fill go through.
        updateAICreationList();
    }

    private void initConstructionList() {
        // Same two-column width rule as the AI creation grid.
        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;

        mConstructionListRecyView.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false));
        mConstructionListAdapter = new ToolListAdapter();
        mConstructionListAdapter.setItemViewWidth(screenWidth);
        mConstructionListAdapter.setOnToolClickListener(this);
        mConstructionListRecyView.setAdapter(mConstructionListAdapter);
        mConstructionListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(3));
            }
        });

        // Fills the grid and fixes its height at two rows.
        updateConstructionList();
    }

    private void initRetouchingList() {
        // Same two-column width rule as the other grids.
        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;

        mRetouchingListRecyView.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.VERTICAL, false));
        mRetouchingListAdapter = new ToolListAdapter();
        mRetouchingListAdapter.setItemViewWidth(screenWidth);
        mRetouchingListAdapter.setOnToolClickListener(this);
        mRetouchingListRecyView.setAdapter(mRetouchingListAdapter);
        mRetouchingListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(8), ScreenUtil.dp2px(3));
            }
        });

        updateRetouchingList();
    }

    private void updateAICreationList() {
        // Before initView has run, both are null, so a doRefresh that early changes nothing.
        if (mAICreationListAdapter == null || mAICreationListRecyView == null) {
            return;
        }

        // Tiles appear in the order of these checks, and each one is added only when its
        // AppConfigManager flag is on. The first argument is the type later handed to
        // FunctionManager.
        List<FunctionContent> functionContentList = new ArrayList<>();
        if (AppConfigManager.getInstance().enableAIPhotoEditing()) {
            functionContentList.add(new FunctionContent(19, getString(R.string.ai_photo_editing)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_photo_editing_preview)));
        }

        if (AppConfigManager.getInstance().enableAIExpand()) {
            functionContentList.add(new FunctionContent(15, getString(R.string.ai_expand)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_expand_preview)));
        }

        if (AppConfigManager.getInstance().enableAIReplace()) {
            functionContentList.add(new FunctionContent(16, getString(R.string.ai_replace)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_replace_preview)));
        }

        if (AppConfigManager.getInstance().enableAIFilter()) {
            functionContentList.add(new FunctionContent(14, getString(R.string.ai_filter)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_filter_preview)));
        }

        if (AppConfigManager.getInstance().enableAIChangeClothes()) {
            functionContentList.add(new FunctionContent(17, getString(R.string.ai_change_clothes)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_change_clothes_preview)));
        }

        if (AppConfigManager.getInstance().enableAIPainting()) {
            functionContentList.add(new FunctionContent(9, getString(R.string.ai_painting)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_painting_preview)));
        }

        if (AppConfigManager.getInstance().enableAIBackground()) {
            functionContentList.add(new FunctionContent(13, getString(R.string.ai_background)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ai_background_preview)));
        }

        // Every update decodes fresh preview bitmaps and replaces the adapter's whole list.
        mAICreationListAdapter.setFunctionList(functionContentList);

        int size = functionContentList.size();
        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAICreationListRecyView.getLayoutParams();
        // Row height is tile width × 0.58 plus 21 dp plus 16 dp, cast to int before it is
        // multiplied by the row count ceil(size / 2). With a 468 px tile and dp2px scaling by 3,
        // that is 271.44 + 63 + 48 = 382.44, so 382 px; five tiles need 3 rows, giving 1146 px. An
        // empty list gives a height of 0.
        layoutParams.height = (int) (screenWidth * 0.58f + ScreenUtil.dp2px(21) + ScreenUtil.dp2px(16)) * (int) Math.ceil(size / 2.f);
        mAICreationListRecyView.setLayoutParams(layoutParams);

        // With every AI flag off, the whole AI section, header included, is removed from layout.
        mAICreationLayout.setVisibility(functionContentList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateConstructionList() {
        if (mConstructionListAdapter == null || mConstructionListRecyView == null) {
            return;
        }

        List<FunctionContent> functionContentList = new ArrayList<>();
        // The ID photo tile is added only when AppUtil.isForeignLocale() returns false, so this
        // grid holds three or four tiles.
        if (!AppUtil.isForeignLocale()) {
            functionContentList.add(new FunctionContent(6, getString(R.string.idphoto)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.idphoto_preview)));
        }
        // These three tiles are always present.
        functionContentList.add(new FunctionContent(4, getString(R.string.add_text)
                , BitmapFactory.decodeResource(getResources(), R.drawable.add_text_preview)));
        functionContentList.add(new FunctionContent(3, getString(R.string.modify_dimension)
                , BitmapFactory.decodeResource(getResources(), R.drawable.modify_dimension_preview)));
        functionContentList.add(new FunctionContent(5, getString(R.string.splice_image)
                , BitmapFactory.decodeResource(getResources(), R.drawable.splice_image_preview)));
        mConstructionListAdapter.setFunctionList(functionContentList);

        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;
        int height = (int) (screenWidth * 0.58f + ScreenUtil.dp2px(21) + ScreenUtil.dp2px(16));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mConstructionListRecyView.getLayoutParams();
        // Fixed at two rows, which fits both possible counts: ceil(3 / 2) and ceil(4 / 2) are both
        // 2.
        lp.height = height * 2;
        mConstructionListRecyView.setLayoutParams(lp);
    }

    private void updateRetouchingList() {
        // Same guard as the other update methods: it does nothing until initRetouchingList has
        // created the adapter.
        if (mRetouchingListAdapter == null || mRetouchingListRecyView == null) {
            return;
        }

        List<FunctionContent> functionContentList = new ArrayList<>();
        // Three fixed tiles, plus up to two more behind config flags, giving three to five tiles
        // in two or three rows.
        functionContentList.add(new FunctionContent(0, getString(R.string.ai_matting)
                , BitmapFactory.decodeResource(getResources(), R.drawable.matting_preview)));
        functionContentList.add(new FunctionContent(1, getString(R.string.batch_matting)
                , BitmapFactory.decodeResource(getResources(), R.drawable.batch_matting_preview)));
        functionContentList.add(new FunctionContent(2, getString(R.string.eliminate_pen)
                , BitmapFactory.decodeResource(getResources(), R.drawable.eliminate_preview)));
        if (AppConfigManager.getInstance().enableAIEnhancer()) {
            functionContentList.add(new FunctionContent(12, getString(R.string.photo_becomes_hd)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.hd_preview)));
        }
        if (AppConfigManager.getInstance().enableAIRemoveWmk()) {
            functionContentList.add(new FunctionContent(18, getString(R.string.remove_wmk)
                    , BitmapFactory.decodeResource(getResources(), R.drawable.remove_wmk_preview)));
        }

        mRetouchingListAdapter.setFunctionList(functionContentList);

        int screenWidth = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(48);
        screenWidth = screenWidth / 2;
        int size = functionContentList.size();
        // Same per-row height formula as the AI creation grid.
        int height = (int) (screenWidth * 0.58f + ScreenUtil.dp2px(21) + ScreenUtil.dp2px(16));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRetouchingListRecyView.getLayoutParams();
        // Height follows the tile count: five tiles give ceil(2.5) = 3 rows, three tiles give 2.
        lp.height = height * (int) Math.ceil(size / 2.f);
        mRetouchingListRecyView.setLayoutParams(lp);
    }

    /**
     * Rebuilds all three grids from the current config and locale. Grid heights and AI section
     * visibility are recomputed too. Before initView it does nothing, because of the null guards.
     */
    public void doRefresh() {
        updateRetouchingList();
        updateAICreationList();
        updateConstructionList();
    }

    @Override
    public void initData() {
        // Adds nothing to the base setup.
        super.initData();
    }

    @Override
    public void initView() {
        super.initView();

        // mContentView is expected to be inflated by BaseFragment from layoutResID before this
        // runs, since every lookup below depends on it.
        mPlaceholderView = mContentView.findViewById(R.id.view_placeholder);
        mTitleBarLayout = (ConstraintLayout) mContentView.findViewById(R.id.clayout_titlebar);
        mAICreationLayout = (LinearLayout) mContentView.findViewById(R.id.llayout_ai_creation);
        mRetouchingListRecyView = (RecyclerView) mContentView.findViewById(R.id.recyv_retouching_list);
        mAICreationListRecyView = (RecyclerView) mContentView.findViewById(R.id.recyv_ai_creation_list);
        mConstructionListRecyView = (RecyclerView) mContentView.findViewById(R.id.recyv_construction_list);

        mContentView.findViewById(R.id.imgv_setting).setOnClickListener(this);

        // The placeholder takes the status bar's height so content starts below it; otherwise it
        // is removed from layout.
        if (mIsNeedPlaceholder) {
            mPlaceholderView.setVisibility(View.VISIBLE);

            int height = QMUIStatusBarHelper.getStatusbarHeight(getContext());
            ViewGroup.LayoutParams layoutParams = mPlaceholderView.getLayoutParams();
            layoutParams.height = height;
            mPlaceholderView.setLayoutParams(layoutParams);
        } else {
            mPlaceholderView.setVisibility(View.GONE);
        }

        // Hidden with GONE, so it takes up no space when turned off.
        mTitleBarLayout.setVisibility(mIsShowTitleBar ? View.VISIBLE : View.GONE);

        // Each init builds a different grid, and each needs the RecyclerView bound above, so these
        // calls must come after the lookups.
        initRetouchingList();
        initAICreationList();
        initConstructionList();
    }

    @Override
    public int layoutResID() {
        // The layout this fragment inflates, holding every view id looked up in initView.
        return R.layout.fragment_toolbox;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the settings icon is registered with this listener, so other views never reach this
        // check.
        if (R.id.imgv_setting == id) {
            // Opens settings from the hosting activity.
            SettingActivity.launchActivity(getLifecycleActivity());
        }
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        // Adds nothing beyond the base handling.
        super.onEventReceive(event, intent);
    }

    @Override
    public void onToolItemClick(FunctionContent functionContent) {
        // The tile's type code alone decides what FunctionManager runs for the hosting activity.
        FunctionManager.getInstance().executeFunction(getLifecycleActivity(), functionContent.type);
    }

    /**
     * Only takes effect if set before initView runs.
     */
    public void setIsNeedPlaceholder(boolean isNeedPlaceholder) {
        mIsNeedPlaceholder = isNeedPlaceholder;
    }

    /**
     * Like setIsNeedPlaceholder, only applied on the next initView.
     */
    public void setIsShowTitleBar(boolean isShowTitleBar) {
        mIsShowTitleBar = isShowTitleBar;
    }
}
