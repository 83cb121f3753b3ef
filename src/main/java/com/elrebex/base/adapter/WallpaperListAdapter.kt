/*
 * Shows GalleryModel wallpapers as square thumbnails, four to a row, loading a resized image URL
 * for each. It frames the selected item and can mark VIP items with an icon. A holder's select()
 * clears the previous model's isSelected flag, sets its own and notifies both rows, and bindData
 * then draws from the flag. setData, addData and clearData change the list and redraw every row.
 * setVipShowable only takes effect when rows are next bound.
 */
package com.elrebex.base.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elrebex.base.BaseApplication
import com.elrebex.base.R
import com.elrebex.base.model.GalleryModel
import com.elrebex.base.util.ScreenUtil
import com.elrebex.base.util.UrlUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class WallpaperListAdapter : RecyclerView.Adapter<WallpaperListAdapter.WallpaperListHolder>() {
    //数据management
    private var data: ArrayList<GalleryModel> = ArrayList()

    //上一次select的模板
    private var lastSelectedData: GalleryModel? = null

    // 图片大小：（左右padding大小 + 中间组件间隔）
    private val ITEM_SIZE = (ScreenUtil.getRawScreenWidth(BaseApplication.getDefaultApplication()) -
            ScreenUtil.dp2px(40f) - ScreenUtil.dp2px(6F) * 3) / 4

    /**
     * Read only inside bindData, so changing it does not refresh rows already on screen.
     */
    private var vipShowable = true

    fun setVipShowable(showable : Boolean) {
        this.vipShowable = showable
    }

    fun setData(data: List<GalleryModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun getData(position: Int): GalleryModel {
        return data[position]
    }

    /**
     * Appends after the existing items but still redraws every row, not only the new range.
     */
    fun addData(data : List<GalleryModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun clearSelectedData() {
        //清除原先select的图片
        if (lastSelectedData != null) {
            // The reference is kept after unflagging, so a later select() unflags this model again
            // before flagging the new one.
            lastSelectedData!!.isSelected = false
            val indexOf = data.indexOf(lastSelectedData!!)
            notifyItemChanged(indexOf)
        }
    }

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: WallpaperListHolder, position: Int) {
        holder.bindData(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperListHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_select_photo_list, parent, false)
        val layoutParams = itemView.layoutParams
        layoutParams.width = ITEM_SIZE
        layoutParams.height = ITEM_SIZE
        itemView.layoutParams = layoutParams
        return WallpaperListHolder(itemView)
    }

    inner class WallpaperListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var data: GalleryModel? = null

        private val IMAGE_WIDTH = 163

        private val IMAGE_HEIGHT  = 163

        var surl = ""

        fun bindData(data: GalleryModel) {
            this.data = data
            // Passes a 163 by 163 size and 90 to UrlUtil.handleOssImageUrl, and Glide loads the
            // URL that call returns rather than imgUrl itself.
            val url = UrlUtil.handleOssImageUrl(data.imgUrl, IMAGE_WIDTH, IMAGE_HEIGHT, 90);
            // The gray ColorDrawable placeholder fills the tile until the image arrives.
            Glide
                .with(itemView)
                .load(url)
                .apply(RequestOptions().centerCrop().placeholder(ColorDrawable(Color.parseColor("#E6E6E6"))))
                .into(itemView.findViewById<ImageView>(R.id.ivPreview))

            //设置select后的状态
            if (data.isSelected) {
                // Both branches reset padding and background so a recycled view does not keep the
                // frame of an earlier item.
                val padding = ScreenUtil.dp2px(6F)
                itemView.setPadding(padding, padding, padding, padding)
                itemView.setBackgroundResource(R.drawable.bg_photo_item_selected_shape)
            } else {
                itemView.setPadding(0, 0, 0, 0)
                itemView.setBackground(null)
            }

            // The icon shows only when vipShowable is true and isVip equals exactly 1. Every other
            // case hides it, which also clears the icon on recycled views.
            if (vipShowable) {
                if (data.isVip == 1) {
                    itemView.findViewById<ImageView>(R.id.ivVipIcon).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.ivVipIcon).visibility = View.GONE
                }
            } else {
                itemView.findViewById<ImageView>(R.id.ivVipIcon).visibility = View.GONE
            }
        }

        //当前holderselect
        fun select() {
            if (lastSelectedData != null) {
                lastSelectedData?.isSelected = false
                val indexOf = this@WallpaperListAdapter.data.indexOf(lastSelectedData!!)
                notifyItemChanged(indexOf)
            }

            // Runs after the old item is unflagged, so selecting the same holder twice leaves it
            // flagged.
            lastSelectedData = data
            lastSelectedData?.isSelected = true
            val indexOf = this@WallpaperListAdapter.data.indexOf(lastSelectedData)
            notifyItemChanged(indexOf)
        }
    }
}
