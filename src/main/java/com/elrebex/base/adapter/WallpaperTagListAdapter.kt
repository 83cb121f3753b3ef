/*
 * Shows a fixed list of TagModel entries as square tiles, four to a row, each with the tag name
 * and a Glide-loaded cover image. selectItem(Long) maps a category id to its position and calls
 * selectItem(Int), which redraws every tile. The caller then gets that position back.
 */
package com.elrebex.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrebex.base.BaseApplication
import com.elrebex.base.R
import com.elrebex.base.util.ScreenUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class WallpaperTagListAdapter(private val data: List<TagModel>) :
        RecyclerView.Adapter<WallpaperTagListAdapter.WallpaperTagListViewHolder>() {

    // 图片大小：（左右padding大小 + 中间组件间隔）
    private val ITEM_SIZE = (ScreenUtil.getRawScreenWidth(BaseApplication.getDefaultApplication()) -
            ScreenUtil.dp2px(40f) - ScreenUtil.dp2px(6F) * 3) / 4

    override fun getItemCount(): Int {
        return data.size
    }

    fun getData(position: Int): TagModel {
        return data[position]
    }

    override fun onBindViewHolder(holder: WallpaperTagListViewHolder, position: Int) {
        holder.bindData(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperTagListViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_gallery_tag_list, parent, false)
        val layoutParams = itemView.layoutParams
        layoutParams.width = ITEM_SIZE
        layoutParams.height = ITEM_SIZE
        itemView.layoutParams = layoutParams
        return WallpaperTagListViewHolder(itemView)
    }

    /**
     * Takes the first tag whose categoryId equals the id. For a null categoryId the safe call
     * yields null, which does not equal true, so that tag is skipped. When nothing matches it
     * returns 0 without a redraw, so the caller cannot tell a missing id from the first tag.
     */
    fun selectItem(wallpaperCategoryId: Long): Int {
        val tagModel = data.find { tagModel ->
            tagModel.categoryId?.equals(wallpaperCategoryId) == true
        }

        return if (tagModel != null) {
            val index = data.indexOf(tagModel)
            // index is an Int, so this call resolves to the other overload and uses its default
            // isRefresh of true.
            selectItem(index)
            index
        } else {
            0
        }
    }

    /**
     * When isRefresh is true it rebinds rows 0 through itemCount - 1; when it is false it does
     * nothing.
     */
    fun selectItem(position: Int, isRefresh : Boolean = true) {
        if (isRefresh) {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    inner class WallpaperTagListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Reads name and imgUrl straight from the adapter's list by position rather than keeping a
         * model in the holder.
         */
        fun bindData(position: Int) {
            itemView.findViewById<TextView>(R.id.tvTag).text = data[position].name
            Glide.with(itemView)
                    .load(data[position].imgUrl)
                    .apply(RequestOptions().centerCrop())
                    .into(itemView.findViewById<ImageView>(R.id.ivPreview))
        }
    }

    //标签实体
    class TagModel {
        //标签名字
        var name: String? = null
        //标签封面
        var imgUrl: String? = null
        //当前分类id
        var categoryId: Long? = 0
    }
}
