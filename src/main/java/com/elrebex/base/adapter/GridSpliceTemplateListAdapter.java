/*
 * Shows grid-splice template choices as cells. Four fixed frame ids map to bundled icons, and
 * other templates load a preview image from their URL, which is passed through ImageUtil before
 * display. The list grows by appending with addTemplateList or is replaced by setTemplateList, and
 * single entries are swapped with updateTemplateContent, each sending a matching change notice.
 * One selected template is tracked by id and drawn as a box. A tap only reports the template to
 * the OnGridTemplateClickListener, so the caller must call setSelectedTemplateId to move the box.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.ui.edit.EditGridSpliceTemplateView;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class GridSpliceTemplateListAdapter extends RecyclerView.Adapter<GridSpliceTemplateListAdapter.ViewHolder>
{
    /**
     * Created lazily on the first add or set, so it is null until then and every reader checks for
     * it.
     */
    private List<DesignTemplateContent> mTemplateContentList = null;
    private int mItemViewWidth = 0;
    /**
     * Zero until set, and reset to zero whenever setTemplateList replaces the list.
     */
    private long mSelectedTemplateId;
    private OnGridTemplateClickListener mTemplateClickListener;


    /**
     * Appends after the current rows and announces only the new range, so 5 existing rows plus 4
     * added gives an insert of 4 rows at position 5; a null list is ignored.
     */
    public void addTemplateList(List<DesignTemplateContent> templateList)
    {
        if(templateList == null)
        {
            return;
        }

        if(mTemplateContentList == null)
        {
            mTemplateContentList = new ArrayList<>();
        }

        int startPos = mTemplateContentList.size();
        mTemplateContentList.addAll(templateList);
        notifyItemRangeInserted(startPos, templateList.size());
    }

    @Override
    public int getItemCount()
    {
        return mTemplateContentList == null ? 0 : mTemplateContentList.size();
    }

    /**
     * Returns the live list, not a copy, so changing it directly skips the change notices.
     */
    public List<DesignTemplateContent> getTemplateList()
    {
        return mTemplateContentList;
    }

    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setOnGridTemplateClickListener(OnGridTemplateClickListener listener)
    {
        mTemplateClickListener = listener;
    }

    /**
     * Returns early when nothing changes; otherwise only the two affected rows rebind, such as
     * rows 1 and 4 when moving from the template at 1 to the one at 4.
     */
    public void setSelectedTemplateId(long templateId)
    {
        long beforeSelectedTemplateId = mSelectedTemplateId;
        if(templateId == beforeSelectedTemplateId)
        {
            return;
        }

        int beforeSelectedTagIndex = templateIndexById(beforeSelectedTemplateId);
        int currentSelectedTagIndex = templateIndexById(templateId);
        mSelectedTemplateId = templateId;
        notifyItemChanged(beforeSelectedTagIndex);
        notifyItemChanged(currentSelectedTagIndex);
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the entries are copied in
     * and the selection is reset to zero before the full rebind, so no box shows unless a template
     * has id zero.
     */
    public void setTemplateList(List<DesignTemplateContent> templateList)
    {
        if(templateList == null)
        {
            return;
        }
        if(mTemplateContentList == null)
        {
            mTemplateContentList = new ArrayList<>();
        }

        mTemplateContentList.clear();
        mTemplateContentList.addAll(templateList);
        mSelectedTemplateId = 0;
        notifyDataSetChanged();
    }

    /**
     * Linear scan by templateId that returns the first match, or -1 when none matches or no list
     * exists yet.
     */
    public int templateIndexById(long templateId)
    {
        if(mTemplateContentList != null)
        {
            for(int i = 0; i < mTemplateContentList.size(); ++i)
            {
                if(mTemplateContentList.get(i).templateId == templateId)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces one entry in place and rebinds only that row; positions outside the list are
     * ignored.
     */
    public void updateTemplateContent(int pos, DesignTemplateContent content)
    {
        if(mTemplateContentList == null || mTemplateContentList.isEmpty()
                || pos < 0 || pos >= mTemplateContentList.size())
        {
            return;
        }

        mTemplateContentList.set(pos,content);
        notifyItemChanged(pos);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
    {
        if(mTemplateContentList != null && i < mTemplateContentList.size())
        {
            DesignTemplateContent contentBean = mTemplateContentList.get(i);
            if(contentBean != null)
            {
                viewHolder.bindData(contentBean);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_grid_splice_template, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    public interface OnGridTemplateClickListener
    {
        void onGridTemplateItemClick(DesignTemplateContent templateContentBean);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mIconImgView;
        private View mSelectBoxView;
        /**
         * Records which content this holder was last bound to, so an image load started for an
         * earlier item can tell that the holder has been rebound.
         */
        private DesignTemplateContent mBoundTemplateContent;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mIconImgView = itemView.findViewById(R.id.imgv_icon);
            mSelectBoxView = itemView.findViewById(R.id.view_select_box);
        }

        public void bindData(final DesignTemplateContent templateContent)
        {
            mBoundTemplateContent = templateContent;
            if(templateContent == null)
            {
                return;
            }

            // 设置控件大小
            if(mItemViewWidth > 0)
            {
                // The whole cell, not just the icon, is sized to a square mItemViewWidth wide.
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = mItemViewWidth;
                params.height = mItemViewWidth;
                itemView.setLayoutParams(params);
            }

            // The four frame ids use bundled icons and load nothing from the network; only other
            // templates with a non-empty previewImgUrl load an image.
            if(templateContent.templateId == EditGridSpliceTemplateView.GRID_FRAME_NONE)
            {
                mIconImgView.setImageResource(R.drawable.ic_grid_splice_none_frame);
            }
            else if(templateContent.templateId == EditGridSpliceTemplateView.GRID_FRAME_SMALL)
            {
                mIconImgView.setImageResource(R.drawable.ic_grid_splice_small_frame);
            }
            else if(templateContent.templateId == EditGridSpliceTemplateView.GRID_FRAME_MEDIUM)
            {
                mIconImgView.setImageResource(R.drawable.ic_grid_splice_medium_frame);
            }
            else if(templateContent.templateId == EditGridSpliceTemplateView.GRID_FRAME_LARGE)
            {
                mIconImgView.setImageResource(R.drawable.ic_grid_splice_large_frame);
            }
            else if(!TextUtils.isEmpty(templateContent.previewImgUrl))
            {
                mIconImgView.setVisibility(View.VISIBLE);
                // 加载网络图片
                Glide.with(itemView)
                        .asBitmap()
                        .load(templateContent.previewImgUrl)
                        .into(new CustomTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                            {
                                // The reference check drops a bitmap that arrives after this
                                // holder was rebound to another template, so a slow download
                                // cannot paint over the newer item.
                                if(null != bitmap && mBoundTemplateContent == templateContent)
                                {
                                    // The downloaded bitmap is passed through
                                    // ImageUtil.setSolidColor with black, and that result, not the
                                    // original, is what the view shows.
                                    Bitmap scaledBitmap = ImageUtil.setSolidColor(bitmap, Color.BLACK);
                                    mIconImgView.setImageBitmap(scaledBitmap);
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder)
                            {

                            }
                        });
            }

            // Visibility is set on every bind, so a recycled cell shows the box only when its
            // template id equals the selected one.
            mSelectBoxView.setVisibility(mSelectedTemplateId == templateContent.templateId ? View.VISIBLE : View.GONE);

            // item整体点击事件
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(null != mTemplateClickListener)
                    {
                        // The callback receives the bound content object itself, not a copy.
                        mTemplateClickListener.onGridTemplateItemClick(templateContent);
                    }
                }
            });
        }
    }
}
