/*
 * Shows a list of Photo items as square thumbnails, four to a row, loading each path with Glide
 * and framing the selected one. Selection has two parts: each Photo's isSelected flag and the
 * adapter's lastSelectedData reference. A holder's select() unflags the previous photo, flags its
 * own and asks RecyclerView to rebind both rows, and bindData then draws the frame from the flag.
 * setAlbumMediaInfoData and clear replace the list and redraw every row.
 */
package com.elrebex.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elrebex.base.BaseApplication
import com.elrebex.base.R
import com.elrebex.base.albumloader.Photo
import com.elrebex.base.util.ScreenUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class SelectPhotoListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val data = ArrayList<Photo>()
    /**
     * The photo that select() last flagged. clearSelectedData unflags it but keeps this reference.
     */
    private var lastSelectedData: Photo? = null

    // 图片大小：（左右padding大小 + 中间组件间隔）
    private val ITEM_SIZE = (ScreenUtil.getRawScreenWidth(BaseApplication.getDefaultApplication()) -
            ScreenUtil.dp2px(40f) - ScreenUtil.dp2px(6F) * 3) / 4

    inner class NormalViewHolder(iview: View) : RecyclerView.ViewHolder(iview) {
        private var data: Photo? = null

        fun bindData(data: Photo) {
            this.data = data
            Glide
                    .with(itemView)
                    .load(data.path)
                    .apply(RequestOptions().centerCrop())
                    .into(itemView.findViewById<ImageView>(R.id.ivPreview))

            // Both branches set padding and background because a recycled view keeps them from its
            // earlier photo. The 6dp inset leaves the selected background visible around the
            // content as a frame.
            if (data.isSelected) {
                val padding = ScreenUtil.dp2px(6F)
                itemView.setPadding(padding, padding, padding, padding)
                itemView.setBackgroundResource(R.drawable.bg_photo_item_selected_shape)
            } else {
                itemView.setPadding(0, 0, 0, 0)
                itemView.setBackground(null)
            }
        }

        /**
         * Unflags the old selection before flagging this one, so only one photo stays marked.
         * Choosing the same photo again unflags it and then reflags it.
         */
        fun select() {
            if (lastSelectedData != null) {
                lastSelectedData?.isSelected = false
                val indexOf = this@SelectPhotoListAdapter.data.indexOf(lastSelectedData!!)
                notifyItemChanged(indexOf)
            }
            lastSelectedData = data
            lastSelectedData?.isSelected = true
            val indexOf = this@SelectPhotoListAdapter.data.indexOf(data)
            notifyItemChanged(indexOf)
        }
    }

    fun clearSelectedData() {
        //清除原先选中的图片
        if (lastSelectedData != null) {
            lastSelectedData!!.isSelected = false
            val indexOf = data.indexOf(lastSelectedData!!)
            notifyItemChanged(indexOf)
        }
    }

    fun setAlbumMediaInfoData(data: List<Photo>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NormalViewHolder) {
            holder.bindData(data[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_select_photo_list, parent, false)
        val layoutParams = itemView.layoutParams
        layoutParams.width = ITEM_SIZE
        layoutParams.height = ITEM_SIZE
        itemView.layoutParams = layoutParams
        return NormalViewHolder(itemView)
    }

}
