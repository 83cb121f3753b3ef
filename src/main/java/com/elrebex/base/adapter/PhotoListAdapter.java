/*
 * Shows a grid of album photos, with an optional check mark on those whose paths are in a
 * selection list. Items are square, sized by setItemViewWidth or by a default of a quarter of the
 * raw screen width less 8dp. Selection is kept by path, not by position: setPhotoSelected toggles
 * one path and setSelectedPhotoPathList replaces the set. Each of them then looks up the matching
 * photo rows and refreshes only those. Clicks go straight to the listener with the bound Photo,
 * and the adapter itself never changes the selection on click.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {
    private List<Photo> mPhotoList;

    // 默认的itemView的大小: 屏幕宽度的 1/4 - 8dp
    private int DEFAULT_ITEM_SIZE = ScreenUtil.getRawScreenWidth(BaseApplication.getDefaultApplication()) / 4 - ScreenUtil.dp2px(8);

    private int mItemViewWidth = 0;

    // 是否显示选中标记
    private boolean mHasSelectView = false;

    // 图片选中的路径列表
    private List<String> mSelectedPathList;

    private OnPhotoClickListener mPhotoClickListener;

    @Override
    public int getItemCount() {
        return mPhotoList == null ? 0 : mPhotoList.size();
    }

    public void setHasSelectView(boolean hasSelectView) {
        mHasSelectView = hasSelectView;
    }

    /**
     * 设置每个ItemView的宽度, 默认为手机屏幕宽度的 1/4 - 8dp
     *
     * @param itemWidth
     */
    public void setItemViewWidth(int itemWidth) {
        mItemViewWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        mPhotoClickListener = listener;
    }

    /**
     * Copies into the adapter's own list. The selection list is left as it is, so paths selected
     * earlier still show as checked if they appear among the new photos.
     */
    public void setPhotoList(List<Photo> photoList) {
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<>();
        }

        mPhotoList.clear();
        if (photoList != null) {
            mPhotoList.addAll(photoList);
        }

        notifyDataSetChanged();
    }

    /**
     * 某个图片选中或取消选中
     *
     * @param path     图片路径, 不能为空
     * @param selected 选中还是取消选中
     */
    public void setPhotoSelected(String path, boolean selected) {
        // An empty or null path is ignored without touching the selection.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (mSelectedPathList == null) {
            mSelectedPathList = new ArrayList<>();
        }

        // 已经选中过并且为取消, 或者没有选中过并且是选中操作
        if ((mSelectedPathList.contains(path) && !selected) || (!mSelectedPathList.contains(path) && selected)) {
            // At most one of these two branches runs, since the outer test has already fixed which
            // case applies.
            if (mSelectedPathList.contains(path) && !selected) {
                mSelectedPathList.remove(path);
            }

            if (!mSelectedPathList.contains(path) && selected) {
                mSelectedPathList.add(path);
            }
        } else {
            // Reached when the request matches the current state, such as selecting a path already
            // in the list, so nothing is redrawn.
            return;
        }


        // Stops at the first photo whose path matches, so at most one row is refreshed.
        if (mPhotoList != null) {
            for (int i = 0; i < mPhotoList.size(); i++) {
                if (TextUtils.equals(mPhotoList.get(i).getPath(), path)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * 设置已选中的图片路径列表
     *
     * @param pathList
     */
    public void setSelectedPhotoPathList(List<String> pathList) {
        // A null list leaves the current selection unchanged, while an empty list clears it.
        if (pathList == null) {
            return;
        }

        if (mSelectedPathList == null) {
            mSelectedPathList = new ArrayList<>();
        }

        // The union of old and new paths covers every row whose check mark may change. For
        // example, old {a, b} and new {b, c} give [a, b, b, c], so the rows for a, b (twice) and c
        // are refreshed.
        List<String> oldSelectedPathList = new ArrayList<>();
        oldSelectedPathList.addAll(mSelectedPathList);

        oldSelectedPathList.addAll(pathList);

        // 更新数据
        mSelectedPathList.clear();
        mSelectedPathList.addAll(pathList);

        if (mPhotoList != null) {
            // 逐个更新改变的位置
            for (int i = 0; i < oldSelectedPathList.size(); i++) {
                for (int j = 0; j < mPhotoList.size(); j++) {
                    if (TextUtils.equals(mPhotoList.get(j).getPath(), oldSelectedPathList.get(i))) {
                        notifyItemChanged(j);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mPhotoList != null && position < mPhotoList.size()) {
            Photo photo = mPhotoList.get(position);
            if (photo != null) {
                holder.bindData(photo);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mCameraImgView;
        private CardView mPhotoCardView;
        private ImageView mPhotoImgView;
        private ImageView mSelectImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mCameraImgView = itemView.findViewById(R.id.imgv_camera);
            mPhotoCardView = itemView.findViewById(R.id.cardv_photo);
            mPhotoImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
        }

        public void bindData(Photo photo) {
            if (photo == null) {
                return;
            }
            // For example, a 1080px raw screen width at density 3 gives 1080 / 4 - 24 = 246px for
            // the default.
            int itemWidth = mItemViewWidth > 0 ? mItemViewWidth : DEFAULT_ITEM_SIZE;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            itemView.setLayoutParams(layoutParams);
            // An id of -1 shows the camera image in place of a photo card. That item still gets
            // the click listener below, so the listener receives that Photo too.
            if (-1 == photo.getId()) {
                mCameraImgView.setVisibility(View.VISIBLE);
                mPhotoCardView.setVisibility(View.GONE);
            } else {
                mCameraImgView.setVisibility(View.GONE);
                mPhotoCardView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(photo.getPath())) {
                    String imgUrl = photo.getPath();
                    // Paths starting with "http" are rewritten through UrlUtil, using the item
                    // width and further fixed numbers, before loading. Other paths load as given.
                    if (imgUrl.startsWith("http")) {
                        imgUrl = UrlUtil.getDefaultSizeImageUrl(imgUrl, itemWidth, 2000, 2000, 90);
                    }
                    Glide.with(itemView).load(imgUrl).into(mPhotoImgView);
                }
            }
            // The check mark visibility is set on every bind because holders are reused across
            // rows.
            if (mHasSelectView) {
                if (mSelectedPathList != null && mSelectedPathList.contains(photo.getPath())) {
                    mSelectImgView.setVisibility(View.VISIBLE);
                } else {
                    mSelectImgView.setVisibility(View.GONE);
                }
            } else {
                mSelectImgView.setVisibility(View.GONE);
            }

            // The listener is set again on each bind so it always carries the Photo currently
            // bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPhotoClickListener != null) {
                        mPhotoClickListener.onPhotoItemClick(photo);
                    }
                }
            });
        }
    }

    public interface OnPhotoClickListener {
        void onPhotoItemClick(Photo photo);
    }
}
