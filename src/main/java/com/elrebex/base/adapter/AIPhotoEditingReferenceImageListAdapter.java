package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIPhotoEditingReferenceImageContent;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows slots for reference images, each slot in one of three states: empty with an upload prompt,
 * filled by an image that came from a template, or filled by an image the user chose. The image is
 * taken from a bitmap when one is present, otherwise loaded from a URL with Glide. Taps on the
 * upload and change views report an update request with the row position and its content, and a
 * tap on the delete icon reports a delete request; the adapter does not change its own list in
 * either case. The caller then writes the result back through updateReferenceImageByPosition or
 * setReferenceImageList, and setEnableDelete controls whether user images show a delete icon.
 */
public class AIPhotoEditingReferenceImageListAdapter extends RecyclerView.Adapter<AIPhotoEditingReferenceImageListAdapter.ViewHolder> {
    private List<AIPhotoEditingReferenceImageContent> mReferenceImageList;
    private OnAIPhotoEditingReferenceImageListener mListener;
    /**
     * Read only while binding; setEnableDelete does not notify, so rows already on screen show the
     * new value only after they are rebound.
     */
    private boolean mEnableDelete = true;

    @Override
    public int getItemCount() {
        return mReferenceImageList == null ? 0 : mReferenceImageList.size();
    }

    public void setEnableDelete(boolean enableDelete) {
        mEnableDelete = enableDelete;
    }

    public void setOnAIPhotoEditingReferenceImageListener(OnAIPhotoEditingReferenceImageListener listener) {
        mListener = listener;
    }

    /**
     * Null keeps the current slots; any other list is copied into the adapter's own list.
     */
    public void setReferenceImageList(List<AIPhotoEditingReferenceImageContent> referenceImageList) {
        if(referenceImageList == null) {
            return;
        }

        if (mReferenceImageList == null) {
            mReferenceImageList = new ArrayList<>();
        }
        mReferenceImageList.clear();
        if (mReferenceImageList != null) {
            mReferenceImageList.addAll(referenceImageList);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces one slot and rebinds only that row; an empty list or an out-of-range position is
     * ignored. A null item is stored, and binding then skips that row.
     */
    public void updateReferenceImageByPosition(int position, AIPhotoEditingReferenceImageContent referenceImage) {
        if(mReferenceImageList == null || mReferenceImageList.isEmpty() || position < 0 || position >= mReferenceImageList.size()) {
            return;
        }

        mReferenceImageList.set(position, referenceImage);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mReferenceImageList == null) {
            return;
        }

        if (position >= mReferenceImageList.size()) {
            return;
        }

        AIPhotoEditingReferenceImageContent imageContent = mReferenceImageList.get(position);
        // A null slot is skipped, and the holder keeps its previous views.
        if(imageContent == null) {
            return;
        }

        holder.bindData(imageContent);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_photo_editing_reference_image, parent, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mUploadLayout1;
        private LinearLayout mUploadLayout2;
        private ImageView mPreviewImgView;
        private ImageView mDeleteImgView;
        private ImageView mUploadImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mUploadLayout1 = itemView.findViewById(R.id.llayout_reference_upload1);
            mUploadLayout2 = itemView.findViewById(R.id.llayout_reference_upload2);
            mPreviewImgView = itemView.findViewById(R.id.imgv_reference_preview);
            mDeleteImgView = itemView.findViewById(R.id.imgv_reference_delete);
            mUploadImgView = itemView.findViewById(R.id.imgv_reference_upload);
        }

        public void bindData(AIPhotoEditingReferenceImageContent imageContent) {
            if(imageContent == null) {
                return;
            }

            // hasImage picks the state; when both a bitmap and a URL are set, the bitmap is shown
            // and the URL is not loaded.
            if (imageContent.hasImage()) {
                mPreviewImgView.setVisibility(View.VISIBLE);
                if(imageContent.image != null) {
                    mPreviewImgView.setImageBitmap(imageContent.image);
                } else if(!TextUtils.isEmpty(imageContent.imageUrl)) {
                    Glide.with(itemView).load(imageContent.imageUrl).into(mPreviewImgView);
                }

                // Template images show only the second upload layout, so the image can be replaced
                // but not deleted from this row.
                if(imageContent.isFromTemplate) {
                    mUploadLayout1.setVisibility(View.GONE);
                    mUploadLayout2.setVisibility(View.VISIBLE);
                    mUploadImgView.setVisibility(View.GONE);
                    mDeleteImgView.setVisibility(View.GONE);
                } else {
                    // User images show the upload icon for replacing, with the delete icon only
                    // while deletion is enabled.
                    mUploadLayout1.setVisibility(View.GONE);
                    mUploadLayout2.setVisibility(View.GONE);
                    mUploadImgView.setVisibility(View.VISIBLE);
                    mDeleteImgView.setVisibility(mEnableDelete ? View.VISIBLE : View.GONE);
                }
            } else {
                // Empty slot: only the first upload layout is visible, and the preview is hidden.
                mUploadLayout1.setVisibility(View.VISIBLE);
                mUploadLayout2.setVisibility(View.GONE);
                mPreviewImgView.setVisibility(View.GONE);
                mDeleteImgView.setVisibility(View.GONE);
                mUploadImgView.setVisibility(View.GONE);
            }

            // Listeners are set on all four views in every state; views set to GONE receive no
            // taps. The position is read at tap time, so it follows inserts and removals, and it
            // can be RecyclerView.NO_POSITION (-1) while a row is being removed.
            mUploadLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onAIPhotoEditingReferenceImageUpdate(getAdapterPosition(), imageContent);
                    }
                }
            });

            mUploadLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onAIPhotoEditingReferenceImageUpdate(getAdapterPosition(), imageContent);
                    }
                }
            });

            mUploadImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onAIPhotoEditingReferenceImageUpdate(getAdapterPosition(), imageContent);
                    }
                }
            });

            // The delete callback gets the position and content, and removing the slot is up to
            // the listener, since the adapter list is left unchanged here.
            mDeleteImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onAIPhotoEditingReferenceImageDelete(getAdapterPosition(), imageContent);
                    }
                }
            });
        }
    }

    public interface OnAIPhotoEditingReferenceImageListener {
        void onAIPhotoEditingReferenceImageUpdate(int position, AIPhotoEditingReferenceImageContent referenceImage);
        void onAIPhotoEditingReferenceImageDelete(int position, AIPhotoEditingReferenceImageContent referenceImage);
    }
}
