/*
 * Shows a horizontal strip of template preview cards, each sized from a shared item width and the
 * template's own aspect ratio. The template list can be replaced, appended or prepended, and each
 * change issues the matching RecyclerView notification. Holders read itemWidth, showName and the
 * click listener from the enclosing adapter at bind or click time. They load the preview through
 * Glide and report debounced taps to TemplateClickListener.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.DesignTemplateContent;
import com.bumptech.glide.Glide;

import com.elrebex.base.glide.GlideTransparentTransformation;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.manager.AppConfigManager;

import com.elrebex.base.util.UrlUtil;

public class HomeDesignListAdapter extends RecyclerView.Adapter<HomeDesignListAdapter.TemplateViewHolder> {
    private List<DesignTemplateContent> templates;
    private int itemWidth = 0;
    private boolean showName = false;

    private TemplateClickListener listener;

    /**
     * Adds at the end and notifies only the new range; a null list is ignored, and an empty one
     * notifies a zero-length range.
     */
    public void appendTemplates(List<DesignTemplateContent> templateContentList) {
        if (templateContentList == null) {
            return;
        }

        if (this.templates == null) {
            this.templates = new ArrayList<>();
        }

        int start = this.templates.size();
        this.templates.addAll(templateContentList);
        notifyItemRangeInserted(start, templateContentList.size());
    }

    /**
     * With setToFront the new items take positions 0 to n-1 and existing ones shift down by n;
     * otherwise this matches appendTemplates.
     */
    public void addTemplates(List<DesignTemplateContent> templateContentList, boolean setToFront) {
        if (templateContentList == null) {
            return;
        }

        if (this.templates == null) {
            this.templates = new ArrayList<>();
        }

        if (setToFront) {
            this.templates.addAll(0, templateContentList);
            notifyItemRangeInserted(0, templateContentList.size());
        } else {
            int start = this.templates.size();
            this.templates.addAll(templateContentList);
            notifyItemRangeInserted(start, templateContentList.size());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
        // Positions beyond the list and null entries are left unbound, so the recycled holder
        // keeps whatever it showed before.
        if (this.templates == null || position >= templates.size()) {
            return;
        }
        DesignTemplateContent content = templates.get(position);
        if (content == null) {
            return;
        }

        holder.bind(content);
    }

    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_design, parent, false);
        return new TemplateViewHolder(view);
    }

    /**
     * Copies the entries into the adapter's own list and redraws all cards; null leaves the
     * current list in place.
     */
    public void setTemplates(List<DesignTemplateContent> templateContentList) {
        if (templateContentList == null) {
            return;
        }

        if (templates == null) {
            templates = new ArrayList<>();
        }

        templates.clear();
        templates.addAll(templateContentList);

        notifyDataSetChanged();
    }

    /**
     * Redraws every card because bind reads itemWidth to size the preview and name views.
     */
    public void setItemWidth(int width) {
        itemWidth = width;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return templates == null ? 0 : templates.size();
    }

    /**
     * Sends no notification, so the flag applies only when cards are next bound, e.g. after a
     * following setTemplates.
     */
    public void setShowName(boolean show) {
        showName = show;
    }

    class TemplateViewHolder extends RecyclerView.ViewHolder {
        private final int clickIntervalMs = 1000;

        private ImageView previewView;
        private TextView nameView;
        private ImageView vipIconView;
        private long lastClickTime;

        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);

            previewView = itemView.findViewById(R.id.imgv_preview);
            nameView = itemView.findViewById(R.id.txt_name);
            vipIconView = itemView.findViewById(R.id.imgv_vip_icon);
        }

        public void bind(final DesignTemplateContent content) {
            if (content == null) {
                return;
            }

            // 设置预览图大小
            ViewGroup.LayoutParams previewlayoutParams = previewView.getLayoutParams();
            previewlayoutParams.width = itemWidth;
            // Height keeps the template's aspect ratio at itemWidth: with itemWidth 345 and a 1000
            // × 1500 template, 345 / 1000 × 1500 = 517 px. Wide templates are floored at 130 px,
            // so a 345-wide card for 1000 × 200 becomes 130, not 69.
            previewlayoutParams.height = (int) (((float)itemWidth / content.getWidth()) * content.getHeight());
            if (previewlayoutParams.height < 130) {
                previewlayoutParams.height = 130;
            }
            previewView.setLayoutParams(previewlayoutParams);
            // 设置名称大小
            ViewGroup.LayoutParams nameLayoutParams = nameView.getLayoutParams();
            nameLayoutParams.width = itemWidth;
            // The name area is a quarter of the card width, e.g. 86 px for 345.
            nameLayoutParams.height = itemWidth/4;
            nameView.setLayoutParams(nameLayoutParams);

            if (!TextUtils.isEmpty(content.getPreviewImageURL())) {
                String previewUrl = content.getPreviewImageURL();
                // Any http or https address is rewritten by UrlUtil using the view's current
                // width, the template size and 90; other non-empty strings go to Glide unchanged.
                if (content.getPreviewImageURL().startsWith("http") || content.getPreviewImageURL().startsWith("https")) {
                    previewUrl = UrlUtil.getDefaultSizeImageUrl(content.getPreviewImageURL(), itemView.getWidth(), content.getWidth(), content.getHeight(), 90);
                }
                Glide.with(itemView).load(previewUrl).placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                        .transform(new GlideTransparentTransformation()).into(previewView);
            } else {
                // With no URL, the pending Glide load is cleared and the image emptied, so a
                // recycled card shows neither an earlier template's picture nor a late-arriving
                // one.
                Glide.with(itemView).clear(previewView);
                previewView.setImageBitmap(null);
            }

            if (showName) {
                nameView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(content.getName())) {
                    nameView.setText(content.getName());
                } else {
                    nameView.setText("");
                }
            } else {
                nameView.setVisibility(View.GONE);
            }

            // The VIP badge shows only when VIP is enabled in config, the design type is not 2,
            // and the template is marked VIP.
            if (!AppConfigManager.getInstance().enableVip()) {
                vipIconView.setVisibility(View.GONE);
            } else {
                if (2 == content.getDesignType()) {
                    vipIconView.setVisibility(View.GONE);
                } else {
                    vipIconView.setVisibility(content.isVip() ? View.VISIBLE : View.GONE);
                }
            }

            // The listener is replaced on every bind so it reports the current content; taps
            // within 1000 ms of the previous tap are dropped, and each tap restarts that window.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    float interval = currentTime - lastClickTime;
                    lastClickTime = currentTime;
                    if (interval < 1000.0F) {
                        return;
                    }

                    if (HomeDesignListAdapter.this.listener != null) {
                        HomeDesignListAdapter.this.listener.onTemplateClick(content);
                    }
                }
            });
        }
    }

    public void setOnHomeDesignListener(TemplateClickListener listener) {
        this.listener = listener;
    }

    public interface TemplateClickListener {
        void onTemplateClick(DesignTemplateContent content);
    }
}
