/*
 * Shows design templates as preview images in a RecyclerView and reports item taps to a listener.
 * Until setApplyMattingResultInfo stores a matting result, each item loads the template's own
 * preview URL with Glide. After that, each preview is a snapshot built from the template's first
 * item together with the matting result. The snapshot comes from MattingManager's cache when its
 * file exists; otherwise EditSnapshotManager generates it and the result is cached. ViewHolders
 * read the adapter's width, recommend-category flag, VIP flag and matting result at bind time.
 * Setters that do not call notifyDataSetChanged only affect later binds.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.EditSnapshotManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MattingTemplateListAdapter extends RecyclerView.Adapter<MattingTemplateListAdapter.ViewHolder>
{
    /**
     * Null until the first set or add call; getItemCount reports 0 in that state.
     */
    private List<DesignTemplateContent> mTemplateList;
    /**
     * While this stays 0, bindData gets a scale of 0 and a height of 0, so previews are 0 wide and
     * only the 130-pixel minimum height applies.
     */
    private int mItemViewWidth = 0;

    /**
     * Assigned only by setApplyMattingResultInfo, and only when the result's cropped image file
     * exists; a null or rejected result leaves the previous value in place.
     */
    private MattingResult mApplyMattingResultInfo;

    // 是否是推荐场景模板
    public boolean mIsRecommendCategory = false;

    // 是否显示VIP图标
    private boolean mIsShowVipIcon = true;

    private OnMattingTemplateListener mMattingTemplateListener;

    public interface OnMattingTemplateListener
    {
        void onMattingTemplateClick(DesignTemplateContent designTemplate, boolean isRecommendCategory);
    }

    public void setOnMattingTemplateListener(OnMattingTemplateListener templateListener)
    {
        this.mMattingTemplateListener = templateListener;
    }

    /**
     * Returns null when no matting result is applied. The original size is copied from the result
     * bitmap when it exists. In the recommend category the canvas is set to that same size and
     * imageLocation is 1; otherwise imageLocation is 0 and the canvas fields are left unset. The
     * crop area and cropped path are copied even when the bitmap is null.
     */
    private EditSnapshotManager.SnapshotAssetInfo generateSnapshotAssetInfo()
    {
        EditSnapshotManager.SnapshotAssetInfo snapshotAssetInfo = null;
        if(mApplyMattingResultInfo != null)
        {
            snapshotAssetInfo = new EditSnapshotManager.SnapshotAssetInfo();
            if(mApplyMattingResultInfo.resultBitmap != null)
            {
                snapshotAssetInfo.imageOriginWidth = mApplyMattingResultInfo.resultBitmap.getWidth();
                snapshotAssetInfo.imageOriginHeight = mApplyMattingResultInfo.resultBitmap.getHeight();

                if(mIsRecommendCategory)
                {
                    snapshotAssetInfo.canvasWidth = snapshotAssetInfo.imageOriginWidth;
                    snapshotAssetInfo.canvasHeight = snapshotAssetInfo.imageOriginHeight;
                }
            }
            snapshotAssetInfo.imageCropArea = mApplyMattingResultInfo.cropArea;
            snapshotAssetInfo.imagePath = mApplyMattingResultInfo.croppedImagePath;
            snapshotAssetInfo.imageLocation = mIsRecommendCategory ? 1 : 0;
        }

        return snapshotAssetInfo;
    }

    /**
     * Appends and notifies only the new range. For example, with 10 items already present and 5
     * added, positions 10 to 14 are reported as inserted. A null list is ignored.
     */
    public void addTemplateList(List<DesignTemplateContent> list)
    {
        if(list == null)
        {
            return;
        }

        if(mTemplateList == null)
        {
            mTemplateList = new ArrayList<>();
        }

        int preSize = mTemplateList.size();
        mTemplateList.addAll(list);
        notifyItemRangeInserted(preSize, list.size());
    }

    @Override
    public int getItemCount()
    {
        return mTemplateList == null ? 0 : mTemplateList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it are not
     * notified to the RecyclerView.
     */
    public List<DesignTemplateContent> getTemplateList()
    {
        return mTemplateList;
    }

    /**
     * Redraws every item so that bound previews switch from URL images to matting snapshots.
     */
    public void setApplyMattingResultInfo(MattingResult resultInfo)
    {
        if(resultInfo == null)
        {
            return;
        }

        if(!FileUtil.isFileExist(resultInfo.croppedImagePath))
        {
            return;
        }

        mApplyMattingResultInfo = resultInfo;

        notifyDataSetChanged();
    }

    /**
     * Does not notify; items already on screen keep their size and preview until they are bound
     * again.
     */
    public void setIsRecommendCategory(boolean recommendCategory)
    {
        mIsRecommendCategory = recommendCategory;
    }

    /**
     * 是否显示VIP图标
     * @param vipIcon
     */
    public void setIsShowVipIcon(boolean vipIcon)
    {
        mIsShowVipIcon = vipIcon;
    }

    /**
     * Sets the preview width in pixels; the height of each item is derived from it in bindData.
     */
    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place and redraws everything. A null list is ignored, while an
     * empty list clears the adapter.
     */
    public void setTemplateList(List<DesignTemplateContent> templateList)
    {
        if(templateList == null)
        {
            return;
        }

        if(mTemplateList == null)
        {
            mTemplateList = new ArrayList<>();
        }

        mTemplateList.clear();
        mTemplateList.addAll(templateList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MattingTemplateListAdapter.ViewHolder holder, int position)
    {
        if(mTemplateList == null || position >= mTemplateList.size())
        {
            return;
        }

        DesignTemplateContent template = mTemplateList.get(position);
        if(template != null)
        {
            holder.bindData(template);
        }
    }

    @NonNull
    @Override
    public MattingTemplateListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_design_template, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        // 1000ms内认为重复点击,防止快速点击引起闪退
        private final int MIN_CLICK_DELAY_TIME = 1000;
        private long mItemViewLastClickTime;

        private ImageView mPreviewImgView;

        // VIP图标
        private ImageView mVipIconImgView;

        // 当前绑定的模板
        private DesignTemplateContent mBoundTemplate;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mVipIconImgView = itemView.findViewById(R.id.imgv_vip_icon);
        }

        /**
         * Records the bound template so that an asynchronous snapshot callback can tell whether
         * this holder has since been rebound to another template.
         */
        public void bindData(DesignTemplateContent template)
        {
            if(template == null)
            {
                return;
            }

            mBoundTemplate = template;

            // Height follows the template's aspect ratio. For example, an item width of 300 and a
            // template of 600x800 give a scale of 0.5 and a height of 400.
            float scaleValue = (float) mItemViewWidth / template.getWidth();

            ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
            layoutParams.width = mItemViewWidth;

            // 推荐场景模板范围图高度根据抠图图片的比例进行适配
            if(mIsRecommendCategory && mApplyMattingResultInfo != null && mApplyMattingResultInfo.resultBitmap != null)
            {
                // In the recommend category the matting bitmap's ratio is used instead. For
                // example, a 1000x1500 bitmap at width 300 gives a scale of 0.3 and a height of
                // 450.
                scaleValue = (float) mItemViewWidth / mApplyMattingResultInfo.resultBitmap.getWidth();
                layoutParams.height = (int)(mApplyMattingResultInfo.resultBitmap.getHeight() * scaleValue);
            }
            else
            {
                layoutParams.height = (int) (template.getHeight() * scaleValue);
            }

            // Enforces a minimum preview height of 130 pixels, which also covers a width of 0 or a
            // very wide template.
            if(layoutParams.height < 130)
            {
                layoutParams.height = 130;
            }
            mPreviewImgView.setLayoutParams(layoutParams);

            // 在成功生成缩略图使用前, 设置为null以避免item复用时显示旧的预览图
            Glide.with(itemView).clear(mPreviewImgView);
            mPreviewImgView.setImageBitmap(null);

            if(mApplyMattingResultInfo != null)
            {
                // 如果缓存了抠图智能换底的结果截图, 则直接使用缓存的缩略图
                MattingManager.MattingTemplateSnapshotInfo cachedSnapshotInfo = MattingManager.getInstance().getMattingTemplateCachedSnapshotInfo(template.templateId);
                // The cached snapshot is used only while its file still exists; if the file is
                // gone, the snapshot is generated again.
                if(cachedSnapshotInfo != null && FileUtil.isFileExist(cachedSnapshotInfo.snapshotPath))
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(cachedSnapshotInfo.snapshotPath);
                    mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(bitmap));
                }
                else
                {
                    List<DesignTemplateItem> templateItemList = template.itemList;
                    if(templateItemList != null && !templateItemList.isEmpty())
                    {
                        // Only the first template item's JSON and splice JSON URLs are rendered,
                        // on a fixed 300x300 canvas.
                        EditSnapshotManager.SnapshotAssetInfo resultModelInfo = generateSnapshotAssetInfo();
                        int canvasWidth = 300;
                        int canvasHeight = 300;

                        EditSnapshotManager.getInstance().getSnapshotImageWithURL(templateItemList.get(0).jsonUrl, templateItemList.get(0).spliceJsonUrl,
                                resultModelInfo, canvasWidth, canvasHeight, new Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo>()
                        {
                            @Override
                            public void onComplete(EditSnapshotManager.SnapshotResultInfo result)
                            {
                                // The result is cached even when this holder now shows another
                                // template, so the next bind of that template finds it in the
                                // cache.
                                if(result != null && result.resultBitmap != null)
                                {
                                    // The identity check keeps a late callback from putting its
                                    // image on a recycled holder.
                                    if(mBoundTemplate == template)
                                    {
                                        mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(result.resultBitmap));
                                    }

                                    // 缓存抠图智能换底的结果截图
                                    MattingManager.getInstance().cacheMattingTemplateSnapshotInfo(template.templateId, result.resultModel, result.resultBitmap);
                                }
                                else if(mBoundTemplate == template)
                                {
                                    mPreviewImgView.setImageBitmap(null);
                                }
                            }
                        });
                    }
                    else
                    {
                        // A template with no items shows an empty preview.
                        mPreviewImgView.setImageBitmap(null);
                    }
                }
            }
            else if(!TextUtils.isEmpty(template.getPreviewImageURL()))
            {
                String url = template.getPreviewImageURL();

                // This is 0 while the item has not been laid out yet, and that value is passed on
                // as the requested width.
                int itemViewWidth = itemView.getWidth();

                // Only URLs starting with "http" are rewritten to a sized image URL; other strings
                // reach Glide unchanged.
                if(template.getPreviewImageURL().startsWith("http") || template.getPreviewImageURL().startsWith("https"))
                {
                    url = UrlUtil.getDefaultSizeImageUrl(template.getPreviewImageURL(), itemViewWidth, template.getWidth(), template.getHeight(), 90);
                }
                Glide.with(itemView).load(url).transform(new GlideTransparentTransformation()).into(mPreviewImgView);
            }
            else
            {
                mPreviewImgView.setImageBitmap(null);
            }

            // vip图标显示
            if(mIsShowVipIcon)
            {
                // The icon is visible only when this adapter allows it, the app config enables
                // VIP, and the template is VIP.
                if(!AppConfigManager.getInstance().enableVip())
                {
                    mVipIconImgView.setVisibility(View.GONE);
                }
                else
                {
                    mVipIconImgView.setVisibility(template.isVip() ? View.VISIBLE : View.GONE);
                }
            }
            else
            {
                mVipIconImgView.setVisibility(View.GONE);
            }


            // A new listener is set on each bind, capturing the template bound at that moment.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    long currentTime = System.currentTimeMillis();
                    // The timestamp is updated even for ignored taps, so taps spaced under 1000 ms
                    // apart keep being dropped. For example, taps at 0, 600 and 1300 ms pass only
                    // the first, because 1300 − 600 = 700 ms.
                    float delayTime = currentTime - mItemViewLastClickTime;
                    mItemViewLastClickTime = currentTime;
                    if(delayTime < MIN_CLICK_DELAY_TIME)
                    {
                        return;
                    }

                    if(null != mMattingTemplateListener)
                    {
                        mMattingTemplateListener.onMattingTemplateClick(template, mIsRecommendCategory);
                    }
                }
            });
        }
    }
}
