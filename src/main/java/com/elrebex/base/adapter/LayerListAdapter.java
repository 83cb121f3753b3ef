/*
 * Lists the layers of an editing canvas in a RecyclerView, one swipeable row per LayerModel, with
 * a thumbnail and label chosen by layer type. Drag and swipe events from MyItemTouchHelperCallback
 * arrive through the MyItemTouchHelpListener methods. Each of those methods reports to the
 * TouchListener first and then updates the adapter's own list so the rows match. Row clicks,
 * delete taps and long presses on the drag handle are also relayed to the TouchListener. It is
 * called without a null check, so it must be set before any of these events. Neither dismiss nor
 * delete removes the last row from the list.
 */
package com.elrebex.base.adapter;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.LongClickUtils;
import com.elrebex.base.util.MyItemTouchHelperCallback;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  MyItemTouchHelperCallback.MyItemTouchHelpListener
{
    /**
     * Receives removals, moves, row clicks and drag starts. It is required before any user
     * interaction.
     */
    private TouchListener mTouchListener;
    /**
     * Null until setContentList is called; getItemCount reports 0 until then.
     */
    private List<LayerModel> mContentList;
    
    /**
     * Returns the live internal list, not a copy, so callers see swaps and removals as they
     * happen.
     */
    public List getContentList()
    {
        return mContentList;
    }

    @Override
    public int getItemCount()
    {
        return mContentList == null ? 0 : mContentList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // Every holder comes from onCreateViewHolder as a MyViewHolder, so this cast holds.
        MyViewHolder viewholder = (MyViewHolder)holder;
        viewholder.bindData(mContentList.get(position));
        // Reapplied on each bind so every row uses the PullOut mode, whether it is new or
        // recycled.
        viewholder.swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onMyItemTouchHelp_ItemDismiss(int position)
    {
        // The listener hears every dismiss, but the list loses the row only when it is not the
        // last one. For example, with 4 layers, dismissing position 3 leaves the list unchanged.
        mTouchListener.clickRemove(position);
        if (position < mContentList.size()-1){
            mContentList.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onMyItemTouchHelp_ItemMove(int fromPosition, int toPosition)
    {
        // The listener sees the move with the positions from before the swap. The two entries are
        // then swapped and the move is animated, so the list order matches the screen order.
        mTouchListener.drawMove(fromPosition, toPosition);
        Collections.swap(mContentList, fromPosition, toPosition);
        this.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * contentList must not be null. Its items are copied into the adapter's own list and every row
     * rebinds.
     */
    public void setContentList(List<LayerModel> contentList)
    {
        if (mContentList == null)
        {
            mContentList = new ArrayList<>();
        }
        mContentList.clear();
        mContentList.addAll(contentList);
        notifyDataSetChanged();
    }
    
    public void setTouchListener(TouchListener touchListener)
    {
        mTouchListener = touchListener;
    }
    
    /**
     * Callbacks from the layer list to its owner. clickRemove is called before the adapter changes
     * its own list.
     */
    public interface TouchListener{
        abstract void clickRemove(int position);
        abstract void drawMove(int fromPosition,int toPosition);
        abstract void itemClick(int position);
        abstract void setDragViewholder(RecyclerView.ViewHolder viewholder);
    }
    
    /**
     * Also listens for drag state: the touch helper callback marks this row selected while it is
     * held and clears it afterwards.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements MyItemTouchHelperCallback.MyItemStatusListener {
        public ConstraintLayout ll_content;
        public SwipeLayout swipe;
        public TextView tv_txt;
        public ImageView iv_delete,iv_photo,iv_draw;
        public MyViewHolder(View itemView) {
            super(itemView);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            tv_txt = (TextView) itemView.findViewById(R.id.tv_txt);
            iv_draw = (ImageView) itemView.findViewById(R.id.iv_draw);
            iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);
            swipe = (SwipeLayout) itemView.findViewById(R.id.swipe);
            ll_content = (ConstraintLayout) itemView.findViewById(R.id.ll_content);
        }

        @Override
        public void onMyItemStatus_ItemSelected() {
            // A selected row gets 2 dp of top and bottom padding and the selected state;
            // onMyItemStatus_ItemClear resets the padding to zero and clears the state.
            itemView.setPadding(0, ScreenUtil.dp2px(2),0, ScreenUtil.dp2px(2));
            itemView.setSelected(true);
        }

        @Override
        public void onMyItemStatus_ItemClear() {
            itemView.setPadding( ScreenUtil.dp2px(0), ScreenUtil.dp2px(0), ScreenUtil.dp2px(0), ScreenUtil.dp2px(0));
            itemView.setSelected(false);
        }

        public void bindData(final LayerModel content){
            // Cancels any Glide load still aimed at the thumbnail from this row's previous
            // binding, before the new content is set.
            Glide.with(itemView).clear(iv_photo);
            // Each type sets the thumbnail, the label and the drag handle's visibility, and only
            // background rows hide the handle. A type outside these five leaves the label and
            // handle as the recycled row had them.
            if (content.getContentType() == LayerModel.TYPE_BACKGROUND){
                Glide.with(itemView).load(content.getImageUri()).into(iv_photo);
                tv_txt.setText(itemView.getResources().getText(R.string.background));
                iv_draw.setVisibility(View.GONE);
            } else if (content.getContentType() == LayerModel.TYPE_TEXT){
                iv_photo.setImageResource(R.drawable.ic_text);
                tv_txt.setText(content.getContent());
                iv_draw.setVisibility(View.VISIBLE);

            } else if (content.getContentType() == LayerModel.TYPE_PHOTO){
                if (!TextUtils.isEmpty(content.getImageUri())){
                    Glide.with(itemView).load(content.getImageUri()).into(iv_photo);
                } else {
                    iv_photo.setImageBitmap(null);
                }
                tv_txt.setText(itemView.getResources().getText(R.string.photo));
                iv_draw.setVisibility(View.VISIBLE);
            } else if (content.getContentType() == LayerModel.TYPE_SVG){
                // Emptied first so a recycled row shows no thumbnail until the SVG is drawn.
                iv_photo.setImageBitmap(null);
                if (!TextUtils.isEmpty(content.getImageUri())){
                    // Glide only fetches the file into its cache through preload. The listener
                    // reads the file, then parses and draws the SVG itself instead of using a
                    // display target.
                    Glide.with(itemView)
                            .downloadOnly()
                            .load(content.getImageUri())
                            .addListener(new RequestListener<File>()
                            {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource)
                                {
                                    // Draws only if this holder is still bound to the same model
                                    // instance at a valid position; otherwise the downloaded file
                                    // is ignored.
                                    int pos = getAdapterPosition();
                                    if (resource != null && pos >= 0 && pos < mContentList.size() && mContentList.get(pos) == content)
                                    {
                                        // 解析svg并设置
                                        String svgXml = FileUtil.readStringFromFile(resource);
                                        // wh holds width then height. Recoloring runs only when
                                        // the text is non-empty, both sizes are positive and the
                                        // two color lists have the same length.
                                        int[] wh = CanvasHelper.getSvgSize(svgXml);
                                        if (!TextUtils.isEmpty(svgXml) && wh[0] > 0 && wh[1] > 0)
                                        {
                                            if (content.svgOriginColorList != null && content.svgModifyColorList != null
                                                    && content.svgOriginColorList.size() == content.svgModifyColorList.size())
                                            {
                                                // The lists become arrays for modifySvgColor, and
                                                // entry i of the origin list pairs with entry i of
                                                // the modify list.
                                                String[] originColorList = new String[content.svgOriginColorList.size()];
                                                content.svgOriginColorList.toArray(originColorList);
                                                String[] modifyColorList = new String[content.svgModifyColorList.size()];
                                                content.svgModifyColorList.toArray(modifyColorList);
                                                svgXml = CanvasHelper.modifySvgColor(svgXml, originColorList, modifyColorList);
                                            }
                                        }

                                        try
                                        {
                                            SVG svg = SVG.getFromString(svgXml);
                                            // The measured size is set on the document before
                                            // rendering, so the Picture is drawn at that width and
                                            // height.
                                            svg.setDocumentWidth(wh[0]);
                                            svg.setDocumentHeight(wh[1]);
                                            Picture picture = svg.renderToPicture();
                                            PictureDrawable pictureDrawable = new PictureDrawable(picture);
                                            iv_photo.setImageDrawable(pictureDrawable);
                                        }
                                        catch (SVGParseException e)
                                        {
                                            // A parse failure is only printed, which leaves the
                                            // thumbnail empty.
                                            e.printStackTrace();
                                        }
                                    }
                                    // Returning false leaves Glide to finish the request in its
                                    // usual way.
                                    return false;
                                }
                            })
                            .preload();
                }

                tv_txt.setText(itemView.getResources().getText(R.string.sticker));
                iv_draw.setVisibility(View.VISIBLE);
            } else if (content.getContentType() == LayerModel.TYPE_GROUP)
            {
                iv_photo.setImageResource(R.drawable.ic_group);
                tv_txt.setText(content.getContent());
                iv_draw.setVisibility(View.VISIBLE);
            }
            // Holding the drag handle for 500 ms passes this holder to the listener's
            // setDragViewholder.
            LongClickUtils.setLongClick(new Handler(),iv_draw, 500, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mTouchListener.setDragViewholder(getViewHolder());
                    return true;
                }
            });
            
            iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener always hears the delete. The list loses the row only when it
                    // has a position and is not the last; for example, with 3 layers, deleting
                    // position 2 just closes the swipe.
                    mTouchListener.clickRemove(getAdapterPosition());
                    if(getAdapterPosition() < mContentList.size()-1 && getAdapterPosition() >= 0){
                        mContentList.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                    } else {
                        swipe.close(true);
                    }

                }
            });
            
            ll_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row is
                    // being removed, and the listener receives that value as is.
                    mTouchListener.itemClick(getAdapterPosition());
                }
            });
        }
        
        /**
         * Lets the anonymous listeners above get this holder, since inside them this refers to the
         * listener.
         */
        public MyViewHolder getViewHolder(){
            return this;
        }
    }

    /**
     * Plain data for one layer row. Its fields are package-visible and the holder reads the color
     * lists directly.
     */
    public static class LayerModel
    {
        public final static int TYPE_BACKGROUND = 0;
        public final static int TYPE_TEXT = 1;
        public final static int TYPE_PHOTO = 2;
        public final static int TYPE_SVG = 3;
        /**
         * The group type is 10 rather than the next number in sequence, so comparisons must use
         * the constant.
         */
        public final static int TYPE_GROUP = 10;

        /**
         * One of the TYPE_ constants; bindData uses it to choose the thumbnail, label and handle
         * visibility.
         */
        int contentType;
        String imageUri;
        /**
         * Label text shown for text and group layers.
         */
        String content;
        /**
         * Applied in pairs with svgModifyColorList, and only for SVG layers where both lists are
         * set and have the same length.
         */
        List<String> svgOriginColorList;
        List<String> svgModifyColorList;

        public int getContentType()
        {
            return contentType;
        }

        public void setContentType(int contentType)
        {
            this.contentType = contentType;
        }
        
        public String getImageUri()
        {
            return imageUri;
        }

        public void setImageUri(String imageUri)
        {
            this.imageUri = imageUri;
        }
        
        public String getContent()
        {
            return content;
        }

        public void setContent(String content)
        {
            this.content = content;
        }
        
        public List<String> getSvgOriginColorList()
        {
            return svgOriginColorList;
        }

        public void setSvgOriginColorList(List<String> svgOriginColorList)
        {
            this.svgOriginColorList = svgOriginColorList;
        }

        public List<String> getSvgModifyColorList()
        {
            return svgModifyColorList;
        }

        public void setSvgModifyColorList(List<String> svgModifyColorList)
        {
            this.svgModifyColorList = svgModifyColorList;
        }
    }

}
