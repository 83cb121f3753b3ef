/*
 * Binds a CanvasModel (stage size, background and content list) to a CanvasEditLayout and keeps
 * three things in step: the model's data, an ordered list of edit elements that mirrors the
 * layout's view children, and undo and redo stacks of edit records. Public add, copy, remove,
 * group, z-order, background and effect-style methods go through private helpers that change the
 * view, the element list and the model together, and push a record when asked. The stage also
 * listens to layout callbacks (size changes, content scale, box selection, mark strokes,
 * multi-view drags, group taps) and turns them into zoom changes, selections, masks and records. A
 * display zoom factor, the smaller ratio of layout size to stage size, scales every pixel value
 * handed to the layout, while the model keeps unscaled stage units. File writes for backgrounds
 * and masks run on new threads and post their model updates back through a handler created in the
 * constructor.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasEffectColor;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.edit.model.CanvasEffectStyle;
import com.elrebex.base.edit.model.CanvasFrame;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasMarkContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditAddDelRecord;
import com.elrebex.base.edit.record.CanvasEditAdjustRecord;
import com.elrebex.base.edit.record.CanvasEditBackgroundRecord;
import com.elrebex.base.edit.record.CanvasEditEffectStyleRecord;
import com.elrebex.base.edit.record.CanvasEditGroupRecord;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.record.CanvasEditRecord;
import com.elrebex.base.edit.record.CanvasEditRecordCombination;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.record.CanvasEditZIndexRecord;
import com.elrebex.base.edit.view.CanvasBgView;
import com.elrebex.base.edit.view.CanvasBoxSelectView;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasEditViewContainer;
import com.elrebex.base.edit.view.CanvasImageView;
import com.elrebex.base.edit.view.CanvasMarkDrawView;
import com.elrebex.base.edit.view.CanvasRepeatGroupContainer;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

/**
 * Implements the layout's listener interfaces itself and registers as each of them in the
 * constructor, so gesture, layout and drawing callbacks all arrive here.
 */
