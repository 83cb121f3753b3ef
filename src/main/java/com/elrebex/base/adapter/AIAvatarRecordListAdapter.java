/*
 * Shows AI avatar generation records, each row switching between a processing section with an
 * estimated percentage, a succeeded section with a horizontal photo strip, and a failed section
 * with a reason. Records arrive through setRecords, which replaces them, or addRecords, which
 * appends them, and updateRecord swaps one record in by aiPortraitId. For a succeeded record the
 * row builds a fresh AIAvatarPreviewListAdapter and registers itself as that adapter's listener. A
 * photo tap therefore comes back into RecordViewHolder.onItemClick, which looks up the record at
 * the row's current position and reports it together with the photo index. The remake text
 * forwards the bound record to onRemakeClick.
 */
package com.elrebex.base.adapter;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIAvatarDetail;
import com.elrebex.base.model.AIAvatarPreview;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.util.ScreenUtil;

/**
 * AI头像创作记录列表适配器
 */
public class AIAvatarRecordListAdapter extends RecyclerView.Adapter<AIAvatarRecordListAdapter.RecordViewHolder>
{
    private List<AIAvatarDetail> records;
    private OnRecordClickListener clickListener;

    /**
     * Appends and notifies only the new range; a null argument is ignored. Example: with 10
     * records, adding 5 calls notifyItemRangeInserted(10, 5), covering positions 10 to 14.
     */
    public void addRecords(List<AIAvatarDetail> items)
    {
        if (items == null)
        {
            return;
        }
        if (records == null)
        {
            records = new ArrayList<>();
        }
        int start = records.size();
        records.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position)
    {
        if (records == null || position >= records.size())
        {
            return;
        }
        AIAvatarDetail record = records.get(position);
        if (record == null)
        {
            return;
        }
        holder.bind(record);
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_avatar_record, parent, false);
        RecordViewHolder holder = new RecordViewHolder(itemView);
        return holder;
    }

    /**
     * Replaces the contents of the adapter's own list; a null argument is ignored and keeps the
     * current records, while an empty list clears them.
     */
    public void setRecords(List<AIAvatarDetail> items)
    {
        if (items == null)
        {
            return;
        }
        if (records == null)
        {
            records = new ArrayList<>();
        }
        this.records.clear();
        this.records.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Matches on aiPortraitId and replaces the stored object with the new one, rebinding only that
     * row; the first match wins, and an id with no match changes nothing.
     */
    public void updateRecord(AIAvatarDetail item)
    {
        if (item == null || records == null || records.isEmpty())
        {
            return;
        }
        int index = -1;
        for (int i = 0; i<records.size(); i++)
        {
            AIAvatarDetail portrait = records.get(i);
            if (portrait.aiPortraitId == item.aiPortraitId)
            {
                records.set(i, item);
                index = i;
                break;
            }
        }
        if (index != -1)
        {
            notifyItemChanged(index);
        }
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it are not announced to the
     * RecyclerView.
     */
    public List<AIAvatarDetail> getRecords()
    {
        return records;
    }

    @Override
    public int getItemCount()
    {
        return records == null ? 0 : records.size();
    }

    public interface OnRecordClickListener
    {
        /**
         * 重做
         * @param record 记录
         */
        void onRemakeClick(AIAvatarDetail record);

        /**
         * 点击记录item
         * @param record 记录
         * @param photoIndex 点击第几个照片
         */
        void onRecordItemClick(AIAvatarDetail record, int photoIndex);
    }

    public void setOnRecordClickListener(OnRecordClickListener listener)
    {
        clickListener = listener;
    }

    class RecordViewHolder extends RecyclerView.ViewHolder implements AIAvatarPreviewListAdapter.OnAIAvatarClickListener
    {
        private TextView titleText;
        private TextView numText;
        private LinearLayout succeedContent;
        private LinearLayout processingContent;
        private LinearLayout failedContent;
        private ProgressBar progressBar;
        private TextView processingText;
        private RecyclerView photoList;
        private TextView remakeText;
        private TextView failedDescText;

        public RecordViewHolder(@NonNull View itemView)
        {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            numText = (TextView) itemView.findViewById(R.id.txt_num);
            succeedContent = (LinearLayout) itemView.findViewById(R.id.llayout_succeed_content);
            processingContent = (LinearLayout) itemView.findViewById(R.id.llayout_processing_content);
            failedContent = (LinearLayout) itemView.findViewById(R.id.llayout_failed_content);
            progressBar = (ProgressBar) itemView.findViewById(R.id.prg_processing);
            processingText = (TextView) itemView.findViewById(R.id.txt_processing);
            photoList = (RecyclerView) itemView.findViewById(R.id.recyv_photo_list);
            remakeText = (TextView) itemView.findViewById(R.id.txt_remake);
            failedDescText = (TextView) itemView.findViewById(R.id.txt_failed_desc);
            // The layout manager and the decoration are set once per holder here rather than in
            // bind, so rebinding does not stack decorations.
            photoList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            photoList.addItemDecoration(new RecyclerView.ItemDecoration()
            {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
                {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds 5dp on both sides of each photo, which gives 10dp between neighbours
                    // and 5dp at the two ends.
                    outRect.set(ScreenUtil.dp2px(5), 0, ScreenUtil.dp2px(5), 0);
                }
            });
        }

        public void bind(AIAvatarDetail record)
        {
            if (record == null)
            {
                return;
            }
            if (!TextUtils.isEmpty(record.title))
            {
                titleText.setText(record.title);
            }
            else
            {
                titleText.setText("");
            }
            // The num_format string resource is filled with record.nums.
            numText.setText(String.format(itemView.getResources().getString(R.string.num_format), record.nums));
            // Waiting and processing share the processing section.
            if (AIAvatarDetail.GENERATE_STATUS_WAIT == record.status || AIAvatarDetail.GENERATE_STATUS_PROCESSING == record.status)
            {
                processingContent.setVisibility(View.VISIBLE);
                succeedContent.setVisibility(View.GONE);
                failedContent.setVisibility(View.GONE);
                // createdTime is treated as milliseconds; elapsed seconds are clamped to at least
                // 1, so a clock behind createdTime still yields a positive value.
                long diff = (System.currentTimeMillis() - record.createdTime) / 1000;
                diff = diff < 1 ? 1 : diff;
                // Progress is elapsed time over dueSec, capped at 0.99 so the bar never reads 100%
                // before the status changes. Example: 30s elapsed with dueSec 120 gives 0.25,
                // shown as 25%; 200s elapsed gives 1.67, capped to 99%. A dueSec of 0 yields
                // infinity in float division and is capped the same way.
                float progress = (float) diff / record.dueSec;
                progress = progress >= 1.0f ? 0.99f : progress;
                progressBar.setProgress((int) (progress * 100));
                processingText.setText(String.format("%d%%", (int)(progress * 100)));
            }
            else if (AIAvatarDetail.GENERATE_STATUS_SUCCEED == record.status)
            {
                processingContent.setVisibility(View.GONE);
                succeedContent.setVisibility(View.VISIBLE);
                failedContent.setVisibility(View.GONE);
                // A new adapter on each bind keeps the strip tied to this record and uses 70dp
                // thumbnails instead of the preview adapter's default size; photo taps route back
                // to this holder.
                AIAvatarPreviewListAdapter photoListAdapter = new AIAvatarPreviewListAdapter();
                photoListAdapter.setImageSize(ScreenUtil.dp2px(70));
                photoListAdapter.setOnAIAvatarClickListener(this);
                // With no images, setPreviews is never called, so the strip's adapter has a null
                // list and shows nothing.
                if (record.images != null && !record.images.isEmpty())
                {
                    List<AIAvatarPreview> photos = new ArrayList<>();
                    for (String image : record.images)
                    {
                        // Each image string becomes the first constructor argument of
                        // AIAvatarPreview, with "" as the second.
                        photos.add(new AIAvatarPreview(image, ""));
                    }
                    photoListAdapter.setPreviews(photos);
                }
                photoList.setAdapter(photoListAdapter);
            }
            else if (AIAvatarDetail.GENERATE_STATUS_FAILED == record.status)
            {
                processingContent.setVisibility(View.GONE);
                succeedContent.setVisibility(View.GONE);
                failedContent.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(record.failReason))
                {
                    failedDescText.setText(record.failReason);
                }
                else
                {
                    failedDescText.setText("");
                }
            }
            // Set for every status, capturing the record passed to this bind.
            remakeText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onRemakeClick(record);
                    }
                }
            });
        }

        @Override
        public void onItemClick(int position, AIAvatarPreview preview)
        {
            // The position is looked up at click time rather than captured, so a record replaced
            // by updateRecord or shifted by an insert still resolves to what the row now shows; a
            // negative or out-of-range position returns without calling the listener.
            int recordPosition = getAdapterPosition();
            if (records == null || recordPosition < 0 || recordPosition >= records.size())
            {
                return;
            }
            AIAvatarDetail record = records.get(recordPosition);
            if (clickListener != null)
            {
                clickListener.onRecordItemClick(record, position);
            }
        }
    }
}
