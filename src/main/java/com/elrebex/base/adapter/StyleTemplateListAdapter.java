/*
 * Shows design templates as a grid of square preview cards and draws a frame around the one whose
 * templateId matches the stored selection. setTemplateList copies the entries in and clears the
 * selection. setSelectedTemplateId rebinds only the old and new rows. A tap only reports the
 * template through OnStyleTemplateSelectedListener. The row's frame moves only when the caller
 * then passes that template's id to setSelectedTemplateId.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class StyleTemplateListAdapter extends RecyclerView.Adapter<StyleTemplateListAdapter.ViewHolder>
{
    /**
     * The adapter's own copy, filled by setTemplateList; it stays null until the first non-null
     * list arrives, and getItemCount then reports 0.
     */
    private List<DesignTemplateContent> mTemplateContentList = null;
    private OnStyleTemplateSelectedListener mTemplateSelectedListener;
    /**
     * Compared with each row's templateId in bindData; it is 0 both at start and after every
     * setTemplateList, so no row is framed unless a template really has id 0.
     */
    private long mSelectedTemplateId;

    @Override
    public int getItemCount()
    {
        return mTemplateContentList == null ? 0 : mTemplateContentList.size();
    }

    public void setOnTemplateSelectedListener(OnStyleTemplateSelectedListener listener)
    {
        mTemplateSelectedListener = listener;
    }

    /**
     * Both positions are looked up before the field is overwritten, so the row losing the frame
     * and the row gaining it are both rebound. An id that is absent from the list gives -1 and is
     * skipped. Passing the current id returns without redrawing anything.
     */
    public void setSelectedTemplateId(long templateId)
    {
        if (templateId == mSelectedTemplateId)
        {
            return;
        }

        int lastPosition = templateIndexById(mSelectedTemplateId);
        int curPosition = templateIndexById(templateId);
        mSelectedTemplateId = templateId;

        if (lastPosition != -1)
        {
            notifyItemChanged(lastPosition);
        }

        if (curPosition != -1)
        {
            notifyItemChanged(curPosition);
        }
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the entries are copied and the
     * selection is reset to 0, because old ids may not exist in the new list.
     */
    public void setTemplateList(List<DesignTemplateContent> templateContentList)
    {
        if (templateContentList == null)
        {
            return;
        }
        if (mTemplateContentList == null)
        {
            mTemplateContentList = new ArrayList<>();
        }
        mTemplateContentList.clear();
        mTemplateContentList.addAll(templateContentList);

        mSelectedTemplateId = 0;
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first row with a matching templateId, or -1 when nothing
     * matches or no list has been set.
     */
    public int templateIndexById(long templateId)
    {
        if (mTemplateContentList != null)
        {
            for (int i = 0; i < mTemplateContentList.size(); i++)
            {
                DesignTemplateContent templateContent = mTemplateContentList.get(i);
                if (templateContent.templateId == templateId)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Guards against a position past the end of the list, and skips null entries, which leave
        // the holder as it was.
        if (mTemplateContentList != null && mTemplateContentList.size() > position)
        {
            DesignTemplateContent content = mTemplateContentList.get(position);
            if (content != null)
            {
                holder.bindData(content);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style_template, parent, false);
        return new ViewHolder(viewItem);
    }

    public interface OnStyleTemplateSelectedListener
    {
        /**
         * 选中某个模板
         */
        void onStyleTemplateSelected(DesignTemplateContent content);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private CardView mPreviewCardView;
        private ImageView mPreviewImgView;
        private TextView mNameTxtView;
        private View mSelectBoxView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mPreviewCardView = itemView.findViewById(R.id.cardv_preview);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectBoxView = itemView.findViewById(R.id.view_select_box);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(DesignTemplateContent templateContent)
        {
            if (templateContent == null)
            {
                return;
            }

            // Four columns share the screen width minus 86dp. For example, a 1080px screen where
            // dp2px(86) gives 258 yields (1080 - 258) / 4 = 205px, because the division is
            // integer.
            int itemWidth = (ScreenUtil.getRawScreenWidth(itemView.getContext()) - ScreenUtil.dp2px(86)) / 4;
            ViewGroup.LayoutParams previewListLayoutParams = mPreviewCardView.getLayoutParams();
            previewListLayoutParams.width = itemWidth;
            previewListLayoutParams.height = itemWidth;
            mPreviewCardView.setLayoutParams(previewListLayoutParams);

            // The select box gets the same square size, so it sits exactly over the preview card.
            ViewGroup.LayoutParams selectBoxLayoutParams = mSelectBoxView.getLayoutParams();
            selectBoxLayoutParams.width = itemWidth;
            selectBoxLayoutParams.height = itemWidth;
            mSelectBoxView.setLayoutParams(selectBoxLayoutParams);

            ViewGroup.LayoutParams titleLayoutParams = mNameTxtView.getLayoutParams();
            titleLayoutParams.width = itemWidth;
            mNameTxtView.setLayoutParams(titleLayoutParams);


            // 背景图
            if (!TextUtils.isEmpty(templateContent.previewImgUrl))
            {
                String imageUrl = templateContent.previewImgUrl;
                // Remote URLs are rewritten from the item's current width, the template's own size
                // and the value 90. Other paths load unchanged. itemView.getWidth() is 0 until the
                // view has been laid out.
                if (imageUrl.startsWith("http") || imageUrl.startsWith("https"))
                {
                    imageUrl = UrlUtil.getDefaultSizeImageUrl(imageUrl, itemView.getWidth(), templateContent.getWidth(),
                            templateContent.getHeight(), 90);
                }
                Glide.with(itemView).load(imageUrl).transform(new GlideTransparentTransformation()).into(mPreviewImgView);
            }

            // Both branches set visibility and padding, so a recycled holder never keeps another
            // row's frame. The 2dp content padding insets the preview inside the visible box.
            if (mSelectedTemplateId == templateContent.templateId)
            {
                mSelectBoxView.setVisibility(View.VISIBLE);
                mPreviewCardView.setContentPadding(ScreenUtil.dp2px(2), ScreenUtil.dp2px(2), ScreenUtil.dp2px(2), ScreenUtil.dp2px(2));
            }
            else
            {
                mSelectBoxView.setVisibility(View.GONE);
                mPreviewCardView.setContentPadding(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(templateContent.getName()))
            {
                mNameTxtView.setText(templateContent.getName());
            }
            else
            {
                mNameTxtView.setText("");
            }

            // The listener is re-set on every bind, so it always reports the content bound last.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 模板选中回调
                    if (mTemplateSelectedListener != null)
                    {
                        mTemplateSelectedListener.onStyleTemplateSelected(templateContent);
                    }
                }
            });
        }
    }
}
