/*
 * Backs an outer RecyclerView whose row 0 holds a nested three-column grid of recommended
 * templates and whose later rows each show one template category with its own nested three-column
 * grid. The setters copy caller lists into the adapter's own lists and refresh every row. On a
 * category's first bind, its templates are fetched through Api and stored by category itemId in a
 * map shared by all category holders, so later binds reuse the stored list. Template and make
 * clicks from the nested adapters are passed on to the single OnAIBackgroundEntryListener, which
 * is read at click time.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.model.AIBackgroundTemplateCategory;
import com.elrebex.base.model.AIBackgroundTemplateContent;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI场景合成头部适配器(包含生成列表+自定义生成+模板分类列表)
 */
public class AIBackgroundEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // 头布局(制作列表)
    private static int VIEW_TYPE_MAKE_LIST = 0;

    // 自定义生成
    private static int VIEW_TYPE_CUSTOM_GENERATE = 2;

    // 模板分类
    private static int VIEW_TYPE_TEMPLATE_CATEGORY = 1;

    // 推荐模板列表
    private static int VIEW_TYPE_RECOMMEND_TEMPLATE_LIST = 3;

    // 制作列表
    private List<AIBackgroundMakeDetail> mMakeDetailList;

    // 模板分类
    private List<AIBackgroundTemplateCategory> mTemplateCategoryList;

    // 模板列表缓存池
    private Map<Long, List<AIBackgroundTemplateContent>> mTemplateCachePool;

    // 推荐模板列表
    private List<AIBackgroundTemplateContent> mRecommendTemplateList;

    // AI场景合成监听器
    private OnAIBackgroundEntryListener mListener;

    /**
     * One row per category plus the leading row at position 0; for example, 4 categories give 5
     * rows, and a null category list still gives 1.
     */
    @Override
    public int getItemCount() {
        return (mTemplateCategoryList == null ? 0 : mTemplateCategoryList.size()) + 1;
    }

    /**
     * Position 0 maps to VIEW_TYPE_RECOMMEND_TEMPLATE_LIST (3) and every other position maps to
     * VIEW_TYPE_TEMPLATE_CATEGORY (1).
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_RECOMMEND_TEMPLATE_LIST : VIEW_TYPE_TEMPLATE_CATEGORY;
    }

    /**
     * Returns the adapter's own list object rather than a copy, so edits by the caller change what
     * the adapter holds; it is null until setMakeDetailList receives a non-null list.
     */
    public List<AIBackgroundMakeDetail> getMakeDetailList() {
        return mMakeDetailList;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on the view type, so each holder kind takes
        // the data it needs.
        if (holder instanceof TemplateCategoryViewHolder) {
            if (mTemplateCategoryList == null) {
                return;
            }
            // Row 0 is the recommend row, so category rows are shifted by one; for example,
            // position 3 binds mTemplateCategoryList.get(2).
            int adjustedPosition = position - 1;
            // Guards against a position that no longer maps to a category, leaving the holder
            // showing its previous contents.
            if (adjustedPosition < 0 || adjustedPosition >= mTemplateCategoryList.size()) {
                return;
            }

            AIBackgroundTemplateCategory templateCategory = mTemplateCategoryList.get(adjustedPosition);
            ((TemplateCategoryViewHolder) holder).bindData(templateCategory);
        } else if (holder instanceof MakeListViewHolder) {
            ((MakeListViewHolder) holder).bindData(mMakeDetailList);
        } else if (holder instanceof RecommendTemplateListViewHolder) {
            ((RecommendTemplateListViewHolder) holder).bindData(mRecommendTemplateList);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Builds a holder for the view type; a view type matching none of the four branches
        // returns null.
        RecyclerView.ViewHolder viewHolder = null;
        if (VIEW_TYPE_MAKE_LIST == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_background_make_entry, parent, false);
            MakeListViewHolder makeListViewHolder = new MakeListViewHolder(view);
            viewHolder = makeListViewHolder;
        } else if (VIEW_TYPE_CUSTOM_GENERATE == viewType) {
            // Builds the custom-generate row in code instead of inflating a layout: bold white
            // 17sp text centered in a full-width, 48dp-tall view with 16dp side margins and a 19dp
            // bottom margin.
            TextView customGenerateTxtView = new TextView(parent.getContext());
            customGenerateTxtView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_2);
            customGenerateTxtView.setText(R.string.custom_generate);
            customGenerateTxtView.setTextColor(Color.WHITE);
            customGenerateTxtView.setTextSize(17);
            customGenerateTxtView.setGravity(Gravity.CENTER);
            customGenerateTxtView.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(48));
            layoutParams.setMargins(ScreenUtil.dp2px(16), ScreenUtil.dp2px(0), ScreenUtil.dp2px(16), ScreenUtil.dp2px(19));
            customGenerateTxtView.setLayoutParams(layoutParams);
            CustomGenerateViewHolder customGenerateViewHolder = new CustomGenerateViewHolder(customGenerateTxtView);
            viewHolder = customGenerateViewHolder;
        } else if (VIEW_TYPE_TEMPLATE_CATEGORY == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_background_template_category, parent, false);
            TemplateCategoryViewHolder templateCategoryViewHolder = new TemplateCategoryViewHolder(view);
            viewHolder = templateCategoryViewHolder;
        } else if (VIEW_TYPE_RECOMMEND_TEMPLATE_LIST == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_background_recommend_template_entry, parent, false);
            RecommendTemplateListViewHolder recommendTemplateListViewHolder = new RecommendTemplateListViewHolder(view);
            viewHolder = recommendTemplateListViewHolder;
        }
        return viewHolder;
    }

    /**
     * A null argument is ignored and keeps the current contents. Otherwise the items are copied
     * into the adapter's own list, so later changes to the caller's list do not show until this is
     * called again.
     */
    public void setMakeDetailList(List<AIBackgroundMakeDetail> makeDetailList) {
        if (makeDetailList == null) {
            return;
        }

        if (mMakeDetailList == null) {
            mMakeDetailList = new ArrayList<>();
        }
        mMakeDetailList.clear();
        mMakeDetailList.addAll(makeDetailList);

        // Refreshes every row, not just the row that shows this list.
        notifyDataSetChanged();
    }

    public void setOnAIBackgroundEntryListener(OnAIBackgroundEntryListener listener) {
        mListener = listener;
    }

    /**
     * Follows the same rules as setMakeDetailList: null is ignored, the contents are copied, and
     * every row is refreshed. The copied list is handed to the row-0 holder on its next bind.
     */
    public void setRecommendTemplateList(List<AIBackgroundTemplateContent> templateList) {
        if (templateList == null) {
            return;
        }

        if (mRecommendTemplateList == null) {
            mRecommendTemplateList = new ArrayList<>();
        }
        mRecommendTemplateList.clear();
        mRecommendTemplateList.addAll(templateList);

        notifyDataSetChanged();
    }

    /**
     * Null is ignored. The new categories replace the old ones, and the item count changes with
     * them because getItemCount adds one leading row to this list's size.
     */
    public void setTemplateCategorys(List<AIBackgroundTemplateCategory> categoryList) {
        if (categoryList == null) {
            return;
        }

        if (mTemplateCategoryList == null) {
            mTemplateCategoryList = new ArrayList<>();
        }
        mTemplateCategoryList.clear();
        mTemplateCategoryList.addAll(categoryList);

        notifyDataSetChanged();
    }

    /**
     * position indexes mMakeDetailList, not an adapter row. If the list is null or position is out
     * of range, nothing happens. Otherwise the stored entry is changed in place, so any holder
     * that shares the same object sees the new values.
     */
    public void updateMakeDetailByPosition(int position, int status, Bitmap resultDigOutBitmap, Bitmap resultPreviewBitmap, String resultUrl, boolean isUnSafeResult) {
        if (mMakeDetailList == null) {
            return;
        }
        if (position < 0 || position >= mMakeDetailList.size()) {
            return;
        }
        AIBackgroundMakeDetail makeDetail = mMakeDetailList.get(position);
        makeDetail.status = status;
        makeDetail.resultDigOutBitmap = resultDigOutBitmap;
        makeDetail.resultPreviewBitmap = resultPreviewBitmap;
        makeDetail.resultUrl = resultUrl;
        // The aspect is only recomputed when a preview bitmap is given, so a null preview keeps
        // the old aspect. The 1.0f forces float division: for example, 1080×1920 gives 0.5625,
        // where int division would give 0.
        if (resultPreviewBitmap != null) {
            makeDetail.aspect = 1.0f * resultPreviewBitmap.getWidth() / resultPreviewBitmap.getHeight();
        }
        makeDetail.isUnsafeResult = isUnSafeResult;
        // Rebinds the outer row at adapter position 0 rather than a row derived from position.
        notifyItemChanged(0);
    }

    /**
     * Callbacks fired by the holders. Every holder checks that mListener is non-null before
     * calling it.
     */
    public interface OnAIBackgroundEntryListener {
        /**
         * AI场景合成自定义生成点击
         */
        void onAIBackgroundCustomGenerateClick();

        /**
         * AI场景合成详细点击
         */
        void onAIBackgroundMakeDetailClick(int position, AIBackgroundMakeDetail makeDetail);

        /**
         * AI场景合成模板点击
         *
         * @param templateContent 模板
         */
        void onAIBackgroundTemplateContentClick(AIBackgroundTemplateContent templateContent);
    }

    /**
     * The whole item view is the click target. mListener is read when the click happens, so a
     * listener set after the holder was created is still used.
     */
    class CustomGenerateViewHolder extends RecyclerView.ViewHolder {
        public CustomGenerateViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onAIBackgroundCustomGenerateClick();
                    }
                }
            });
        }
    }

    class MakeListViewHolder extends RecyclerView.ViewHolder {
        // 制作列表Adapter
        private AIBackgroundMakeListAdapter mMakeListAdpater;

        // 制作列表视图
        private RecyclerView mMakeListRecyView;

        /**
         * Sets up a nested vertical two-column grid of make items once per holder; bindData only
         * swaps the nested adapter's data.
         */
        public MakeListViewHolder(@NonNull View itemView) {
            super(itemView);
            mMakeListRecyView = itemView.findViewById(R.id.recyv_make_list);
            mMakeListRecyView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 2, RecyclerView.VERTICAL, false));
            mMakeListAdpater = new AIBackgroundMakeListAdapter();
            // 设置子视图宽度
            int width = ScreenUtil.getScreenWidthPx(itemView.getContext());
            // Each cell gets half of the screen width minus 48dp. For example, on a 1080px screen
            // where dp2px(48) returns 144, each cell is (1080 - 144) / 2 = 468px.
            int itemViewWidth = (int) ((width - ScreenUtil.dp2px(48)) / 2.0f);
            mMakeListAdpater.setItemViewWidth(itemViewWidth);
            // Only item clicks are forwarded to mListener; the download and edit callbacks have
            // empty bodies, so those clicks have no effect through this adapter.
            mMakeListAdpater.setOnAIBackgroundMakeClickListener(new AIBackgroundMakeListAdapter.OnAIBackgroundMakeClickListener() {
                @Override
                public void onAIBackgroundMakeItemClick(int position, AIBackgroundMakeDetail makeDetail) {
                    if (mListener != null) {
                        mListener.onAIBackgroundMakeDetailClick(position, makeDetail);
                    }
                }

                @Override
                public void onAIBackgroundResultDownloadClick(AIBackgroundMakeDetail makeDetail) {

                }

                @Override
                public void onAIBackgroundResultEditClick(AIBackgroundMakeDetail makeDetail) {

                }
            });
            mMakeListRecyView.setAdapter(mMakeListAdpater);
            // Adds 8dp on all four sides of every cell, so neighbouring cells end up 16dp apart.
            mMakeListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    int offset = ScreenUtil.dp2px(8);
                    outRect.set(offset, offset, offset, offset);
                }
            });
        }

        /**
         * A null list is ignored, so the nested grid keeps whatever it last showed.
         */
        public void bindData(List<AIBackgroundMakeDetail> makeDetailList) {
            if (makeDetailList == null) {
                return;
            }
            if (mMakeListAdpater != null) {
                mMakeListAdpater.setMakeDetailList(makeDetailList);
            }
        }
    }

    class TemplateCategoryViewHolder extends RecyclerView.ViewHolder {
        // 分类标题
        private TextView mTitleTxtView;

        // 模板列表视图
        private RecyclerView mTemplateListRecyView;

        // 模板列表Adapter
        private AIBackgroundTemplateListAdapter mTemplateListAdapter;

        // 模板子视图宽度
        private int mTemplateItemWidth;

        // 当前绑定的分类
        private AIBackgroundTemplateCategory mBoundCategory;

        /**
         * The nested grid is built once per holder and reused across category binds; only the
         * title and the template list change on each bind.
         */
        public TemplateCategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mTemplateListRecyView = itemView.findViewById(R.id.recyv_template_list);
            int width = ScreenUtil.getScreenWidthPx(itemView.getContext());
            // Each cell gets a third of the screen width minus 48dp, matching the three-column
            // grid set below.
            mTemplateItemWidth = (int) ((width - ScreenUtil.dp2px(48)) / 3.0f);
            mTemplateListAdapter = new AIBackgroundTemplateListAdapter();
            mTemplateListAdapter.setItemViewWidth(mTemplateItemWidth);
            // Template clicks from the nested grid go to the same listener method that the
            // recommend row uses.
            mTemplateListAdapter.setOnAIBackgroundTemplateListener(new AIBackgroundTemplateListAdapter.OnAIBackgroundTemplateListener() {
                @Override
                public void onAIBackgroundTemplateClick(AIBackgroundTemplateContent templateContent) {
                    if (mListener != null) {
                        mListener.onAIBackgroundTemplateContentClick(templateContent);
                    }
                }
            });
            mTemplateListRecyView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            mTemplateListRecyView.setAdapter(mTemplateListAdapter);
            // Adds 4dp on the left and right and 7dp on the top and bottom of each cell, so
            // columns are 8dp apart and rows 14dp apart.
            mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    int offsetX = ScreenUtil.dp2px(4);
                    int offsetY = ScreenUtil.dp2px(7);
                    outRect.set(offsetX, offsetY, offsetX, offsetY);

                }
            });
        }

        /**
         * A null category leaves the holder on its previous category. mBoundCategory records the
         * category now shown, so the async response below can tell whether the holder was rebound
         * while the request was in flight.
         */
        public void bindData(AIBackgroundTemplateCategory templateCategory) {
            if (templateCategory == null) {
                return;
            }

            mBoundCategory = templateCategory;
            mTitleTxtView.setText(templateCategory.title);

            // On a cache hit the stored list is shown with no request. Only non-null lists are
            // ever put in the cache, so the null check on the fetched value is a second guard.
            if (mTemplateCachePool != null && mTemplateCachePool.containsKey(templateCategory.itemId)) {
                List<AIBackgroundTemplateContent> templateList = mTemplateCachePool.get(templateCategory.itemId);
                if (mTemplateListAdapter != null && templateList != null) {
                    mTemplateListAdapter.setTemplateList(templateList);
                }
            } else {
                // On a cache miss the templates are requested by itemId. The nested grid is not
                // cleared here, so it keeps its current items until the response arrives.
                Api.getInstance().getAIBackgroundTemplateList(templateCategory.itemId).
                        subscribe(new ApiListener<BaseListResponse<AIBackgroundTemplateContent>>() {
                            // Both onCompleted and onError defer to ApiListener with nothing
                            // added, so a failed request leaves the cache unfilled and the next
                            // bind of this category sends the request again.
                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onResponse(BaseListResponse<AIBackgroundTemplateContent> response) {
                                // A response that failed, or that has no result list or inner
                                // list, caches nothing.
                                if (response != null && response.isSucceed() && response.getResultList() != null) {
                                    List<AIBackgroundTemplateContent> templateList = response.getResultList().getList();
                                    if (templateList == null) {
                                        return;
                                    }
                                    if (mTemplateCachePool == null) {
                                        mTemplateCachePool = new HashMap<>();
                                    }

                                    // The list is cached under the category's itemId even if the
                                    // holder has since moved on, so the next bind of that category
                                    // takes the cache path.
                                    mTemplateCachePool.put(templateCategory.itemId, templateList);
                                    // Compares by reference. If the holder was recycled to another
                                    // category during the request, its grid is left alone. A
                                    // category object that setTemplateCategorys replaced with an
                                    // equal but new instance also fails this check, and that
                                    // category picks up the cached list on its next bind.
                                    if (mTemplateListAdapter != null && mBoundCategory == templateCategory) {
                                        mTemplateListAdapter.setTemplateList(templateList);
                                    }
                                }
                            }
                        });
            }
        }
    }

    class RecommendTemplateListViewHolder extends RecyclerView.ViewHolder {
        // 模板列表视图
        private RecyclerView mTemplateListRecyView;

        // 模板列表Adapter
        private AIBackgroundTemplateListAdapter mTemplateListAdapter;

        /**
         * Sets up the grid for the row at adapter position 0: three columns, the same cell width
         * as the category rows, and the same 4dp/7dp cell offsets.
         */
        public RecommendTemplateListViewHolder(@NonNull View view) {
            super(view);

            mTemplateListRecyView = view.findViewById(R.id.recyv_template_list);
            mTemplateListRecyView.setLayoutManager(new GridLayoutManager(view.getContext(), 3, RecyclerView.VERTICAL, false));
            mTemplateListAdapter = new AIBackgroundTemplateListAdapter();
            // 设置子视图宽度
            int width = ScreenUtil.getScreenWidthPx(view.getContext());
            int itemViewWidth = (int) ((width - ScreenUtil.dp2px(48)) / 3.0f);
            mTemplateListAdapter.setItemViewWidth(itemViewWidth);
            mTemplateListAdapter.setOnAIBackgroundTemplateListener(new AIBackgroundTemplateListAdapter.OnAIBackgroundTemplateListener() {
                @Override
                public void onAIBackgroundTemplateClick(AIBackgroundTemplateContent templateContent) {
                    if (mListener != null) {
                        mListener.onAIBackgroundTemplateContentClick(templateContent);
                    }
                }
            });
            mTemplateListRecyView.setAdapter(mTemplateListAdapter);
            mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    int offsetX = ScreenUtil.dp2px(4);
                    int offsetY = ScreenUtil.dp2px(7);
                    outRect.set(offsetX, offsetY, offsetX, offsetY);
                }
            });
        }

        /**
         * A null list is ignored. Until setRecommendTemplateList has been given a non-null list,
         * mRecommendTemplateList stays null, so this row keeps an empty nested grid.
         */
        public void bindData(List<AIBackgroundTemplateContent> recommendTemplateList) {
            if (recommendTemplateList == null) {
                return;
            }

            if (mTemplateListAdapter != null) {
                mTemplateListAdapter.setTemplateList(recommendTemplateList);
            }
        }
    }
}
