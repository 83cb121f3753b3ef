/*
 * Lists AI writing records with an optional selection mode. Selection is kept as a list of record
 * uuids, apart from the record list, so it does not depend on row positions; setRecordSelected
 * updates it and refreshes only the affected row. In selection mode each row shows a select
 * indicator and a background that reflect whether its uuid is selected; otherwise it shows the
 * enter icon. removeRecordByID takes a single record out by uuid with a per-row removal
 * notification, and every row click passes its record to the listener.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIWritingRecord;

import java.util.ArrayList;
import java.util.List;

public class AIWritingRecordListAdapter extends RecyclerView.Adapter<AIWritingRecordListAdapter.ViewHolder>
{
    private List<AIWritingRecord> mRecordList;
    private OnAIWritingRecordClickListener mListener;
    /**
     * When true, rows show the select indicator instead of the enter icon; changing it rebinds all
     * rows.
     */
    private boolean mHasSelectView = false;
    /**
     * Uuids of the selected records, created on the first setRecordSelected; while null, no row is
     * drawn as selected.
     */
    private List<String> mSelectedIDList;

    /**
     * Does nothing if nothing was ever selected; otherwise empties the selection and rebinds every
     * row so none stays highlighted.
     */
    public void clearSelectedIDList()
    {
        if (mSelectedIDList == null)
        {
            return;
        }
        mSelectedIDList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return mRecordList == null ? 0 : mRecordList.size();
    }

    /**
     * Returns the internal list itself, so changes made through it are not reported to the
     * RecyclerView.
     */
    public List<AIWritingRecord> getRecordList()
    {
        return mRecordList;
    }

    /**
     * Scans for the first record whose uuid equals id; TextUtils.equals treats two nulls as equal.
     * It returns null and changes nothing when there is no match or no list yet.
     */
    public AIWritingRecord removeRecordByID(String id)
    {
        AIWritingRecord recordData = null;
        int position = -1;
        if (mRecordList != null)
        {
            for (int i = 0; i < mRecordList.size(); i++)
            {
                AIWritingRecord record = mRecordList.get(i);
                if (TextUtils.equals(id, record.uuid))
                {
                    recordData = record;
                    position = i;
                    break;
                }
            }
        }

        // notifyItemRemoved lets only that row animate out, and the rows after it shift up one
        // position.
        if (position != -1)
        {
            mRecordList.remove(position);
            notifyItemRemoved(position);
        }

        return recordData;
    }

    public void setHasSelectView(boolean hasSelectView)
    {
        mHasSelectView = hasSelectView;
        notifyDataSetChanged();
    }

    public void setOnAIWritingRecordClickListener(OnAIWritingRecordClickListener listener)
    {
        mListener = listener;
    }

    /**
     * A null list is ignored; otherwise the contents replace the current rows.
     */
    public void setRecordList(List<AIWritingRecord> recordList)
    {
        if (recordList == null)
        {
            return;
        }
        if (mRecordList == null)
        {
            mRecordList = new ArrayList<>();
        }

        mRecordList.clear();
        mRecordList.addAll(recordList);
        notifyDataSetChanged();
    }

    /**
     * Changes the selection only when the requested state differs from the stored one. For
     * example, with "a" unselected, (a, true) adds it and refreshes its row, while a second (a,
     * true) returns early with no refresh.
     */
    public void setRecordSelected(String id, boolean isSelected)
    {
        if (mSelectedIDList == null)
        {
            mSelectedIDList = new ArrayList<>();
        }
        if (mSelectedIDList.contains(id) && !isSelected)
        {
            mSelectedIDList.remove(id);
        } else if (!mSelectedIDList.contains(id) && isSelected)
        {
            mSelectedIDList.add(id);
        } else
        {
            return;
        }

        // Only the first row with a matching uuid is refreshed; if no row matches, the uuid is
        // still stored and shows as selected once such a row is bound.
        if (mRecordList != null)
        {
            for (int i = 0; i < mRecordList.size(); i++)
            {
                AIWritingRecord recordData = mRecordList.get(i);
                if (TextUtils.equals(id, recordData.uuid))
                {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mRecordList != null && position < mRecordList.size())
        {
            AIWritingRecord recordData = mRecordList.get(position);
            if (recordData != null)
            {
                holder.bindData(recordData);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_writing_record, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mTitleTxtView;
        private TextView mContentTxtView;
        private ImageView mEnterImgView;
        private ImageView mSelectImgView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mContentTxtView = itemView.findViewById(R.id.txt_content);
            mEnterImgView = itemView.findViewById(R.id.imgv_enter);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
        }

        public void bindData(AIWritingRecord recordData)
        {
            if (recordData == null)
            {
                return;
            }
            if (!TextUtils.isEmpty(recordData.name))
            {
                mTitleTxtView.setText(recordData.name);
            } else
            {
                mTitleTxtView.setText("");
            }

            if (!TextUtils.isEmpty(recordData.keyword))
            {
                mContentTxtView.setText(recordData.keyword);
            } else
            {
                mContentTxtView.setText("");
            }

            // Both branches set the background and both icons' visibility, because a recycled
            // holder may still carry the other mode's state.
            if (mHasSelectView)
            {
                mSelectImgView.setVisibility(View.VISIBLE);
                mEnterImgView.setVisibility(View.GONE);

                if (mSelectedIDList != null && mSelectedIDList.contains(recordData.uuid))
                {
                    mSelectImgView.setSelected(true);
                    itemView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_4);
                } else
                {
                    itemView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_6);
                    mSelectImgView.setSelected(false);
                }
            } else
            {
                itemView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_6);
                mSelectImgView.setVisibility(View.GONE);
                mEnterImgView.setVisibility(View.VISIBLE);
            }

            // The listener is read at click time, so one set after binding still receives clicks.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null)
                    {
                        mListener.onAIWritingRecordItemClick(recordData);
                    }
                }
            });
        }
    }

    public interface OnAIWritingRecordClickListener
    {
        void onAIWritingRecordItemClick(AIWritingRecord recordData);
    }
}
