/*
 * Builds the home screen list: adapter position 0 is a single function row and every later
 * position is one template category, so category i sits at position i + 1. Callers fill it through
 * setFunctions, setCategories and appendCategories, and receive clicks through one
 * ContentClickListener that both holder types forward to. Each category row owns a horizontal
 * HomeDesignListAdapter. On bind it shows five sized placeholders, requests that category's
 * templates from Api, and stores the result in contentCache keyed by templateTagId. Later binds of
 * the same tag then reuse the cached list without a request until clearContentCache empties it.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.FunctionContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.elrebex.base.manager.AppConfigManager;

import com.elrebex.base.util.ScreenUtil;

public class HomeContentEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes: getItemViewType returns functionViewType only for position 0, and
     * onCreateViewHolder treats any other value as a category row.
     */
    private static int functionViewType = 0;
    private static int categoryViewType = 1;

    // 模板分类列表
    private List<DesignTemplateCategory> categories;
    // 模板列表缓存
    private Map<Long, List<DesignTemplateContent>> contentCache;
    // 功能列表
    private List<FunctionContent> functions;

    /**
     * Shared click target for both holder types and the nested template strips; it may stay null,
     * and every forwarding site checks it before calling.
     */
    private ContentClickListener listener;

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return functionViewType;
        } else {
            return categoryViewType;
        }
    }

    /**
     * Keeps the caller's list by reference and redraws everything; a null argument is ignored, so
     * the previous functions stay. The list reaches only the lower function strip, not the fixed
     * main functions.
     */
    public void setFunctions(List<FunctionContent> functionContentList) {
        if (functionContentList == null) {
            return;
        }

        functions = functionContentList;

        notifyDataSetChanged();
    }

    /**
     * Copies the given categories into the adapter's own list, so later additions or removals on
     * the caller's list are not seen until the next call; a null argument leaves the current rows
     * untouched rather than clearing them.
     */
    public void setCategories(List<DesignTemplateCategory> categoryList) {
        if (categoryList == null) {
            return;
        }

        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }

        this.categories.clear();
        this.categories.addAll(categoryList);

        notifyDataSetChanged();
    }

    /**
     * Adds categories after the existing ones and notifies only the inserted range. Because
     * position 0 is the function row, the first new row lands at old size + 1: with 3 categories
     * already present, 2 new ones are inserted at positions 4 and 5.
     */
    public void appendCategories(List<DesignTemplateCategory> categoryList) {
        if (categoryList == null) {
            return;
        }

        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }

        // 位置0是功能列表，分类从位置1开始
        int start = this.categories.size() + 1;
        this.categories.addAll(categoryList);

        notifyItemRangeInserted(start, categoryList.size());
    }

    /**
     * Empties the template cache, so the next bind of each category row shows placeholders and
     * fetches its list again; rows already on screen keep what they show until rebound.
     */
    public void clearContentCache() {
        if (contentCache == null) {
            return;
        }

        contentCache.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            if (this.categories == null) {
                return;
            }
            // Adapter positions are shifted by one for the function row, so position 1 maps to
            // categories[0]; positions outside the category list are skipped instead of throwing.
            int index = position - 1;
            if (index < 0 || index >= categories.size()) {
                return;
            }
            ((CategoryViewHolder)holder).bind(categories.get(index), position);
        } else if (holder instanceof FunctionViewHolder){
            ((FunctionViewHolder)holder).bindFunctions(functions);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (functionViewType == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_function, parent, false);
            holder = new FunctionViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_design_category, parent, false);
            holder = new CategoryViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // Always at least 1, so the function row appears even before any categories load; 4
        // categories give 5 items.
        int count = this.categories == null ? 0 : this.categories.size();
        // 额外加一个位置装功能列表
        count++;
        return count;
    }

    /**
     * Row for one category: a title, a view-all link and a horizontal template strip whose adapter
     * is created once per holder and reused across binds.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView viewAllView;
        private RecyclerView templateListView;
        private int itemWidth;
        private HomeDesignListAdapter designAdapter;
        /**
         * Category this holder currently shows; the async template response compares against it to
         * detect that the holder was rebound in the meantime.
         */
        private DesignTemplateCategory boundCategory;

        /**
         * Time of the last view-all tap, read and reset by every listener this holder installs,
         * used to drop taps that come within one second.
         */
        private long lastClickTime;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            viewAllView = itemView.findViewById(R.id.txt_view_all);
            templateListView = itemView.findViewById(R.id.recyv_template_list);

            // Each template card is 32% of the raw screen width, e.g. 1080 px gives 345 px; the
            // same width goes to the inner adapter for sizing previews.
            itemWidth = (int) (ScreenUtil.getRawScreenWidth(itemView.getContext()) * 0.32F);
            designAdapter = new HomeDesignListAdapter();
            designAdapter.setItemWidth(itemWidth);
            designAdapter.setOnHomeDesignListener(new HomeDesignListAdapter.TemplateClickListener() {
                @Override
                public void onTemplateClick(DesignTemplateContent content) {
                    if (HomeContentEntryAdapter.this.listener != null) {
                        HomeContentEntryAdapter.this.listener.onTemplateClick(content);
                    }
                }
            });
            templateListView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            templateListView.setAdapter(designAdapter);
            // Gives every card 8 dp on each side, but 16 dp before the first and after the last,
            // so the strip's ends sit inset from the screen edges. With a single item only the
            // left side widens, because the first-position check wins.
            templateListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(ScreenUtil.dp2px(8), 0,
                            ScreenUtil.dp2px(8), 0);
                    int childPosition = parent.getChildAdapterPosition(view);
                    if (childPosition == 0) {
                        outRect.left = ScreenUtil.dp2px(16);
                    } else if (parent.getAdapter().getItemCount() - 1 == childPosition) {
                        outRect.right = ScreenUtil.dp2px(16);
                    }
                }
            });
        }

        public void bind(final DesignTemplateCategory category, int position) {
            if (category == null) {
                return;
            }

            // Only the first category row (adapter position 1) gets the rounded background and
            // shows template names; the others get plain white and hidden names. This reads the
            // holder's live adapter position, not the position argument.
            if (1 == getAdapterPosition()) {
                itemView.setBackground(itemView.getResources().getDrawable(R.drawable.bg_rounded_corner_10dp_3));
            } else {
                itemView.setBackgroundColor(Color.WHITE);
            }
            boundCategory = category;
            titleView.setText(category.name);

            if (designAdapter != null) {
                designAdapter.setShowName((1 == getAdapterPosition()));
            }

            // When the tag is not cached, five blank entries carrying the category's width and
            // height are shown first, so the cards take their final proportions before data
            // arrives.
            if (contentCache == null || !contentCache.containsKey(category.templateTagId)) {
                // 给个默认的模板列表
                List<DesignTemplateContent> templateList = new ArrayList<>();
                for (int i = 0; i < 5; i++) {
                    DesignTemplateContent content = new DesignTemplateContent();
                    content.width = category.width;
                    content.height = category.height;
                    templateList.add(content);
                }
                if (designAdapter != null) {
                    designAdapter.setTemplates(templateList);
                }

                // Requests the category's templates with 0 and 20 as the last two arguments. A
                // request is made on every bind while the tag is uncached, and an error or
                // unsuccessful response leaves the cache without the tag, so the next bind tries
                // again.
                Api.getInstance().getTemplateListV2(category.templateTagId, category.width, category.height, 0, 20)
                        .subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                                if (response == null || !response.isSucceed() || response.getResultList() == null) {
                                    return;
                                }

                                List<DesignTemplateContent> templateContentList = response.getResultList().getList();
                                if (templateContentList == null) {
                                    return;
                                }

                                if (contentCache == null) {
                                    contentCache = new HashMap<>();
                                }
                                // The list is cached even if this holder has moved on, so the
                                // category reuses it on its next bind.
                                contentCache.put(category.templateTagId, templateContentList);

                                // Reference check: if the holder was recycled for another category
                                // while the request ran, this response must not overwrite that
                                // category's strip.
                                if (designAdapter != null && boundCategory == category) {
                                    designAdapter.setTemplates(templateContentList);
                                }
                            }
                        });
            } else {
                // Cached path: no request and no placeholders; the stored list is shown directly.
                List<DesignTemplateContent> templateContentList = contentCache.get(category.templateTagId);
                if (designAdapter != null) {
                    if (templateContentList != null) {
                        designAdapter.setTemplates(templateContentList);
                    }
                }
            }

            // A new listener is installed on each bind so the tap reports the category bound now.
            // Taps less than 1000 ms after the previous tap are dropped, and because every tap
            // resets lastClickTime, a steady burst of fast taps keeps being ignored. The first tap
            // passes, since lastClickTime starts at 0.
            viewAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    float interval = currentTime - lastClickTime;
                    lastClickTime = currentTime;
                    if (interval < 1000.0F) {
                        return;
                    }

                    if (HomeContentEntryAdapter.this.listener != null) {
                        HomeContentEntryAdapter.this.listener.onViewAllClick(category);
                    }
                }
            });
        }
    }

    /**
     * Position-0 row holding two horizontal function strips: a fixed main strip built in the
     * constructor and a lower strip filled from setFunctions.
     */
    class FunctionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private long lastClickTime;

        private RecyclerView mainFunctionList;
        private RecyclerView functionList;
        private FunctionListAdapter mainFunctionAdapter;
        private FunctionListAdapter functionAdapter;

        public FunctionViewHolder(@NonNull View itemView) {
            super(itemView);

            mainFunctionList = itemView.findViewById(R.id.recyv_main_function_list);
            functionList = itemView.findViewById(R.id.recyv_function_list);

            // 主功能列表的四个操作
            List<FunctionContent> mainFunctions = new ArrayList<>();
            mainFunctions.add(new FunctionContent(0, itemView.getResources().getString(R.string.matting), R.drawable.ic_home_matting_for_album));
            mainFunctions.add(new FunctionContent(1, itemView.getResources().getString(R.string.batch_matting), R.drawable.ic_home_batch_matting));
            // The third main entry depends on the app config when the holder is created: AI
            // background when enabled, image splicing otherwise; the other three entries are
            // always present.
            if (AppConfigManager.getInstance().enableAIBackground()) {
                mainFunctions.add(new FunctionContent(13, itemView.getResources().getString(R.string.ai_background), R.drawable.ic_home_aibackground));
            } else {
                mainFunctions.add(new FunctionContent(5, itemView.getResources().getString(R.string.splice_image), R.drawable.ic_home_splice));
            }
            mainFunctions.add(new FunctionContent(2, itemView.getResources().getString(R.string.eliminate_pen), R.drawable.ic_home_eliminate));
            mainFunctionList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            mainFunctionAdapter = new FunctionListAdapter();
            mainFunctionAdapter.setFunctionList(mainFunctions);
            // Four main cards share the screen width minus 60 dp, e.g. a 1080 px screen where 60
            // dp is 180 px gives 225 px each.
            mainFunctionAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(itemView.getContext()) - ScreenUtil.dp2px(60))/4);
            mainFunctionAdapter.setOnFunctionClickListener(new FunctionListAdapter.OnFunctionClickListener() {
                @Override
                public void onFunctionItemClick(FunctionContent content) {
                    if (HomeContentEntryAdapter.this.listener != null) {
                        HomeContentEntryAdapter.this.listener.onFunctionClick(content);
                    }
                }
            });
            mainFunctionList.setAdapter(mainFunctionAdapter);
            mainFunctionList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(ScreenUtil.dp2px(5), 0,
                            ScreenUtil.dp2px(5), 0);
                }
            });

            functionList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            functionAdapter = new FunctionListAdapter();
            // Lower cards are sized so four share the screen width minus 80 dp; further entries
            // scroll horizontally.
            functionAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(itemView.getContext()) - ScreenUtil.dp2px(80))/4);
            functionAdapter.setOnFunctionClickListener(new FunctionListAdapter.OnFunctionClickListener() {
                @Override
                public void onFunctionItemClick(FunctionContent content) {
                    if (HomeContentEntryAdapter.this.listener != null) {
                        HomeContentEntryAdapter.this.listener.onFunctionClick(content);
                    }
                }
            });
            functionList.setAdapter(functionAdapter);
            functionList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(ScreenUtil.dp2px(8), 0,
                            ScreenUtil.dp2px(8), 0);
                }
            });
        }

        /**
         * A null list keeps the previous entries; only the lower strip is updated.
         */
        public void bindFunctions(List<FunctionContent> functionContentList) {
            if (functionContentList == null) {
                return;
            }

            if (functionAdapter != null) {
                functionAdapter.setFunctionList(functionContentList);
            }
        }

        @Override
        public void onClick(View v) {
            lastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Can be set before or after rows are bound, since holders read the field at click time.
     */
    public void setOnContentClickListener(ContentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the three click kinds; view-all and template clicks arrive already debounced
     * by their holders.
     */
    public interface ContentClickListener {
        void onFunctionClick(FunctionContent content);
        void onViewAllClick(DesignTemplateCategory category);
        void onTemplateClick(DesignTemplateContent content);
    }
}
