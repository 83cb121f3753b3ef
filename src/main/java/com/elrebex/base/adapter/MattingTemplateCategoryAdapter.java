/*
 * Builds a vertical list for picking matting templates: an optional AI background entrance card at
 * position 0, then one row per template category, then a fixed prompt text as the last item. Each
 * category row owns a horizontal RecyclerView backed by MattingTemplateListAdapter. On bind, the
 * row shows the cached templates for the category's templateTagId. On a cache miss it shows five
 * placeholders and requests the list from Api, then stores the result in a cache shared by all
 * rows. The matting result, VIP flag and listener live in the outer adapter and are read by the
 * inner view holders. Template clicks, entrance clicks and finished requests are all forwarded to
 * OnMattingTemplateCategoryListener.
 */
package com.elrebex.base.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MattingTemplateCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; only their
     * distinctness matters.
     */
    private static int VIEW_TYPE_MATTING_TEMPLATE = 1;
    private static int VIEW_TYPE_NO_AI_GENERATE_PROMPT = 2;
    private static int VIEW_TYPE_AI_BACKGROUND_ENTRANCE = 0;

    /**
     * Stays null until the first set or add call; getItemCount and getItemViewType treat null as
     * an empty list.
     */
    private List<DesignTemplateCategory> mTemplateCategoryList;
    /**
     * Keyed by templateTagId and filled only in a successful request response, so every row that
     * binds the same tag later reuses the list without a new request.
     */
    private Map<Long, List<DesignTemplateContent>> mTemplateCachePool;
    /**
     * Shared by every view holder, which reads it at click or response time, so setting it late
     * still reaches rows that already exist.
     */
    private OnMattingTemplateCategoryListener mTemplateCategoryListener;

    // 当前应用的抠图结果信息
    private MattingResult mApplyMattingResultInfo;

    // 是否开启AI背景入口，默认开启
    private boolean mAIBackgroundEntranceEnable = true;
    // AI背景入口预览图
    private Bitmap mAIBackgroundEntrancePreviewBitmap = null;

    // 是否显示会员角标
    private boolean mIsShowVipIcon = true;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (VIEW_TYPE_AI_BACKGROUND_ENTRANCE == viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_background_entrance, parent, false);
            // The params come from inflating with the parent, so they are
            // RecyclerView.LayoutParams. The card spans the screen width minus 32dp, with a 16dp
            // left margin. For example, a 1080px screen at density 3 gives 1080 - 96 = 984px wide
            // and 367px tall (984 × 0.373).
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            int remainWidth = ScreenUtil.getScreenWidthPx(parent.getContext()) - ScreenUtil.dp2px(32);
            lp.width = remainWidth;
            lp.height = (int) (remainWidth * 0.373F);
            lp.leftMargin = ScreenUtil.dp2px(16);
            v.setLayoutParams(lp);
            viewHolder = new AIBackgroundEntranceViewHolder(v);
        } else if (VIEW_TYPE_MATTING_TEMPLATE == viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matting_template_category, parent, false);
            viewHolder = new TemplateCategoryViewHolder(v);
        } else if (VIEW_TYPE_NO_AI_GENERATE_PROMPT == viewType) {
            // The prompt is built in code rather than inflated: a 17dp-high centered line with
            // 15dp above and 6dp below.
            TextView txtViewNoAIGeneratePrompt = new TextView(parent.getContext());
            txtViewNoAIGeneratePrompt.setText(R.string.no_ai_generate_prompt);
            txtViewNoAIGeneratePrompt.setTextColor(Color.parseColor("#F03749"));
            txtViewNoAIGeneratePrompt.setTextSize(13);
            txtViewNoAIGeneratePrompt.setGravity(Gravity.CENTER);
            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(17));
            lp.setMargins(0, ScreenUtil.dp2px(15), 0, ScreenUtil.dp2px(6));
            txtViewNoAIGeneratePrompt.setLayoutParams(lp);
            viewHolder = new NoAIGeneratePromptViewHolder(txtViewNoAIGeneratePrompt);
        }
        return viewHolder;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTemplateCategorys(List<DesignTemplateCategory> templateCategoryList) {
        // A null list is ignored and keeps the current rows, while an empty list clears them.
        if (null == templateCategoryList) {
            return;
        }

        if (null == mTemplateCategoryList) {
            mTemplateCategoryList = new ArrayList<>();
        }

        // The items are copied into this adapter's own list, so later changes to the caller's list
        // are not seen.
        mTemplateCategoryList.clear();
        mTemplateCategoryList.addAll(templateCategoryList);
        notifyDataSetChanged();
    }

    public void addTemplateCategorys(List<DesignTemplateCategory> templateCategoryList) {
        if (null == templateCategoryList) {
            return;
        }

        if (null == mTemplateCategoryList) {
            mTemplateCategoryList = new ArrayList<>();
        }

        // New categories start after the existing ones, shifted by one when the entrance card
        // takes position 0. With 3 categories and the entrance on, they are inserted from position
        // 4, and the prompt item moves after them.
        int insetPosition = mTemplateCategoryList.size() + (mAIBackgroundEntranceEnable ? 1 : 0);
        mTemplateCategoryList.addAll(templateCategoryList);
        notifyItemRangeInserted(insetPosition, templateCategoryList.size());
    }

    /**
     * Returns the internal list itself, which is null before any set or add call.
     */
    public List<DesignTemplateCategory> getTemplateCategorys() {
        return mTemplateCategoryList;
    }

    /**
     * Rows already on screen keep their current lists; the next bind of any category misses the
     * cache and requests again.
     */
    public void clearTemplateCachePool() {
        if (null == mTemplateCachePool) {
            return;
        }

        mTemplateCachePool.clear();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setApplyMattingResultInfo(MattingResult mattingResultInfo) {
        // The call is ignored when the result is null or its cropped image file is missing.
        // Otherwise the snapshot cache is dropped and a full refresh lets each row's bindData pass
        // the new result to its inner adapter.
        if (mattingResultInfo == null || !FileUtil.isFileExist(mattingResultInfo.croppedImagePath)) {
            return;
        }

        // 清除抠图模板的缩略图缓存
        MattingManager.getInstance().clearMattingTemplateSnapshotCachePool();
        this.mApplyMattingResultInfo = mattingResultInfo;
        notifyDataSetChanged();
    }

    /**
     * Read only when a TemplateCategoryViewHolder is constructed and no notification is sent, so
     * rows created earlier keep the old value.
     */
    public void setIsShowVipIcon(boolean mIsShowVipIcon) {
        this.mIsShowVipIcon = mIsShowVipIcon;
    }

    /**
     * Toggling this shifts every category position by one, and no notification is sent here, so a
     * list already on screen needs a refresh from the caller.
     */
    public void setAIBackgroundEntranceEnable(boolean mAIBackgroundEntranceEnable) {
        this.mAIBackgroundEntranceEnable = mAIBackgroundEntranceEnable;
    }

    @Override
    public int getItemCount() {
        // The count is categories plus the optional entrance plus the prompt item, which is always
        // present. For example, 3 categories with the entrance give 5 items, and no categories
        // without the entrance give 1.
        int itemCount = null == mTemplateCategoryList ? 0 : mTemplateCategoryList.size();
        if (mAIBackgroundEntranceEnable) {
            itemCount += 1;
        }
        // 最后一项为无AI生成提示
        itemCount += 1;
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With the entrance and 3 categories, position 0 is the entrance, 1 to 3 are categories
        // and 4 is the prompt. Without the entrance, 0 to 2 are categories and 3 is the prompt.
        int size = null == mTemplateCategoryList ? 0 : mTemplateCategoryList.size();
        if (mAIBackgroundEntranceEnable) {
            if (position == 0) {
                return VIEW_TYPE_AI_BACKGROUND_ENTRANCE;
            } else {
                if (position == size + 1) {
                    return VIEW_TYPE_NO_AI_GENERATE_PROMPT;
                } else {
                    return VIEW_TYPE_MATTING_TEMPLATE;
                }
            }
        } else {
            if (position == size) {
                return VIEW_TYPE_NO_AI_GENERATE_PROMPT;
            } else {
                return VIEW_TYPE_MATTING_TEMPLATE;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TemplateCategoryViewHolder) {
            if (mAIBackgroundEntranceEnable) {
                // Undoes the entrance offset so the position indexes mTemplateCategoryList.
                position--;
            }

            // Also guards the prompt position and any stale position after the list has shrunk.
            if (mTemplateCategoryList == null || position >= mTemplateCategoryList.size()) {
                return;
            }
            DesignTemplateCategory designTemplateCategory = mTemplateCategoryList.get(position);
            if (null == designTemplateCategory) {
                return;
            }
            ((TemplateCategoryViewHolder) holder).bindData(designTemplateCategory);
        } else if (holder instanceof AIBackgroundEntranceViewHolder) {
            ((AIBackgroundEntranceViewHolder) holder).updatePreviewImage(mAIBackgroundEntrancePreviewBitmap);
        }
    }

    // 更新AI背景入口预览图
    public void updateAIBackgroundEntrancePreviewBitmap(Bitmap previewBitmap) {
        // A null bitmap is ignored, so the previous preview stays.
        if (null == previewBitmap) {
            return;
        }

        // Kept in a field so that onBindViewHolder reapplies it whenever the entrance holder is
        // rebound. The notification is skipped when no entrance item exists at position 0.
        mAIBackgroundEntrancePreviewBitmap = previewBitmap;
        // 刷新第一个item
        if (mAIBackgroundEntranceEnable) {
            notifyItemChanged(0);
        }
    }

    public void setOnMattingTemplateCategoryListener(OnMattingTemplateCategoryListener listener) {
        mTemplateCategoryListener = listener;
    }

    /**
     * The isCost argument receives the isVip flag reported by the inner template adapter.
     */
    public interface OnMattingTemplateCategoryListener {
        void onMattingTemplateContentsRequestCompleted(DesignTemplateCategory category, List<DesignTemplateContent> templateList);

        void onMattingTemplateContentClick(DesignTemplateContent templateInfo, boolean isCost);

        void onAIBackgroundEntranceClick();
    }

    /**
     * A non-static inner class, because it reads the outer adapter's cache, matting result, VIP
     * flag and listener.
     */
    public class TemplateCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTxtView;
        private RecyclerView mTemplateRecyView;
        private MattingTemplateListAdapter mTemplateListAdapter;
        // 模板项View宽度
        private int mTemplateItemWidth;
        // 当前绑定的分类
        private DesignTemplateCategory mBoundCategory;

        public TemplateCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mTemplateRecyView = itemView.findViewById(R.id.recyv_template_list);
            // 每个模板项占屏幕宽度的24.5%
            mTemplateItemWidth = (int) (ScreenUtil.getRawScreenWidth(itemView.getContext()) * 0.245f);
            // The width is set once per holder. For example, a raw screen width of 1080px gives
            // 264px per template item (264.6 truncated).
            mTemplateListAdapter = new MattingTemplateListAdapter();
            mTemplateListAdapter.setItemViewWidth(mTemplateItemWidth);
            // Both values are captured at construction time; bindData refreshes only the matting
            // result on later binds.
            mTemplateListAdapter.setApplyMattingResultInfo(mApplyMattingResultInfo);
            mTemplateListAdapter.setIsShowVipIcon(mIsShowVipIcon);
            mTemplateListAdapter.setOnMattingTemplateListener(new MattingTemplateListAdapter.OnMattingTemplateListener() {
                @Override
                public void onMattingTemplateClick(DesignTemplateContent templateInfo, boolean isVip) {
                    if (mTemplateCategoryListener != null) {
                        mTemplateCategoryListener.onMattingTemplateContentClick(templateInfo, isVip);
                    }
                }
            });
            mTemplateRecyView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mTemplateRecyView.setAdapter(mTemplateListAdapter);
            // Added once in the constructor, so rebinding never stacks decorations. Items get 6dp
            // on each side, which makes 12dp gaps between them, and the outer ends get 16dp to
            // line up with the card margins.
            mTemplateRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    outRect.set(ScreenUtil.dp2px(6), 0, ScreenUtil.dp2px(6), 0);

                    int childAdapterPosition = parent.getChildAdapterPosition(view);
                    if (0 == childAdapterPosition) {
                        outRect.left = ScreenUtil.dp2px(16);
                    } else if (parent.getAdapter().getItemCount() - 1 == childAdapterPosition) {
                        outRect.right = ScreenUtil.dp2px(16);
                    }
                }
            });
        }

        public void bindData(DesignTemplateCategory templateCategory) {
            if (templateCategory == null) {
                return;
            }
            // Remembered so that an asynchronous response can tell whether this holder still shows
            // the category that made the request.
            mBoundCategory = templateCategory;
            mTitleTxtView.setText(templateCategory.name);
            // Refreshed on every bind, because setApplyMattingResultInfo relies on a full rebind
            // to pass the new result to each row.
            mTemplateListAdapter.setApplyMattingResultInfo(mApplyMattingResultInfo);

            // On a cache hit no request is made; a null entry in the cache leaves the row's
            // previous list in place.
            if (mTemplateCachePool != null && mTemplateCachePool.containsKey(templateCategory.templateTagId)) {
                List<DesignTemplateContent> templateList = mTemplateCachePool.get(templateCategory.templateTagId);
                if (mTemplateListAdapter != null && templateList != null) {
                    mTemplateListAdapter.setIsRecommendCategory(MattingManager.getInstance().isRecommendMattingTemplateCategory(templateCategory.templateCategoryId));
                    mTemplateListAdapter.setTemplateList(templateList);
                }
            } else {
                // Five placeholders stand in until the response arrives. In the recommend category
                // they take the matting result bitmap's size, otherwise the category's width and
                // height.
                List<DesignTemplateContent> templateList = new ArrayList<>();
                for (int i = 0; i < 5; i++) {
                    DesignTemplateContent templateContent = new DesignTemplateContent();
                    // 推荐分类的占位项使用抠图结果图的尺寸
                    if (MattingManager.getInstance().isRecommendMattingTemplateCategory(templateCategory.templateCategoryId) && mApplyMattingResultInfo != null && mApplyMattingResultInfo.resultBitmap != null) {
                        templateContent.width = mApplyMattingResultInfo.resultBitmap.getWidth();
                        templateContent.height = mApplyMattingResultInfo.resultBitmap.getHeight();
                    } else {
                        templateContent.width = templateCategory.width;
                        templateContent.height = templateCategory.height;
                    }
                    templateList.add(templateContent);
                }

                // The request is sent on every bind that misses the cache, so a row rebound before
                // its response arrives sends the request again.
                if (mTemplateListAdapter != null) {
                    mTemplateListAdapter.setTemplateList(templateList);
                }

                // 请求该分类下的模板列表
                Api.getInstance().getTemplateListV2(templateCategory.templateTagId, templateCategory.width, templateCategory.height, 0, 20).subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors go only to the base listener, so the placeholders stay until a
                        // later bind retries the request.
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                        // A failed, empty or null response leaves the placeholders shown and the
                        // cache unchanged.
                        if (response != null && response.isSucceed() && response.getResultList() != null) {
                            List<DesignTemplateContent> templateList = response.getResultList().getList();
                            if (templateList == null) {
                                return;
                            }

                            if (mTemplateCachePool == null) {
                                mTemplateCachePool = new HashMap<>();
                            }

                            // The list is cached even if this holder has since been recycled, so
                            // the next bind of the same tag hits the cache.
                            mTemplateCachePool.put(templateCategory.templateTagId, templateList);
                            // A reference check: if the holder was rebound to another category
                            // while waiting, its inner list is left alone so it never shows
                            // another category's templates.
                            if (mTemplateListAdapter != null && mBoundCategory == templateCategory) {
                                mTemplateListAdapter.setIsRecommendCategory(MattingManager.getInstance().isRecommendMattingTemplateCategory(templateCategory.templateCategoryId));
                                mTemplateListAdapter.setTemplateList(templateList);
                            }

                            // The listener is notified even when the holder moved on, because it
                            // receives the category along with the list.
                            if (mTemplateCategoryListener != null) {
                                mTemplateCategoryListener.onMattingTemplateContentsRequestCompleted(templateCategory, templateList);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Nothing is bound here; the text and layout are fixed in onCreateViewHolder.
     */
    public class NoAIGeneratePromptViewHolder extends RecyclerView.ViewHolder {

        public NoAIGeneratePromptViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The entrance card holds an animated star GIF and a preview image; a click anywhere on it
     * goes to the listener.
     */
    public class AIBackgroundEntranceViewHolder extends RecyclerView.ViewHolder {
        private ImageView mStarShineAnimImgView;
        private ImageView mPreviewImgView;

        public AIBackgroundEntranceViewHolder(@NonNull View itemView) {
            super(itemView);
            mStarShineAnimImgView = itemView.findViewById(R.id.imgv_star_shine_anim);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);

            // The GIF is started once per holder creation, not on each bind.
            Glide.with(itemView.getContext())
                    .asGif()
                    .load(R.drawable.star_shine)
                    .into(mStarShineAnimImgView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTemplateCategoryListener != null) {
                        mTemplateCategoryListener.onAIBackgroundEntranceClick();
                    }
                }
            });
        }

        public void updatePreviewImage(Bitmap bitmap) {
            // A null bitmap leaves whatever the preview view already shows, which is the layout's
            // default before the first update.
            if (null == bitmap) {
                return;
            }
            // 圆角半径为6dp
            Glide.with(itemView.getContext())
                    .load(bitmap)
                    .transform(new RoundedCorners(ScreenUtil.dp2px(6)))
                    .into(mPreviewImgView);
        }
    }
}
