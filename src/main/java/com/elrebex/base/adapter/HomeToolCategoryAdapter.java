/*
 * Shows a vertical list of tool categories in which each row holds its own horizontal
 * RecyclerView, driven by a HomeToolListAdapter. Binding a row first sizes its items by the
 * category's functionName. If mToolCachePool already holds that category's content, the row shows
 * it at once. Otherwise the row shows five empty placeholders, requests the content through Api,
 * sorts and caches it, and applies it only if the holder still shows the same category. The cache
 * is shared by every holder until clearToolCachePool empties it. Inner item taps and the row's
 * enter icon reach the outer listener through two separate callbacks.
 */
package com.elrebex.base.adapter;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.HomeToolCategory;
import com.elrebex.base.model.HomeToolContent;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeToolCategoryAdapter extends RecyclerView.Adapter<HomeToolCategoryAdapter.ViewHolder> {

    public interface OnHomeToolCategoryListener {
        void onHomeToolCategoryClick(HomeToolCategory homeToolCategory, HomeToolContent homeToolContent);

        void onHomeToolContentClick(HomeToolCategory homeToolCategory, HomeToolContent homeToolContent);
    }

    /**
     * Categories in display order, created lazily by the set and add methods; both copy the
     * caller's entries into this list rather than keeping the caller's list.
     */
    private List<HomeToolCategory> mToolCategoryList;
    /**
     * Sorted content keyed by category id and shared by every row holder; only successful,
     * non-empty responses fill it, so each category is fetched once until the pool is cleared.
     */
    private Map<Long, List<HomeToolContent>> mToolCachePool;

    private OnHomeToolCategoryListener mListener;

    /**
     * A null argument is ignored and keeps the current rows; otherwise the whole list is replaced
     * and every row is rebound.
     */
    public void setToolCategorys(List<HomeToolCategory> toolCategoryList) {
        if (toolCategoryList == null) {
            return;
        }
        if (mToolCategoryList == null) {
            mToolCategoryList = new ArrayList<>();
        }

        mToolCategoryList.clear();
        mToolCategoryList.addAll(toolCategoryList);
        notifyDataSetChanged();
    }

    public void addToolCategorys(List<HomeToolCategory> toolCategoryList) {
        if (toolCategoryList == null) {
            return;
        }
        if (mToolCategoryList == null) {
            mToolCategoryList = new ArrayList<>();
        }
        // Reports the new rows as one range after the old ones, e.g. 4 existing plus 3 new
        // notifies 3 rows inserted at position 4.
        int oldCount = mToolCategoryList.size();
        mToolCategoryList.addAll(toolCategoryList);
        int newCount = toolCategoryList.size();
        notifyItemRangeInserted(oldCount, newCount);
    }

    public void setOnHomeToolCategoryListener(OnHomeToolCategoryListener listener) {
        mListener = listener;
    }

    /**
     * Rows already on screen keep what they show; each category bound afterwards shows
     * placeholders and is requested again.
     */
    public void clearToolCachePool() {
        if (mToolCachePool == null) {
            return;
        }
        mToolCachePool.clear();
    }

    @Override
    public int getItemCount() {
        return mToolCategoryList == null ? 0 : mToolCategoryList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mToolCategoryList == null || position >= mToolCategoryList.size()) {
            return;
        }

        HomeToolCategory data = mToolCategoryList.get(position);
        if (data == null) {
            return;
        }
        holder.bindData(data);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_home_tool_category, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTxtView;
        private ImageView mEnterImgView;
        private RecyclerView mToolListRecyView;

        private HomeToolListAdapter mToolListAdapter;

        /**
         * Time of the previous enter-icon tap, used to drop taps that come within 1000 ms of it.
         */
        private long mEnterLastClickTime;

        /**
         * Category this holder shows now; a response that arrives after the holder was rebound is
         * compared against it.
         */
        private HomeToolCategory mBoundCategory;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mEnterImgView = itemView.findViewById(R.id.imgv_enter);
            mToolListRecyView = itemView.findViewById(R.id.recyv_tool_list);

            // Default square item size is 24% of the raw screen width, e.g. 1080 px gives 259 px;
            // bindData recomputes it for each category.
            int screenWidth = ScreenUtil.getRawScreenWidth(itemView.getContext());
            int defalutItemWidth = (int) (0.24f * screenWidth);
            int defaultItemHeight = defalutItemWidth;

            mToolListAdapter = new HomeToolListAdapter();
            //设置默认View宽高
            mToolListAdapter.setItemViewSize(defalutItemWidth, defaultItemHeight);

            // Inner item taps reach the outer listener with the category held by the inner
            // adapter.
            mToolListAdapter.setOnHomeToolListener(new HomeToolListAdapter.OnHomeToolListener() {
                @Override
                public void onHomeToolClick(HomeToolCategory homeToolCategory, HomeToolContent data) {
                    if (mListener != null) {
                        mListener.onHomeToolContentClick(homeToolCategory, data);
                    }
                }
            });
            mToolListRecyView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mToolListRecyView.setAdapter(mToolListAdapter);
            mToolListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    // Each tool item gets 8 dp on both sides, the first item 16 dp on its left and
                    // the last 16 dp on its right; with only one item, the first-item branch wins
                    // and its right side stays 8 dp.
                    outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);

                    int itemPosition = parent.getChildAdapterPosition(view);
                    if (itemPosition == 0) {
                        outRect.left = ScreenUtil.dp2px(16);
                    } else if (parent.getAdapter().getItemCount() - 1 == itemPosition) {
                        outRect.right = ScreenUtil.dp2px(16);
                    }
                }
            });
        }

        public void bindData(HomeToolCategory homeToolCategory) {
            if (homeToolCategory == null) {
                return;
            }

            // For a 1080 px screen: AI_MODIFY_IMG and AI_PAINT get 345 x 345, IMG_FILTER and
            // AI_CHANGE_CLOTHES get 259 wide by 341 tall (259 * 1.32 = 341.88, truncated), and
            // every other category gets 259 x 259.
            int screenWidth = ScreenUtil.getRawScreenWidth(itemView.getContext());
            int itemWidth = (int) (0.24f * screenWidth);
            int itemHeight = itemWidth;
            if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")
                    || TextUtils.equals(homeToolCategory.functionName, "AI_PAINT")) {
                itemWidth = (int) (0.32f * screenWidth);
                itemHeight = itemWidth;
            } else if (TextUtils.equals(homeToolCategory.functionName, "IMG_FILTER")
                    || TextUtils.equals(homeToolCategory.functionName, "AI_CHANGE_CLOTHES")) {
                itemWidth = (int) (0.24f * screenWidth);
                itemHeight = (int) (itemWidth * 1.32f);
            }
            mToolListAdapter.setItemViewSize(itemWidth, itemHeight);

            // Recorded before any request so the response callback can tell whether this holder
            // still shows the category.
            mBoundCategory = homeToolCategory;
            mTitleTxtView.setText(homeToolCategory.title);
            // 检查缓存池
            if (mToolCachePool != null && mToolCachePool.containsKey(homeToolCategory.id)) {
                List<HomeToolContent> homeToolContentList = mToolCachePool.get(homeToolCategory.id);
                // 更新Adaper
                if (mToolListAdapter != null && homeToolContentList != null) {
                    mToolListAdapter.setCategoryAndContentList(homeToolCategory, homeToolContentList);
                }
            } else {
                // 先用一些默认占位数据
                List<HomeToolContent> homeToolContentList = new ArrayList<>();
                int count = 5;
                for (int i = 0; i < count; i++) {
                    HomeToolContent homeToolContent = new HomeToolContent();
                    homeToolContentList.add(homeToolContent);
                }
                // 更新Adaper
                if (mToolListAdapter != null) {
                    mToolListAdapter.setCategoryAndContentList(homeToolCategory, homeToolContentList);
                }

                // 获取内容详情
                Api.getInstance().getHomeToolContentList(homeToolCategory.id).subscribe(new ApiListener<BaseResponse<List<HomeToolContent>>>() {
                    @Override
                    public void onResponse(BaseResponse<List<HomeToolContent>> response) {
                        // On failure or an empty result the placeholders stay and nothing is
                        // cached, so the next bind of this category requests again.
                        if (response == null || !response.isSucceed() || response.getResult() == null || response.getResult().isEmpty()) {
                            return;
                        }
                        List<HomeToolContent> contentList = response.getResult();
                        // 按sort值从小到大排序
                        Collections.sort(contentList, new Comparator<HomeToolContent>() {
                            @Override
                            public int compare(HomeToolContent lhs, HomeToolContent rhs) {
                                return lhs.sort - rhs.sort;
                            }
                        });

                        if (mToolCachePool == null) {
                            mToolCachePool = new HashMap<>();
                        }
                        //缓存起来为了不要去请求接口，直接根据categoryId找到对应的数据
                        mToolCachePool.put(homeToolCategory.id, contentList);
                        // 更新Adaper
                        if (mToolListAdapter != null && mBoundCategory == homeToolCategory) {
                            mToolListAdapter.setCategoryAndContentList(homeToolCategory, contentList);
                        }
                    }
                });
            }

            mEnterImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored time updates before the check, even for dropped taps, so taps
                    // kept under 1000 ms apart keep being dropped.
                    long nowClickTime = System.currentTimeMillis();
                    float diffTime = nowClickTime - mEnterLastClickTime;
                    mEnterLastClickTime = nowClickTime;
                    if (diffTime < 1000) {
                        return;
                    }
                    if (mListener == null) {
                        return;
                    }

                    // Nothing happens until at least one category's content has been cached.
                    if (homeToolCategory == null || mToolCachePool == null || mToolCachePool.isEmpty()) {
                        return;
                    }

                    // Passes the first item in sort order, or null when this category has no
                    // cached content yet.
                    List<HomeToolContent> contentList = mToolCachePool.get(homeToolCategory.id);
                    HomeToolContent homeToolContent = null;
                    if (contentList != null && !contentList.isEmpty()) {
                        homeToolContent = contentList.get(0);
                    }

                    mListener.onHomeToolCategoryClick(homeToolCategory, homeToolContent);
                }
            });
        }
    }
}
