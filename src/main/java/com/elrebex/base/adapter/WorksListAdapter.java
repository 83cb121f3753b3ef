/*
 * Displays design works as preview cards in a RecyclerView. Every card has one shared width, and
 * each card's height follows its work's aspect ratio. The list is created by the first add, insert
 * or set call and is then changed in place by position or by concrete ID, and each change sends
 * the narrowest notification that fits it. Binding loads the preview with Glide, picks cache use
 * by whether the URL names an existing file, and adds a watermark chosen from the VIP and bought
 * flags. Row taps and the more button report to one listener, each behind a one-second tap filter.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.glide.GlideVipWaterMarkFormation;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class WorksListAdapter extends RecyclerView.Adapter<WorksListAdapter.ViewHolder> {
    /**
     * The only operate type this adapter passes to onWorksOperateClick.
     */
    public static final int OPERATE_TYPE_MORE = 0;

    private List<DesignWorksContent> mWorksContentList;
    /**
     * Stays 0 until setItemViewWidth is called; every preview is laid out at this width.
     */
    private int mItemViewWidth = 0;

    /**
     * Appends after the existing items and announces only the new range. For example, 10 items
     * plus 5 new ones inserts positions 10 to 14. Null is ignored, and an empty list adds nothing.
     */
    public void addContentList(List<DesignWorksContent> worksContentList) {
        if (worksContentList == null) {
            return;
        }
        if (mWorksContentList == null) {
            mWorksContentList = new ArrayList<>();
        }
        int originSize = mWorksContentList.size();
        mWorksContentList.addAll(worksContentList);
        notifyItemRangeInserted(originSize, worksContentList.size());
    }

    @Override
    public int getItemCount() {
        return mWorksContentList == null ? 0 : mWorksContentList.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so edits made through it send no notifications;
     * null before any items arrive.
     */
    public List<DesignWorksContent> getWorksContentList() {
        return mWorksContentList;
    }

    /**
     * 插入内容
     */
    public void insertContent(int position, DesignWorksContent worksContent) {
        if (worksContent == null) {
            return;
        }

        if (mWorksContentList == null) {
            mWorksContentList = new ArrayList<>();
        }

        // A position equal to the size appends; any other out-of-range position is dropped without
        // notice.
        if (position < 0 || position > mWorksContentList.size()) {
            return;
        }

        mWorksContentList.add(position, worksContent);
        notifyItemInserted(position);
    }

    public void removeContentByConcreteID(long worksID) {
        int index = positionByConcreteID(worksID);
        if (index != -1) {
            mWorksContentList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Null keeps the current items, while a non-null list, even an empty one, replaces them all
     * and rebinds every row.
     */
    public void setContentList(List<DesignWorksContent> worksContentList) {
        if (worksContentList == null) {
            return;
        }
        if (mWorksContentList == null) {
            mWorksContentList = new ArrayList<>();
        }
        mWorksContentList.clear();
        mWorksContentList.addAll(worksContentList);
        notifyDataSetChanged();
    }

    /**
     * Each preview's width is read at bind time, so every row is rebound to pick up the new value.
     */
    public void setItemViewWidth(int width) {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    private OnWorksContentListener mWorksContentListener;

    public void setOnWorksContentListener(OnWorksContentListener worksContentListener) {
        mWorksContentListener = worksContentListener;
    }

    /**
     * Replaces the stored object with the given one at the first item with the same concrete ID.
     * Nothing is notified when no item matches.
     */
    public void updateContent(DesignWorksContent worksContent) {
        int index = -1;
        if (mWorksContentList != null) {
            for (int i = 0; i < mWorksContentList.size(); i++) {
                DesignWorksContent worksContent1 = mWorksContentList.get(i);
                if (worksContent.getConcreteID() == worksContent1.getConcreteID()) {
                    index = i;
                    mWorksContentList.set(i, worksContent);
                    break;
                }
            }
        }

        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * 更新内容编辑状态
     */
    public void updateContentEditStateByConcreteID(long worksID, int editState) {
        int index = positionByConcreteID(worksID);

        if (index != -1) {
            DesignWorksContent content = mWorksContentList.get(index);
            // Notifies only on a real change, which avoids a rebind and an image reload when the
            // state is already set.
            if(content.getEditState() != editState){
                content.setEditState(editState);
                notifyItemChanged(index);
            }
        }

    }

    /**
     * 根据ID更新作品名称
     */
    public void updateContentNameByConcreteID(long worksID, String name) {
        int index = positionByConcreteID(worksID);

        if (index != -1) {
            DesignWorksContent content = mWorksContentList.get(index);
            // TextUtils.equals treats two nulls as equal, so a null name replacing a null name
            // causes no rebind.
            if(!TextUtils.equals(content.getName(), name)) {
                content.setName(name);
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Returns the first position whose concrete ID matches, or -1 when the list is null or has no
     * match.
     */
    private int positionByConcreteID(long worksID) {
        if (mWorksContentList != null) {
            for (int i = 0; i < mWorksContentList.size(); i++) {
                DesignWorksContent designWorksContent = mWorksContentList.get(i);
                if (worksID == designWorksContent.getConcreteID()) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mWorksContentList == null || position >= mWorksContentList.size()) {
            return;
        }

        DesignWorksContent designWorksContent = mWorksContentList.get(position);
        if (designWorksContent != null) {
            holder.bindData(designWorksContent);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_works, parent, false);
        return new ViewHolder(v);
    }

    public interface OnWorksContentListener {

        void onWorksContentClick(DesignWorksContent worksContent, int position);

        void onWorksOperateClick(DesignWorksContent worksContent, int position, int operateType);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mPreviewImgView;
        private ImageView mMoreImgView;
        /**
         * A tap less than this many milliseconds after the previous tap on the same view is
         * ignored.
         */
        private final int MIN_CLICK_DELAY_TIME = 1000;
        private long mItemViewLastClickTime;
        private long mMoreViewLastClickTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mMoreImgView = itemView.findViewById(R.id.imgv_more);
        }

        public void bindData(DesignWorksContent worksContent) {
            if (worksContent == null) {
                return;
            }

            // 动态设置ImageView宽高的比
            int width = mItemViewWidth;
            // Scales the work's height by width over work width. For example, a 1080×1920 work at
            // width 540 gives a scale of 0.5 and a height of 960; the cast drops any fraction.
            int height = (int) (worksContent.getHeight() * ((float) width / worksContent.getWidth()));
            ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            mPreviewImgView.setLayoutParams(layoutParams);

            if (!TextUtils.isEmpty(worksContent.getPreviewImageURL())) {
                String imageUrl = worksContent.getPreviewImageURL();
                // Only remote URLs are rewritten into a sized URL from the row's measured width,
                // the work's dimensions and 90; local paths load as given.
                if (worksContent.getPreviewImageURL().startsWith("http") || worksContent.getPreviewImageURL().startsWith("https")) {
                    imageUrl = UrlUtil.getDefaultSizeImageUrl(worksContent.getPreviewImageURL(), itemView.getWidth(), worksContent.getWidth(), worksContent.getHeight(), 90);
                }
                // 根据vip图水印规则显示vip图水印
                EditUtils.WATER_MARKER_TYPE markerType = EditUtils.getWatermarkType(worksContent.isVip(), worksContent.isBuy());
                // For an existing local file both memory and disk caches are skipped, so each bind
                // decodes the file as it is now. Other URLs use Glide's automatic disk caching.
                boolean isFileExist = FileUtil.isFileExist(imageUrl);
                // Transforms apply in order: transparency, rounded corners (6dp radius, 1dp
                // margin), then the watermark. Only BIG_MARKER is kept; any other marker type
                // becomes NONE_MARKER.
                Glide.with(itemView).load(imageUrl)
                        .skipMemoryCache(isFileExist)
                        .diskCacheStrategy(isFileExist ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                        .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                        .transform(new GlideTransparentTransformation(), new RoundedCornersTransformation(ScreenUtil.dp2px(6.0F), ScreenUtil.dp2px(1.0F)), new GlideVipWaterMarkFormation(true, markerType == EditUtils.WATER_MARKER_TYPE.BIG_MARKER ? EditUtils.WATER_MARKER_TYPE.BIG_MARKER : EditUtils.WATER_MARKER_TYPE.NONE_MARKER))
                        .into(mPreviewImgView);
            } else {
                // Clears the image so a recycled row does not keep the preview of a work it showed
                // before.
                mPreviewImgView.setImageBitmap(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last-tap time is updated even when a tap is dropped. So after one
                    // reported tap, further taps every 600 ms are all dropped, because each one
                    // resets the timestamp. Timestamps belong to the holder and carry over across
                    // rebinds.
                    long nowTime = System.currentTimeMillis();
                    long interval = nowTime - mItemViewLastClickTime;
                    mItemViewLastClickTime = nowTime;
                    if (interval < MIN_CLICK_DELAY_TIME) {
                        return;
                    }

                    if (mWorksContentListener != null) {
                        // getAdapterPosition gives the row's position at tap time, which can
                        // differ from the bind position after inserts or removals.
                        mWorksContentListener.onWorksContentClick(worksContent, getAdapterPosition());
                    }
                }
            });

            mMoreImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses its own timestamp, so a row tap and a more tap close together are both
                    // delivered.
                    long nowTime = System.currentTimeMillis();
                    long interval = nowTime - mMoreViewLastClickTime;
                    mMoreViewLastClickTime = nowTime;
                    if (interval < MIN_CLICK_DELAY_TIME) {
                        return;
                    }

                    if (mWorksContentListener != null) {
                        mWorksContentListener.onWorksOperateClick(worksContent, getAdapterPosition(), OPERATE_TYPE_MORE);
                    }
                }
            });
        }
    }
}
