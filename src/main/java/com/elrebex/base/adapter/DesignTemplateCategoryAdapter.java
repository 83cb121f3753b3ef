/*
 * Shows a vertical list of template categories, each row holding a title, a "view all" link and a
 * horizontal strip of templates fed by a nested DesignTemplateListAdapter. The row ViewHolder is
 * an inner class, so every holder shares the outer adapter's listener and its cache map keyed by
 * templateTagId. A category's templates are fetched through Api once they are missing from that
 * map, and reused when any holder binds the category again. On a cache miss the strip first shows
 * five placeholder items sized from the category, then a successful response fills the cache and
 * replaces them if the holder still shows that category. Template clicks from the nested adapter
 * and throttled "view all" clicks both go to one OnDesignTemplateCategoryListener.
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
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignTemplateCategoryAdapter extends RecyclerView.Adapter<DesignTemplateCategoryAdapter.ViewHolder>
{
    /**
     * Receives both category and template clicks; while null, clicks are dropped.
     */
    private OnDesignTemplateCategoryListener mListener;
    /**
     * Adapter-owned copy of the categories; null until the first set or add call, which
     * getItemCount reports as zero rows.
     */
    private List<DesignTemplateCategory> mTemplateCategoryList;
    /**
     * Fetched templates per templateTagId, created on the first successful response and shared by
     * every row holder; a key present here means no further request is made for that tag.
     */
    private Map<Long, List<DesignTemplateContent>> mTemplateCachePool;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_design_template_category, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Guards against binds after the list shrank or before any list was set.
        if(mTemplateCategoryList == null || position >= mTemplateCategoryList.size())
        {
            return;
        }

        DesignTemplateCategory category = mTemplateCategoryList.get(position);
        if(category == null)
        {
            return;
        }

        holder.bindData(category);
    }

    @Override
    public int getItemCount()
    {
        return mTemplateCategoryList == null ? 0 : mTemplateCategoryList.size();
    }

    public void setOnDesignTemplateCategoryListener(OnDesignTemplateCategoryListener listener)
    {
        mListener = listener;
    }

    /**
     * Replaces all rows with the given categories and redraws everything; a null list is ignored
     * and leaves the current rows, while an empty list clears them.
     */
    public void setTemplateCategorys(List<DesignTemplateCategory> list)
    {
        if(list == null)
        {
            return;
        }

        if(mTemplateCategoryList == null)
        {
            mTemplateCategoryList = new ArrayList<>();
        }

        mTemplateCategoryList.clear();
        mTemplateCategoryList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends categories and announces only the new range, so existing rows are not rebound; with
     * 3 rows and 2 added, positions 3 and 4 are inserted.
     */
    public void addTemplateCategorys(List<DesignTemplateCategory> list)
    {
        if(list == null)
        {
            return;
        }

        if(mTemplateCategoryList == null)
        {
            mTemplateCategoryList = new ArrayList<>();
        }

        int positionStart = mTemplateCategoryList.size();
        mTemplateCategoryList.addAll(list);
        notifyItemRangeInserted(positionStart, list.size());
    }

    /**
     * Drops cached templates so the next bind of each category requests again; rows already on
     * screen keep what they show until rebound.
     */
    public void clearTemplateCachePool()
    {
        if(mTemplateCachePool == null)
        {
            return;
        }

        mTemplateCachePool.clear();
    }

    /**
     * One category row; its nested adapter, layout manager and spacing are set up once per holder
     * and reused across binds.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mTitleTxtView;
        private TextView mViewAllTxtView;
        private RecyclerView mTemplateRecyView;

        private DesignTemplateListAdapter mTemplateListAdapter;
        /**
         * Each template tile is 32 percent of the raw screen width, e.g. 345 px on a 1080 px wide
         * screen.
         */
        private int mTemplateItemWidth;
        /**
         * Time of the last "view all" tap, kept per holder for throttling.
         */
        private long mViewAllLastClickTime;
        /**
         * Category this holder currently shows; compared by identity when a response arrives, so a
         * holder recycled to another category ignores the late list.
         */
        private DesignTemplateCategory mBoundCategory;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mViewAllTxtView = itemView.findViewById(R.id.txt_view_all);
            mTemplateRecyView = itemView.findViewById(R.id.recyv_template_list);

            mTemplateItemWidth = (int) (ScreenUtil.getRawScreenWidth(itemView.getContext()) * 0.32f);

            mTemplateListAdapter = new DesignTemplateListAdapter();
            mTemplateListAdapter.setItemViewWidth(mTemplateItemWidth);
            // Template clicks from the strip go to the outer listener, read at click time, so a
            // listener set later still receives them.
            mTemplateListAdapter.setOnDesignTemplateListener(new DesignTemplateListAdapter.OnDesignTemplateListener()
            {
                @Override
                public void onDesignTemplateClick(DesignTemplateContent content)
                {
                    if(mListener != null)
                    {
                        mListener.onDesignTemplateContentClick(content);
                    }
                }
            });

            mTemplateRecyView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mTemplateRecyView.setAdapter(mTemplateListAdapter);
            // Each tile gets 8 dp of side spacing via dp2px, widened to 16 dp on the outer edge of
            // the first and last tile; with a single tile only its left edge widens, because the
            // first-item branch is checked first.
            mTemplateRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
            {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
                {
                    super.getItemOffsets(outRect, view, parent, state);

                    outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);

                    int itemPosition = parent.getChildAdapterPosition(view);
                    if(itemPosition == 0)
                    {
                        outRect.left = ScreenUtil.dp2px(16);
                    }
                    else if(itemPosition == parent.getAdapter().getItemCount() - 1)
                    {
                        outRect.right = ScreenUtil.dp2px(16);
                    }
                }
            });
        }

        public void bindData(DesignTemplateCategory category)
        {
            if(category == null)
            {
                return;
            }

            // Only the row at adapter position 1 gets the rounded background; every other row is
            // reset to white so a recycled holder loses the rounded look.
            if(1 == getAdapterPosition())
            {
                itemView.setBackground(itemView.getResources().getDrawable(R.drawable.bg_rounded_corner_10dp_3));
            }
            else
            {
                itemView.setBackgroundColor(Color.WHITE);
            }

            mBoundCategory = category;
            mTitleTxtView.setText(category.name);
            // No entry for this tag, or no cache at all yet: show placeholders and fetch.
            if(mTemplateCachePool == null || !mTemplateCachePool.containsKey(category.templateTagId))
            {
                // 一开始先显示的占位
                List<DesignTemplateContent> templateList = new ArrayList<>();
                // Five blank items carry the category's width and height, so the strip lays out
                // tiles at the final aspect ratio before any data arrives.
                for(int i = 0; i < 5; i++)
                {
                    DesignTemplateContent content = new DesignTemplateContent();
                    content.width = category.width;
                    content.height = category.height;
                    templateList.add(content);
                }

                if(mTemplateListAdapter != null)
                {
                    mTemplateListAdapter.setContentList(templateList);
                }

                // Requests this tag's templates with the category's size and the arguments 0 and
                // 20; every bind that misses the cache sends its own request.
                Api.getInstance().getTemplateListV2(category.templateTagId, category.width, category.height, 0, 20).subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>()
                {
                    @Override
                    public void onCompleted()
                    {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateContent> response)
                    {
                        // Failed or empty responses leave the placeholders in place and cache
                        // nothing, so the next bind of this category requests again.
                        if(response == null || !response.isSucceed() || response.getResultList() == null)
                        {
                            return;
                        }

                        List<DesignTemplateContent> templateList = response.getResultList().getList();
                        if(templateList == null)
                        {
                            return;
                        }

                        if(mTemplateCachePool == null)
                        {
                            mTemplateCachePool = new HashMap<>();
                        }

                        // The list is cached even if the holder has moved on, so whichever holder
                        // binds this tag next reads it from the cache.
                        mTemplateCachePool.put(category.templateTagId, templateList);

                        // Identity check against the captured category: a recycled holder now
                        // showing another category keeps its own content.
                        if(mTemplateListAdapter != null && mBoundCategory == category)
                        {
                            mTemplateListAdapter.setContentList(templateList);
                        }
                    }
                });
            }
            else
            {
                // Cache hit: the stored list is shown directly, with no placeholders and no
                // request.
                List<DesignTemplateContent> list = mTemplateCachePool.get(category.templateTagId);
                if(mTemplateListAdapter != null && list != null)
                {
                    mTemplateListAdapter.setContentList(list);
                }
            }

            // Replaced on each bind so the listener captures the category now shown.
            mViewAllTxtView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long currentClickTime = System.currentTimeMillis();
                    // Taps less than 1000 ms after the previous tap are dropped, and the stamp
                    // moves even on dropped taps: with taps at 0, 600 and 1500 ms only the first
                    // goes through, since the gaps are 600 and 900 ms.
                    float diffClickTime = currentClickTime - mViewAllLastClickTime;
                    mViewAllLastClickTime = currentClickTime;
                    if(diffClickTime < 1000)
                    {
                        return;
                    }

                    if(mListener != null)
                    {
                        mListener.onDesignTemplateCategoryClick(category);
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host screen; one callback for "view all" on a category, one for a single
     * template.
     */
    public interface OnDesignTemplateCategoryListener
    {
        void onDesignTemplateCategoryClick(DesignTemplateCategory category);
        void onDesignTemplateContentClick(DesignTemplateContent content);
    }
}