public class CanvasEditStage implements View.OnLayoutChangeListener, CanvasEditLayout.OnLayoutContentScaleListener, CanvasBgView.OnBgUpdateListener,
        CanvasEditViewContainer.OnNoViewFocusListener, CanvasEditViewContainer.OnMutilViewsTransformListener, CanvasMarkDrawView.OnMarkDrawListener,
        CanvasBoxSelectView.OnBoxSelectListener, CanvasRepeatGroupContainer.OnGroupLayoutSelectedListener
{
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();

    /**
     * Format arguments are user id, project id and model id in that order, as filled by
     * updateUserDesignDir; ids 7, 3 and 9 give "user/7/design_new/3/9/".
     */
    public static final String USER_RES_DIR_FORMAT = "user/%s/design_new/%s/%s/";
    public static final String TEAM_RES_DIR_FORMAT = "team/%s/works/%s/%s/";

    /**
     * Subfolder of the user design root where copied photos, written masks, SVG files and textures
     * go; every generated URI starts with it, so the model holds paths relative to that root.
     */
    public static final String IMAGE_RES_DIR = "images";

    public static final String FONT_RES_DIR = "fonts";

    // Context
    private Context mContext;
    // 数据
    private CanvasModel mModel;
    // 编辑区域布局
    private CanvasEditLayout mLayout;
    // 监听器
    private CanvasEditListener mListener;

    // 比例
    private float mZoomFactor = 1f;
    // 根路径
    private String mRootPath;
    // 用户作品路径
    private String mUserDesignDir = null;
    // 用户作品根路径
    private String mUserDesignRoot = null;
    // 图片域名
    private String mImageUrlPrefix = null;

    /**
     * Elements in bottom-to-top drawing order; index i must match child i of the layout's view
     * container, which addElementImpl checks before every insert. Group members are not listed
     * here, only the group element itself.
     */
    private List<CanvasEditElement> mEditElemList = null;

    /**
     * Undo stack with the newest record last; appendEditRecord pushes onto it and clears the redo
     * stack, undoEdit takes from the end.
     */
    private List<CanvasEditRecord> mUndoRecordList = null;
    /**
     * Records taken off the undo stack, newest last; redoEdit replays the last one and moves it
     * back onto the undo stack.
     */
    private List<CanvasEditRecord> mRedoRecordList = null;

    /**
     * Photo element that erase and repair strokes edit while the mark view is shown; null means
     * strokes edit the background mask instead. Set by showMarkDrawView and cleared by
     * hideMarkDrawView.
     */
    private CanvasEditPhotoElement mMarkPhotoElement = null;
    /**
     * Transform snapshots taken when a multi-view drag starts, keyed by element; compared with the
     * live transforms when it ends to build one combined record, then cleared.
     */
    private Map<CanvasEditElement, CanvasTransform> mElemTransformList = null;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the stage; worker threads use it to apply their results to the model and views.
     */
    private Handler mMainHandler = null;
    /**
     * Decoded bitmaps keyed by the URI string as passed in, not by the resolved path; filled
     * lazily by getPhotoBitmapByURI and emptied by release.
     */
    private Map<String, Bitmap> mCachedPhotoBitmapList = null;

    /**
     * Normalises the root path to end in a separator, derives the user design folders, wires every
     * layout listener to this stage, then defers loading the model with post so that
     * resetEditContent runs on a later turn of the main loop, when the layout may have its size;
     * onEditLayoutInitCompleted fires after that load.
     */
    public CanvasEditStage(Context context, CanvasModel model, long userId, long projectId, long modelId, String rootPath, String imageUrlPrefix, CanvasEditLayout layout, CanvasEditListener listener)
    {
        mContext = context;
        mModel = model;
        mLayout = layout;
        mListener = listener;
        mRootPath = rootPath;
        // A root of "base" becomes "base/", while one already ending in '/' or '\\' is kept, so
        // later concatenation gives a proper child path.
        if (mRootPath.charAt(mRootPath.length() - 1) != '/' && mRootPath.charAt(mRootPath.length() - 1) != '\\')
        {
            mRootPath = mRootPath + "/";
        }
        // Needs the normalised mRootPath, since the user design root is built by prefixing it.
        updateUserDesignDir(userId, projectId, modelId);

        mImageUrlPrefix = imageUrlPrefix;

        mEditElemList = new ArrayList<>();
        mUndoRecordList = new ArrayList<>();
        mRedoRecordList = new ArrayList<>();

        mMainHandler = new Handler();

        mLayout.setImageUrlPrefix(imageUrlPrefix);
        mLayout.setOnLayoutContentScaleListener(this);
        mLayout.setOnBgViewUpdateListener(this);
        mLayout.setOnNoViewFocusListener(this);
        mLayout.setOnMutilViewsTransformListener(this);
        mLayout.setOnMarkDrawListener(this);
        mLayout.setOnBoxSelectListener(this);
        mLayout.setOnGroupLayoutSelectedListener(this);
        // Size changes of the layout reach onLayoutChange, which refits the zoom to the stage.
        mLayout.addOnLayoutChangeListener(this);
        mLayout.post(() ->
        {
            // Uses the constructor argument, which is the same object already held in mModel.
            resetEditContent(model);

            if (mListener != null)
            {
                mListener.onEditLayoutInitCompleted();
            }
        });
    }

    /**
     * 添加元素到指定图层
     *
     * @param index
     * @param needRecord
     * @return
     */
    private boolean addElementImpl(CanvasEditElement element, int index, boolean addToData, boolean needRecord)
    {
        // The same index is used to insert into both the element list and the view container, so
        // their counts must agree; when they differ nothing is added and false is returned.
        if (mLayout.getViewContainer().getChildCount() != mEditElemList.size())
        {
            Log.e(TAG, "view count not equal elem count!!");
            return false;
        }

        int maxIndex = mLayout.getViewContainer().getChildCount();
        if (index < 0 || index > maxIndex)
        {
            return true;
        }

        // 设置监听器
        element.setEditListener(mListener);
        // Groups rebuild their whole view from the member list, other elements render their single
        // view, so the view is up to date before it is attached.
        if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
        {
            ((CanvasEditElementGroup) element).resetAndRenderGroupView();
        }
        else
        {
            element.renderEditView();
        }

        // 移除父容器
        CanvasEditView editView = element.getEditView();
        // Android throws when a view that already has a parent is added to another group, so the
        // view is detached from any previous parent first.
        if (editView.getParent() != null)
        {
            ((ViewGroup) editView.getParent()).removeView(editView);
        }
        // 添加元素视图到编辑布局
        mLayout.addEditView(editView, index);
        // Inserted at the same index as the view, keeping list and container aligned.
        mEditElemList.add(index, element);

        // 设置内容缩放比例
        updateElementContentScale(element, mLayout.getContentScale());

        // Model content is appended at the end regardless of index; order among model contents is
        // carried by zorder, which setEditElemList sorts on when loading.
        if (addToData)
        {
            // 添加元素数据到模型
            if (mModel.data.contents == null)
            {
                mModel.data.contents = new ArrayList<>();
            }

            mModel.data.contents.add(element.getContentData());
        }

        // The add record holds the element and this stage; appendEditRecord pushes it and clears
        // the redo stack.
        if (needRecord)
        {
            // 记录操作
            CanvasEditAddDelRecord addDelRecord = new CanvasEditAddDelRecord(mContext, element, this, CanvasEditAddDelRecord.TYPE_ADD_ELEMENT);
            appendEditRecord(addDelRecord);
        }

        return true;
    }

    /**
     * 复制元素
     *
     * @param element
     * @return
     */
    private CanvasEditElement copyElementImpl(CanvasEditElement element, boolean addToData, boolean needRecord)
    {
        // 复制一份元素内容数据
        CanvasContent contentData = null;
        // Groups are cloned with their members; each member gets a zorder above the current top
        // element (top 7 and two members give 8 and 9) and shifts 20 dp right and down so the copy
        // is visibly offset from the original.
        if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
        {
            CanvasGroupContent groupContentData = ((CanvasGroupContent) element.getContentData()).clone();
            contentData = groupContentData;
            for (int i = 0; i < groupContentData.members.size(); i++)
            {
                CanvasContent memberContentData = groupContentData.members.get(i);
                memberContentData.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + i + 1;
                memberContentData.transform.left += ScreenUtil.dp2px(mContext, 20f);
                memberContentData.transform.top += ScreenUtil.dp2px(mContext, 20f);

            }
        }
        else
        {
            // Only photo, text and SVG contents are cloned here; any other single-element type,
            // such as a mark, leaves contentData null and no copy is made.
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == element.getElementType())
            {
                contentData = ((CanvasPhotoContent) element.getContentData()).clone();
            }
            else if (CanvasEditElement.TYPE_ELEMENT_TEXT == element.getElementType())
            {
                contentData = ((CanvasTextContent) element.getContentData()).clone();
            }
            else if (CanvasEditElement.TYPE_ELEMENT_SVG == element.getElementType())
            {
                contentData = ((CanvasSvgContent) element.getContentData()).clone();
            }

            if (contentData == null)
            {
                return null;
            }

            // Top zorder 7 gives the copy 8, matching its position at the end of the list.
            contentData.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
            contentData.transform.left += ScreenUtil.dp2px(mContext, 20f);
            contentData.transform.top += ScreenUtil.dp2px(mContext, 20f);

        }
        if (contentData == null)
        {
            return null;
        }

        // 构建元素
        CanvasEditElement newElement = CanvasEditElement.constructEditElement(mContext, this, contentData);
        if (newElement == null)
        {
            return null;
        }

        // 添加元素
        if (!addElementToEnd(newElement, addToData, needRecord))
        {
            return null;
        }

        return newElement;
    }

    /**
     * Converts model-space background effects into display-space layers for the layout. Returns
     * null when there is no stroke, shadow or extra layer; otherwise layer 0 is built from stroke
     * and shadow and each extra layer is cloned after it. Widths and offsets are multiplied by the
     * zoom factor while blur and colours stay as they are: at zoom 0.5 a 10 px stroke becomes 5
     * and a shadow offset of (4, 6) becomes (2, 3).
     */
    private List<CanvasEffectLayer> generateBackgroundEffectList(CanvasStroke stroke, CanvasShadow shadow,
                                                                 List<CanvasEffectLayer> effectLayerList)
    {
        if (stroke == null && shadow == null && (effectLayerList == null || effectLayerList.isEmpty()))
        {
            return null;
        }

        List<CanvasEffectLayer> outEffectLayerList = new ArrayList<>();
        // 特效效果（目前支持描边和阴影）
        CanvasEffectLayer canvasEffectLayer = new CanvasEffectLayer();
        // New objects are made so the model's stroke and shadow keep their unscaled values.
        canvasEffectLayer.stroke = stroke != null ? new CanvasStroke(stroke.type, stroke.width * mZoomFactor, stroke.color) : null;
        canvasEffectLayer.shadow = shadow != null ? new CanvasShadow(shadow.dx * mZoomFactor, shadow.dy * mZoomFactor,
                shadow.blur, shadow.color) : null;
        outEffectLayerList.add(canvasEffectLayer);
        if (effectLayerList != null && !effectLayerList.isEmpty())
        {
            for (int i = 0; i < effectLayerList.size(); i++)
            {
                // Cloning keeps the model's layer untouched by the scaling below.
                CanvasEffectLayer effect = effectLayerList.get(i).clone();
                effect.dx = effect.dx * mZoomFactor;
                effect.dy = effect.dy * mZoomFactor;
                // Only enabled strokes and shadows are scaled; disabled ones pass through as they
                // are.
                if (effect.stroke != null && effect.stroke.isEnable())
                {
                    effect.stroke.width = effect.stroke.width * mZoomFactor;
                }

                if (effect.shadow != null && effect.shadow.isEnable())
                {
                    effect.shadow.dx = effect.shadow.dx * mZoomFactor;
                    effect.shadow.dy = effect.shadow.dy * mZoomFactor;
                }

                outEffectLayerList.add(effect);
            }
        }

        return outEffectLayerList;
    }

    /**
     * Merges one mark stroke into the background mask at display size. The canvas starts as the
     * current render mask, or solid black when there is none; the stroke bitmap, scaled by the
     * zoom and placed at its scaled start point, then either cuts its area out (erase, DST_OUT
     * removes destination alpha under the stroke) or is painted over it (repair). A stroke
     * starting at (100, 40) lands at (50, 20) at zoom 0.5.
     */
    private Bitmap generateBackgroundMaskBitmap(int markType, Bitmap markBitmap, float markStartPosX, float markStartPosY)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 缩放原始标记图片
        Bitmap cacheMarkBitmap = ImageUtil.scaleBitmap(markBitmap, mZoomFactor, mZoomFactor);

        // 生成最终的遮罩位图
        Bitmap bitmap = Bitmap.createBitmap((int) mLayout.getContentWidth(), (int) mLayout.getContentHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 画背景遮罩
        if (mLayout.getBackgroundView().getRenderMaskBitmap() == null)
        {
            // A missing mask is treated as fully opaque, so the first erase on a background cuts
            // from a full mask.
            canvas.drawColor(Color.BLACK);
        }
        else
        {
            canvas.drawBitmap(mLayout.getBackgroundView().getRenderMaskBitmap(),
                    0, 0, paint);
        }
        // 设置模式
        if (CanvasMarkDrawView.TYPE_ERASE == markType)
        {
            // 挖掉区域
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        else if (CanvasMarkDrawView.TYPE_REPAIR == markType)
        {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }

        // 画处理图片的遮罩
        canvas.drawBitmap(cacheMarkBitmap, (int) Math.floor(markStartPosX * mZoomFactor), (int) Math.floor(markStartPosY * mZoomFactor), paint);

        paint.setXfermode(null);

        return bitmap;
    }

    /*
     * @brief 生成图片元素的遮罩位图
     */
    private Bitmap generatePhotoElementMaskBitmap(CanvasEditPhotoElement photoElement, int markType, Bitmap markBitmap,
                                                  float markStartPosX, float markStartPosY)
    {
        // Builds a mask in the photo's own pixel frame: the stroke is drawn in black at display
        // scale across the content area, cropped to the photo's rotated rectangle, and, when the
        // photo already has a mask, combined with it. Without an existing mask the cropped stroke
        // itself is returned.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 缩放原始标记图片
        Bitmap cacheMarkBitmap = ImageUtil.scaleBitmap(markBitmap, mZoomFactor, mZoomFactor);

        // 生成标记图片元素的遮罩位图
        Bitmap elemMarkBitmap = Bitmap.createBitmap((int) mLayout.getContentWidth(), (int) mLayout.getContentHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(elemMarkBitmap);
        // SRC_IN with black keeps each stroke pixel's alpha but makes its colour black, so only
        // coverage matters in the mask.
        paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        // 画标记遮罩
        canvas.drawBitmap(cacheMarkBitmap, (int) Math.floor(markStartPosX * mZoomFactor), (int) Math.floor(markStartPosY * mZoomFactor), paint);

        paint.setColorFilter(null);

        // 根据图片元素的变换信息截取遮罩位图
        CanvasTransform transform = photoElement.getContentData().transform;
        // The crop box is the photo's unrotated rectangle in display pixels, left to left + width
        // × scaleX: left 100, width 200, scaleX 1.5 at zoom 0.5 spans 50 to 200; the rotate
        // argument lets the crop follow a turned photo.
        Bitmap displayMaskBitmap = ImageUtil.getCropBitmap(elemMarkBitmap, transform.left * mZoomFactor,
                transform.top * mZoomFactor, (transform.left + transform.width * transform.scaleX) * mZoomFactor,
                (transform.top + transform.height * transform.scaleY) * mZoomFactor, transform.rotate);

        // 根据图片遮罩和显示遮罩生成最终的遮罩位图
        CanvasImageView photoContentView = null;
        if (photoElement.getEditView() != null)
        {
            photoContentView = (CanvasImageView) photoElement.getEditView().getContentView();
        }
        // Combining needs the photo's current mask; the result is sized to the photo's displayed
        // width and height.
        if (photoContentView != null && photoContentView.getMaskBitmap() != null)
        {
            // 生成最终的遮罩位图
            int width = (int) (transform.width * transform.scaleX * mZoomFactor);
            int height = (int) (transform.height * transform.scaleY * mZoomFactor);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            // The cropped stroke is drawn first, so it is the destination for the mode set below.
            bitmapCanvas.drawBitmap(displayMaskBitmap, 0, 0, paint);

            // 设置模式
            if (CanvasMarkDrawView.TYPE_ERASE == markType)
            {
                // SRC_OUT keeps the existing mask only where the stroke is absent, so stroked
                // pixels become transparent in the result.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            }
            else if (CanvasMarkDrawView.TYPE_REPAIR == markType)
            {
                // SRC_OVER draws the existing mask over the stroke, so the result is their union
                // and stroked pixels become opaque.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            Matrix matrix = new Matrix();
            // Scales the stored mask to the content view's displayed size so it lines up with the
            // cropped stroke.
            matrix.postScale(photoContentView.getContentWidth() / photoContentView.getMaskBitmap().getWidth(),
                    photoContentView.getContentHeight() / photoContentView.getMaskBitmap().getHeight());
            bitmapCanvas.drawBitmap(photoContentView.getMaskBitmap(), matrix, paint);

            paint.setXfermode(null);

            displayMaskBitmap = bitmap;
        }

        return displayMaskBitmap;
    }

    /**
     * Finds the top-level group whose group layout is this exact view instance, compared by
     * reference; null when none matches or the list is empty.
     */
    private CanvasEditElementGroup getElementGroupByLayout(FrameLayout elemGroupLayout)
    {
        CanvasEditElementGroup elementGroup = null;
        if (elemGroupLayout != null && mEditElemList != null && !mEditElemList.isEmpty())
        {
            for (CanvasEditElement editElement : mEditElemList)
            {
                if (editElement.getElementType() == CanvasEditElement.TYPE_ELEMENT_GROUP)
                {
                    CanvasEditElementGroup group = (CanvasEditElementGroup) editElement;
                    if (elemGroupLayout == group.getGroupLayout())
                    {
                        elementGroup = group;
                        break;
                    }
                }
            }
        }

        return elementGroup;
    }

    /*
     * @brief 移除图层
     */
    private boolean removeElementImpl(CanvasEditElement element, boolean removeFromData, boolean needRecord)
    {
        // 从布局中移除
        mLayout.removeEditView(element.getEditView());
        // 从图层列表中移除
        mEditElemList.remove(element);

        // A repeat group also has a tiled display in the repeat container, keyed by its group
        // layout, which is removed along with the group.
        if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
        {
            CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) element;
            mLayout.getRepeatGroupContainer().removeRepeatDisplay(editElementGroup.getGroupLayout());
        }

        // List.remove drops the first model entry equal to this content object; nothing else in
        // the model changes.
        if (removeFromData)
        {
            if (mModel.data.contents != null)
            {
                // 从模型中移除
                mModel.data.contents.remove(element.getContentData());
            }
        }

        if (needRecord)
        {
            // 记录操作
            CanvasEditAddDelRecord addDelRecord = new CanvasEditAddDelRecord(mContext, element, this, CanvasEditAddDelRecord.TYPE_REMOVE_ELEMENT);
            appendEditRecord(addDelRecord);
        }

        return true;
    }

    /*
     * @brief 设置编辑图层列表
     */
    private void setEditElemList()
    {
        // Builds elements from every content in the model; contents that constructEditElement
        // cannot turn into an element are skipped and stay in the model unchanged.
        if (mModel.data.contents == null)
        {
            return;
        }

        List<CanvasEditElement> elementList = new ArrayList<>();
        for (CanvasContent contentData : mModel.data.contents)
        {
            // 构建编辑元素
            CanvasEditElement element = CanvasEditElement.constructEditElement(mContext, this, contentData);
            if (element == null)
            {
                continue;
            }

            elementList.add(element);
        }

        // 按照zorder排序
        Collections.sort(elementList, new Comparator<CanvasEditElement>()
        {
            @Override
            public int compare(CanvasEditElement o1, CanvasEditElement o2)
            {
                // Ascending zorder puts the lowest at index 0, drawn first; equal zorders keep the
                // model's order because Collections.sort is stable.
                return o1.getZOrder() - o2.getZOrder();
            }
        });

        // 添加到图层列表
        for (CanvasEditElement element : elementList)
        {
            // addToData is false because these contents are already in the model, and no record is
            // made so loading cannot be undone.
            addElementToEnd(element, false, false);
        }
    }

    /*
     * @brief 设置所有图片元素的是否支持区域插值
     */
    private void setPhotoElementsIsAreaInterpolation(boolean isAreaInterpolation)
    {
        // Reaches photos at top level and inside groups, one level deep; getThumbBitmap turns this
        // on for the full-size render and off right after the draw.
        if (mEditElemList == null)
        {
            return;
        }

        for (CanvasEditElement editElement : mEditElemList)
        {
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
            {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) editElement;
                photoElement.setIsAreaInterpolation(isAreaInterpolation);
            }
            else if (CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
            {
                CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) editElement;
                List<CanvasEditElementGroup.GroupMemberInfo> memberInfoList = editElementGroup.getGroupMemberList();
                if (memberInfoList == null || memberInfoList.isEmpty())
                {
                    continue;
                }

                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : memberInfoList)
                {
                    if (memberInfo == null || memberInfo.memberElem == null ||
                            CanvasEditElement.TYPE_ELEMENT_PHOTO != memberInfo.memberElem.getElementType())
                    {
                        continue;
                    }

                    ((CanvasEditPhotoElement) memberInfo.memberElem).setIsAreaInterpolation(isAreaInterpolation);
                }
            }
        }
    }

    /*
     * @brief 设置所有图片元素的最大变换区域
     */
    private void setPhotoElementsTransformBitmapMaxSize(int transformBitmapMaxSize)
    {
        // Same walk as the interpolation setter; getThumbBitmap raises the limit to 5000 for the
        // snapshot and then sets it to 2000.
        if (mEditElemList == null)
        {
            return;
        }

        for (CanvasEditElement editElement : mEditElemList)
        {
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
            {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) editElement;
                photoElement.setTransformBitmapMaxSize(transformBitmapMaxSize);
            }
            else if (CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
            {
                CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) editElement;
                List<CanvasEditElementGroup.GroupMemberInfo> memberInfoList = editElementGroup.getGroupMemberList();
                if (memberInfoList == null || memberInfoList.isEmpty())
                {
                    continue;
                }

                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : memberInfoList)
                {
                    if (memberInfo == null || memberInfo.memberElem == null ||
                            CanvasEditElement.TYPE_ELEMENT_PHOTO != memberInfo.memberElem.getElementType())
                    {
                        continue;
                    }

                    ((CanvasEditPhotoElement) memberInfo.memberElem).setTransformBitmapMaxSize(transformBitmapMaxSize);
                }
            }
        }
    }

    /*
     * @brief 设置所有文本元素是否禁止格式化
     */
    private void setTextElementsIsForbidFormat(boolean isForbidFormat)
    {
        // Same walk for text; getThumbBitmap forbids formatting during the snapshot and allows it
        // again once the layout size is restored.
        if (mEditElemList == null)
        {
            return;
        }

        for (CanvasEditElement editElement : mEditElemList)
        {
            if (CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
            {
                CanvasEditTextElement textElement = (CanvasEditTextElement) editElement;
                textElement.setIsForbidFormat(isForbidFormat);
            }
            else if (CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
            {
                CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) editElement;
                List<CanvasEditElementGroup.GroupMemberInfo> memberInfoList = editElementGroup.getGroupMemberList();
                if (memberInfoList == null || memberInfoList.isEmpty())
                {
                    continue;
                }

                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : memberInfoList)
                {
                    if (memberInfo == null || memberInfo.memberElem == null ||
                            CanvasEditElement.TYPE_ELEMENT_TEXT != memberInfo.memberElem.getElementType())
                    {
                        continue;
                    }

                    ((CanvasEditTextElement) memberInfo.memberElem).setIsForbidFormat(isForbidFormat);
                }
            }
        }
    }

    /*
     * @brief 设置元素内容缩放比例
     *
     * @param element
     */
    private void updateElementContentScale(CanvasEditElement element, float contentZoomFactor)
    {
        // Updates the element's own view and, for groups, every member view too, since member
        // views are not in mEditElemList and onSetLayoutContentScale only walks that list.
        if (element.getEditView() != null)
        {
            element.getEditView().updateContentZoomFactor(contentZoomFactor);
        }

        if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
        {
            CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) element;
            List<CanvasEditElementGroup.GroupMemberInfo> memberInfoList = editElementGroup.getGroupMemberList();
            if (memberInfoList == null || memberInfoList.isEmpty())
            {
                return;
            }

            for (CanvasEditElementGroup.GroupMemberInfo memberInfo : memberInfoList)
            {
                if (memberInfo == null || memberInfo.memberElem == null || memberInfo.memberElem.getEditView() == null)
                {
                    continue;
                }
                memberInfo.memberElem.getEditView().updateContentZoomFactor(contentZoomFactor);
            }
        }
    }

    /**
     * Places an external view in the custom container above the editing content; a view still
     * attached elsewhere is detached first, and null or a missing container leaves everything
     * unchanged.
     */
    public void addCustomTopView(View customTopView)
    {
        if (customTopView == null)
        {
            return;
        }

        if (mLayout == null || mLayout.getCustomContainerLayout() == null)
        {
            return;
        }

        if (customTopView.getParent() != null)
        {
            ((ViewGroup) customTopView.getParent()).removeView(customTopView);
        }

        mLayout.getCustomContainerLayout().addView(customTopView);
    }

    /*
     * @brief 按照zorder把图层添加到合适位置
     */
    public boolean addElementByZOrder(CanvasEditElement element)
    {
        // Adds to the model and records the add; the three-argument form picks the index.
        return addElementByZOrder(element, true, true);
    }

    /**
     * Parses a JSON array of contents with CanvasContent.Deserialiser, which chooses the concrete
     * content class per entry, then builds the group. The mode must be "normal" or "repeat" and
     * spacing and crisscross non-negative, or null is returned before parsing; malformed JSON
     * makes Gson throw.
     */
    public CanvasEditElementGroup addElementGroup(String elementsJson, String customData, String mode, float repeatScale,
                                                  float spacing, float crisscross, boolean memberSelectivity)
    {
        if (mModel == null || mModel.data == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(elementsJson))
        {
            return null;
        }

        if (!TextUtils.equals("normal", mode) && !TextUtils.equals("repeat", mode))
        {
            return null;
        }

        if (spacing < 0 || crisscross < 0)
        {
            return null;
        }

        // 构建TypeAdapter
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CanvasContent.class, new CanvasContent.Deserialiser());
        // 构建Gson
        Gson gson = gsonBuilder.create();

        List<CanvasContent> listContent = null;
        if (gson != null)
        {
            listContent = gson.fromJson(elementsJson, (new TypeToken<List<CanvasContent>>()
            {
            }).getType());
        }

        return addElementGroup(listContent, customData, mode, repeatScale, spacing, crisscross, memberSelectivity);
    }

    /**
     * Copies a local image into the design's images folder under a random name, reads its pixel
     * size without decoding it, and wraps it as the single photo member of a new group. Extension
     * "png" keeps .png and anything else is stored as .jpg; the type argument goes into the
     * content's name field.
     */
    public CanvasEditElementGroup addElementGroupWithPhoto(String path, String type, String customData, String mode,
                                                           float repeatScale, float spacing, float crisscross, boolean memberSelectivity)
    {
        if (mModel == null || mModel.data == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        if (!FileUtil.isFileExist(path))
        {
            return null;
        }

        if (!TextUtils.equals("normal", mode) && !TextUtils.equals("repeat", mode))
        {
            return null;
        }

        if (spacing < 0 || crisscross < 0)
        {
            return null;
        }

        // 复制到文件
        boolean isPng = TextUtils.equals(StringUtil.getExtensionName(path), "png");
        String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + (isPng ? ".png" : ".jpg");
        String fileName = mUserDesignRoot + uri;
        if (!FileUtil.copyFile(path, fileName))
        {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        // 解析图片大小
        BitmapFactory.decodeFile(fileName, options);

        int width = options.outWidth;
        int height = options.outHeight;
        // Orientation is read from the source file; 90 or 270 means the image displays turned, so
        // a 4000 × 3000 file is recorded as 3000 × 4000.
        int exifOrientation = ImageUtil.getImageExifOrientation(path);
        if (90 == exifOrientation || 270 == exifOrientation)
        {
            width = options.outHeight;
            height = options.outWidth;
        }

        List<CanvasContent> listContent = new ArrayList<>();
        CanvasContent content = new CanvasPhotoContent(uri, width, height);
        content.name = type;
        if (mEditElemList.isEmpty())
        {
            content.zorder = 0;
        }
        else
        {
            // addElementGroup assigns member zorders itself and replaces this value.
            content.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
        }
        listContent.add(content);

        return addElementGroup(listContent, customData, mode, repeatScale, spacing, crisscross, memberSelectivity);
    }

    /*
     * @brief 添加元素到最后一层
     */
    public boolean addElementToEnd(CanvasEditElement element)
    {
        // Adds to the model and records the add.
        return addElementToEnd(element, true, true);
    }

    /*
     * @brief 添加标记元素
     */
    public CanvasEditMarkElement addMarkElement(Bitmap bitmap, String style, boolean needRecord)
    {
        // Saves the bitmap as PNG under a random name so its alpha is kept, then adds a mark
        // element sized to the bitmap; null input or a failed save gives null.
        if (bitmap == null)
        {
            return null;
        }

        String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + ".png";
        if (!ImageUtil.saveBitmapToPath(bitmap, mUserDesignRoot + uri, true))
        {
            return null;
        }

        // 添加标记元素
        return addMarkElement(uri, bitmap.getWidth(), bitmap.getHeight(), style, needRecord);
    }

    /**
     * Rebuilds the tiled display of a repeat-mode group from its rendered group bitmap; normal
     * groups and groups without a layout or bitmap are ignored. Missing repeat parameters fall
     * back to scale 1, spacing 0 and crisscross 0, and the group's rotate is passed along.
     */
    public void addOrUpdateRepeatElementGroup(CanvasEditElementGroup elementGroup)
    {
        if (mLayout == null || mLayout.getRepeatGroupContainer() == null ||
                elementGroup == null || elementGroup.getGroupLayout() == null ||
                elementGroup.getGroupBitmap() == null)
        {
            return;
        }

        CanvasGroupContent groupContentData = (CanvasGroupContent) elementGroup.getContentData();
        if (!TextUtils.equals("repeat", groupContentData.mode))
        {
            return;
        }

        CanvasGroupContent.CanvasRepeatParam repeatParam = groupContentData.repeatParam;
        float scale = repeatParam == null ? 1 : repeatParam.scale;
        float spacing = repeatParam == null ? 0 : repeatParam.spacing;
        float crisscross = repeatParam == null ? 0 : repeatParam.crisscross;

        // 创建或更新组合图层的重复图层
        mLayout.getRepeatGroupContainer().addOrUpdateRepeatDisplay(elementGroup.getGroupLayout(),
                elementGroup.getGroupBitmap(), elementGroup.getCustomTopView(), scale, spacing,
                crisscross, groupContentData.rotate);
    }

    /*
     * @brief 添加照片元素
     *
     * @param path 照片路径
     */
    public CanvasEditPhotoElement addPhotoElement(String path, boolean needRecord)
    {
        // Copies the file into the design's images folder, reads its size, and adds a photo
        // element pointing at the copy's relative URI, so the design does not depend on the
        // original file.
        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        if (!FileUtil.isFileExist(path))
        {
            Log.e(TAG, "not exist photo to add, path: " + path);
            return null;
        }

        // 复制到文件
        boolean isPng = TextUtils.equals(StringUtil.getExtensionName(path), "png");
        String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + (isPng ? ".png" : ".jpg");
        String fileName = mUserDesignRoot + uri;
        if (!FileUtil.copyFile(path, fileName))
        {
            Log.e(TAG, "copy photo failed, path: " + path);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 解析图片大小
        BitmapFactory.decodeFile(fileName, options);

        int width = options.outWidth;
        int height = options.outHeight;
        // Orientation 90 or 270 swaps width and height, matching how getPhotoBitmapByURI rotates
        // the decoded bitmap upright.
        int exifOrientation = ImageUtil.getImageExifOrientation(path);
        if (90 == exifOrientation || 270 == exifOrientation)
        {
            width = options.outHeight;
            height = options.outWidth;
        }
        return addPhotoElement(uri, width, height, null, needRecord);
    }

    /**
     * Writes the SVG text to a new .svg file and sizes the element from CanvasHelper.getSvgSize,
     * whose first entry is the width and second the height; a zero or negative size makes the URI
     * overload return null.
     */
    public CanvasEditSvgElement addSvgElement(String svgString, boolean needRecord)
    {
        if (TextUtils.isEmpty(svgString))
        {
            return null;
        }

        // 保存到文件
        String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + ".svg";
        String fileName = mUserDesignRoot + uri;
        if (!FileUtil.writeStringToFile(svgString, fileName))
        {
            return null;
        }
        int[] size = CanvasHelper.getSvgSize(svgString);
        return addSvgElement(uri, size[0], size[1], needRecord);
    }

    /*
     * @brief 添加文本元素
     *
     * @param text 文本内容
     * @param textSize 文本尺寸
     */
    public CanvasEditTextElement addTextElement(String text, float textSize, boolean needRecord)
    {
        // Defaults: empty typeface (the locale's default font), left aligned, horizontal, no bold,
        // italic or underline, letter spacing 0 and line spacing 1.
        return addTextElement(text, textSize, "", "left", "horizontal", false, false, false,
                0, 1, needRecord);
    }

    /*
     * @brief 调整幅面大小
     */
    public boolean adjustSize(int width, int height, int newWidth, int newHeight)
    {
        // Records the change; the model derives scale and offsets from the old and new sizes.
        return adjustSize(width, height, newWidth, newHeight, true);
    }

    /*
     * @brief 追加背景的编辑记录
     *
     * @param propertyId
     * @param oldValue
     * @param newValue
     */
    public <T> void appendBackgroundRecord(int propertyId, T oldValue, T newValue)
    {
        // Null or equal values add nothing, so a no-op change neither creates an undo step nor
        // clears the redo stack.
        if (oldValue == null || newValue == null)
        {
            return;
        }

        if (oldValue.equals(newValue))
        {
            return;
        }

        CanvasEditRecord editRecord = new CanvasEditBackgroundRecord<>(mContext, this, propertyId, oldValue, newValue);
        appendEditRecord(editRecord);
    }

    /*
     * @brief 追加编辑记录，一般用于已经修改了内容的情况
     */
    public void appendEditRecord(CanvasEditRecord editRecord)
    {
        // Any new edit makes redo history invalid, so the redo stack is cleared before listeners
        // are told both enabled states.
        if (editRecord == null)
        {
            return;
        }

        mUndoRecordList.add(editRecord);
        mRedoRecordList.clear();

        // 回调编辑是否可以撤销和重做
        if (mListener != null)
        {
            mListener.onEditUndoEnabled(!mUndoRecordList.isEmpty());
            mListener.onEditRedoEnabled(!mRedoRecordList.isEmpty());
        }
    }

    /**
     * Records an effect-style change for photo or text elements only, and only when the two style
     * strings differ; TextUtils.equals treats two nulls as equal.
     */
    public void appendElementEffectStyleRecord(CanvasEditElement elem, String oldStyle, String newStyle)
    {
        if (elem == null)
        {
            return;
        }

        if (elem.getElementType() != CanvasEditElement.TYPE_ELEMENT_PHOTO &&
                elem.getElementType() != CanvasEditElement.TYPE_ELEMENT_TEXT)
        {
            return;
        }

        if (TextUtils.equals(oldStyle, newStyle))
        {
            return;
        }

        CanvasEditEffectStyleRecord modifyRecord = new CanvasEditEffectStyleRecord(mContext, elem, this, oldStyle, newStyle);
        appendEditRecord(modifyRecord);
    }

    /*
     * @brief 追加元素修改记录
     *
     * @param elem
     * @param propertyId
     * @param oldValue
     * @param newValue
     */
    public <T> void appendElementModifyRecord(CanvasEditElement elem, int propertyId, T oldValue, T newValue)
    {
        // Same filtering as appendBackgroundRecord, applied to a per-element property; this record
        // does not take the stage.
        if (elem == null || oldValue == null || newValue == null)
        {
            return;
        }

        if (oldValue.equals(newValue))
        {
            return;
        }

        CanvasEditModifyRecord<T> modifyRecord = new CanvasEditModifyRecord<>(mContext, elem, propertyId, oldValue, newValue);
        appendEditRecord(modifyRecord);
    }

    /*
     * @brief 将元素置底一层
     */
    public boolean bringElementDown(CanvasEditElement element)
    {
        // From index 0 the target is -1, which setElementZIndex refuses, so the bottom element
        // stays and false is returned.
        if (mLayout == null || mEditElemList == null || element == null)
        {
            return false;
        }

        // 获取元素图层id
        int index = mEditElemList.indexOf(element);
        if (index < 0)
        {
            return false;
        }

        return setElementZIndex(element, index - 1, true);
    }

    /**
     * Index 0 is the lowest layer, drawn first; setElementZIndex returns false when the element is
     * already there.
     */
    public boolean bringElementToBottom(CanvasEditElement element)
    {
        if (mLayout == null || element == null)
        {
            return false;
        }

        return setElementZIndex(element, 0, true);
    }

    /*
     * @brief 将元素置顶
     */
    public boolean bringElementToTop(CanvasEditElement element)
    {
        // The last index is the topmost layer.
        if (mLayout == null || mEditElemList == null || element == null)
        {
            return false;
        }

        return setElementZIndex(element, mEditElemList.size() - 1, true);
    }

    /*
     * @brief 将元素置顶一层
     */
    public boolean bringElementUp(CanvasEditElement element)
    {
        // At the top, index + 1 equals the list size and setElementZIndex refuses it.
        if (mLayout == null || mEditElemList == null || element == null)
        {
            return false;
        }

        // 获取元素图层id
        int index = mEditElemList.indexOf(element);
        if (index < 0)
        {
            return false;
        }

        return setElementZIndex(element, index + 1, true);
    }

    /*
     * @brief 构建元素组合
     */
    public boolean buildElementGroup(List<CanvasEditElement> editElementList)
    {
        // Records the grouping.
        return buildElementGroup(editElementList, true);
    }

    /*
     * @brief 判断是否可以元素下移一层
     */
    public boolean canBringDownElement(CanvasEditElement element)
    {
        // True only for elements found above index 0; an element not in the list gives -1 and
        // false.
        if (mEditElemList == null || element == null)
        {
            return false;
        }

        int elementIndex = mEditElemList.indexOf(element);
        if (elementIndex <= 0 || elementIndex >= mEditElemList.size())
        {
            return false;
        }

        return true;
    }

    /*
     * @brief 判断是否可以元素上移一层
     */
    public boolean canBringUpElement(CanvasEditElement element)
    {
        // True only when the element exists below the last index; with three elements, indices 0
        // and 1 qualify.
        if (mEditElemList == null || element == null)
        {
            return false;
        }

        int elementIndex = mEditElemList.indexOf(element);
        if (elementIndex < 0 || elementIndex >= mEditElemList.size() - 1)
        {
            return false;
        }

        return true;
    }

    /*
     * @brief 判断是否可以重新编辑
     *
     * @return true可以重做; false不可以重做
     */
    public boolean canRedoEdit()
    {
        return !mRedoRecordList.isEmpty();
    }

    /*
     * @brief 判断是否可以撤销编辑
     *
     * @return true可以撤销; false不可以撤销
     */
    public boolean canUndoEdit()
    {
        return !mUndoRecordList.isEmpty();
    }

    /*
     * @brief 取消背景选中
     */
    public void cancelBackgroundSelected()
    {
        // Hides the full-stage outline that setBackgroundSelected shows.
        if (mLayout == null || mLayout.getViewContainer() == null)
        {
            return;
        }

        mLayout.getViewContainer().setFullFrameVisible(false);
    }

    /*
     * @brief 取消布局选中
     */
    public void cancelElementAllSelectedState()
    {
        // 布局已经不存在了
        if (mLayout == null)
        {
            return;
        }

        // Clears single and box selection and reports the null element type, so listeners tied to
        // a selection can react.
        mLayout.setSelectedEditView(null);
        mLayout.setBoxedEditViewList(null);
        if (mListener != null)
        {
            mListener.onEditElementSelected(CanvasEditElement.TYPE_ELEMENT_NULL, null);
        }
    }

    /**
     * Passing null background, frame and layers makes the four-argument setter apply empty default
     * objects, which resets the element's colour, stroke, shadow, texture and extra layers.
     */
    public boolean cancelElementEffectStyle(CanvasEditElement elem)
    {
        return setElementEffectStyle(elem, null,
                null, null);
    }

    /*
     * @brief 取消编辑元素组合
     */
    public List<CanvasEditElement> cancelElementGroup(CanvasEditElementGroup parentGroup)
    {
        // Records the ungrouping.
        return cancelElementGroup(parentGroup, true);
    }

    /*
     * @brief 将URI转换成路径
     *
     * @params uri
     */
    public String convertURIToPath(String uri)
    {
        // Resolves the URI and adds webp conversion for http URLs.
        return convertURIToPath(uri, true);
    }

    /*
     * @brief 复制图层
     */
    public CanvasEditElement copyElement(CanvasEditElement element)
    {
        return copyElement(element, true, true);
    }

    /*
     * @brief 复制图层列表
     */
    public List<CanvasEditElement> copyElementList(List<CanvasEditElement> elementList)
    {
        return copyElementList(elementList, true, true);
    }

    /**
     * Downloads a subset font to the path CanvasEditManager assigns to that name and, on success,
     * reapplies it to every text element, at top level or inside a group, whose textMinTypeface
     * equals the name; the callback receives the success flag either way. An empty name or URL
     * does nothing and the callback is not called.
     */
    public void downloadAndSetMinTypeface(final String typefaceName, String url, final CanvasEditManager.OnCallback<Boolean> callback)
    {
        if (!TextUtils.isEmpty(typefaceName) && !TextUtils.isEmpty(url))
        {
            DownloadUtils.downloadSingleFile(url, CanvasEditManager.getInstance().getMinTypefacePath(typefaceName),
                    new DownloadUtils.OnDownloadCallback()
                    {
                        @Override
                        public void onDownloadProgress(float progress)
                        {

                        }

                        @Override
                        public void onDownloadFinish(boolean success)
                        {
                            // The element list is read when the download finishes, so elements
                            // added after the request are included.
                            if (success && mEditElemList != null)
                            {
                                for (CanvasEditElement elem : mEditElemList)
                                {
                                    if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                                    {
                                        String textMinTypeface = ((CanvasTextContent) elem.getContentData()).textMinTypeface;
                                        if (TextUtils.equals(textMinTypeface, typefaceName))
                                        {
                                            ((CanvasEditTextElement) elem).setTextMinTypeface(typefaceName, true, false);
                                        }
                                    }
                                    else if (CanvasEditElement.TYPE_ELEMENT_GROUP == elem.getElementType())
                                    {
                                        for (CanvasEditElementGroup.GroupMemberInfo memberInfo : ((CanvasEditElementGroup)
                                                elem).getGroupMemberList())
                                        {
                                            if (CanvasEditElement.TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
                                            {
                                                String textMinTypeface = ((CanvasTextContent) memberInfo.memberElem.getContentData()).textMinTypeface;
                                                if (TextUtils.equals(textMinTypeface, typefaceName))
                                                {
                                                    ((CanvasEditTextElement) memberInfo.memberElem).setTextMinTypeface(typefaceName, true, false);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (callback != null)
                            {
                                callback.call(success);
                            }
                        }
                    });
        }
    }

    /**
     * 获取调整版图尺寸的快照
     */
    public Bitmap getAdjustSnapshotBitmap(int oldW, int oldH, int newW, int newH)
    {
        // Renders how the stage would look at a new size without keeping the change: the
        // adjustment is applied without a record, a snapshot is taken, and the inverse adjustment
        // returns the stage to its old size.
        if (mModel == null || mModel.data == null)
        {
            return null;
        }

        int oldStageW = mModel.data.width;
        int oldStageH = mModel.data.height;
        // Entries are scale, offset x and offset y, in the order adjustSize takes them.
        float[] adjustTransform = mModel.getAdjustTransform(oldW, oldH, newW, newH);
        if (adjustTransform == null || adjustTransform.length < 3)
        {
            return null;
        }

        if (!adjustSize(newW, newH, adjustTransform[0], adjustTransform[1], adjustTransform[2],
                false))
        {
            return null;
        }

        // Custom top views are hidden for the snapshot and their previous visibility is restored,
        // rather than forced to visible.
        int visibility = mLayout.getCustomContainerLayout().getVisibility();

        mLayout.getCustomContainerLayout().setVisibility(View.INVISIBLE);

        Bitmap bitmap = getSnapshotBitmap(true);

        mLayout.getCustomContainerLayout().setVisibility(visibility);

        // Reciprocal scale with the offsets negated and divided by the scale; if the adjustment
        // maps x to s·x + o this maps it back, so s 2 and o 10 give 0.5 and -5.
        adjustSize(oldStageW, oldStageH, 1f / adjustTransform[0], -adjustTransform[1] / adjustTransform[0],
                -adjustTransform[2] / adjustTransform[0], false);

        return bitmap;
    }

    /*
     * @brief 获取背景视图
     */
    public CanvasBgView getBackground()
    {
        if (mLayout == null)
        {
            return null;
        }

        return mLayout.getBackgroundView();
    }

    /*
     * @brief 获取背景的特效样式
     */
    public CanvasEffectStyle getBackgroundEffectStyle()
    {
        // Packs the background effects in the same shape as an element effect style: layer 0 holds
        // the background stroke and shadow, later layers are the model's extra layers, and
        // imageAdjustSize is the stage size, so feeding the result back into
        // setBackgroundEffectStyle with factor 1 gives a scale of width / width = 1.
        if (mModel == null || mModel.data == null || mModel.data.background == null)
        {
            return null;
        }

        CanvasEffectStyle backgroundEffectStyle = new CanvasEffectStyle();
        backgroundEffectStyle.imageAdjustSize = new ArrayList<>();
        backgroundEffectStyle.imageAdjustSize.add((float) mModel.data.width);
        backgroundEffectStyle.imageAdjustSize.add((float) mModel.data.height);
        backgroundEffectStyle.effects = new ArrayList<>();
        CanvasEffectLayer bgEffect = new CanvasEffectLayer();
        // Model objects are referenced here, not copied; modifyBackgroundEffectColors clones the
        // style before editing it.
        bgEffect.stroke = mModel.data.background.stroke;
        bgEffect.shadow = mModel.data.background.shadow;
        backgroundEffectStyle.effects.add(bgEffect);
        if (mModel.data.background.effectLayers != null &&
                !mModel.data.background.effectLayers.isEmpty())
        {
            backgroundEffectStyle.effects.addAll(mModel.data.background.effectLayers);
        }

        return backgroundEffectStyle;
    }

    public String getBackgroundEffectStyleString()
    {
        // An empty string stands for no background; setBackgroundEffectStyle compares these
        // strings to decide whether to record.
        CanvasEffectStyle effectStyle = getBackgroundEffectStyle();
        if (effectStyle == null)
        {
            return "";
        }

        Gson gson = new Gson();
        return gson.toJson(effectStyle);
    }

    /*
     * @brief 获取背景快照位图
     *
     * @return
     */
    public Bitmap getBackgroundSnapshotBitmap(boolean onlyBackground)
    {
        // Draws only the background view into a bitmap of the displayed stage size, stage width ×
        // zoom; with onlyBackground false and a background that has transparent parts, the
        // transparency indicator is hidden during the draw and shown again after.
        if (mLayout == null || mModel == null || mModel.data == null)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (mModel.data.width * mZoomFactor), (int) (mModel.data.height * mZoomFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (mLayout.getBackgroundView() != null)
        {
            // 临时隐藏透明表示
            if (mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
            {
                mLayout.getBackgroundView().setTransparentVisibility(false);
            }

            mLayout.getBackgroundView().draw(canvas);

            if (mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
            {
                mLayout.getBackgroundView().setTransparentVisibility(true);
            }
        }

        return bitmap;
    }

    public CanvasModel getCanvasModel()
    {
        return mModel;
    }

    /*
     * @brief 获取内容快照位图
     *
     * @return
     */
    public Bitmap getContentsSnapshotBitmap()
    {
        // Draws only the element container, without the background, at the displayed stage size; a
        // 2000 × 1000 stage at zoom 0.5 gives 1000 × 500.
        if (mLayout == null || mModel == null || mModel.data == null)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (mModel.data.width * mZoomFactor), (int) (mModel.data.height * mZoomFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (mLayout.getViewContainer() != null)
        {
            mLayout.getViewContainer().draw(canvas);
        }

        return bitmap;
    }

    /*
     * @brief 获取上下文
     */
    public Context getContext()
    {
        return mContext;
    }

    /**
     * @brief 获取默认字体
     *
     * @return
     */
    public Typeface getDefaultTypeface()
    {
        // Picks a bundled asset font by locale; a new Typeface is created on every call.
        if (AppUtil.isForeignLocale())
        {
            return Typeface.createFromAsset(mContext.getAssets(), "font/Roboto-Regular.ttf");
        }
        else
        {
            return Typeface.createFromAsset(mContext.getAssets(), "font/SourceHanSansSC-Regular.ttf");
        }
    }

    public List<String> getDesignLocalImageList()
    {
        // Turns the model's relative image URIs under the images folder into absolute paths under
        // the user design root; the list is empty, not null, when the model has none.
        if (mModel == null)
        {
            return null;
        }

        // 获取作品图片URI列表
        List<String> imageList = mModel.getImageList(new String[]{CanvasEditStage.IMAGE_RES_DIR});
        List<String> imagePathList = new ArrayList<>();
        if (imageList != null && !imageList.isEmpty())
        {
            for (int i = 0; i < imageList.size(); i++)
            {
                imagePathList.add(mUserDesignRoot + imageList.get(i));
            }
        }

        return imagePathList;
    }

    /*
     * @brief 获取编辑元素图层列表
     */
    public List<CanvasEditElement> getEditElemList()
    {
        return mEditElemList;
    }

    /*
     * @brief 获取编辑布局
     */
    public CanvasEditLayout getEditLayout()
    {
        return mLayout;
    }

    public CanvasEffectStyle getElementEffectStyle(CanvasEditElement elem)
    {
        if (elem == null)
        {
            return null;
        }

        // Only photo and text contents carry an effect style; other element types give null.
        int elemType = elem.getElementType();
        CanvasEffectStyle effectStyle = null;
        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elemType)
        {
            effectStyle = ((CanvasPhotoContent) elem.getContentData()).getEffectStyle();
        }
        else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elemType)
        {
            effectStyle = ((CanvasTextContent) elem.getContentData()).getEffectStyle();
        }

        return effectStyle;
    }

    public List<CanvasEffectColor> getElementEffectStyleColors(CanvasEditElement elem)
    {
        // A style with neither effect layers nor a background has no colours to list, so null is
        // returned rather than an empty list.
        CanvasEffectStyle effectStyle = getElementEffectStyle(elem);
        if (effectStyle == null || (effectStyle.effects == null && effectStyle.background == null))
        {
            return null;
        }

        return effectStyle.getEffectStyleColors();
    }

    public String getElementEffectStyleString(CanvasEditElement elem)
    {
        CanvasEffectStyle effectStyle = getElementEffectStyle(elem);
        if (effectStyle == null)
        {
            return "";
        }

        return effectStyle.toJsonString();
    }

    public String getImageUrlPrefix()
    {
        return mImageUrlPrefix;
    }

    /*
     * @brief 获取标记视图
     */
    public CanvasMarkDrawView getMarkDrawView()
    {
        if (mLayout == null)
        {
            return null;
        }

        return mLayout.getMarkDrawView();
    }

    /**
     * 获取相交面积最大的图片元素
     *
     * @param intersectRect
     * @param rotateAngle
     * @param maxIntersectArea 相交面积的初始下限
     * @return
     */
    public CanvasEditPhotoElement getMaxIntersectPhotoElement(RectF intersectRect, float rotateAngle,
                                                              float maxIntersectArea)
    {
        // Scans top-level photos, and photos one level inside groups, that allow long-click, and
        // measures their overlap with the rotated query rectangle natively. A photo is picked when
        // the overlap beats the running maximum or covers at least 98% of the photo's own box, so
        // a nearly covered small photo can win over a larger overlap found earlier; later, higher
        // elements replace earlier picks.
        if (intersectRect == null || intersectRect.isEmpty() || mEditElemList == null || mEditElemList.isEmpty())
        {
            return null;
        }

        CanvasEditPhotoElement intersectPhotoElement = null;
        RectF intersectValidRect = intersectRect;
        for (CanvasEditElement editElement : mEditElemList)
        {
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType() &&
                    editElement.getLongClickEnable())
            {
                RectF elemRect = editElement.getContentData().transform.getBoundRect();
                float elemRotate = editElement.getContentData().transform.rotate;
                // 判断相交部分
                float intersectArea = NativeImageUtils.getRotatedRectIntersectArea(intersectValidRect.left, intersectValidRect.top,
                        intersectValidRect.right, intersectValidRect.bottom, rotateAngle, elemRect.left,
                        elemRect.top, elemRect.right, elemRect.bottom, elemRotate);
                // Running maximum 500 and a photo box of 400: an overlap of 392 (98%) picks it
                // though it is smaller and the maximum stays 500; an overlap of 600 picks it and
                // raises the maximum to 600.
                if (intersectArea >= elemRect.width() * elemRect.height() * 0.98f || intersectArea > maxIntersectArea)
                {
                    if (intersectArea > maxIntersectArea)
                    {
                        maxIntersectArea = intersectArea;
                    }
                    intersectPhotoElement = (CanvasEditPhotoElement) editElement;
                }
            }
            else if (CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
            {
                CanvasEditElementGroup elementGroup = (CanvasEditElementGroup) editElement;
                List<CanvasEditElementGroup.GroupMemberInfo> groupMemberList = elementGroup.getGroupMemberList();
                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : groupMemberList)
                {
                    // 获取相交面积最大的图片元素
                    if (CanvasEditElement.TYPE_ELEMENT_PHOTO == memberInfo.memberElem.getElementType() &&
                            memberInfo.memberElem.getLongClickEnable())
                    {
                        RectF elemRect = memberInfo.memberElem.getContentData().transform.getBoundRect();
                        float elemRotate = memberInfo.memberElem.getContentData().transform.rotate;
                        // 判断相交部分
                        float intersectArea = NativeImageUtils.getRotatedRectIntersectArea(intersectValidRect.left, intersectValidRect.top,
                                intersectValidRect.right, intersectValidRect.bottom, rotateAngle, elemRect.left,
                                elemRect.top, elemRect.right, elemRect.bottom, elemRotate);
                        if (intersectArea >= elemRect.width() * elemRect.height() * 0.98f || intersectArea > maxIntersectArea)
                        {
                            if (intersectArea > maxIntersectArea)
                            {
                                maxIntersectArea = intersectArea;
                            }
                            intersectPhotoElement = (CanvasEditPhotoElement) memberInfo.memberElem;
                        }
                    }
                }
            }
        }

        return intersectPhotoElement;
    }

    /**
     * Delivers the bitmap for a URI through the callback, taken from the cache, decoded from a
     * local file, or loaded from a remote URL with Glide. Cached and local results are delivered
     * before the method returns; remote ones arrive later from Glide. An empty URI or a null
     * callback does nothing.
     */
    public void getPhotoBitmapByURI(final String uri, final CanvasEditManager.OnCallback<Bitmap> completeCallback)
    {
        if (TextUtils.isEmpty(uri))
        {
            return;
        }

        if (completeCallback == null)
        {
            return;
        }

        if (mCachedPhotoBitmapList == null)
        {
            mCachedPhotoBitmapList = new HashMap<>();
        }

        if (mCachedPhotoBitmapList.containsKey(uri))
        {
            completeCallback.call(mCachedPhotoBitmapList.get(uri));
        }
        else
        {
            // Resolution tries the root path, then the design root, then the image URL prefix, and
            // adds webp conversion to http URLs.
            String path = convertURIToPath(uri);
            if (TextUtils.isEmpty(path))
            {
                completeCallback.call(null);
                return;
            }

            // Anything not starting with "http" is decoded from disk.
            if (!path.startsWith("http") && !path.startsWith("https"))
            {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int exifOrientation = ImageUtil.getImageExifOrientation(path);
                // Local files are rotated by their EXIF angle so the cached bitmap is upright,
                // consistent with the swapped sizes recorded when photos are added.
                if (exifOrientation != 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(exifOrientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                mCachedPhotoBitmapList.put(uri, bitmap);
                completeCallback.call(bitmap);
            }
            else
            {
                Glide.with(mContext).asBitmap().load(path).into(new CustomTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                    {
                        // Only successful loads are cached; a failure reaches the callback as null
                        // and the next request tries again.
                        if (bitmap != null)
                        {
                            mCachedPhotoBitmapList.put(uri, bitmap);
                        }
                        completeCallback.call(bitmap);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                    {
                        super.onLoadFailed(errorDrawable);
                        completeCallback.call(null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder)
                    {

                    }
                });
            }

        }
    }

    /*
     * @brief 获取根目录
     */
    public String getRootPath()
    {
        return mRootPath;
    }

    /*
     * @brief 获取快照位图（用于作品最终预览图片）
     *
     * @param onlyBackground 是否只保留背景（false则包含所有的编辑元素）
     *
     * @return
     */
    public Bitmap getSnapshotBitmap(boolean onlyBackground)
    {
        // Measures the layout with unspecified specs so it takes its preferred size, lays it out
        // at the origin, and draws it whole into a bitmap of that size, including background,
        // elements and custom top views.
        if (mLayout == null)
        {
            return null;
        }

        // 临时隐藏透明表示
        if (mLayout.getBackgroundView() != null && mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
        {
            mLayout.getBackgroundView().setTransparentVisibility(false);
        }

        mLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mLayout.layout(0, 0, mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        mLayout.draw(canvas);

        if (mLayout.getBackgroundView() != null && mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
        {
            mLayout.getBackgroundView().setTransparentVisibility(true);
        }

        return bitmap;
    }

    /**
     * @brief 获取幅面高度
     *
     * @return 幅面高度
     */
    public int getStageHeight()
    {
        return mModel.data.height;
    }

    /*
     * @brief 获取幅面宽度
     *
     * @return 幅面宽度
     */
    public int getStageWidth()
    {
        return mModel.data.width;
    }

    /**
     * Background first, then elements, both at the displayed stage size; the magnifier and the
     * erase blend use it. With onlyBackground true the transparency indicator is left showing.
     */
    public Bitmap getTempSnapshotBitmap(boolean onlyBackground)
    {
        if (mLayout == null || mModel == null || mModel.data == null)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (mModel.data.width * mZoomFactor), (int) (mModel.data.height * mZoomFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (mLayout.getBackgroundView() != null)
        {
            // 临时隐藏透明表示
            if (mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
            {
                mLayout.getBackgroundView().setTransparentVisibility(false);
            }

            mLayout.getBackgroundView().draw(canvas);

            if (mLayout.getBackgroundView().hasTransparentPart() && !onlyBackground)
            {
                mLayout.getBackgroundView().setTransparentVisibility(true);
            }
        }
        if (mLayout.getViewContainer() != null)
        {
            mLayout.getViewContainer().draw(canvas);
        }
        return bitmap;
    }

    /*
     * @brief 获取缩略图位图
     *
     * @return
     */
    public void getThumbBitmap(final CanvasEditManager.OnCallback<Bitmap> onThumbCallback)
    {
        // Renders the stage at its model pixel size and returns it asynchronously. Selection and
        // the transparency indicator are hidden, text formatting is frozen, photos get
        // higher-quality rendering, touches are blocked and the layout is resized to the stage
        // size; after a post the layout is captured, then settings and size are restored and a
        // second post delivers the bitmap once the old size is back.
        if (mLayout == null || mModel == null || mModel.data == null || onThumbCallback == null)
        {
            return;
        }

        // 取消选中
        mLayout.setSelectedEditView(null);
        if (mLayout.getViewContainer() != null)
        {
            mLayout.getViewContainer().setFullFrameVisible(false);
        }
        if (mLayout.getBackgroundView() != null && mLayout.getBackgroundView().hasTransparentPart())
        {
            mLayout.getBackgroundView().setTransparentVisibility(false);
        }
        setTextElementsIsForbidFormat(true);
        setPhotoElementsTransformBitmapMaxSize(5000);
        setPhotoElementsIsAreaInterpolation(true);

        mLayout.setIsForbidTouch(true);
        final ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
        final int oldWidth = layoutParams.width;
        final int oldHeight = layoutParams.height;
        // When the layout takes this size, onLayoutChange fits the stage at zoom 1, so elements
        // render at full stage resolution; restoring the old size brings the previous zoom back
        // the same way.
        layoutParams.width = mModel.data.width;
        layoutParams.height = mModel.data.height;
        mLayout.setLayoutParams(layoutParams);

        mLayout.post(() ->
        {
            // 获取快照
            Bitmap thumbBitmap = Bitmap.createBitmap(mModel.data.width, mModel.data.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbBitmap);
            mLayout.draw(canvas);
            // Quality settings are reverted right after the draw; formatting and touch wait for
            // the second post.
            setPhotoElementsIsAreaInterpolation(false);
            setPhotoElementsTransformBitmapMaxSize(2000);
            // 恢复
            if (mLayout.getBackgroundView() != null && mLayout.getBackgroundView().hasTransparentPart())
            {
                mLayout.getBackgroundView().setTransparentVisibility(true);
            }
            layoutParams.width = oldWidth;
            layoutParams.height = oldHeight;
            mLayout.setLayoutParams(layoutParams);
            mLayout.post(() ->
            {
                mLayout.setIsForbidTouch(false);
                setTextElementsIsForbidFormat(false);

                onThumbCallback.call(thumbBitmap);
            });
        });
    }

    /*
     * @brief 获取用户设计路径
     *
     * @return
     */
    public String getUserDesignDir()
    {
        return mUserDesignDir;
    }

    /*
     * @brief 获取用户设计根路径
     *
     * @return
     */
    public String getUserDesignRoot()
    {
        return mUserDesignRoot;
    }

    /**
     * @brief 获取比例
     *
     * @return 比例
     */
    public float getZoomFactor()
    {
        return mZoomFactor;
    }

    /*
     * @brief 隐藏选择区域
     */
    public void hideBoxSelectView()
    {
        if (mLayout == null || mLayout.getBoxSelectView() == null)
        {
            return;
        }

        mLayout.getBoxSelectView().setVisibility(View.INVISIBLE);
    }

    /*
     * @brief 隐藏抠图视图
     */
    public void hideCropMaskView()
    {
        // Hiding the crop view also refreshes the layout's resume-size button.
        if (mLayout == null || mLayout.getCropMaskView() == null)
        {
            return;
        }

        mLayout.getCropMaskView().setVisibility(View.INVISIBLE);
        mLayout.refreshResumeSizeButton();
    }

    /*
     * @brief 隐藏绘制笔画视图
     */
    public void hideMarkDrawView()
    {
        // Hides the stroke overlay, returns the marked photo from display mode 2 (set for repair)
        // to mode 0, forgets the photo, and raises the box-select, repeat-group and custom views
        // above the other children, in that order so custom views end on top.
        if (mLayout == null || mLayout.getMarkDrawView() == null)
        {
            return;
        }

        mLayout.getMarkDrawView().setVisibility(View.INVISIBLE);
        if (mMarkPhotoElement != null)
        {
            if (mMarkPhotoElement != null && mMarkPhotoElement.getEditView() != null &&
                    mMarkPhotoElement.getEditView().getContentView() != null)
            {
                CanvasImageView photoImageView = (CanvasImageView) mMarkPhotoElement.getEditView().getContentView();
                if (2 == photoImageView.getDisplayMode())
                {
                    photoImageView.setDisplayMode(0);
                }
            }
            mMarkPhotoElement = null;
        }

        // 把选择区域和组合图层置顶
        mLayout.getBoxSelectView().bringToFront();
        mLayout.getRepeatGroupContainer().bringToFront();
        mLayout.getCustomContainerLayout().bringToFront();
    }

    public boolean isRedoEditChangedStageSize()
    {
        // Looks at the record redo would replay next, so callers can prepare for a stage resize.
        if (mRedoRecordList.isEmpty())
        {
            return false;
        }

        CanvasEditRecord record = mRedoRecordList.get(mRedoRecordList.size() - 1);
        if (record instanceof CanvasEditAdjustRecord)
        {
            return true;
        }

        return false;
    }

    public boolean isUndoEditChangedStageSize()
    {
        // Looks at the record undo would revert next, so callers can prepare for a stage resize.
        if (mUndoRecordList.isEmpty())
        {
            return false;
        }

        CanvasEditRecord record = mUndoRecordList.get(mUndoRecordList.size() - 1);
        if (record instanceof CanvasEditAdjustRecord)
        {
            return true;
        }

        return false;
    }

    /**
     * Applies colour edits to a clone of the background effect style and sets that style with
     * factor 1 so sizes stay unchanged; the caller's layer index -1 is the base stroke and shadow
     * layer and 0 the first extra layer.
     */
    public boolean modifyBackgroundEffectColors(List<CanvasEffectColor> effectColors, boolean recordStyle)
    {
        if (mModel == null || mModel.data == null || mLayout == null ||
                effectColors == null || effectColors.isEmpty())
        {
            return false;
        }

        CanvasEffectStyle bgEffectStyle = getBackgroundEffectStyle();
        if (bgEffectStyle == null || bgEffectStyle.effects == null || bgEffectStyle.effects.isEmpty())
        {
            return false;
        }

        CanvasEffectStyle newEffectStyle = bgEffectStyle.clone();
        // 应用颜色
        for (CanvasEffectColor effectColor : effectColors)
        {
            // 背景特效从-1开始
            int layerIndex = effectColor.layerIndex + 1;
            int colorIndex = effectColor.index;
            String color = ConvertUtil.convertColorToString(effectColor.color, true);
            // Out-of-range indices are skipped; with one extra layer the valid caller indices are
            // -1 and 0.
            if (layerIndex < 0 || layerIndex >= newEffectStyle.effects.size())
            {
                continue;
            }

            CanvasEffectLayer editEffectLayer = newEffectStyle.effects.get(layerIndex);
            // 更新当前操作的颜色
            if (effectColor.type.equals("solid") || effectColor.type.equals("gradient"))
            {
                // A colour index past the end of the colour list is ignored.
                if (editEffectLayer.colour != null && editEffectLayer.colour.colors != null &&
                        colorIndex < editEffectLayer.colour.colors.size())
                {
                    if (!TextUtils.equals(color, editEffectLayer.colour.colors.get(colorIndex)))
                    {
                        editEffectLayer.colour.colors.set(colorIndex, color);
                    }
                }
            }
            else if (effectColor.type.equals("stroke"))
            {
                if (editEffectLayer.stroke != null && !TextUtils.equals(color, editEffectLayer.stroke.color))
                {
                    editEffectLayer.stroke.color = color;
                }
            }
            else if (effectColor.type.equals("shadow"))
            {
                if (editEffectLayer.shadow != null && !TextUtils.equals(color, editEffectLayer.shadow.color))
                {
                    editEffectLayer.shadow.color = color;
                }
            }
        }

        // Records as a single effect-style change when recordStyle is set.
        return setBackgroundEffectStyle(newEffectStyle, 1f, recordStyle);
    }

    /*
     * @brief 修改元素的特效颜色。
     *
     * @param elemInfo 元素相关信息。
     * @param index 元素特效中的第几层。-1表示内容。
     * @param colourType 颜色类型。solid、gradient、stroke或shadow。
     * @param colourIndex 颜色在元素特效中对应颜色类型中的索引。solid和gradient支持多个颜色，其他类型只有1个下标为0。
     * @param colour 颜色值。
     */
    public boolean modifyElementEffectStyleColor(CanvasEditElement elem, int index, String colourType, int colourIndex, int colour)
    {
        // Index -1 edits the element's base colour, stroke, shadow or text background through the
        // element's own setters with records off; index n ≥ 0 edits extra layer n, which is entry
        // n + 1 of the style's effects, and pushes the whole extra-layer list back. True is also
        // returned when nothing needed to change.
        CanvasEffectStyle effectStyle = getElementEffectStyle(elem);
        if (effectStyle == null || effectStyle.effects == null)
        {
            return false;
        }

        // The colour int is turned into the string form stored in the model; an unchanged string
        // skips the update.
        String color = ConvertUtil.convertColorToString(colour, true);
        if (-1 == index)
        {
            CanvasColour colourContent = effectStyle.effects.get(0).colour;
            CanvasStroke strokeContent = effectStyle.effects.get(0).stroke;
            CanvasShadow shadowContent = effectStyle.effects.get(0).shadow;
            CanvasBackground backgroundContent = effectStyle.background;
            if (colourType.equals("solid") || colourType.equals("gradient"))
            {
                if (colourContent != null && colourContent.colors != null &&
                        colourIndex < colourContent.colors.size())
                {
                    if (!TextUtils.equals(color, colourContent.colors.get(colourIndex)))
                    {
                        // Any colour type other than gradient is applied as solid.
                        String newColourType = colourType.equals("gradient") ? "gradient" : "solid";
                        // Colours are copied so the element setter receives a new list with just
                        // one entry replaced.
                        List<String> newColors = new ArrayList<>(colourContent.colors);
                        newColors.set(colourIndex, color);
                        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elem.getElementType())
                        {
                            ((CanvasEditPhotoElement) elem).setPhotoColour(newColourType, newColors,
                                    colourContent.positions, colourContent.direction, false);
                        }
                        else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                        {
                            ((CanvasEditTextElement) elem).setTextColour(newColourType, newColors,
                                    colourContent.positions, colourContent.direction, false);
                        }
                    }
                }
            }
            else if (colourType.equals("stroke"))
            {
                if (strokeContent != null && !TextUtils.equals(color, strokeContent.color))
                {
                    if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elem.getElementType())
                    {
                        ((CanvasEditPhotoElement) elem).setPhotoStroke(strokeContent.type,
                                strokeContent.width, color, false);
                    }
                    else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                    {
                        ((CanvasEditTextElement) elem).setTextStroke(strokeContent.type,
                                strokeContent.width, color, false);
                    }
                }
            }
            else if (colourType.equals("shadow"))
            {
                if (shadowContent != null && !TextUtils.equals(color, shadowContent.color))
                {
                    if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elem.getElementType())
                    {
                        ((CanvasEditPhotoElement) elem).setPhotoShadow(shadowContent.dx, shadowContent.dy,
                                shadowContent.blur, color, false);
                    }
                    else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                    {
                        ((CanvasEditTextElement) elem).setTextShadow(shadowContent.dx, shadowContent.dy,
                                shadowContent.blur, color, false);
                    }
                }
            }
            else if ((colourType.equals("background_solid") || colourType.equals("background_gradient")) &&
                    backgroundContent != null && backgroundContent.colour != null &&
                    backgroundContent.colour.colors != null && colourIndex < backgroundContent.colour.colors.size())
            {
                // Background colours are edited in place and only text elements reapply them,
                // since only text styles carry a background.
                if (!TextUtils.equals(color, backgroundContent.colour.colors.get(colourIndex)))
                {
                    backgroundContent.colour.colors.set(colourIndex, color);
                    if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                    {
                        ((CanvasEditTextElement) elem).setTextBackground(backgroundContent, false);
                    }
                }
            }
        }
        else
        {
            // With three effects the extra layers are entries 1 and 2, so caller indices 0 and 1
            // pass and 2 does not.
            if (index >= 0 && effectStyle.effects.size() > 1 &&
                    index < effectStyle.effects.size() - 1)
            {
                // A view over entries 1 onward, so caller index 0 maps to entry 1.
                List<CanvasEffectLayer> newEffectLayers = effectStyle.effects.subList(1,
                        effectStyle.effects.size());
                CanvasEffectLayer effectLayer = newEffectLayers.get(index);
                if (colourType.equals("solid") || colourType.equals("gradient"))
                {
                    if (effectLayer.colour == null || effectLayer.colour.colors == null ||
                            colourIndex >= effectLayer.colour.colors.size() ||
                            TextUtils.equals(color, effectLayer.colour.colors.get(colourIndex)))
                    {
                        return true;
                    }

                    effectLayer.colour.colors.set(colourIndex, color);
                }
                else if (colourType.equals("stroke"))
                {
                    if (effectLayer.stroke == null || TextUtils.equals(color, effectLayer.stroke.color))
                    {
                        return true;
                    }

                    effectLayer.stroke.color = color;
                }
                else if (colourType.equals("shadow"))
                {
                    if (effectLayer.shadow == null || TextUtils.equals(color, effectLayer.shadow.color))
                    {
                        return true;
                    }

                    effectLayer.shadow.color = color;
                }
                else
                {
                    // Unknown colour types leave everything unchanged.
                    return true;
                }

                if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elem.getElementType())
                {
                    ((CanvasEditPhotoElement) elem).setPhotoEffectLayers(newEffectLayers);
                }
                else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elem.getElementType())
                {
                    ((CanvasEditTextElement) elem).setTextEffectLayers(newEffectLayers);
                }
            }
        }

        return true;
    }

    /**
     * Mark elements render from the background, so each refreshes when it changes; the blend
     * bitmap is rebuilt only while the mark view is showing.
     */
    @Override
    public void onBgViewUpdated()
    {
        // 如果修改了背景，更新所有标记元素的渲染背景
        if (mLayout == null || mLayout.getBackgroundView() == null)
        {
            return;
        }

        if (mEditElemList != null)
        {
            for (CanvasEditElement editElement : mEditElemList)
            {
                if (CanvasEditElement.TYPE_ELEMENT_MARK == editElement.getElementType())
                {
                    ((CanvasEditMarkElement) editElement).updateMarkBackground();
                }
            }
        }

        if (mLayout.getMarkDrawView() == null || mLayout.getMarkDrawView().getVisibility() != View.VISIBLE)
        {
            return;
        }

        updateMarkBlendBitmap();
    }

    @Override
    public void onBoxSelectStart()
    {
    }

    /**
     * Scales the box by the zoom factor and selects every non-repeat element whose content frame
     * lies wholly inside it; partly covered elements are left out, and an empty result keeps the
     * current selection.
     */
    @Override
    public void onBoxSelectEnd(float startPosX, float startPosY, float endPosX, float endPosY)
    {
        hideBoxSelectView();

        // A box from (10, 10) to (110, 60) at zoom 2 becomes (20, 20) to (220, 120).
        RectF selectBoxRect = new RectF(startPosX * mZoomFactor, startPosY * mZoomFactor, endPosX * mZoomFactor, endPosY * mZoomFactor);
        if (selectBoxRect.isEmpty())
        {
            return;
        }

        // 不能选择重复组合
        if (mEditElemList != null)
        {
            List<CanvasEditElement> selectedElementList = new ArrayList<>();
            // 判断哪些元素处于框选区域里
            for (CanvasEditElement element : mEditElemList)
            {
                if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
                {
                    if (TextUtils.equals("repeat",
                            ((CanvasGroupContent) element.getContentData()).mode))
                    {
                        continue;
                    }
                }

                // 处于框选区域
                RectF elemRect = element.getEditView().getContentViewFrame();
                if (!elemRect.isEmpty() && selectBoxRect.contains(elemRect))
                {
                    selectedElementList.add(element);
                }
            }

            if (!selectedElementList.isEmpty())
            {
                setElementsBoxSelected(selectedElementList);
            }
        }
    }

    /**
     * Maps the tapped group view back to its element and reports it as a group double-click;
     * unknown layouts are ignored.
     */
    @Override
    public void onGroupLayoutDoubleClicked(FrameLayout groupLayout)
    {
        if (groupLayout == null || mEditElemList == null || mEditElemList.isEmpty())
        {
            return;
        }

        CanvasEditElementGroup elementGroup = getElementGroupByLayout(groupLayout);
        if (elementGroup == null)
        {
            return;
        }

        // 组合图层被双击，回调给外面
        if (mListener != null)
        {
            mListener.onEditElementDoubleClicked(CanvasEditElement.TYPE_ELEMENT_GROUP, elementGroup);
        }
    }

    /**
     * Selects the owning group's edit view and reports the selection.
     */
    @Override
    public void onGroupLayoutSelected(FrameLayout groupLayout)
    {
        if (groupLayout == null || mEditElemList == null || mEditElemList.isEmpty())
        {
            return;
        }

        CanvasEditElementGroup elementGroup = getElementGroupByLayout(groupLayout);
        if (elementGroup == null)
        {
            return;
        }

        mLayout.setSelectedEditView(elementGroup.getEditView());
        // 组合图层被选中，回调给外面
        if (mListener != null)
        {
            mListener.onEditElementSelected(CanvasEditElement.TYPE_ELEMENT_GROUP, elementGroup);
        }
    }

    /**
     * Refits the stage when the layout's size changes; zero sizes are skipped since they would
     * give a zoom of 0.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (v != mLayout)
        {
            return;
        }

        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        int width = right - left;
        int height = bottom - top;

        if (mModel == null || mModel.data == null)
        {
            return;
        }

        if (width == 0 || height == 0)
        {
            return;
        }
        // 布局改变了，那么缩放比例要重新设置
        if (width != oldWidth || height != oldHeight)
        {
            // 按照最小的缩放比例
            float scaleX = width / (float) mModel.data.width;
            float scaleY = height / (float) mModel.data.height;
            // The smaller ratio keeps the whole stage visible: a 1080 × 1500 layout and a 2000 ×
            // 2000 stage give 0.54 and 0.75, so the zoom is 0.54 and the content 1080 × 1080.
            float zoomFactor = (scaleX < scaleY) ? scaleX : scaleY;
            zoom(zoomFactor);

        }
    }

    /**
     * Applies a finished stroke. Erase and repair rewrite the mask of the marked photo, or of the
     * background when no photo is set; other types become a new mark element, with mosaic and blur
     * marks moved to the bottom layer.
     */
    @Override
    public void onMarkDrawEnd(int type, Bitmap bitmap, float posX, float posY)
    {
        if (bitmap == null)
        {
            return;
        }

        // 去掉标记放大镜
        if (mLayout != null)
        {
            mLayout.setIsShowMarkMagnifier(false);
            mLayout.updateMagnifierBitmap(null);
        }

        if (CanvasMarkDrawView.TYPE_ERASE == type || CanvasMarkDrawView.TYPE_REPAIR == type)
        {
            if (mMarkPhotoElement != null)
            {
                // 生成新的遮罩位图
                Bitmap maskBitmap = generatePhotoElementMaskBitmap(mMarkPhotoElement, type, bitmap, posX, posY);
                // 异步更新遮罩
                mMarkPhotoElement.setPhotoMaskBitmapAsync(maskBitmap, true);
            }
            else
            {
                // 生成新的背景遮罩位图
                Bitmap bgMaskBitmap = generateBackgroundMaskBitmap(type, bitmap, posX, posY);
                setBackgroundMaskBitmap(bgMaskBitmap, true);
            }

            // After a repair the overlay is rebuilt so it reflects the new mask.
            if (CanvasMarkDrawView.TYPE_REPAIR == type)
            {
                updateMarkBlendBitmap();
            }
        }
        else
        {
            // Style is "mosaic", "blur", or "none" for any other mark type.
            CanvasEditMarkElement markElement = addMarkElement(bitmap, CanvasMarkDrawView.TYPE_MOSAIC == type ? "mosaic" : CanvasMarkDrawView.TYPE_BLUR == type ? "blur" : "none", true);
            if (markElement != null)
            {
                // Position is the stroke's start point as reported by the mark view.
                markElement.setPosition(posX, posY);
                // 修改元素的图层
                if (CanvasMarkDrawView.TYPE_MOSAIC == type || CanvasMarkDrawView.TYPE_BLUR == type)
                {
                    // Moved to index 0 without a record of its own; the add record was already
                    // pushed.
                    setElementZIndex(markElement, 0, false);
                }
            }
        }
    }

    /**
     * Erase and repair show a magnifier fed with a current snapshot of background and elements.
     */
    @Override
    public void onMarkDrawStart(int type, float penSize, int color)
    {
        if (CanvasMarkDrawView.TYPE_ERASE == type || CanvasMarkDrawView.TYPE_REPAIR == type)
        {
            if (mLayout != null)
            {
                mLayout.setIsShowMarkMagnifier(true);
                mLayout.updateMagnifierBitmap(getTempSnapshotBitmap(false));
            }
        }
    }

    @Override
    public void onMarkDrawing(int type, float penSize, List<PointF> drawingPointList)
    {
        // Only erase and repair drive the magnifier; repair strokes preview in translucent red,
        // erase strokes in white.
        if (!(CanvasMarkDrawView.TYPE_ERASE == type || CanvasMarkDrawView.TYPE_REPAIR == type))
        {
            return;
        }

        if (penSize <= 0 || drawingPointList == null || drawingPointList.isEmpty())
        {
            return;
        }

        if (mLayout == null)
        {
            return;
        }

        mLayout.setIsShowMarkMagnifier(true);
        int markColor = CanvasMarkDrawView.TYPE_REPAIR == type ? ConvertUtil.convertColorToInt("#99FF0000") : Color.WHITE;
        mLayout.updateMagnifierMarkInfo(type, penSize, markColor, drawingPointList);
    }

    /**
     * Compares each snapshotted element's transform with its current one, in list order, and
     * collects every changed one into a single combined record, so one undo reverts the whole
     * multi-element drag. Unchanged elements add nothing, and no record is pushed when none
     * changed.
     */
    @Override
    public void onMutilViewsTransformEnd()
    {
        if (mElemTransformList == null || mElemTransformList.isEmpty() ||
                mEditElemList == null || mEditElemList.isEmpty())
        {
            return;
        }

        // 记录操作
        List<CanvasEditRecord> transformRecordList = new ArrayList<>();
        for (int i = 0, movementCount = 0; i < mEditElemList.size(); i++)
        {
            CanvasEditElement element = mEditElemList.get(i);
            if (!mElemTransformList.containsKey(element))
            {
                continue;
            }

            CanvasTransform oldTransform = mElemTransformList.get(element);
            CanvasTransform newTransform = element.getContentData().transform;
            if (!newTransform.equals(oldTransform))
            {
                // Cloned so later edits to the live transform do not alter the record's new state.
                transformRecordList.add(new CanvasEditTransformRecord(mContext, element, oldTransform,
                        newTransform.clone()));
            }

            // Stops once every snapshotted element has been visited.
            movementCount++;
            if (movementCount == mElemTransformList.size())
            {
                break;
            }
        }
        if (!transformRecordList.isEmpty())
        {
            CanvasEditRecordCombination recordCombination = new CanvasEditRecordCombination(mContext,
                    transformRecordList);
            appendEditRecord(recordCombination);
        }

        mElemTransformList.clear();
    }

    /**
     * Snapshots a clone of each dragged element's transform, matched by view identity, before the
     * drag moves anything.
     */
    @Override
    public void onMutilViewsTransformStart(List<CanvasEditView> transformViewList)
    {
        if (transformViewList == null || transformViewList.isEmpty() ||
                mEditElemList == null || mEditElemList.isEmpty())
        {
            return;
        }

        if (mElemTransformList == null)
        {
            mElemTransformList = new HashMap<>();
        }
        mElemTransformList.clear();
        for (int i = 0, movementCount = 0; i < mEditElemList.size(); i++)
        {
            CanvasEditElement element = mEditElemList.get(i);
            for (CanvasEditView editView : transformViewList)
            {
                if (element.getEditView() == editView)
                {
                    mElemTransformList.put(element, element.getContentData().transform.clone());
                    movementCount++;
                    if (movementCount == transformViewList.size())
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * A tap on empty space selects the background.
     */
    @Override
    public void onNoViewClicked()
    {
        setBackgroundSelected();
    }

    @Override
    public void onNoViewSelected()
    {
        if (mListener != null)
        {
            mListener.onEditElementSelected(CanvasEditElement.TYPE_ELEMENT_NULL, null);
        }
    }

    /**
     * Passes the layout's content scale to every element, groups included with their members.
     */
    @Override
    public void onSetLayoutContentScale(float contentZoomFactor)
    {
        if (mEditElemList == null || mEditElemList.isEmpty())
        {
            return;
        }

        for (CanvasEditElement element : mEditElemList)
        {
            updateElementContentScale(element, contentZoomFactor);
        }
    }

    /*
     * @brief 重新编辑
     */
    public void redoEdit()
    {
        // Replays the newest redo record, moves it to the undo stack, reports both states, then
        // selects the record's element when it is in mode 0 and has a view; records that the check
        // below matches skip the selection.
        if (mRedoRecordList.isEmpty())
        {
            return;
        }

        CanvasEditRecord redoRecord = mRedoRecordList.get(mRedoRecordList.size() - 1);
        redoRecord.redo();
        // 把记录从取消列表移除
        mRedoRecordList.remove(redoRecord);
        mUndoRecordList.add(redoRecord);

        // 回调编辑是否可以撤销和重做
        if (mListener != null)
        {
            mListener.onEditUndoEnabled(canUndoEdit());
            mListener.onEditRedoEnabled(canRedoEdit());
        }

        // 不需要选择编辑元素
        if ((CanvasEditAddDelRecord.class.isInstance(redoRecord) || CanvasEditGroupRecord.class.isInstance(redoRecord)) &&
                (CanvasEditAddDelRecord.class.isInstance(redoRecord) && 2 ==
                        ((CanvasEditAddDelRecord) redoRecord).getOpType()) ||
                (CanvasEditGroupRecord.class.isInstance(redoRecord) && 2 ==
                        ((CanvasEditGroupRecord) redoRecord).getOpType()))
        {
            return;
        }

        // 选中编辑元素
        CanvasEditElement editElement = redoRecord.getRecordElement();
        if (editElement != null)
        {
            if (editElement.getMode() == 0)
            {
                if (editElement.getEditView() != null)
                {
                    mLayout.setSelectedEditView(editElement.getEditView());

                }
            }
        }
    }

    /**
     * Stops listening for layout changes and drops the cached bitmaps; the other listeners set in
     * the constructor stay registered.
     */
    public void release()
    {
        if (mLayout != null)
        {
            mLayout.removeOnLayoutChangeListener(this);
        }

        if (mCachedPhotoBitmapList != null)
        {
            mCachedPhotoBitmapList.clear();
        }
    }

    /**
     * Removes the view only if it is a direct child of the custom container.
     */
    public void removeCustomTopView(View customTopView)
    {
        if (customTopView == null)
        {
            return;
        }

        if (mLayout == null || mLayout.getCustomContainerLayout() == null)
        {
            return;
        }

        if (mLayout.getCustomContainerLayout().indexOfChild(customTopView) < 0)
        {
            return;
        }

        mLayout.getCustomContainerLayout().removeView(customTopView);
    }

    /*
     * @brief 移除图层
     */
    public boolean removeElement(CanvasEditElement element)
    {
        return removeElement(element, true, true);
    }

    /*
     * @brief 移除图层
     */
    public boolean removeElementList(List<CanvasEditElement> elementList)
    {
        return removeElementList(elementList, true, true);
    }

    /**
     * Drops only the tiled display; the group element stays.
     */
    public void removeRepeatElementGroup(CanvasEditElementGroup elementGroup)
    {
        if (mLayout == null || mLayout.getRepeatGroupContainer() == null ||
                elementGroup == null || elementGroup.getGroupLayout() == null)
        {
            return;
        }

        mLayout.getRepeatGroupContainer().removeRepeatDisplay(elementGroup.getGroupLayout());
    }

    /**
     * A textMinTypeface not starting with http is treated as a name and turned into the image
     * prefix + name + ".ttf"; a full URL is used as it is. The result callback does nothing.
     */
    public void requestAndSetMinTypeface(CanvasTextContent textContent)
    {
        if (textContent == null || TextUtils.isEmpty(textContent.textMinTypeface))
        {
            return;
        }

        String typefaceUrl = textContent.textMinTypeface;
        if (!typefaceUrl.startsWith("https") && !typefaceUrl.startsWith("http"))
        {
            typefaceUrl = mImageUrlPrefix + textContent.textMinTypeface + ".ttf";
        }
        downloadAndSetMinTypeface(textContent.textMinTypeface, typefaceUrl, new CanvasEditManager.OnCallback<Boolean>()
        {
            @Override
            public void call(Boolean ret)
            {

            }
        });
    }

    /*
     * @brief 重新设置编辑内容
     */
    public void resetEditContent(CanvasModel model)
    {
        // Replaces the whole editing state with a model: clears elements, history and child views,
        // refits the zoom to the layout, rebuilds the background without recording, then creates
        // elements from the contents.
        if (model == null)
        {
            return;
        }

        if (mLayout == null)
        {
            return;
        }

        mModel = model;
        // 清空之前的元素列表
        mEditElemList.clear();
        // 清楚所有记录
        mUndoRecordList.clear();
        mRedoRecordList.clear();
        // 清空布局视图
        if (mLayout.getViewContainer() != null)
        {
            if (mLayout.getViewContainer().getSelectedEditView() != null)
            {
                mLayout.getViewContainer().setSelectedEditView(null);
            }
            mLayout.getViewContainer().removeAllViews();
        }
        // 编辑区域比例
        float scaleX = mLayout.getWidth() / (float) mModel.data.width;
        float scaleY = mLayout.getHeight() / (float) mModel.data.height;
        float zoomFactor = (scaleX < scaleY) ? scaleX : scaleY;
        // Zoom is set before background and elements are built so their display values use the new
        // factor.
        zoom(zoomFactor);
        // 加载数据
        if (mModel.data != null)
        {
            // 加载背景
            if (mModel.data.background != null)
            {
                // Default colour is white for models of version "1.0.0" and fully transparent for
                // any other; the model's first background colour overrides it.
                String backgroundColor = TextUtils.equals(mModel.version, "1.0.0") ? "#FFFFFF" : "#00000000";
                String textureMode = mModel.data.background.texture == null ? "" : mModel.data.background.texture.mode;
                String textureUri = mModel.data.background.texture == null ? "" : mModel.data.background.texture.uri;
                if (mModel.data.background.colour != null && mModel.data.background.colour.colors != null &&
                        !mModel.data.background.colour.colors.isEmpty())
                {
                    backgroundColor = mModel.data.background.colour.colors.get(0);
                }

                setBackground(textureMode, textureUri, backgroundColor,
                        mModel.data.background.transform, mModel.data.background.maskURI,
                        mModel.data.background.frame,
                        mModel.data.background.stroke,
                        mModel.data.background.shadow,
                        mModel.data.background.effectLayers, false);

            }
            // 加载元素
            if (mModel.data.contents != null && !mModel.data.contents.isEmpty())
            {
                setEditElemList();
            }
        }
    }

    /*
     * @brief 复原元素组合
     */
    public boolean restoreElementGroup(CanvasEditElementGroup parentGroup)
    {
        // Puts a group back as one layer without recording: the group is inserted by zorder, then
        // each member is re-parented, removed from the top level and the model, and its content
        // view placed inside the group view.
        if (parentGroup == null)
        {
            return false;
        }

        CanvasGroupContent parentContentData = (CanvasGroupContent) parentGroup.getContentData();

        addElementByZOrder(parentGroup, true, false);

        float[] contentPadding = parentGroup.getEditView().getContentPadding();
        for (CanvasEditElementGroup.GroupMemberInfo memberInfo : parentGroup.getGroupMemberList())
        {
            memberInfo.memberElem.setParentGroup(parentGroup);

            memberInfo.memberElem.getEditView().setHasGroup(true);
            memberInfo.memberElem.getEditView().setGroupRotate(parentContentData.rotate);

            // 从当前图层移除
            removeElementImpl(memberInfo.memberElem, true, false);

            View elemContentView = memberInfo.memberElem.getEditView().getContentView();
            if (elemContentView != null)
            {
                // Member position scales with the group plus padding: posX 50, scaleX 2 and left
                // padding 10 give x 110.
                elemContentView.setX(memberInfo.memberPosX * parentGroup.getContentData().transform.scaleX + contentPadding[0]);
                elemContentView.setY(memberInfo.memberPosY * parentGroup.getContentData().transform.scaleY + contentPadding[1]);
                elemContentView.setRotation(memberInfo.memberRotate);
                // Opacities multiply: 0.8 for the member and 0.5 for the group show at 0.4.
                elemContentView.setAlpha(memberInfo.memberOpacity * parentGroup.getOpacity());
            }
        }

        return true;
    }

    /*
     * @brief 输出模型
     *
     * @param fileName 模型文件
     *
     * @return true成功, false失败
     */
    public boolean saveModelToFile(String fileName)
    {
        if (mModel == null || TextUtils.isEmpty(fileName))
        {
            return false;
        }

        // 输出模型
        return mModel.saveToJsonFile(fileName);
    }

    /*
     * @brief 设置背景
     */
    public CanvasBackground setBackground(String textureMode, String textureUri, String backgroundColor, boolean needRecord)
    {
        // No transform, mask, frame or effects are passed, so all of them are cleared.
        return setBackground(textureMode, textureUri, backgroundColor, null, "",
                null, null, null, null, needRecord);
    }

    /**
     * Copies the texture file on a new thread and applies the background on the handler's thread;
     * returns true once the copy has started, and the callback later receives the background, or
     * null if the copy failed. An empty mode or a missing file returns false with no callback.
     */
    public boolean setBackgroundAsync(final String textureMode, final String texturePath, final String backgroundColor,
                                      final CanvasTransform transform, final CanvasFrame textureFrame, final boolean needRecord, final CanvasEditManager.OnCallback<CanvasBackground> completeCallback)
    {
        if (TextUtils.isEmpty(textureMode) || !FileUtil.isFileExist(texturePath))
        {
            return false;
        }

        new Thread()
        {
            @Override
            public void run()
            {
                // 复制到文件
                boolean isPng = TextUtils.equals(StringUtil.getExtensionName(texturePath), "png");
                String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + (isPng ? ".png" : ".jpg");
                String fileName = mUserDesignRoot + uri;
                boolean copyRet = FileUtil.copyFile(texturePath, fileName);

                mMainHandler.post(() ->
                {
                    // Mask and effects are cleared as in the four-argument setter.
                    CanvasBackground canvasBackground = copyRet ? setBackground(textureMode, uri, backgroundColor,
                            transform, "", textureFrame, null, null, null, needRecord) : null;
                    if (completeCallback != null)
                    {
                        completeCallback.call(canvasBackground);
                    }
                });
            }
        }.start();

        return true;
    }

    /**
     * A parse failure is logged and leaves the style null, which the object overload applies as no
     * stroke, shadow or layers, clearing the background's effects.
     */
    public boolean setBackgroundEffectStyle(String effectStyleJson, float effectStyleZoomFactor,
                                            boolean needRecord)
    {
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        CanvasEffectStyle effectStyle = null;
        try
        {
            Gson gson = new Gson();
            effectStyle = gson.fromJson(effectStyleJson, CanvasEffectStyle.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return setBackgroundEffectStyle(effectStyle, effectStyleZoomFactor, needRecord);
    }

    /**
     * Unlike the effect-style setter, a parse failure here returns false and changes nothing.
     */
    public boolean setBackgroundFrame(String frameString, boolean needRecord)
    {
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        if (TextUtils.isEmpty(frameString))
        {
            return false;
        }

        CanvasEffectStyle frameEffectStyle;
        try
        {
            Gson gson = new Gson();
            frameEffectStyle = gson.fromJson(frameString, CanvasEffectStyle.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return setBackgroundFrame(frameEffectStyle, needRecord);
    }

    /**
     * Shows the new mask at once, then writes it as PNG on a new thread; only after a successful
     * write does the handler store the URI in the model and record the change.
     */
    public boolean setBackgroundMaskBitmap(Bitmap maskBitmap, boolean needRecord)
    {
        if (mModel == null || mModel.data == null)
        {
            return false;
        }

        if (mLayout == null || mLayout.getBackgroundView() == null)
        {
            return false;
        }

        if (maskBitmap == null || maskBitmap.getWidth() <= 0 || maskBitmap.getHeight() <= 0)
        {
            return false;
        }

        mLayout.getBackgroundView().setMaskBitmap(maskBitmap);

        new Thread()
        {
            @Override
            public void run()
            {
                String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + ".png";
                String fileName = mUserDesignRoot + uri;
                boolean writeRet = NativeImageUtils.writeBitmap(maskBitmap, fileName);

                mMainHandler.post(() ->
                {
                    if (writeRet)
                    {
                        if (mModel.data.background == null)
                        {
                            mModel.data.background = new CanvasBackground();
                        }
                        // A missing URI is recorded as an empty string so the record has a value
                        // to restore.
                        String oldUri = mModel.data.background.maskURI != null ?
                                mModel.data.background.maskURI : "";
                        mModel.data.background.maskURI = uri;
                        // 记录操作
                        if (needRecord && !TextUtils.equals(mModel.data.background.maskURI, oldUri))
                        {
                            CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext,
                                    CanvasEditStage.this, CanvasEditBackgroundRecord.TYPE_MASK,
                                    oldUri, mModel.data.background.maskURI);
                            appendEditRecord(backgrountRecord);
                        }
                    }
                });
            }
        }.start();

        return true;
    }

    /**
     * Loads the mask through the bitmap cache and applies it when it arrives, or clears it for an
     * empty URI; the model is updated at once either way.
     */
    public boolean setBackgroundMaskURI(String uri, boolean needRecord)
    {
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        if (!TextUtils.isEmpty(uri))
        {
            getPhotoBitmapByURI(uri, new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap bitmap)
                {
                    mLayout.setBackgroundMask(bitmap);
                }
            });
        }
        else
        {
            mLayout.setBackgroundMask(null);
        }

        if (mModel.data.background == null)
        {
            mModel.data.background = new CanvasBackground();
        }
        String oldUri = mModel.data.background.maskURI;
        mModel.data.background.maskURI = uri;

        // 记录操作
        if (needRecord && !TextUtils.equals(uri, oldUri))
        {
            CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext,
                    this, CanvasEditBackgroundRecord.TYPE_MASK, oldUri, mModel.data.background.maskURI);
            appendEditRecord(backgrountRecord);
        }

        return true;
    }

    /*
     * @brief 设置背景是否选中
     */
    public void setBackgroundSelected()
    {
        // Clears element selection, shows the full-stage outline, and reports the model background
        // to the listener when there is one.
        if (mLayout != null)
        {
            mLayout.setSelectedEditView(null);
            mLayout.setBoxedEditViewList(null);
            if (mLayout.getViewContainer() != null)
            {
                mLayout.getViewContainer().setFullFrameVisible(true);
            }
        }

        if (mListener != null && mModel != null && mModel.data != null && mModel.data.background != null)
        {
            mListener.onEditBackgroundClicked(mModel.data.background);
        }
    }

    /*
     * @brief 设置背景变换
     *
     * @param offsetX 背景X偏移像素
     * @param offsetY 背景Y偏移像素
     * @param scaleX 缩放比例
     * @param scaleY 缩放比例
     * @param rotate 旋转角度
     *
     * @return true设置成功;false设置失败
     */
    public boolean setBackgroundTransform(float offsetX, float offsetY, float scaleX, float scaleY, float rotate,
                                          boolean needRecord)
    {
        // Applies to the layout first and returns false if the layout rejects it, so the model
        // only changes on success.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        if (!mLayout.setBackgroundTransform(offsetX, offsetY, scaleX, scaleY, rotate))
        {
            return false;
        }

        // 更新模型数据
        if (mModel.data.background == null)
        {
            mModel.data.background = new CanvasBackground();
        }
        if (mModel.data.background.transform == null)
        {
            mModel.data.background.transform = new CanvasTransform();
        }

        CanvasTransform oldTransform = null;
        if (needRecord)
        {
            // The snapshot is needed only for the record; equals then decides whether anything
            // changed.
            oldTransform = mModel.data.background.transform.clone();
        }

        mModel.data.background.transform.left = offsetX;
        mModel.data.background.transform.top = offsetY;
        mModel.data.background.transform.scaleX = scaleX;
        mModel.data.background.transform.scaleY = scaleY;
        mModel.data.background.transform.rotate = rotate;
        // 记录操作
        if (needRecord && !mModel.data.background.transform.equals(oldTransform))
        {
            CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext,
                    this, CanvasEditBackgroundRecord.TYPE_TRANSFORM, oldTransform,
                    mModel.data.background.transform.clone());
            appendEditRecord(backgrountRecord);
        }

        return true;
    }

    /*
     * @brief 更新作品CustomData。
     * @param customData String类。
     */
    public void setCustomData(String customData)
    {
        if (mModel != null && mModel.data != null)
        {
            mModel.data.customData = customData;
        }
    }

    /**
     * Only photo and text elements take effect styles; unparsable JSON ends with false from the
     * object overload.
     */
    public boolean setElementEffectStyle(CanvasEditElement element, String effectStyleJson, float effectStyleZoomFactor)
    {
        if (element == null || TextUtils.isEmpty(effectStyleJson))
        {
            return false;
        }

        int elementType = element.getElementType();
        if (elementType != CanvasEditElement.TYPE_ELEMENT_PHOTO &&
                elementType != CanvasEditElement.TYPE_ELEMENT_TEXT)
        {
            return false;
        }

        CanvasEffectStyle effectStyle = null;
        try
        {
            Gson gson = new Gson();
            effectStyle = gson.fromJson(effectStyleJson, CanvasEffectStyle.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return setElementEffectStyle(element, effectStyle, effectStyleZoomFactor);
    }

    /*
     * @brief 设置元素选中
     *
     * @param elem 编辑元素
     */
    public void setElementSelected(CanvasEditElement elem)
    {
        if (mLayout == null)
        {
            return;
        }

        if (elem == null)
        {
            return;
        }

        mLayout.setSelectedEditView(elem.getEditView());
    }

    /*
     * @brief 设置元素图层
     *
     * @param element 图层元素
     * @param layer 新的图层号
     *
     * @return true移动成功，false移动失败
     */
    public boolean setElementZIndex(CanvasEditElement element, int layer, boolean needRecord)
    {
        // Moves an element to another list index and view position, then renumbers zorder for all
        // elements. A layer outside 0..size-1, an element not in the list, or its current index
        // return false.
        if (mLayout == null || mEditElemList == null || element == null)
        {
            return false;
        }

        if (layer < 0 || layer >= mEditElemList.size())
        {
            return false;
        }
        // 获取元素图层id
        int oldZIndex = mEditElemList.indexOf(element);
        if (oldZIndex < 0 || oldZIndex == layer)
        {
            return false;
        }
        // 从图层中移除
        mEditElemList.remove(oldZIndex);
        // 从界面中移除
        mLayout.removeEditView(element.getEditView());

        // 添加到新图层
        mEditElemList.add(layer, element);
        // Removing first shifts later indices down, so the target is the final position: moving
        // index 0 to 2 in [A, B, C] gives [B, C, A].
        mLayout.addEditView(element.getEditView(), layer);
        // 更新排序
        int elementOrder = 0;
        // zorder becomes 0, 1, 2 … in list order, each group member taking its own number and the
        // group none: [A, group(m1, m2), B] gives A 0, m1 1, m2 2, B 3.
        for (CanvasEditElement editElement : mEditElemList)
        {
            if (editElement.getElementType() == CanvasEditElement.TYPE_ELEMENT_GROUP)
            {
                CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) editElement;
                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : editElementGroup.getGroupMemberList())
                {
                    memberInfo.memberElem.mContentData.zorder = elementOrder++;
                }
                continue;
            }

            editElement.mContentData.zorder = elementOrder++;
        }

        // The record keeps both indices so the move can be reversed.
        if (needRecord)
        {
            // 记录操作
            CanvasEditZIndexRecord zIndexRecord = new CanvasEditZIndexRecord(mContext, this, element,
                    oldZIndex, layer);
            appendEditRecord(zIndexRecord);
        }

        return true;
    }

    /*
     * @brief 设置元素框选状态
     */
    public void setElementsBoxSelected(List<CanvasEditElement> selectedEditElemList)
    {
        // Frames the views of the given elements as a box selection and reports the elements; null
        // or empty does nothing.
        if (mLayout == null)
        {
            return;
        }

        if (selectedEditElemList == null || selectedEditElemList.isEmpty())
        {
            return;
        }

        // 获取视图列表
        List<CanvasEditView> selectedEditViewList = new ArrayList<>();
        for (CanvasEditElement element : selectedEditElemList)
        {
            selectedEditViewList.add(element.getEditView());
        }
        // 设置好框选视图
        mLayout.setBoxedEditViewList(selectedEditViewList);

        // 设置属性栏
        if (mListener != null)
        {
            mListener.onEditElementBoxSelected(selectedEditElemList);
        }
    }

    /*
     * @brief 设置抠图视图的当前显示模式
     */
    public void setModeInCropMaskView(int cropMaskMode)
    {
        // Mode changes apply only while the crop view is visible.
        if (mLayout == null || mLayout.getCropMaskView() == null)
        {
            return;
        }

        if (mLayout.getCropMaskView().getVisibility() != View.VISIBLE)
        {
            return;
        }

        mLayout.getCropMaskView().setCropMode(cropMaskMode);
    }

    /*
     * @brief 设置抠图视图的比例
     */
    public void setRatioInCropMaskView(float ratio)
    {
        // Ratios of zero or less are ignored, as are calls while the crop view is hidden.
        if (mLayout == null || mLayout.getCropMaskView() == null)
        {
            return;
        }

        if (ratio <= 0)
        {
            return;
        }

        if (mLayout.getCropMaskView().getVisibility() != View.VISIBLE)
        {
            return;
        }

        mLayout.getCropMaskView().setCropRatio(ratio);
    }

    /*
     * @brief 显示线框
     */
    public boolean showBoxSelectView()
    {
        // Resets the layout size, clears selection and closes the mark view before showing the
        // box-select overlay, so no other edit mode is active beneath it.
        if (mLayout == null || mLayout.getBoxSelectView() == null)
        {
            return false;
        }

        // 取消选中
        // 恢复编辑的任何状态
        mLayout.resumeSize();
        cancelElementAllSelectedState();
        hideMarkDrawView();
        // 显示线框选择视图
        mLayout.getBoxSelectView().setVisibility(View.VISIBLE);

        return true;
    }

    /*
     * @brief 显示抠图视图
     */
    public boolean showCropMaskView(float x, float y, float width, float height, float rotate, Bitmap alphaAreaBitmap,
                                    boolean supportAllCorner, CanvasEditView attachedEditView)
    {
        // Needs a positive size, an alpha-area bitmap and a view to attach to; the crop view opens
        // in mode 1 and the resume-size button is refreshed.
        if (mLayout == null || mLayout.getCropMaskView() == null)
        {
            return false;
        }

        if (width <= 0 || height <= 0)
        {
            return false;
        }

        if (alphaAreaBitmap == null)
        {
            return false;
        }

        if (attachedEditView == null)
        {
            return false;
        }

        mLayout.getCropMaskView().setVisibility(View.VISIBLE);
        mLayout.getCropMaskView().setAlphaAreaTransform(x, y, width, height, rotate);
        mLayout.getCropMaskView().setAlphaAreaBitmap(alphaAreaBitmap);
        mLayout.getCropMaskView().setAllAlphaAreaCornerVisible(supportAllCorner);
        mLayout.getCropMaskView().setCropMode(1);
        mLayout.getCropMaskView().attachEditView(attachedEditView);
        mLayout.refreshResumeSizeButton();

        return true;
    }

    /*
     * @brief 显示标记绘图视图
     */
    public boolean showMarkDrawView(int markType, float markWidth, String markColor, CanvasEditPhotoElement photoElement)
    {
        // Opens the stroke overlay with the given type, width and colour, remembers the photo that
        // erase and repair will edit (null for the background), builds the blend bitmap for effect
        // and mask types, and puts the photo in display mode 2 for repair and 0 otherwise.
        if (mLayout == null || mLayout.getMarkDrawView() == null)
        {
            return false;
        }

        // 取消选中
        cancelElementAllSelectedState();
        hideBoxSelectView();

        // 显示标记页面
        mLayout.getMarkDrawView().setVisibility(View.VISIBLE);
        mLayout.getMarkDrawView().setMarkType(markType);
        mLayout.getMarkDrawView().setMarkWidth(markWidth);
        mLayout.getMarkDrawView().setMarkColor(markColor);
        // 记录当前选中的照片元素
        mMarkPhotoElement = photoElement;
        // 更新标记混合位图
        if (CanvasMarkDrawView.TYPE_MOSAIC == markType || CanvasMarkDrawView.TYPE_BLUR == markType ||
                CanvasMarkDrawView.TYPE_ERASE == markType || CanvasMarkDrawView.TYPE_REPAIR == markType)
        {
            updateMarkBlendBitmap();
        }
        // 切换到混合模式
        if (photoElement != null && photoElement.getEditView() != null &&
                photoElement.getEditView().getContentView() != null)
        {
            CanvasImageView photoContentView = (CanvasImageView) photoElement.getEditView().getContentView();
            if (CanvasMarkDrawView.TYPE_REPAIR == markType)
            {
                photoContentView.setDisplayMode(2);
            }
            else
            {
                photoContentView.setDisplayMode(0);
            }
        }

        return true;
    }

    public void swapPhotoElementURI(CanvasEditPhotoElement photoElement1, CanvasEditPhotoElement photoElement2)
    {
        // Exchanges the images of two photo elements, resets both image transforms, and records
        // the URI and image-transform changes of both as one combined step, so a single undo swaps
        // them back.
        if (photoElement1 == null || photoElement2 == null)
        {
            return;
        }

        // 交换图片URI
        CanvasPhotoContent photoContentData1 = (CanvasPhotoContent) photoElement1.getContentData();
        CanvasPhotoContent photoContentData2 = (CanvasPhotoContent) photoElement2.getContentData();

        String oldImageURI1 = photoContentData1.imageURI;
        // Clones are taken before the setters run, so the old states survive for the records.
        CanvasTransform oldImageTransform1 = photoContentData1.imageTransform.clone();
        String oldImageURI2 = photoContentData2.imageURI;
        CanvasTransform oldImageTransform2 = photoContentData2.imageTransform.clone();

        photoElement1.setPhotoURI(oldImageURI2, false);
        // 重置图片变换
        photoElement1.setPhotoImageTransform(0, 0, 0, 1);

        photoElement2.setPhotoURI(oldImageURI1, false);
        // 重置图片变换
        photoElement2.setPhotoImageTransform(0, 0, 0, 1);

        // 记录操作
        List<CanvasEditRecord> editRecordList = new ArrayList<>();
        editRecordList.add(new CanvasEditModifyRecord<>(mContext, photoElement1,
                CanvasEditModifyRecord.TYPE_PHOTO_IMAGEURI, oldImageURI1, oldImageURI2));
        editRecordList.add(new CanvasEditModifyRecord<>(mContext, photoElement1,
                CanvasEditModifyRecord.TYPE_PHOTO_IMAGETRANSFORM, oldImageTransform1,
                photoContentData1.imageTransform.clone()));

        editRecordList.add(new CanvasEditModifyRecord<>(mContext, photoElement2,
                CanvasEditModifyRecord.TYPE_PHOTO_IMAGEURI, oldImageURI2, oldImageURI1));
        editRecordList.add(new CanvasEditModifyRecord<>(mContext, photoElement2,
                CanvasEditModifyRecord.TYPE_PHOTO_IMAGETRANSFORM, oldImageTransform2,
                photoContentData2.imageTransform.clone()));

        CanvasEditRecord editRecordCombination = new CanvasEditRecordCombination(mContext, editRecordList);
        appendEditRecord(editRecordCombination);
    }

    /*
     * @brief 撤销编辑
     */
    public void undoEdit()
    {
        // Reverts the newest undo record and moves it to the redo stack; after reporting both
        // states it selects the record's element in mode 0 unless the check below matches.
        if (mUndoRecordList.isEmpty())
        {
            return;
        }

        CanvasEditRecord undoRecord = mUndoRecordList.get(mUndoRecordList.size() - 1);
        undoRecord.undo();
        // 把记录从取消列表移除
        mUndoRecordList.remove(undoRecord);
        mRedoRecordList.add(undoRecord);

        // 回调编辑是否可以撤销和重做
        if (mListener != null)
        {
            mListener.onEditUndoEnabled(canUndoEdit());
            mListener.onEditRedoEnabled(canRedoEdit());
        }

        // 不需要选择编辑元素
        if ((CanvasEditAddDelRecord.class.isInstance(undoRecord) || CanvasEditGroupRecord.class.isInstance(undoRecord)) &&
                (CanvasEditAddDelRecord.class.isInstance(undoRecord) && 1 ==
                        ((CanvasEditAddDelRecord) undoRecord).getOpType()) ||
                (CanvasEditGroupRecord.class.isInstance(undoRecord) && 1 ==
                        ((CanvasEditGroupRecord) undoRecord).getOpType()))
        {
            return;
        }

        // 选中编辑元素
        CanvasEditElement editElement = undoRecord.getRecordElement();
        if (editElement != null)
        {
            if (editElement.getMode() == 0)
            {
                if (editElement.getEditView() != null)
                {
                    mLayout.setSelectedEditView(editElement.getEditView());

                }
            }
        }
    }

    /*
     * @brief 更新标记混合位图
     */
    public void updateMarkBlendBitmap()
    {
        // Builds the image the mark view blends strokes with, per mark type: a filtered copy of
        // the background render for mosaic and blur, a snapshot with the marked photo hidden for
        // erase, and a translucent red overlay with the current mask cut out for repair.
        if (mLayout == null || mLayout.getMarkDrawView() == null)
        {
            return;
        }

        int markType = mLayout.getMarkDrawView().getMarkType();
        // 设置标记效果图片
        if (CanvasMarkDrawView.TYPE_MOSAIC == markType || CanvasMarkDrawView.TYPE_BLUR == markType)
        {
            Bitmap effectBitmap = null;
            if (mLayout.getBackgroundView() != null)
            {
                effectBitmap = mLayout.getBackgroundView().getRenderBitmap();
            }
            // Nothing is set while the background has not rendered a bitmap.
            if (effectBitmap == null || effectBitmap.getWidth() <= 0 || effectBitmap.getHeight() <= 0)
            {
                return;
            }

            GPUImage gpuImage = new GPUImage(mContext);
            if (CanvasMarkDrawView.TYPE_MOSAIC == markType)
            {
                GPUImagePixelationFilter pixelationFilter = new GPUImagePixelationFilter();
                // Pixel block size for the mosaic filter.
                float scaleFactor = 30;
                pixelationFilter.setPixel(scaleFactor);
                gpuImage.setFilter(pixelationFilter);
            }
            else if (CanvasMarkDrawView.TYPE_BLUR == markType)
            {
                // Blur size argument of the Gaussian filter.
                gpuImage.setFilter(new GPUImageGaussianBlurFilter(5));
            }
            gpuImage.setImage(effectBitmap);
            Bitmap blendEffectBitmap = gpuImage.getBitmapWithFilterApplied();
            mLayout.getMarkDrawView().setMarkBlendBitmap(blendEffectBitmap);
        }
        else if (CanvasMarkDrawView.TYPE_ERASE == markType)
        {
            // Deferred with post; the marked photo's opacity is set to 0 for the snapshot and then
            // restored, so the blend shows what lies under the photo.
            mLayout.post(() ->
            {
                // -1 marks that no opacity was saved.
                float oldPhotoOpacity = -1;
                if (mMarkPhotoElement != null)
                {
                    oldPhotoOpacity = mMarkPhotoElement.getOpacity();
                    mMarkPhotoElement.setOpacity(0);
                }
                mLayout.getMarkDrawView().setMarkBlendBitmap(getTempSnapshotBitmap(true));
                if (mMarkPhotoElement != null && oldPhotoOpacity != -1)
                {
                    mMarkPhotoElement.setOpacity(oldPhotoOpacity);
                }
            });
        }
        else if (CanvasMarkDrawView.TYPE_REPAIR == markType)
        {
            // Overlay at content size; for a photo only its displayed rectangle is painted red,
            // rotated like the photo.
            Bitmap photoMarkMaskBitmap = Bitmap.createBitmap((int) mLayout.getContentWidth(), (int) mLayout.getContentHeight(), Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            Bitmap elemMaskBitmap = null;
            if (mMarkPhotoElement != null)
            {
                // 画标记范围
                CanvasTransform elemTransform = mMarkPhotoElement.getContentData().transform;
                RectF elemDisplayRect = new RectF(elemTransform.left * mZoomFactor, elemTransform.top * mZoomFactor,
                        (elemTransform.left + elemTransform.width * elemTransform.scaleX) * mZoomFactor,
                        (elemTransform.top + elemTransform.height * elemTransform.scaleY) * mZoomFactor);
                photoMarkMaskBitmap = ImageUtil.drawRectToBitmap(photoMarkMaskBitmap, elemDisplayRect,
                        elemTransform.rotate, ConvertUtil.convertColorToInt("#99FF0000"));
                // 获取标记元素的遮罩位图
                if (mMarkPhotoElement.getEditView() != null && mMarkPhotoElement.getEditView().getContentView() != null)
                {
                    CanvasImageView photoContentView = (CanvasImageView) mMarkPhotoElement.getEditView().getContentView();
                    elemMaskBitmap = photoContentView.getMaskBitmap();
                }
                if (elemMaskBitmap != null && elemMaskBitmap.getWidth() > 0 && elemMaskBitmap.getHeight() > 0)
                {
                    // 获取最终旋转矩阵
                    matrix.postScale(elemTransform.width * elemTransform.scaleX * mZoomFactor / elemMaskBitmap.getWidth(),
                            elemTransform.height * elemTransform.scaleY * mZoomFactor / elemMaskBitmap.getHeight());
                    // The mask is scaled to the photo's displayed size, rotated about the centre
                    // of that size, then moved to the photo's displayed top-left.
                    matrix.postRotate(elemTransform.rotate, elemTransform.width * elemTransform.scaleX * mZoomFactor / 2f,
                            elemTransform.height * elemTransform.scaleY * mZoomFactor / 2f);
                    matrix.postTranslate(elemTransform.left * mZoomFactor, elemTransform.top * mZoomFactor);
                }
            }
            else
            {
                // 非照片元素
                photoMarkMaskBitmap.eraseColor(ConvertUtil.convertColorToInt("#99FF0000"));
                // With no photo the whole overlay is red and the background mask, stretched to the
                // content size, is the area combined with it.
                elemMaskBitmap = mLayout.getBackgroundView().getMaskBitmap();
                if (elemMaskBitmap != null && elemMaskBitmap.getWidth() > 0 && elemMaskBitmap.getHeight() > 0)
                {
                    matrix.postScale(mLayout.getContentWidth() / elemMaskBitmap.getWidth(),
                            mLayout.getContentHeight() / elemMaskBitmap.getHeight());
                }
            }

            Bitmap resultBitmap = null;
            if (photoMarkMaskBitmap != null && elemMaskBitmap != null)
            {
                // Overlay and placed mask are combined by ImageUtil.digHole; without a mask the
                // mark view receives null.
                resultBitmap = ImageUtil.digHole(photoMarkMaskBitmap, elemMaskBitmap, matrix);
            }
            mLayout.getMarkDrawView().setMarkBlendBitmap(resultBitmap);

        }
    }

    /*
     * @brief 更新用户设计路径
     *
     * @param userId
     * @param projectId
     * @param modelId
     */
    public void updateUserDesignDir(long userId, long projectId, long modelId)
    {
        // Rebuilds the relative and absolute design folders for an id triple and creates the
        // images folder when missing; files written afterwards use the new root.
        mUserDesignDir = String.format(USER_RES_DIR_FORMAT, userId, projectId, modelId);

        mUserDesignRoot = mRootPath + mUserDesignDir;
        // 初始化目录
        File dir = new File(mUserDesignRoot + IMAGE_RES_DIR);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * @brief 缩放
     *
     * @param zoomFactor 比例
     *
     * @return true缩放成功 false缩放失败
     */
    public boolean zoom(float zoomFactor)
    {
        // Sets the display zoom, resizes the layout content to ceil(stage × zoom), and re-applies
        // everything whose display size depends on it: the background frame and effects without
        // records, and each element's rendering.
        if (mModel == null || mLayout == null)
        {
            return false;
        }
        mZoomFactor = zoomFactor;

        // Ceil avoids losing a pixel: 2001 × 0.5 = 1000.5 becomes 1001.
        int contentWidth = (int) Math.ceil((mModel.data.width * mZoomFactor));
        int contentHeight = (int) Math.ceil((mModel.data.height * mZoomFactor));
        mLayout.zoomContent(mZoomFactor, contentWidth, contentHeight);

        if (mModel.data.background != null)
        {
            // 更新背景边框元素
            if (mModel.data.background.frame != null)
            {
                // The frame scale passed here is unscaled; setBackgroundFrame multiplies it by the
                // new zoom when the frame bitmap arrives.
                setBackgroundFrame(mModel.data.background.frame.mode, mModel.data.background.frame.uri, mModel.data.background.frame.stretchArea,
                        mModel.data.background.frame.displayArea, mModel.data.background.frame.scaleX, mModel.data.background.frame.opacity, false);
            }
            // 更新背景特效
            if (mModel.data.background.stroke != null && mModel.data.background.stroke.isEnable())
            {
                // 更新描边宽度
                setBackgroundEffectStyle(mModel.data.background.stroke, mModel.data.background.shadow,
                        mModel.data.background.effectLayers, false);
            }
            else if (mModel.data.background.shadow != null && mModel.data.background.shadow.isEnable())
            {
                // The same call appears in each branch; it runs when the background has an enabled
                // stroke, an enabled shadow or any extra layer, and generateBackgroundEffectList
                // rescales them for the new zoom.
                setBackgroundEffectStyle(mModel.data.background.stroke, mModel.data.background.shadow,
                        mModel.data.background.effectLayers, false);
            }
            else if (mModel.data.background.effectLayers != null && !mModel.data.background.effectLayers.isEmpty())
            {
                setBackgroundEffectStyle(mModel.data.background.stroke, mModel.data.background.shadow,
                        mModel.data.background.effectLayers, false);
            }
        }

        if (mEditElemList != null)
        {
            for (CanvasEditElement element : mEditElemList)
            {
                if (CanvasEditElement.TYPE_ELEMENT_GROUP == element.getElementType())
                {
                    CanvasEditElementGroup groupElement = (CanvasEditElementGroup) element;
                    // 更新比例后，需要再次更新格式化尺寸，格式化尺寸和比例相关，否则显示不正确
                    for (CanvasEditElementGroup.GroupMemberInfo memberInfo : groupElement.getGroupMemberList())
                    {
                        if (memberInfo != null && memberInfo.memberElem != null && CanvasEditElement.TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
                        {
                            // 更新比例
                            ((CanvasEditTextElement) memberInfo.memberElem).setFormatFactor(1f / mZoomFactor);
                        }
                    }
                    // The group view is rebuilt after its text members' format factors change.
                    groupElement.resetAndRenderGroupView();
                }
                else if (CanvasEditElement.TYPE_ELEMENT_TEXT == element.getElementType())
                {
                    ((CanvasEditTextElement) element).setFormatFactor(1f / mZoomFactor);
                    // The format factor is the inverse zoom, 1 / 0.5 = 2, set before rendering.
                    element.renderEditView();
                }
                else
                {
                    element.renderEditView();
                }
            }
        }

        return true;
    }

    /*
     * @brief 按照zorder把图层添加到合适位置
     */
    public boolean addElementByZOrder(CanvasEditElement element, boolean addToData, boolean needRecord)
    {
        // Finds the first element with a higher zorder and inserts before it, so equal zorders go
        // after existing ones: zorders [0, 2, 5] and a new 2 give index 2; when none is higher the
        // element goes to the end.
        int index = 0;
        for (index = 0; index < mEditElemList.size(); index++)
        {
            if (element.getZOrder() >= mEditElemList.get(index).getZOrder())
            {
                continue;
            }

            break;
        }
        if (index == mEditElemList.size())
        {
            index = -1;
        }

        return addElementImpl(element, index == -1 ? mEditElemList.size() : index, addToData, needRecord);
    }

    /*
     * @brief 添加元素到最后一层
     */
    public boolean addElementToEnd(CanvasEditElement element, boolean addToData, boolean needRecord)
    {
        // An index equal to the size appends on the top layer.
        return addElementImpl(element, mEditElemList.size(), addToData, needRecord);
    }

    /*
     * @brief 添加文本元素
     *
     * @param text 文本内容
     * @param textSize 文本尺寸
     * @param textTypeface 文本字体
     * @param textAlign 文本对齐
     * @param textOrientation 文本方向
     * @param isBold 是否粗体
     * @param isItalic 是否斜体
     * @param isUnderline 是否下划线
     * @param letterSpacing 字间距
     * @param lineSpacing 行间距
     */
    public CanvasEditTextElement addTextElement(String text, float textSize, String textTypeface,
                                                String textAlign, String textOrientation,
                                                boolean isBold, boolean isItalic, boolean isUnderline,
                                                float letterSpacing, float lineSpacing, boolean needRecord)
    {
        // Creates text content, measures it with the chosen font to size its box, places it above
        // the current top element, adds it with a model entry, and selects it.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        // 创建文本元素
        CanvasEditTextElement textElement = new CanvasEditTextElement(mContext, this);
        // 创建文本内容对象
        CanvasTextContent textContent = new CanvasTextContent(text, textSize, textAlign, textOrientation,
                isBold, isItalic, isUnderline, letterSpacing, lineSpacing);
        // 设置字体
        textContent.textTypeface = textTypeface;

        // 获取字体
        Typeface typeface = null;
        if (TextUtils.isEmpty(textTypeface))
        {
            typeface = getDefaultTypeface();
        }
        else
        {
            // A named font is used only if its file exists; otherwise no measurement is made and
            // the box keeps the size CanvasTextContent set.
            String typefacePath = CanvasEditManager.getInstance().getTypefacePath(textTypeface);
            if (FileUtil.isFileExist(typefacePath))
            {
                typeface = Typeface.createFromFile(typefacePath);
            }
        }

        if (typeface != null)
        {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(typeface);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Width is the single-line advance of the whole text at textSize.
            textContent.transform.width = textPaint.measureText(text);
            // Height sums the font extents: ascent -38, descent 10 and leading 0 give 48.
            textContent.transform.height = Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.ascent)
                    + Math.abs(fontMetrics.leading);
        }

        if (mEditElemList.isEmpty())
        {
            textContent.zorder = 0;
        }
        else
        {
            // One above the top element's zorder keeps zorder consistent with adding at the end.
            textContent.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
        }
        textElement.setContentData(textContent);

        // 添加元素到编辑布局
        if (!addElementToEnd(textElement, true, needRecord))
        {
            return null;
        }
        // 设置选中元素
        mLayout.setSelectedEditView(textElement.getEditView());

        return textElement;
    }

    /*
     * @brief 调整幅面大小
     *
     * @param width 原幅面宽度
     * @param height 原幅面高度
     * @param stageWidth 新幅面宽度
     * @param stageHeight 新幅面高度
     * @param needRecord 是否需要记录
     */
    public boolean adjustSize(int width, int height, int stageWidth, int stageHeight, boolean needRecord)
    {
        // Asks the model for the scale and offsets that map the old size to the new one, then
        // applies them; false when the model gives fewer than three values.
        if (mModel == null || mLayout == null)
        {
            return false;
        }

        float[] adjustTransform = mModel.getAdjustTransform(width, height, stageWidth, stageHeight);
        if (adjustTransform == null || adjustTransform.length < 3)
        {
            return false;
        }

        return adjustSize(stageWidth, stageHeight, adjustTransform[0], adjustTransform[1], adjustTransform[2],
                needRecord);
    }

    /*
     * @brief 构建元素组合
     */
    public boolean buildElementGroup(List<CanvasEditElement> editElementList, boolean needRecord)
    {
        // Needs at least two elements and returns false on meeting a group; each element is pulled
        // out of the layer list and the model without a record and its content becomes a member of
        // a new group content, which is built into a group element and inserted by zorder, with
        // one record for the whole grouping.
        if (editElementList == null || editElementList.size() < 2)
        {
            return false;
        }
        CanvasGroupContent parentContentData = new CanvasGroupContent();
        for (CanvasEditElement editElement : editElementList)
        {
            if (editElement.getContentData().type.equals("group"))
            {
                return false;
            }

            // 从当前图层移除
            removeElementImpl(editElement, true, false);
            parentContentData.members.add(editElement.getContentData());
        }

        CanvasEditElementGroup parentGroup = (CanvasEditElementGroup) CanvasEditElement.constructEditElement(mContext,
                this, parentContentData);

        // The group content is added to the model; member contents live only inside it.
        addElementByZOrder(parentGroup, true, false);

        if (needRecord)
        {
            CanvasEditGroupRecord editRecord = new CanvasEditGroupRecord(mContext, parentGroup, this,
                    CanvasEditGroupRecord.TYPE_BUILD_GROUP);
            appendEditRecord(editRecord);
        }

        return true;
    }

    /*
     * @brief 取消编辑元素组合
     */
    public List<CanvasEditElement> cancelElementGroup(CanvasEditElementGroup parentGroup, boolean needRecord)
    {
        // Breaks a group into top-level elements: the group is removed without a record, and each
        // member is detached, reset to no offset or rotation inside its own view, and re-inserted
        // by zorder with its content added to the model. Returns the members, or null for null or
        // a group whose view is not attached.
        if (parentGroup == null)
        {
            return null;
        }

        if ((ViewGroup) parentGroup.getEditView().getParent() == null)
        {
            return null;
        }

        List<CanvasEditElement> memberElementList = new ArrayList<>();
        // removeElement also clears any selection.
        removeElement(parentGroup, true, false);
        for (CanvasEditElementGroup.GroupMemberInfo memberInfo : parentGroup.getGroupMemberList())
        {
            memberInfo.memberElem.setParentGroup(null);

            memberInfo.memberElem.getEditView().setHasGroup(false);

            View elemContentView = memberInfo.memberElem.getEditView().getContentView();
            if (elemContentView != null)
            {
                elemContentView.setX(0);
                elemContentView.setY(0);
                elemContentView.setRotation(0);
            }
            addElementByZOrder(memberInfo.memberElem, true, false);

            memberElementList.add(memberInfo.memberElem);
        }

        if (needRecord)
        {
            CanvasEditGroupRecord editRecord = new CanvasEditGroupRecord(mContext, parentGroup, this,
                    CanvasEditGroupRecord.TYPE_CANCEL_GROUP);
            appendEditRecord(editRecord);
        }

        return memberElementList;
    }

    /*
     * @brief 将URI转换成路径
     *
     * @params uri
     * @params autoConvertWebp 是否自动转换webp格式，目前仅对http开头的图片URI生效
     */
    public String convertURIToPath(String uri, boolean autoConvertWebp)
    {
        // A URI that is neither http nor an existing file is tried under the root path, then under
        // the user design root; if neither exists the image URL prefix is prepended without a
        // check.
        if (!uri.startsWith("http") && !uri.startsWith("https") && !FileUtil.isFileExist(uri))
        {
            String path = mRootPath + uri;
            if (!FileUtil.isFileExist(path))
            {
                path = mUserDesignRoot + uri;
                if (!FileUtil.isFileExist(path))
                {
                    path = mImageUrlPrefix + uri;
                }
            }
            uri = path;
        }

        // Appends ",image/format,webp" to an existing x-oss-process query value, so
        // "image/resize,w_100" becomes "image/resize,w_100,image/format,webp", or sets it to
        // "image/format,webp" when absent.
        if (autoConvertWebp && uri.startsWith("http"))
        {
            Uri parsedUri = Uri.parse(uri);
            Map<String, String> queryMap = new HashMap<>();
            Set<String> queryNames = parsedUri.getQueryParameterNames();
            for (String name : queryNames)
            {
                queryMap.put(name, parsedUri.getQueryParameter(name));
            }
            String imageProcess = queryMap.containsKey("x-oss-process") ? queryMap.get("x-oss-process") + ",image/format,webp" : "image/format,webp";
            queryMap.put("x-oss-process", imageProcess);
            // The query is rebuilt from the map, so each name appears once with its first value.
            Uri.Builder uriBuilder = parsedUri.buildUpon().clearQuery();
            for (Map.Entry<String, String> entry : queryMap.entrySet())
            {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = uriBuilder.build().toString();
        }

        return uri;
    }

    /*
     * @brief 复制图层
     */
    public CanvasEditElement copyElement(CanvasEditElement element, boolean addToData, boolean needRecord)
    {
        // Copies the element, clears the copy's custom data, and selects the copy.
        if (element == null)
        {
            return null;
        }

        CanvasEditElement newElement = copyElementImpl(element, addToData, needRecord);
        if (newElement == null)
        {
            return null;
        }

        newElement.setCustomData("");
        // 设置选中元素
        setElementSelected(newElement);
        return newElement;
    }

    /*
     * @brief 复制图层列表
     */
    public List<CanvasEditElement> copyElementList(List<CanvasEditElement> elemList, boolean addToData, boolean needRecord)
    {
        if (elemList == null || elemList.isEmpty())
        {
            return null;
        }

        // Each copy is added without its own record; one combined record covers all, so a single
        // undo removes every copy. The copies are box-selected afterwards.
        List<CanvasEditRecord> copyRecordList = null;
        if (needRecord)
        {
            copyRecordList = new ArrayList<>();
        }
        List<CanvasEditElement> newElementList = new ArrayList<>();
        for (CanvasEditElement element : elemList)
        {
            CanvasEditElement newElement = copyElementImpl(element, addToData, false);
            newElementList.add(newElement);

            if (needRecord)
            {
                CanvasEditRecord copyRecord = new CanvasEditAddDelRecord(mContext, newElement, this,
                        CanvasEditAddDelRecord.TYPE_ADD_ELEMENT);
                copyRecordList.add(copyRecord);
            }
        }

        if (needRecord && copyRecordList != null && !copyRecordList.isEmpty())
        {
            CanvasEditRecord copyRecordCombination = new CanvasEditRecordCombination(mContext, copyRecordList);
            appendEditRecord(copyRecordCombination);
        }

        // 设置选中元素列表
        setElementsBoxSelected(newElementList);

        return newElementList;
    }

    /*
     * @brief 移除图层
     */
    public boolean removeElement(CanvasEditElement element, boolean removeFromData, boolean needRecord)
    {
        // Selection is cleared after removal, since the removed view may have been selected.
        if (mLayout == null || element == null)
        {
            return false;
        }

        // 移除元素
        removeElementImpl(element, removeFromData, needRecord);
        // 取消选择
        cancelElementAllSelectedState();

        return true;
    }

    /*
     * @brief 移除图层列表
     */
    public boolean removeElementList(List<CanvasEditElement> elemList, boolean removeFromData, boolean needRecord)
    {
        if (mLayout == null || elemList == null || elemList.isEmpty())
        {
            return false;
        }

        // Individual removals are unrecorded and one combined record covers the batch.
        List<CanvasEditRecord> removeRecordList = null;
        if (needRecord)
        {
            removeRecordList = new ArrayList<>();
        }
        for (CanvasEditElement element : elemList)
        {
            removeElementImpl(element, removeFromData, false);

            if (needRecord)
            {
                CanvasEditRecord removeRecord = new CanvasEditAddDelRecord(mContext, element, this,
                        CanvasEditAddDelRecord.TYPE_REMOVE_ELEMENT);
                removeRecordList.add(removeRecord);
            }
        }

        if (needRecord && removeRecordList != null && !removeRecordList.isEmpty())
        {
            CanvasEditRecord removeRecordCombination = new CanvasEditRecordCombination(mContext, removeRecordList);
            appendEditRecord(removeRecordCombination);
        }
        // 取消选择
        cancelElementAllSelectedState();

        return true;
    }

    /*
     * @brief 设置背景
     *
     * @param textureMode 纹理模式
     * @param textureUri 纹理URI
     * @param backgroundColor 背景颜色
     */
    public CanvasBackground setBackground(final String textureMode, final String textureUri, final String backgroundColor,
                                          CanvasTransform transform, final boolean needRecord)
    {
        return setBackground(textureMode, textureUri, backgroundColor, transform, "", null, null,
                null, null, needRecord);
    }

    public CanvasBackground setBackground(final String textureMode, final String textureUri, final String backgroundColor,
                                          CanvasTransform transform, final String maskURI,
                                          CanvasFrame textureFrame, CanvasStroke stroke, CanvasShadow shadow,
                                          List<CanvasEffectLayer> effectLayerList, final boolean needRecord)
    {
        // Applies a full background: texture, colour, transform, frame, mask and effects are sent
        // to the layout, then the model's background fields are overwritten with the arguments
        // and, when asked, a record holds clones of the old and new background.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        if (!TextUtils.isEmpty(textureUri))
        {
            // The texture comes through the bitmap cache; for a remote URI the layout updates only
            // when loading completes, while the model updates now.
            getPhotoBitmapByURI(textureUri, new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap textureBitmap)
                {
                    mLayout.setBackground(textureMode, textureBitmap, backgroundColor, mModel.data.width, mModel.data.height);
                }
            });
        }
        else
        {
            mLayout.setBackground(textureMode, null, backgroundColor, mModel.data.width, mModel.data.height);
        }
        if (transform != null)
        {
            // 设置背景变换信息
            mLayout.setBackgroundTransform(transform.left, transform.top, transform.scaleX, transform.scaleY,
                    transform.rotate);
        }
        else
        {
            // A null transform resets the layout to no offset, unit scale and no rotation, while
            // the model stores null.
            mLayout.setBackgroundTransform(0, 0, 1, 1, 0);
        }
        // 设置背景边框
        if (textureFrame != null && !TextUtils.isEmpty(textureFrame.uri))
        {
            getPhotoBitmapByURI(textureFrame.uri, new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        // Frame scale is multiplied by the zoom for display; the model keeps the
                        // unscaled value.
                        mLayout.setBackgroundFrame(textureFrame.mode, bitmap, textureFrame.stretchArea,
                                textureFrame.displayArea, textureFrame.scaleX * mZoomFactor, textureFrame.opacity);
                    }
                    else
                    {
                        // A frame whose bitmap fails to load is shown as no frame.
                        mLayout.setBackgroundFrame(null, null, null, null, 0, 1);
                    }
                }
            });
        }
        else
        {
            mLayout.setBackgroundFrame(null, null, null, null, 0, 1);
        }
        // 设置背景遮罩
        if (!TextUtils.isEmpty(maskURI))
        {
            getPhotoBitmapByURI(maskURI, new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap bitmap)
                {
                    mLayout.setBackgroundMask(bitmap);
                }
            });
        }
        else
        {
            mLayout.setBackgroundMask(null);
        }

        // 设置背景边框特效
        List<CanvasEffectLayer> bgEffectList = generateBackgroundEffectList(stroke, shadow, effectLayerList);
        mLayout.setBackgroundEffects(bgEffectList);

        // 更新模型数据
        if (mModel.data.background == null)
        {
            mModel.data.background = new CanvasBackground();
        }

        CanvasBackground oldBackground = null;
        if (needRecord)
        {
            oldBackground = mModel.data.background.clone();
        }
        if (mModel.data.background.colour == null)
        {
            mModel.data.background.colour = new CanvasColour();
        }
        mModel.data.background.colour.type = "solid";
        // The background colour is stored as a one-entry solid colour list.
        mModel.data.background.colour.colors = Arrays.asList(backgroundColor);
        if (mModel.data.background.texture == null)
        {
            mModel.data.background.texture = new CanvasTexture();
        }
        mModel.data.background.texture.mode = textureMode;
        mModel.data.background.texture.uri = textureUri;
        mModel.data.background.transform = transform;
        mModel.data.background.maskURI = maskURI;
        mModel.data.background.frame = textureFrame;
        mModel.data.background.stroke = stroke;
        mModel.data.background.shadow = shadow;
        mModel.data.background.effectLayers = effectLayerList;

        // 记录操作
        if (needRecord && !mModel.data.background.equals(oldBackground))
        {
            // Old and new states are separate clones, so later model edits do not alter the
            // record.
            CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext, this,
                    CanvasEditBackgroundRecord.TYPE_ALL, oldBackground,
                    mModel.data.background.clone());
            appendEditRecord(backgrountRecord);
        }

        return mModel.data.background;
    }

    /**
     * Writes the texture bitmap on a new thread as .png when it has alpha and .jpg otherwise, then
     * applies the background on the handler's thread; the callback receives null if the write
     * failed.
     */
    public boolean setBackgroundAsync(final String textureMode, final Bitmap textureBitmap, final boolean textureHasAlpha, final String backgroundColor,
                                      final CanvasTransform transform, final CanvasFrame textureFrame, final boolean needRecord, final CanvasEditManager.OnCallback<CanvasBackground> completeCallback)
    {
        if (TextUtils.isEmpty(textureMode) || textureBitmap == null)
        {
            return false;
        }

        new Thread()
        {
            @Override
            public void run()
            {
                // 写入文件
                String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + (textureHasAlpha ? ".png" : ".jpg");
                String fileName = mUserDesignRoot + uri;
                boolean writeRet = NativeImageUtils.writeBitmap(textureBitmap, fileName);

                mMainHandler.post(() ->
                {
                    CanvasBackground canvasBackground = writeRet ? setBackground(textureMode, uri, backgroundColor, transform, "", textureFrame, null, null, null, needRecord) : null;
                    if (completeCallback != null)
                    {
                        completeCallback.call(canvasBackground);
                    }
                });
            }
        }.start();

        return true;
    }

    /*
     * @brief 添加标记元素
     */
    public CanvasEditMarkElement addMarkElement(String uri, int width, int height, String style, boolean needRecord)
    {
        // Needs a URI, a positive size and a style; the element goes on top with zorder above the
        // current top element and a model entry.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(uri) || width <= 0 || height <= 0 || TextUtils.isEmpty(style))
        {
            return null;
        }

        // 创建元素
        CanvasEditMarkElement markElement = new CanvasEditMarkElement(mContext, this);
        // 创建标记内容对象
        CanvasMarkContent markContent = new CanvasMarkContent(uri, width, height);
        markContent.style = style;

        if (mEditElemList.isEmpty())
        {
            markContent.zorder = 0;
        }
        else
        {
            markContent.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
        }
        markElement.setContentData(markContent);

        // 添加元素到编辑布局
        if (!addElementToEnd(markElement, true, needRecord))
        {
            return null;
        }

        return markElement;
    }

    /*
     * @brief 设置背景特效
     */
    public boolean setBackgroundEffectStyle(CanvasEffectStyle effectStyle, float effectStyleZoomFactor,
                                            boolean needRecord)
    {
        // Turns a style into background stroke, shadow and extra layers scaled to this stage: the
        // factor is stage width over the style's reference width, times effectStyleZoomFactor, so
        // a style made for width 1000 on a 2000-wide stage with factor 1 doubles a 4 px stroke to
        // 8. A null style clears all effects.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        float tempZoomFactor = 1f;
        CanvasStroke newStroke = null;
        CanvasShadow newShadow = null;
        List<CanvasEffectLayer> newEffectLayers = null;
        if (effectStyle != null)
        {
            if (effectStyle.imageAdjustSize != null && effectStyle.imageAdjustSize.size() >= 2)
            {
                // Only the reference width is used; the height entry is ignored.
                tempZoomFactor = mModel.data.width / effectStyle.imageAdjustSize.get(0);
            }
            tempZoomFactor *= effectStyleZoomFactor;

            CanvasEffectLayer bgEffectLayer = effectStyle.effects != null && !effectStyle.effects.isEmpty() ? effectStyle.effects.get(0) : null;
            // Only an enabled stroke and shadow of layer 0 are kept; disabled ones become null.
            if (bgEffectLayer != null && bgEffectLayer.stroke != null && bgEffectLayer.stroke.isEnable())
            {
                newStroke = bgEffectLayer.stroke.clone();
                newStroke.width = newStroke.width * tempZoomFactor;
            }
            if (bgEffectLayer != null && bgEffectLayer.shadow != null && bgEffectLayer.shadow.isEnable())
            {
                newShadow = bgEffectLayer.shadow.clone();
                newShadow.dx = newShadow.dx * tempZoomFactor;
                newShadow.dy = newShadow.dy * tempZoomFactor;
            }
            if (effectStyle.effects != null && effectStyle.effects.size() > 1)
            {
                newEffectLayers = new ArrayList<>();
                // Layers after the first are cloned and scaled; blur is not scaled here.
                for (int i = 1; i < effectStyle.effects.size(); i++)
                {
                    CanvasEffectLayer effectLayer = effectStyle.effects.get(i).clone();
                    effectLayer.dx = effectLayer.dx * tempZoomFactor;
                    effectLayer.dy = effectLayer.dy * tempZoomFactor;
                    if (effectLayer.stroke != null && effectLayer.stroke.isEnable())
                    {
                        effectLayer.stroke.width = effectLayer.stroke.width * tempZoomFactor;
                    }
                    if (effectLayer.shadow != null && effectLayer.shadow.isEnable())
                    {
                        effectLayer.shadow.dx = effectLayer.shadow.dx * tempZoomFactor;
                        effectLayer.shadow.dy = effectLayer.shadow.dy * tempZoomFactor;
                    }

                    newEffectLayers.add(effectLayer);
                }
            }
        }

        return setBackgroundEffectStyle(newStroke, newShadow, newEffectLayers, needRecord);
    }

    /*
     * @brief 调整幅面大小
     *
     * @param width 新幅面宽度
     * @param height 新幅面高度
     * @param scale 缩放比例
     * @param offsetX 偏移像素
     * @param offsetY 偏移像素
     * @param needRecord 是否记录操作
     */
    public boolean adjustSize(int width, int height, float scale, float offsetX, float offsetY, boolean needRecord)
    {
        // Changes the stage size, refits the zoom to the current layout, resizes the content, and
        // moves and scales every top-level element by the scale and offsets through its own adjust
        // method; text elements and text members of groups get the new inverse-zoom format factor
        // first.
        if (mModel == null || mLayout == null)
        {
            return false;
        }

        int[] oldSize = null;
        if (needRecord)
        {
            oldSize = new int[]{mModel.data.width, mModel.data.height};
        }
        // 设置大小
        mModel.data.width = width;
        mModel.data.height = height;
        // 编辑区域比例
        float scaleX = mLayout.getWidth() / (float) mModel.data.width;
        float scaleY = mLayout.getHeight() / (float) mModel.data.height;
        // Same fit rule as onLayoutChange, using the layout's size as it is now.
        mZoomFactor = (scaleX < scaleY) ? scaleX : scaleY;

        int contentWidth = (int) Math.ceil((mModel.data.width * mZoomFactor));
        int contentHeight = (int) Math.ceil((mModel.data.height * mZoomFactor));
        mLayout.zoomContent(mZoomFactor, contentWidth, contentHeight);

        if (mEditElemList != null)
        {
            for (CanvasEditElement element : mEditElemList)
            {
                int elementType = element.getElementType();
                if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
                {
                    ((CanvasEditPhotoElement) element).adjustPhotoContent(scale, offsetX, offsetY);
                }
                else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
                {
                    ((CanvasEditTextElement) element).setFormatFactor(1f / mZoomFactor);
                    ((CanvasEditTextElement) element).adjustTextContent(scale, offsetX, offsetY);
                }
                else if (CanvasEditElement.TYPE_ELEMENT_SVG == elementType)
                {
                    ((CanvasEditSvgElement) element).adjustSvgContent(scale, offsetX, offsetY);
                }
                else if (CanvasEditElement.TYPE_ELEMENT_MARK == elementType)
                {
                    ((CanvasEditMarkElement) element).adjustMarkContent(scale, offsetX, offsetY);
                }
                else if (CanvasEditElement.TYPE_ELEMENT_GROUP == elementType)
                {
                    CanvasEditElementGroup groupElement = (CanvasEditElementGroup) element;
                    // 更新比例后，需要再次更新格式化尺寸，格式化尺寸和比例相关，否则显示不正确
                    for (CanvasEditElementGroup.GroupMemberInfo memberInfo : groupElement.getGroupMemberList())
                    {
                        if (memberInfo != null && memberInfo.memberElem != null && CanvasEditElement.TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
                        {
                            // 更新比例
                            ((CanvasEditTextElement) memberInfo.memberElem).setFormatFactor(1f / mZoomFactor);
                        }
                    }

                    groupElement.adjustGroupContent(scale, offsetX, offsetY);
                }
            }
        }

        // 记录操作
        if (needRecord)
        {
            int[] newSize = new int[]{width, height};
            // The record keeps both sizes along with the scale and offsets applied.
            CanvasEditAdjustRecord adjustRecord = new CanvasEditAdjustRecord(mContext, this, oldSize, newSize,
                    scale, offsetX, offsetY);
            appendEditRecord(adjustRecord);
        }

        return true;
    }

    /*
     * @brief 设置背景边框
     */
    public boolean setBackgroundFrame(CanvasEffectStyle frameEffectStyle, boolean needRecord)
    {
        // Scales the frame by stage width over the style's reference width; a style without a
        // frame clears it with empty mode and URI.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        if (frameEffectStyle != null && frameEffectStyle.frame != null)
        {
            float tempZoomFactor = 1f;
            if (frameEffectStyle.imageAdjustSize != null && frameEffectStyle.imageAdjustSize.size() >= 2)
            {
                tempZoomFactor = mModel.data.width / frameEffectStyle.imageAdjustSize.get(0);
            }
            CanvasFrame frame = frameEffectStyle.frame;
            return setBackgroundFrame(frame.mode, frame.uri, frame.stretchArea, frame.displayArea,
                    frame.scaleX * tempZoomFactor, frame.opacity, needRecord);
        }

        return setBackgroundFrame("", "", null, null, 0, 0, needRecord);
    }

    /**
     * Scales a style to one element before applying it. For text the factor is the element's text
     * size over textAdjustSize: 48 against 24 gives 2, so a 3 px stroke becomes 6. For photos it
     * is the displayed width over the reference width: 400 at scaleX 1.5 against 300 gives 2. The
     * result is multiplied by effectStyleZoomFactor.
     */
    public boolean setElementEffectStyle(CanvasEditElement elem, CanvasEffectStyle effectStyle, float effectStyleZoomFactor)
    {
        if (elem == null || effectStyle == null)
        {
            return false;
        }

        int elementType = elem.getElementType();
        if (elementType != CanvasEditElement.TYPE_ELEMENT_PHOTO &&
                elementType != CanvasEditElement.TYPE_ELEMENT_TEXT)
        {
            return false;
        }

        float tempZoomFactor = 1.0f;
        // 计算临时比例
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType && effectStyle.textAdjustSize != 0)
        {
            tempZoomFactor = ((CanvasTextContent) elem.getContentData()).textSize / effectStyle.textAdjustSize;

        }
        else if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
        {
            if (effectStyle.imageAdjustSize != null && effectStyle.imageAdjustSize.size() >= 2)
            {
                float elemWidth = elem.getContentData().transform.width * elem.getContentData().transform.scaleX;
                tempZoomFactor = elemWidth / effectStyle.imageAdjustSize.get(0);
            }
        }
        tempZoomFactor *= effectStyleZoomFactor;

        CanvasBackground newBackground = null;
        CanvasFrame newFrame = null;
        List<CanvasEffectLayer> newEffectLayers = null;
        {
            // 只有文本才有背景
            if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
            {
                // Text takes a cloned background with each expand distance scaled; a style without
                // one gives an empty background.
                newBackground = effectStyle.background != null ? effectStyle.background.clone() : new CanvasBackground();
                if (newBackground.expandSize != null)
                {
                    // 修改背景扩充范围
                    for (int i = 0; i < newBackground.expandSize.size(); i++)
                    {
                        float expandDis = newBackground.expandSize.get(i);
                        newBackground.expandSize.set(i, expandDis * tempZoomFactor);
                    }
                }
            }
            else if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
            {
                // Photos take a cloned frame with both scales multiplied; a style without one
                // gives an empty frame.
                newFrame = effectStyle.frame != null ? effectStyle.frame.clone() : new CanvasFrame();
                newFrame.scaleX = newFrame.scaleX * tempZoomFactor;
                newFrame.scaleY = newFrame.scaleY * tempZoomFactor;
            }

            if (effectStyle.effects != null && !effectStyle.effects.isEmpty())
            {
                newEffectLayers = new ArrayList<>();
                for (CanvasEffectLayer effectLayer : effectStyle.effects)
                {
                    effectLayer = effectLayer.clone();
                    effectLayer.dx = effectLayer.dx * tempZoomFactor;
                    effectLayer.dy = effectLayer.dy * tempZoomFactor;
                    if (effectLayer.stroke != null && effectLayer.stroke.isEnable())
                    {
                        effectLayer.stroke.width = effectLayer.stroke.width * tempZoomFactor;
                    }
                    if (effectLayer.shadow != null && effectLayer.shadow.isEnable())
                    {
                        effectLayer.shadow.dx = effectLayer.shadow.dx * tempZoomFactor;
                        effectLayer.shadow.dy = effectLayer.shadow.dy * tempZoomFactor;
                        if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
                        {
                            // Shadow blur is scaled only for text.
                            effectLayer.shadow.blur = effectLayer.shadow.blur * tempZoomFactor;
                        }
                    }
                    newEffectLayers.add(effectLayer);
                }
            }
        }

        return setElementEffectStyle(elem, newBackground, newFrame, newEffectLayers);
    }

    /*
     * @brief 添加Svg元素
     *
     * @param width 宽度
     * @param height 高度
     */
    public CanvasEditSvgElement addSvgElement(String uri, int width, int height, boolean needRecord)
    {
        // Places the SVG content on top, one zorder above the current top, adds it to the model
        // and selects it.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(uri) || width <= 0 || height <= 0)
        {
            return null;
        }

        // 创建Svg元素
        CanvasEditSvgElement svgElement = new CanvasEditSvgElement(mContext, this);
        // 创建Svg内容对象
        CanvasSvgContent svgContent = new CanvasSvgContent(uri, width, height);

        if (mEditElemList.isEmpty())
        {
            svgContent.zorder = 0;
        }
        else
        {
            svgContent.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
        }
        svgElement.setContentData(svgContent);

        // 添加元素到编辑布局
        if (!addElementToEnd(svgElement, true, needRecord))
        {
            return null;
        }
        // 设置选中元素
        mLayout.setSelectedEditView(svgElement.getEditView());

        return svgElement;
    }

    /*
     * @brief 添加元素组合
     *
     * @param childElementList 组合中的元素内容列表
     */
    public CanvasEditElementGroup addElementGroup(List<CanvasContent> childElementList, String customData,
                                                  String mode, float repeatScale, float spacing,
                                                  float crisscross, boolean memberSelectivity)
    {
        // Builds a group from the given contents: repeat mode also stores scale, spacing and
        // crisscross, members get zorders above the current top, and the group is added on top and
        // selected.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        if (childElementList == null || childElementList.isEmpty())
        {
            return null;
        }

        if (!TextUtils.equals("normal", mode) &&
                !TextUtils.equals("repeat", mode))
        {
            return null;
        }

        if (spacing < 0 || crisscross < 0)
        {
            return null;
        }

        // 创建元素组合
        CanvasGroupContent groupContent = new CanvasGroupContent();
        groupContent.customData = customData;
        groupContent.mode = mode;
        if (TextUtils.equals("repeat", mode))
        {
            groupContent.repeatParam = new CanvasGroupContent.CanvasRepeatParam();
            groupContent.repeatParam.scale = repeatScale;
            groupContent.repeatParam.spacing = spacing;
            groupContent.repeatParam.crisscross = crisscross;
        }
        groupContent.memberSelectivity = memberSelectivity;
        for (int i = 0; i < childElementList.size(); i++)
        {
            CanvasContent childContentData = childElementList.get(i);
            if (mEditElemList.isEmpty())
            {
                childContentData.zorder = 0;
            }
            else
            {
                // Top zorder 7 and three members give 8, 9 and 10.
                childContentData.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + i + 1;
            }

            groupContent.members.add(childContentData);
        }

        CanvasEditElementGroup elementGroup = (CanvasEditElementGroup)
                CanvasEditElement.constructEditElement(mContext, this, groupContent);

        // Always recorded, unlike the add methods that take needRecord.
        if (!addElementToEnd(elementGroup, true, true))
        {
            return null;
        }
        // 设置选中元素
        mLayout.setSelectedEditView(elementGroup.getEditView());

        return elementGroup;
    }

    public boolean setBackgroundFrame(final String frameMode, final String frameUri, final List<Float> stretchArea,
                                      final List<Float> displayArea, final float scaleX, final float opacity,
                                      final boolean needRecord)
    {
        // Shows the frame once its bitmap is loaded, scaled by the zoom, or clears it for an empty
        // URI or a failed load; the model stores the unscaled scale.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        // 设置背景边框
        if (!TextUtils.isEmpty(frameUri))
        {
            getPhotoBitmapByURI(frameUri, new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap frameBitmap)
                {
                    if (frameBitmap != null)
                    {
                        mLayout.setBackgroundFrame(frameMode, frameBitmap, stretchArea, displayArea,
                                scaleX * mZoomFactor, opacity);
                    }
                    else
                    {
                        mLayout.setBackgroundFrame(null, null, null, null, 0, 1);
                    }
                }
            });

        }
        else
        {
            mLayout.setBackgroundFrame(null, null, null, null, 0, 1);
        }

        // 更新模型数据
        if (mModel.data.background == null)
        {
            mModel.data.background = new CanvasBackground();
        }
        if (mModel.data.background.frame == null)
        {
            mModel.data.background.frame = new CanvasFrame();
        }

        CanvasFrame oldFrame = null;
        if (needRecord)
        {
            oldFrame = mModel.data.background.frame.clone();
        }
        mModel.data.background.frame.mode = frameMode;
        mModel.data.background.frame.uri = frameUri;
        mModel.data.background.frame.stretchArea = stretchArea;
        mModel.data.background.frame.displayArea = displayArea;
        mModel.data.background.frame.scaleX = scaleX;
        // The frame is uniform: scaleY mirrors scaleX.
        mModel.data.background.frame.scaleY = scaleX;
        mModel.data.background.frame.opacity = opacity;

        // 记录操作
        if (needRecord && !mModel.data.background.frame.equals(oldFrame))
        {
            CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext, this,
                    CanvasEditBackgroundRecord.TYPE_FRAME, oldFrame, mModel.data.background.frame.clone());
            appendEditRecord(backgrountRecord);
        }

        return true;
    }

    /*
     * @brief 添加照片元素
     *
     * @param photoBitmap 照片位图
     * @param photoHasAlpha 照片是否有透明通道
     * @param maskBitmap 照片遮罩位图，可以为空
     */
    public CanvasEditPhotoElement addPhotoElement(Bitmap photoBitmap, boolean photoHasAlpha, Bitmap maskBitmap, boolean needRecord)
    {
        // Writes the bitmap as .png when it has alpha and .jpg otherwise, plus an optional mask as
        // .png, then adds a photo element sized to the bitmap; a mask that fails to write is
        // dropped and the photo is added without it.
        if (photoBitmap == null || photoBitmap.getWidth() <= 0 || photoBitmap.getHeight() <= 0)
        {
            return null;
        }

        // 写入文件
        String uri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + (photoHasAlpha ? ".png" : ".jpg");
        String fileName = mUserDesignRoot + uri;
        if (!NativeImageUtils.writeBitmap(photoBitmap, fileName))
        {
            return null;
        }

        // 写遮罩
        String maskUri = null;
        if (maskBitmap != null && maskBitmap.getWidth() > 0 && maskBitmap.getHeight() > 0)
        {
            maskUri = IMAGE_RES_DIR + "/" + UUID.randomUUID().toString() + ".png";
            String maskFileName = mUserDesignRoot + maskUri;
            if (!NativeImageUtils.writeBitmap(maskBitmap, maskFileName))
            {
                maskUri = null;
            }
        }

        return addPhotoElement(uri, photoBitmap.getWidth(), photoBitmap.getHeight(), maskUri, needRecord);
    }

    /*
     * @param path 照片路径
     */
    public CanvasEditPhotoElement addPhotoElement(String path, int width, int height, String maskUri, boolean needRecord)
    {
        // The first argument is stored as the content's image URI; the photo is placed on top with
        // a model entry and selected.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return null;
        }

        if (TextUtils.isEmpty(path) || width <= 0 || height <= 0)
        {
            return null;
        }

        // 创建图片元素
        CanvasEditPhotoElement photoElement = new CanvasEditPhotoElement(mContext, this);
        // 创建图片内容对象
        CanvasPhotoContent photoContent = new CanvasPhotoContent(path, width, height);

        if (mEditElemList.isEmpty())
        {
            photoContent.zorder = 0;
        }
        else
        {
            photoContent.zorder = mEditElemList.get(mEditElemList.size() - 1).getZOrder() + 1;
        }
        photoContent.imageMaskURI = maskUri;
        photoElement.setContentData(photoContent);

        // 添加元素到编辑布局
        if (!addElementToEnd(photoElement, true, needRecord))
        {
            return null;
        }
        // 设置选中元素
        mLayout.setSelectedEditView(photoElement.getEditView());

        return photoElement;
    }

    /*
     * @brief 设置背景特效
     */
    public boolean setBackgroundEffectStyle(CanvasStroke stroke, CanvasShadow shadow, List<CanvasEffectLayer> effectLayers,
                                            boolean needRecord)
    {
        // Sends display-scaled effects to the layout and returns false if it rejects them, then
        // stores the unscaled stroke, shadow and layers in the model. With a record, old and new
        // states are compared as JSON strings from getBackgroundEffectStyleString.
        if (mModel == null || mModel.data == null || mLayout == null)
        {
            return false;
        }

        // 设置位图背景的边框
        List<CanvasEffectLayer> bgEffectList = generateBackgroundEffectList(stroke, shadow, effectLayers);
        if (!mLayout.setBackgroundEffects(bgEffectList))
        {
            return false;
        }

        String oldEffectStyle = needRecord ? getBackgroundEffectStyleString() : "";
        // 更新模型数据
        if (mModel.data.background == null)
        {
            mModel.data.background = new CanvasBackground();
        }

        mModel.data.background.stroke = stroke;
        mModel.data.background.shadow = shadow;
        if (effectLayers != null)
        {
            if (mModel.data.background.effectLayers == null)
            {
                mModel.data.background.effectLayers = new ArrayList<>();
            }
            // An existing list is refilled in place; null layers remove it.
            mModel.data.background.effectLayers.clear();
            mModel.data.background.effectLayers.addAll(effectLayers);
        }
        else
        {
            mModel.data.background.effectLayers = null;
        }

        if (needRecord)
        {
            String newEffectStyle = getBackgroundEffectStyleString();
            if (!TextUtils.equals(newEffectStyle, oldEffectStyle))
            {
                CanvasEditBackgroundRecord backgrountRecord = new CanvasEditBackgroundRecord<>(mContext, this,
                        CanvasEditBackgroundRecord.TYPE_EFFECTSTYLE, oldEffectStyle, newEffectStyle);
                appendEditRecord(backgrountRecord);
            }
        }

        return true;
    }

    public boolean setElementEffectStyle(CanvasEditElement elem, CanvasBackground background, CanvasFrame frame, List<CanvasEffectLayer> effectLayers)
    {
        // Applies an already scaled style to a photo or text element with records off: text always
        // gets a background and photos a frame, defaults when null. Layer 0 supplies colour,
        // stroke, shadow and texture (and the mask URI for photos), the rest become extra layers,
        // and missing parts are replaced by empty defaults, so anything absent is cleared.
        if (elem == null)
        {
            return false;
        }

        int elementType = elem.getElementType();
        if (elementType != CanvasEditElement.TYPE_ELEMENT_PHOTO &&
                elementType != CanvasEditElement.TYPE_ELEMENT_TEXT)
        {
            return false;
        }

        // 设置文本背景
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
        {
            if (background == null)
            {
                background = new CanvasBackground();
            }
            ((CanvasEditTextElement) elem).setTextBackground(background, false);
        }
        // 设置照片边框
        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
        {
            if (frame == null)
            {
                frame = new CanvasFrame();
            }
            ((CanvasEditPhotoElement) elem).setPhotoFrame(frame.mode, frame.uri, frame.stretchArea, frame.displayArea,
                    frame.scaleX, frame.scaleY, frame.opacity, false);
        }

        List<CanvasEffectLayer> elemEffectLayers = null;
        CanvasEffectLayer elemEffectLayer = null;
        if (effectLayers != null && !effectLayers.isEmpty())
        {
            elemEffectLayer = effectLayers.get(0);
            // A view over the list from entry 1; with a single layer it is empty.
            elemEffectLayers = effectLayers.subList(1, effectLayers.size());
        }

        // 设置效果
        if (elemEffectLayer == null)
        {
            elemEffectLayer = new CanvasEffectLayer();
        }
        CanvasColour colour = elemEffectLayer.colour != null ? elemEffectLayer.colour : new CanvasColour();
        CanvasStroke stroke = elemEffectLayer.stroke != null ? elemEffectLayer.stroke : new CanvasStroke();
        CanvasShadow shadow = elemEffectLayer.shadow != null ? elemEffectLayer.shadow : new CanvasShadow();
        CanvasTexture texture = elemEffectLayer.texture != null ? elemEffectLayer.texture : new CanvasTexture();

        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
        {
            ((CanvasEditPhotoElement) elem).setPhotoColour(colour.type, colour.colors, colour.positions,
                    colour.direction, false);
            ((CanvasEditPhotoElement) elem).setPhotoStroke(stroke.type, stroke.width, stroke.color, false);
            ((CanvasEditPhotoElement) elem).setPhotoShadow(shadow.dx, shadow.dy, shadow.blur, shadow.color, false);
            ((CanvasEditPhotoElement) elem).setPhotoTexture(texture.mode, texture.uri, false);
            ((CanvasEditPhotoElement) elem).setPhotoMaskURI(elemEffectLayer.maskURI, false);
        }
        else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
        {
            ((CanvasEditTextElement) elem).setTextColour(colour.type, colour.colors, colour.positions,
                    colour.direction, false);
            ((CanvasEditTextElement) elem).setTextStroke(stroke.type, stroke.width, stroke.color, false);
            ((CanvasEditTextElement) elem).setTextShadow(shadow.dx, shadow.dy, shadow.blur, shadow.color, false);
            ((CanvasEditTextElement) elem).setTextTexture(texture.mode, texture.uri, false);
        }

        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType)
        {
            ((CanvasEditPhotoElement) elem).setPhotoEffectLayers(elemEffectLayers);
        }
        else if (CanvasEditElement.TYPE_ELEMENT_TEXT == elementType)
        {
            ((CanvasEditTextElement) elem).setTextEffectLayers(elemEffectLayers);
        }

        return true;
    }
}
