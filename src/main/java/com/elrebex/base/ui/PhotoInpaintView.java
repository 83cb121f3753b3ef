/*
 * A zoomable Android view for marking parts of a photo to inpaint. Touches become rectangles,
 * freehand strokes, eraser strokes, color-picked masks or taps on person, item and text segment
 * contours, and each is held as a ScribbleInfo in show-bitmap coordinates. getShowScribbleBitmap
 * replays that list into one overlay; onDraw paints the overlay over the base image through
 * mShowMatrix, and getScribbleBitmap scales it to the working image size. Each completed edit
 * pushes a RecordInfo snapshot onto an undo list whose last entry is the current state, and
 * setBitmap starts a new base image. setRootPath must run first, because base images and masks are
 * written as PNG files under its records folder.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.R;
import com.elrebex.base.edit.view.CanvasTouchDefine;
import com.elrebex.base.model.AIInstanceSegmentContent;
import com.elrebex.base.model.AITextSegmentContent;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.MathUtil;
import com.elrebex.base.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the working image at full size (mBitmap) and a fit-to-view copy (mShowBitmap). All drawing
 * and hit testing uses the copy's pixel grid, and mShowMatrix maps that grid onto the view for pan
 * and zoom.
 */
public class PhotoInpaintView extends View
{
    /**
     * Values for setShowState. The inpaint state shows the working image with overlays. The origin
     * state shows only the bitmap from setOriginBitmap, under the same matrix, so a comparison
     * keeps the current zoom.
     */
    public static final int  SHOW_STATE_INPAINT      = 0;// 进行inpaint编辑
    public static final int  SHOW_STATE_ORIGIN_IMAGE = 1;// 显示原图
    /**
     * Drag covers a one-finger stroke or pan. Zoom starts when a second finger goes down and lasts
     * until ACTION_UP.
     */
    public static final int  TOUCH_MODE_NONE         = 0;
    public static final int  TOUCH_MODE_DRAG         = 1;
    public static final int  TOUCH_MODE_ZOOM         = 2;
    /**
     * Rect uses the first and last touch points as corners, path and erase are stroked at the
     * entry's thickness, and fetch color builds a mask from the pixel color under the finger. The
     * three contour modes only select segments by tapping. The null mode turns touch scribbling
     * off and also tags masks added by addScribbleMask.
     */
    public static final int  SCRIBBLE_MODE_RECT                     = 0;// 矩形
    public static final int  SCRIBBLE_MODE_PATH                     = 1;// 自由绘制
    public static final int  SCRIBBLE_MODE_FETCHCOLOR              = 2;//拾色
    public static final int  SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS = 3;// 人像轮廓
    public static final int  SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS   = 4;// 物体轮廓
    public static final int  SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS   = 5;// 文本轮廓
    /**
     * Erase strokes are replayed with DST_IN and a fully transparent color, which clears earlier
     * strokes and masks wherever they pass.
     */
    public static final int  SCRIBBLE_MODE_ERASE                    = 100;// 橡皮
    public static final int  SCRIBBLE_MODE_NULL                     = -1;
    /**
     * Overlay color for the on-screen scribble bitmap; getScribbleBitmap passes -1 instead to get
     * an opaque white mask.
     */
    private final int SCRIBBLE_SHOW_COLOR = ConvertUtil.convertColorToInt("#80FF262A");// 涂抹区域显示时的颜色

    /**
     * 操作历史信息
     */
    private class RecordInfo {
        /**
         * 底图路径
         */
        public String path;
        /**
         * 消除过的段落ID列表
         */
        public List<String> inpaintedSegmentList;
        /**
         * 涂抹数据列表
         */
        public List<ScribbleInfo> scribbleList;
    }

    /**
     * A selectable region in show-bitmap coordinates. id is a fresh random UUID per conversion,
     * and rect is the box whose center carries the icon. contoursMask is opaque white inside the
     * filled contours and serves hit tests and erase-overlap checks, while contours keeps the
     * outline points for drawing.
     */
    public static class SegmentInfo {
        public String id;
        public RectF rect;
        // 轮廓遮罩
        public Bitmap contoursMask;
        public List<List<PointF>> contours;// 轮廓多点集
    }

    /**
     * One recorded edit. segmentId is set only for entries made by scribbleSegment, which ties the
     * entry to a SegmentInfo; every other entry leaves it null.
     */
    private class ScribbleInfo {
        /**
         * 所属的段落ID
         */
        public String segmentId;
        /**
         * getShowScribbleBitmap treats rect, path and erase as geometry and draws every other
         * value through mask.
         */
        public int mode;
        /**
         * 绘制区域数据，在显示图尺寸下的坐标列表。直接显示使用时，应当配合mShowMatrix使用
         */
        public List<PointF> pts;
        /**
         * Sized like mShowBitmap. It is decoded again from maskPath when a record is restored,
         * since clone does not carry it.
         */
        public Bitmap mask;// 涂抹的形状数据
        public String maskPath;
        /**
         * Stroke width in show-bitmap pixels, copied from mScribbleThickness when the touch
         * starts, so later thickness changes leave this stroke alone.
         */
        public int thickness;

        /**
         * Deep-copies the points, so later moves on the live stroke leave the snapshot as it was.
         * It keeps maskPath but not mask; updateAndInvalidateByRecord decodes the mask again from
         * that file.
         */
        @Override
        public ScribbleInfo clone(){
            ScribbleInfo scribbleInfo = new ScribbleInfo();
            scribbleInfo.mode = this.mode;
            if (this.pts != null){
                scribbleInfo.pts = new ArrayList<>();
                for (PointF pointF : this.pts){
                    scribbleInfo.pts.add(new PointF(pointF.x, pointF.y));
                }
            }
            scribbleInfo.maskPath = this.maskPath;
            scribbleInfo.thickness = this.thickness;
            scribbleInfo.segmentId = this.segmentId;
            return scribbleInfo;
        }
    }

    /**
     * Edits on the current base image, in paint order. Order matters: later erase strokes clear
     * earlier ones, and the newest entry for a segment decides its state.
     */
    private List<ScribbleInfo> mScribbleList;
    /**
     * Snapshots whose last entry is the current state. Undo needs at least two entries, and the
     * first one comes from setBitmap.
     */
    private List<RecordInfo> mUndoRecordList;
    /**
     * Snapshots popped by undo, newest last; any new edit clears it.
     */
    private List<RecordInfo> mRedoRecordList;
    /**
     * Segment ids that setBitmap marked as inpainted. Such segments are neither outlined nor
     * selectable again.
     */
    private List<String> mInpaintedSegmentList;

    private Paint mPaint;
    // 图像信息
    private String mRootPath;
    /**
     * Folder for base images and masks, built as rootPath plus records/ and used as a file name
     * prefix with no separator added.
     */
    private String mRecordPath;

    // 显示模式
    private int mShowState;

    // 原始图像
    private Bitmap mOriginBitmap;
    /**
     * mOriginBitmap scaled to fit the view, drawn in the origin image state.
     */
    private Bitmap mShowOriginBitmap;

    // 待处理的图片信息
    private Bitmap mBitmap;
    /**
     * PNG path of the current base image. It is compared with RecordInfo.path to decide whether a
     * restore must decode another file.
     */
    private String mBitmapPath;
    /**
     * mBitmap scaled to fit the view. Its size defines the coordinate grid for points, masks and
     * segments.
     */
    private Bitmap mShowBitmap;
    /**
     * Cached colored overlay from getShowScribbleBitmap, rebuilt after changes to mScribbleList;
     * null when the list is empty.
     */
    private Bitmap mShowScribbleBitmap;

    // 涂抹设置
    private int mScribbleMode;
    /**
     * Stroke in progress between ACTION_DOWN and ACTION_UP. It is already in mScribbleList, so
     * moves show up live.
     */
    private ScribbleInfo mScribbleInfo;
    private int mScribbleThickness;
    /**
     * Set once any point of the current stroke lies inside mShowBitmap; a stroke that never enters
     * it is dropped on ACTION_UP.
     */
    private boolean mIsScribbleInBitmap;
    /**
     * Turns true 200 ms after ACTION_DOWN if the finger is still dragging, so short taps do not
     * flash the magnifier.
     */
    private boolean mShowMagnifierFlag;

    /**
     * Maps show-bitmap coordinates to view coordinates; stays null until resumeShowSize runs after
     * setBitmap.
     */
    private Matrix mShowMatrix;
    private boolean mTouchable;
    private int mTouchMode;
    /**
     * Last pointer position in view coordinates. It is used for pan deltas, for choosing the
     * magnifier corner and for the fetch color move threshold.
     */
    private float mTouchX;
    private float mTouchY;
    /**
     * Finger distance at the last zoom step; each move scales by the ratio of the new distance to
     * this one.
     */
    private float mTouchSpacing;
    /**
     * Color under the finger in fetch color mode, 0 when none has been read. A fully transparent
     * black pixel also reads as 0 and counts as no color.
     */
    private int mTouchFetchColor;

    private OnPhotoInpaintListener mListener;
    /**
     * When false, drags pan the image instead of scribbling.
     */
    private boolean mScribbleEnable;

    /**
     * Segments per contour mode in show coordinates, set by the matching setter. Each list is
     * drawn and hit-tested only while mScribbleMode is its mode.
     */
    private List<SegmentInfo> mShowPersonSegmentList;
    private List<SegmentInfo> mShowItemSegmentList;
    private List<SegmentInfo> mShowTextSegmentList;

    /**
     * Called after undo, redo, base image changes and recorded edits. Undo is enabled with more
     * than one snapshot; compare is enabled when the snapshots name more than one existing image
     * file.
     */
    public interface OnPhotoInpaintListener {
        void onInpaintUndoEnabled(boolean enabled);

        void onInpaintRedoEnabled(boolean enabled);

        void onInpaintCompareEnabled(boolean enabled);
    }

    public PhotoInpaintView(Context context)
    {
        this(context, null);
    }

    public PhotoInpaintView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Starts with no image, no matrix and SCRIBBLE_MODE_NULL, so drags pan until setScribbleMode
     * picks a mode. The default thickness is 30 show-bitmap pixels.
     */
    public PhotoInpaintView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mRootPath = null;
        mRecordPath = null;
        mShowState = SHOW_STATE_INPAINT;

        mOriginBitmap = null;
        mShowOriginBitmap = null;
        mBitmap = null;
        mBitmapPath = null;
        mShowBitmap = null;
        mShowScribbleBitmap = null;

        mShowMatrix = null;
        mTouchMode = TOUCH_MODE_NONE;
        mTouchX = 0;
        mTouchY = 0;
        mTouchSpacing = 1.0f;
        mTouchFetchColor = 0;

        mScribbleMode = SCRIBBLE_MODE_NULL;
        mScribbleInfo = null;
        mScribbleThickness = 30;
        mScribbleList = new ArrayList<>();
        mIsScribbleInBitmap = false;
        mShowMagnifierFlag = false;
        mScribbleEnable = true;

        mUndoRecordList = new ArrayList<>();
        mRedoRecordList = new ArrayList<>();
        mInpaintedSegmentList = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        // Icon drawn at each selectable segment's box center; its size also sets the tap target
        // around that center.
        mBitmapShape = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add);

        setTouchable(true);
    }

    //绘制涂抹轮廓
    private void drawSegmentContours(Canvas canvas, List<SegmentInfo> list) {
        // Draws a dashed outline and a center icon for each segment that is neither inpainted nor
        // currently selected, so the outlines mark what can still be tapped.
        if ((list == null) || list.isEmpty()) {
            return;
        }
        float[] valueArray = null;
        if (mShowMatrix != null) {
            valueArray = MathUtil.getTransformFromMatrix(mShowMatrix);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.parseColor("#FF262A"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtil.dp2px(2.0f));
        // Dash and gap are in screen pixels because each path is transformed before stroking, so
        // the dash pattern keeps its size at any zoom.
        final float DASH_LINE = ScreenUtil.dp2px(10.0f);
        final float DASH_GAP = ScreenUtil.dp2px(6.0f);
        float[] intervals = new float[]{DASH_LINE, DASH_GAP};
        DashPathEffect effect = new DashPathEffect(intervals, 0);
        paint.setPathEffect(effect);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (SegmentInfo info : list) {
            if (mInpaintedSegmentList.contains(info.id) || info.contours == null) {
                continue;
            }
            ScribbleInfo matchScribbleInfo = null;
            List<ScribbleInfo> eraseScribbleLis = new ArrayList<>();
            // 涂抹线条按照逆序查找
            for (int i = mScribbleList.size() - 1; i >= 0; i--) {
                ScribbleInfo scribbleInfo = mScribbleList.get(i);
                if (TextUtils.equals(scribbleInfo.segmentId, info.id)) {
                    matchScribbleInfo = scribbleInfo;
                    break;
                }
                if (SCRIBBLE_MODE_ERASE == scribbleInfo.mode)
                    eraseScribbleLis.add(0, scribbleInfo);
            }
            // Example: with [seg A, erase over A], A is outlined again; with [erase, seg A], A
            // stays selected and gets no outline. A matched entry without a mask also gets no
            // outline.
            if (matchScribbleInfo == null) {
                // 没有匹配的涂抹操作，则直接绘制
            } else {
                // 进一步判断匹配的涂抹操作和橡皮操作是否有显示交叉，无交叉则不显示
                if (!checkSegmentAndEraseScribbleIntersect(matchScribbleInfo, eraseScribbleLis)) {
                    continue;
                }
            }
            // Each contour is a closed polygon in show coordinates, mapped to view coordinates
            // only at draw time, so the stored points stay valid across zoom.
            for (int i = 0; i < info.contours.size(); i++) {
                Path path = new Path();
                List<PointF> tempList = info.contours.get(i);
                for (int j = 0; j < tempList.size(); j++) {
                    PointF pointF = tempList.get(j);
                    if (j == 0) {
                        path.moveTo(pointF.x, pointF.y);
                    } else {
                        path.lineTo(pointF.x, pointF.y);
                    }
                }
                // 路径转换到指定显示坐标系
                path.close();
                path.transform(mShowMatrix);
                canvas.drawPath(path, paint);
            }
            // The box center is mapped through the matrix and the icon drawn there unscaled, so it
            // keeps one screen size while the image zooms.
            if (mBitmapShape != null && info.rect != null) {
                float[] srcArray = new float[]{info.rect.centerX(), info.rect.centerY()};
                mShowMatrix.mapPoints(srcArray);
                float left = srcArray[0] - mBitmapShape.getWidth() / 2.0f;
                float top = srcArray[1] - mBitmapShape.getHeight() / 2.0f;
                canvas.drawBitmap(mBitmapShape, left, top, paint);
            }
        }
    }
    //判断扫描轮廓是否和橡皮擦区域有交叉
    private boolean checkSegmentAndEraseScribbleIntersect(ScribbleInfo matchScribbleInfo, List<ScribbleInfo> scribbleInfoList){
        // Returns true when any erase stroke point lies near a nonzero pixel of the matched mask.
        // For each point it reads a thickness-sized square around that point, clipped to the mask
        // bounds. An entry without a mask, or an empty erase list, gives false. Example: thickness
        // 30 at (100,100) reads the square from (85,85) to (114,114).
        if (matchScribbleInfo == null || matchScribbleInfo.mask == null || scribbleInfoList == null || scribbleInfoList.isEmpty())
            return false;
        for (ScribbleInfo eraseScribbleInfo : scribbleInfoList){
            boolean intersectFlag = false;
            for (PointF pointF : eraseScribbleInfo.pts){
                // Array slots the clipped read does not fill stay 0, so they never count as a hit.
                int[] pixelArray = new int[eraseScribbleInfo.thickness * eraseScribbleInfo.thickness];
                int left = (int)(pointF.x - eraseScribbleInfo.thickness / 2);
                int top = (int)(pointF.y - eraseScribbleInfo.thickness / 2);
                left = left < 0 ? 0 : left;
                top = top < 0 ? 0 : top;
                // Near the right or bottom edge the read shrinks to what remains of the mask; past
                // the edge it drops to zero.
                int width = left + eraseScribbleInfo.thickness > matchScribbleInfo.mask.getWidth() ? matchScribbleInfo.mask.getWidth() - left : eraseScribbleInfo.thickness;
                int height = top + eraseScribbleInfo.thickness > matchScribbleInfo.mask.getHeight() ? matchScribbleInfo.mask.getHeight() - top : eraseScribbleInfo.thickness;
                width = width < 0 ? 0 : width;
                height = height < 0 ? 0 : height;
                matchScribbleInfo.mask.getPixels(pixelArray, 0, eraseScribbleInfo.thickness, left, top, width, height);
                for(int i = 0; i < pixelArray.length; i++){
                    if (pixelArray[i] == 0)
                        continue;
                    intersectFlag = true;
                    break;
                }
                if (intersectFlag)
                    break;
            }
            if (intersectFlag)
                return true;
        }
        return false;
    }

    /**
     * Draws a round lens showing the show bitmap and overlay around the newest stroke point, with
     * a crosshair, a brush dot and, in fetch mode, a color swatch. Nothing is drawn before the
     * stroke has a point.
     */
    private void drawMagnifier(Canvas canvas)
    {
        if (mScribbleInfo == null)
            return;
        if (mScribbleInfo.pts == null || mScribbleInfo.pts.isEmpty())
            return;
        float scale = 1.0f;
        if (mShowMatrix != null)
        {
            float[] valueArray = MathUtil.getTransformFromMatrix(mShowMatrix);
            scale = valueArray[2];
        }
        // The lens radius is a fixed share of the canvas width; 1080 px gives 144.
        float radius = canvas.getWidth() / 7.5f;
        float scribbleThickness = mScribbleThickness * scale;
        float scribbleRadius = radius * 0.4f;
        float magnifyScale;
        // The on-screen stroke is magnified 2x while its width fits in 0.4 of the lens radius;
        // otherwise magnification shrinks so the stroke spans 0.8 of the radius. With radius 144
        // and zoom 1: thickness 30 gives 2x and a dot radius of 30; thickness 80 gives 115.2/80 =
        // 1.44x and a dot radius of 57.6.
        if (scribbleThickness <= scribbleRadius)
        {
            scribbleRadius = scribbleThickness;
            magnifyScale = 2;
        }
        else
        {
            scribbleThickness = radius * 0.4f * 2;
            magnifyScale = scribbleThickness / (mScribbleThickness * scale);
        }
        float offset = ScreenUtil.dp2px(3.0f);
        // The color swatch sits just right of the lens by default.
        float fetchColorOffsetX = radius * 1.8f + offset;
        float fetchColorOffsetY = radius * 0.05f + offset;

        float left = offset;
        float top = offset;
        radius = canvas.getWidth() / 7.5f;
        // When the finger is over the lens's default top-left spot, the lens moves to the
        // top-right corner and the swatch to its left, so neither hides the touch.
        if (mTouchX <= (radius * 2 + offset) && mTouchY <= (radius * 2 + offset))
        {
            left = canvas.getWidth() - radius * 2 - offset;
            fetchColorOffsetX = left - radius * 0.2f;
        }
        float cx = left + radius;
        float cy = top + radius;

        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CCW);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtil.dp2px(4.0f));
        canvas.drawPath(path, paint);

        List<PointF> pointFList = mScribbleInfo.pts;
        PointF touchPointF = pointFList.get(pointFList.size() - 1);
        canvas.save();
        canvas.clipPath(path);
        // Scales by zoom times magnification and translates so the last show-coordinate point
        // lands on the lens center. The bitmaps are drawn at the origin because this transform
        // takes the place of mShowMatrix.
        canvas.translate(cx - touchPointF.x * scale * magnifyScale, cy - touchPointF.y * scale * magnifyScale);
        canvas.scale(scale * magnifyScale, scale * magnifyScale);// 放大效果
        if (mShowBitmap != null)
        {
            canvas.drawBitmap(mShowBitmap, 0, 0, null);
        }
        if (mShowScribbleBitmap != null)
        {
            canvas.drawBitmap(mShowScribbleBitmap, 0, 0, null);
        }
        canvas.restore();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(ScreenUtil.dp2px(1.0f));
        // The crosshair through the lens center marks the exact touch point.
        canvas.drawLine(left, cy, left + radius * 2, cy, paint);
        canvas.drawLine(cx, top, cx, top + radius * 2, paint);

        // Rect and fetch color strokes have no brush size, so only the other modes get the filled
        // brush circle.
        if (SCRIBBLE_MODE_RECT != mScribbleInfo.mode && SCRIBBLE_MODE_FETCHCOLOR != mScribbleInfo.mode)
        {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, scribbleRadius, paint);
        }

        if (SCRIBBLE_MODE_FETCHCOLOR == mScribbleInfo.mode && mTouchFetchColor != 0)
        {
            float fetchColorRadius = radius * 0.2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mTouchFetchColor);
            canvas.drawCircle(fetchColorOffsetX + fetchColorRadius, fetchColorOffsetY + fetchColorRadius, fetchColorRadius, paint);
        }
    }

    /**
     * 设置根目录
     *
     * @param rootPath 根目录
     */
    public void setRootPath(String rootPath)
    {
        // rootPath must end with a separator, since records/ is appended directly. The folder
        // receives every PNG this view writes.
        mRootPath = rootPath;
        mRecordPath = mRootPath + "records" + "/";
        File dir = new File(mRecordPath);
        if (dir.exists() == false)
        {
            dir.mkdirs();
        }
    }

    /**
     * 获取根目录
     *
     * @return 根目录
     */
    public String getRootPath()
    {
        return mRootPath;
    }


    /**
     * 获取已消除过的段落ID列表
     *
     * @return 已消除过的段落ID列表
     */
    public List<String> getInpaintedSegmentList() {
        // Returns the live list, not a copy; undo and redo replace it with a new list.
        return mInpaintedSegmentList;
    }

    /**
     * 设置显示状态
     *
     * @param showState 显示状态
     */
    public void setShowState(int showState)
    {
        // An unchanged state returns early and skips the redraw.
        if (mShowState == showState)
        {
            return;
        }
        mShowState = showState;
        invalidate();
    }

    /**
     * 设置原图
     *
     * @param bitmap 原图
     */
    public void setOriginBitmap(Bitmap bitmap)
    {
        // Keeps the full bitmap plus a fit-to-view copy. Before layout the view width is 0, so the
        // scale is 0 and the full-size bitmap is used as is. Example: view 1080x1920 and image
        // 3000x4000 give min(0.36, 0.48) = 0.36 and a 1080x1440 copy. No redraw is requested here.
        if (bitmap == null)
        {
            return;
        }
        mOriginBitmap = bitmap;
        mShowOriginBitmap = mOriginBitmap;
        float scale = Math.min((float) getWidth() / mOriginBitmap.getWidth(), (float) getHeight() / mOriginBitmap.getHeight());
        if (scale > 0)
        {
            mShowOriginBitmap = ImageUtil.scaleBitmap(mOriginBitmap, scale, scale);
        }
    }

    /**
     * 设置处理后的图片
     * @param bitmap 处理后的图片
     */
    public void setBitmap(Bitmap bitmap){
        // Starts a new base image: segments selected so far become inpainted, all scribbles are
        // cleared, redo is emptied, and a scribble-free snapshot is pushed.
        if (bitmap == null)
            return;
        mBitmap = bitmap;
        // If the write fails, mBitmapPath keeps the previous path, and the new snapshot names the
        // earlier file.
        String bitmapPath = mRecordPath + UUID.randomUUID().toString() + ".png";
        if (NativeImageUtils.writeBitmap(bitmap, bitmapPath))
            mBitmapPath = bitmapPath;
        if (mInpaintedSegmentList == null)
            mInpaintedSegmentList = new ArrayList<>();
        // Each scribble carrying a segment id marks that segment inpainted; erase strokes are not
        // consulted here.
        for (ScribbleInfo scribbleInfo : mScribbleList){
            if (!TextUtils.isEmpty(scribbleInfo.segmentId))
                mInpaintedSegmentList.add(scribbleInfo.segmentId);
        }

        // 保存退回到未操作的记录，数据不包含涂抹
        RecordInfo recordInfo = new RecordInfo();
        recordInfo.path = mBitmapPath;
        recordInfo.scribbleList = new ArrayList<>();
        recordInfo.inpaintedSegmentList = new ArrayList<>(mInpaintedSegmentList);
        mUndoRecordList.add(recordInfo);
        // 清除其他底图中带涂抹数据的记录
        Iterator<RecordInfo> iterator = mUndoRecordList.iterator();
        while (iterator.hasNext()){
            RecordInfo tempRecordInfo = iterator.next();
            if (!TextUtils.equals(tempRecordInfo.path, mBitmapPath)){
                if (tempRecordInfo.scribbleList != null && !tempRecordInfo.scribbleList.isEmpty()){
                    iterator.remove();
                }
            }
        }

        // 清空操作列表，不可退回
        mRedoRecordList.clear();
        mScribbleList.clear();
        mShowScribbleBitmap = null;

        if (mListener != null){
            mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
            mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
            mListener.onInpaintCompareEnabled(checkInpaintCompareEnable());
        }

        mShowBitmap = mBitmap;
        // Same fit-to-view scale as setOriginBitmap; resumeShowSize then recenters the image and
        // resets zoom to 1.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        if (scale > 0)
        {
            mShowBitmap = ImageUtil.scaleBitmap(mBitmap, scale, scale);
        }

        //更新显示参数
        resumeShowSize();
    }

    /**
     * 获取当前Inpaint使用的Bitmap
     * @return Inpaint使用的Bitmap
     */
    public Bitmap getBitmap(){
        return mBitmap;
    }

    /**
     * 获取显示尺寸的Bitmap
     * @return 显示尺寸的Bitmap
     */
    public Bitmap getShowBitmap(){
        return mShowBitmap;
    }

    /**
     * 获取转换到底图尺寸的涂抹图
     *
     * @return 转换到底图尺寸的涂抹图
     */
    public Bitmap getScribbleBitmap(){
        // Exports the selection at working image size. The overlay is rebuilt in opaque white
        // (-1), drawn onto a black RGB_565 bitmap, then stretched to mBitmap's width and height.
        // Returns null with no image or no scribbles.
        if (mBitmap == null)
            return null;
        Bitmap bitmap = getShowScribbleBitmap(-1);
        if (bitmap == null)
            return null;
        // A new RGB_565 bitmap starts black, so unselected areas stay black after the white
        // overlay is drawn.
        Bitmap scribbleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scribbleBitmap);
        canvas.drawBitmap(bitmap, 0, 0, mPaint);
        scribbleBitmap = Bitmap.createScaledBitmap(scribbleBitmap, mBitmap.getWidth(), mBitmap.getHeight(), true);
        return scribbleBitmap;
    }

    /**
     * 获取显示的涂抹遮罩图
     * @param colorInt 涂抹区域上色的颜色
     * @return Bitmap
     */
    private Bitmap getShowScribbleBitmap(int colorInt){
        // Replays mScribbleList in order onto a transparent bitmap the size of mShowBitmap, in
        // show coordinates without the matrix, then recolors the painted pixels with colorInt.
        // Returns null with no show bitmap or an empty list.
        if (mShowBitmap == null || mScribbleList == null || mScribbleList.isEmpty())
            return null;
        Bitmap showScribbleBitmap = Bitmap.createBitmap(mShowBitmap.getWidth(), mShowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(showScribbleBitmap);
        canvas.save();
        for (ScribbleInfo scribbleInfo : mScribbleList)
        {
            if (scribbleInfo == null)
            {
                continue;
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.BLACK);
            if (SCRIBBLE_MODE_RECT == scribbleInfo.mode)
            {
                // 绘制矩形
                paint.setStyle(Paint.Style.FILL);
                // A rect needs two points, so a tap with one point draws nothing.
                if (scribbleInfo.pts != null && scribbleInfo.pts.size() >= 2)
                {
                    PointF p1 = scribbleInfo.pts.get(0);
                    PointF p2 = scribbleInfo.pts.get(scribbleInfo.pts.size() - 1);
                    canvas.drawRect(Math.min(p1.x, p2.x)
                            , Math.min(p1.y, p2.y)
                            , Math.max(p1.x, p2.x)
                            , Math.max(p1.y, p2.y), paint);
                }
            }
            else if ((SCRIBBLE_MODE_PATH == scribbleInfo.mode) || (SCRIBBLE_MODE_ERASE == scribbleInfo.mode))
            {
                // 绘制路径以及橡皮
                if (scribbleInfo.pts != null)
                {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setPathEffect(new CornerPathEffect(ScreenUtil.dp2px(getContext(), 1.0f)));
                    paint.setStrokeWidth(scribbleInfo.thickness);
                    // DST_IN keeps destination pixels only where the source is opaque; a
                    // transparent color therefore clears everything under the stroke.
                    if (SCRIBBLE_MODE_ERASE == scribbleInfo.mode)
                    {
                        paint.setColor(ConvertUtil.convertColorToInt("#00000000"));
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    }
                    if (scribbleInfo.pts.size() > 1)
                    {
                        Path path = new Path();
                        // Smooths the stroke with quadratic segments whose control point is the
                        // previous sample and whose end is the midpoint to the current sample.
                        // Example: (0,0),(10,0),(10,10) gives moveTo(0,0), quadTo(0,0,5,0),
                        // quadTo(10,0,10,5), so the path stops halfway to the last sample.
                        for (int i = 0; i < scribbleInfo.pts.size(); i++)
                        {
                            PointF pointF = scribbleInfo.pts.get(i);
                            if (i == 0)
                            {
                                path.moveTo(pointF.x, pointF.y);
                            }
                            else
                            {
                                PointF lastPointF = scribbleInfo.pts.get(i - 1);
                                path.quadTo(lastPointF.x, lastPointF.y, (lastPointF.x + pointF.x) / 2, (lastPointF.y + pointF.y) / 2);
                            }
                        }
                        canvas.drawPath(path, paint);
                    }
                    else if (1 == scribbleInfo.pts.size())
                    {
                        // A single sample becomes one dot of the stroke width, rounded by the
                        // round cap.
                        canvas.drawPoint(scribbleInfo.pts.get(0).x, scribbleInfo.pts.get(0).y, paint);
                    }
                }
            }
            else
            {
                // 绘制涂抹遮罩
                if (scribbleInfo.mask != null)
                {
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(scribbleInfo.mask, 0, 0, paint);
                }
            }
        }
        canvas.restore();
        // The recolor call takes colorInt's red, green and blue, with its alpha scaled to 0–1.
        NativeImageUtils.setSolidColor(showScribbleBitmap, showScribbleBitmap, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt), (float)Color.alpha(colorInt) / 255);
        return showScribbleBitmap;
    }

    /**
     * 检查是否有大于1个有效的Inpaint记录路径
     * @return true： 显示遮罩对比   false：不显示遮罩对比
     */
    private boolean checkInpaintCompareEnable(){
        // Counts distinct base image paths in the undo list that still exist on disk; two or more
        // means there is an earlier image to compare with.
        List<String> pathList = new ArrayList<>();
        if (mUndoRecordList != null && !mUndoRecordList.isEmpty()){
            for (RecordInfo recordInfo : mUndoRecordList){
                if (FileUtil.isFileExist(recordInfo.path) && !pathList.contains(recordInfo.path)){
                    pathList.add(recordInfo.path);
                }
            }
        }
        return pathList.size() > 1;
    }

    /**
     * 设置人像分割列表
     *
     * @param contentList 人像分割信息列表
     */
    public void setPersonSegmentList(List<AIInstanceSegmentContent> contentList)
    {
        // Requires a base image and its show copy, since coordinates are scaled to the show size;
        // otherwise the call is ignored.
        if (mBitmap == null || mShowBitmap == null || contentList == null)
        {
            return;
        }
        mShowPersonSegmentList = getShowInstanceSegmentList(contentList);
        invalidate();
    }

    /**
     * 设置物体分割列表
     *
     * @param contentList 物体分割信息列表
     */
    public void setItemSegmentList(List<AIInstanceSegmentContent> contentList)
    {
        if (mBitmap == null || mShowBitmap == null || contentList == null)
        {
            return;
        }
        mShowItemSegmentList = getShowInstanceSegmentList(contentList);
        invalidate();
    }

    /**
     * 转换实例分割信息为实际显示需要的格式
     *
     * @param contentList 未经转换的列表
     * @return 转换后的列表
     */
    private List<SegmentInfo> getShowInstanceSegmentList(List<AIInstanceSegmentContent> contentList) {
        // Converts model results from working image pixels to show pixels by the width ratio: 2000
        // px shown at 1000 gives 0.5, and (400,600) becomes (200,300). Each entry gets a new
        // random id, so ids from an earlier call no longer match stored scribbles.
        List<SegmentInfo> list = new ArrayList<>();
        float scale = (float) mShowBitmap.getWidth() / mBitmap.getWidth();
        for (AIInstanceSegmentContent content : contentList) {
            SegmentInfo segmentInfo = new SegmentInfo();
            segmentInfo.id = UUID.randomUUID().toString();
            // box is read as left, top, right, bottom.
            if (content.box != null && !content.box.isEmpty()) {
                segmentInfo.rect = new RectF(content.box.get(0) * scale
                        , content.box.get(1) * scale
                        , content.box.get(2) * scale
                        , content.box.get(3) * scale);
            }
            // Segments without contours are kept with null contours and mask; the outline drawing
            // and tap hit tests skip them.
            if (content.mask_contours == null || content.mask_contours.isEmpty()) {
                list.add(segmentInfo);
                continue;
            }
            // 计算遮罩
            segmentInfo.contours = new ArrayList<>();
            segmentInfo.contoursMask = Bitmap.createBitmap(mShowBitmap.getWidth(), mShowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasShow = new Canvas(segmentInfo.contoursMask);
            Paint paintShow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paintShow.setColor(Color.WHITE);
            // Every contour of one instance is filled opaque white into one shared mask, and its
            // points are kept for the dashed outline.
            for (int i = 0; i < content.mask_contours.size(); i++) {
                List<PointF> pointFList = new ArrayList<>();
                Path pathShow = new Path();
                List<List<Float>> lineList = content.mask_contours.get(i);
                for (int j = 0; j < lineList.size(); j++) {
                    List<Float> pointList = lineList.get(j);
                    PointF pointF = new PointF(pointList.get(0) * scale, pointList.get(1) * scale);
                    pointFList.add(pointF);
                    if (j == 0) {
                        pathShow.moveTo(pointList.get(0) * scale, pointList.get(1) * scale);
                    } else {
                        pathShow.lineTo(pointList.get(0) * scale, pointList.get(1) * scale);
                    }
                }
                pathShow.close();
                canvasShow.drawPath(pathShow, paintShow);
                segmentInfo.contours.add(pointFList);
            }
            list.add(segmentInfo);
        }
        return list;
    }

    /**
     * 设置文本分割列表
     *
     * @param contentList 文本分割信息列表
     */
    public void setTextSegmentList(List<AITextSegmentContent> contentList)
    {
        if (mBitmap == null || mShowBitmap == null || contentList == null)
        {
            return;
        }
        mShowTextSegmentList = getShowTextSegmentList(contentList);
        invalidate();
    }

    /**
     * 转换文本分割信息为实际显示需要的格式
     *
     * @param contentList 未经转换的列表
     * @return 转换后的列表
     */
    private List<SegmentInfo> getShowTextSegmentList(List<AITextSegmentContent> contentList) {
        // Each text result is one polygon of box points. It becomes a single filled contour, and
        // rect becomes the bounding box of those points.
        List<SegmentInfo> list = new ArrayList<>();
        float scale = (float) mShowBitmap.getWidth() / mBitmap.getWidth();
        for (AITextSegmentContent content : contentList) {
            SegmentInfo segmentInfo = new SegmentInfo();
            segmentInfo.id = UUID.randomUUID().toString();
            if (content.box_coord == null || content.box_coord.isEmpty()) {
                list.add(segmentInfo);
                continue;
            }
            // rect starts inverted, left at the full width and right at 0, so the first point sets
            // both sides. Example: points (10,5),(50,5),(50,20),(10,20) at scale 1 give left 10,
            // top 5, right 50, bottom 20.
            segmentInfo.rect = new RectF(mShowBitmap.getWidth(), mShowBitmap.getHeight(), 0, 0);// left top right bottom
            segmentInfo.contours = new ArrayList<>();
            segmentInfo.contoursMask = Bitmap.createBitmap(mShowBitmap.getWidth(), mShowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasShow = new Canvas(segmentInfo.contoursMask);
            Paint paintShow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paintShow.setColor(Color.WHITE);
            List<PointF> pointFList = new ArrayList<>();
            Path pathShow = new Path();
            // 文本分割的坐标信息为矩形格式
            for (int i = 0; i < content.box_coord.size(); i++) {
                List<Float> pointList = content.box_coord.get(i);
                segmentInfo.rect.left = Math.min(segmentInfo.rect.left, pointList.get(0) * scale);
                segmentInfo.rect.top = Math.min(segmentInfo.rect.top, pointList.get(1) * scale);
                segmentInfo.rect.right = Math.max(segmentInfo.rect.right, pointList.get(0) * scale);
                segmentInfo.rect.bottom = Math.max(segmentInfo.rect.bottom, pointList.get(1) * scale);
                PointF pointF = new PointF(pointList.get(0) * scale, pointList.get(1) * scale);
                pointFList.add(pointF);
                if (i == 0) {
                    pathShow.moveTo(pointList.get(0) * scale, pointList.get(1) * scale);
                } else {
                    pathShow.lineTo(pointList.get(0) * scale, pointList.get(1) * scale);
                }
            }
            pathShow.close();
            canvasShow.drawPath(pathShow, paintShow);
            segmentInfo.contours.add(pointFList);
            list.add(segmentInfo);
        }
        return list;
    }

    /**
     * 设置涂抹工作模式
     *
     * @param scribbleMode 涂抹工作模式，取值为SCRIBBLE_MODE_*常量
     */
    public void setScribbleMode(int scribbleMode)
    {
        // The same mode returns early. Otherwise the view redraws so the outlines of the new mode
        // appear; a stroke already in progress keeps its own mode.
        if (mScribbleMode == scribbleMode)
        {
            return;
        }
        mScribbleMode = scribbleMode;
        invalidate();
    }

    /**
     * 获取涂抹工作模式
     *
     * @return 涂抹工作模式，取值为SCRIBBLE_MODE_*常量
     */
    public int getScribbleMode()
    {
        return mScribbleMode;
    }

    /**
     * Read on ACTION_DOWN and ACTION_MOVE; when false, drags pan the image.
     */
    public void setScribbleEnable(boolean enable){
        mScribbleEnable = enable;
    }

    /**
     * 设置涂抹大小
     *
     * @param scribbleThickness 涂抹大小
     */
    public void setScribbleThickness(int scribbleThickness)
    {
        // Applies to strokes started afterwards. It is in show-bitmap pixels, so its on-screen
        // width grows with zoom.
        mScribbleThickness = scribbleThickness;
    }

    /**
     * 获取涂抹大小
     *
     * @return 涂抹大小
     */
    public int getScribbleThickness()
    {
        return mScribbleThickness;
    }

    /**
     * 恢复显示尺寸
     */
    public void resumeShowSize()
    {
        // Resets zoom to 1 and centers mShowBitmap in the view; a 1080x1440 copy in a 1080x1920
        // view is offset by (0, 240).
        if (mShowBitmap == null)
        {
            return;
        }
        if (mShowMatrix == null)
        {
            mShowMatrix = new Matrix();
        }
        mShowMatrix.reset();
        mShowMatrix.postTranslate((getWidth() - mShowBitmap.getWidth()) / 2.0f, (getHeight() - mShowBitmap.getHeight()) / 2.0f);
        invalidate();
    }

    /**
     * 根据涂抹操作信息更新并刷新
     *
     * @param recordInfo 操作记录
     */
    private void updateAndInvalidateByRecord(RecordInfo recordInfo) {
        // Replaces the scribble list with a new list holding the record's own ScribbleInfo
        // objects, not copies. It reloads each mask from its file before rebuilding the overlay.
        mScribbleList = new ArrayList<>();
        mScribbleList.addAll(recordInfo.scribbleList);
        for (ScribbleInfo scribbleInfo : mScribbleList) {
            if (!TextUtils.isEmpty(scribbleInfo.maskPath)) {
                scribbleInfo.mask = BitmapFactory.decodeFile(scribbleInfo.maskPath);
            }
        }
        mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);

        // The base image is decoded and rescaled only when the record names a different file. The
        // matrix is kept, so the zoom survives undo and redo.
        if (!TextUtils.isEmpty(recordInfo.path) && !TextUtils.equals(recordInfo.path, mBitmapPath)) {
            mBitmap = BitmapFactory.decodeFile(recordInfo.path);
            mBitmapPath = recordInfo.path;

            float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
                    (float) getHeight() / mBitmap.getHeight());
            if (scale > 0) {
                mShowBitmap = ImageUtil.scaleBitmap(mBitmap, scale, scale);
            }
        }

        // A new list is made so later edits do not change the record's own list.
        mInpaintedSegmentList = new ArrayList<>();
        if (recordInfo.inpaintedSegmentList != null) {
            mInpaintedSegmentList.addAll(recordInfo.inpaintedSegmentList);
        }
        invalidate();
    }

    /**
     * 设置触摸标识
     *
     * @param touchable true能接收触摸，false不能接收
     */
    public void setTouchable(boolean touchable)
    {
        // When false, onTouchEvent returns false and the view ignores the gesture.
        mTouchable = touchable;
    }

    public void setOnPhotoInpaintListener(OnPhotoInpaintListener listener)
    {
        mListener = listener;
    }

    // 绘制view内容到画布上
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The origin state draws the original's copy through the same matrix, with no overlays.
        if (SHOW_STATE_ORIGIN_IMAGE == mShowState)
        {
            if (mShowOriginBitmap == null)
            {
                return;
            }
            canvas.save();
            canvas.drawBitmap(ImageUtil.setTransparentLayer(mShowOriginBitmap), mShowMatrix, mPaint);
            canvas.restore();
            return;
        }
        if (SHOW_STATE_INPAINT != mShowState)
        {
            return;
        }
        // Nothing is drawn until setBitmap and resumeShowSize have run.
        if (mBitmap == null || mShowBitmap == null || mShowMatrix == null)
        {
            return;
        }
        canvas.save();
        // 绘制处理后的图像
        canvas.drawBitmap(ImageUtil.setTransparentLayer(mShowBitmap), mShowMatrix, mPaint);
        if (mShowScribbleBitmap != null){
            canvas.drawBitmap(mShowScribbleBitmap, mShowMatrix, mPaint);
        }

        if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS == mScribbleMode) {
            drawSegmentContours(canvas, mShowPersonSegmentList);
        }else if (SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS == mScribbleMode){
            drawSegmentContours(canvas, mShowTextSegmentList);
        }else if (SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS == mScribbleMode) {
            drawSegmentContours(canvas, mShowItemSegmentList);
        }
        canvas.restore();

        // The magnifier is drawn in view coordinates outside the matrix. It appears only after the
        // 200 ms delay, while a drag stroke that has entered the image is in progress, and never
        // in contour modes, where touches are taps.
        if (mShowMagnifierFlag && TOUCH_MODE_DRAG == mTouchMode && mIsScribbleInBitmap
                && mScribbleInfo != null && mScribbleInfo.pts != null
                && SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS != mScribbleMode
                && SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS != mScribbleMode
                && SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS != mScribbleMode)
        {
            drawMagnifier(canvas);
        }
    }

   private Bitmap mBitmapShape;
    /**
     * Handles one gesture. ACTION_DOWN starts a ScribbleInfo, or a pan when scribbling is off or
     * the mode is null. Moves add points or pan, and a second finger switches to pinch zoom and
     * discards the stroke. ACTION_UP records the result as an undo snapshot. Every event returns
     * true once the view is touchable, so the view receives the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mTouchable == false)
        {
            return false;
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        float x = event.getX(index);
        float y = event.getY(index);
        // Points are stored in show-bitmap coordinates by inverting mShowMatrix, so they stay
        // valid across pan and zoom.
        float[] source = convertTouchPtToShowPt(x, y);//触摸点转化为显示坐标系中的坐标
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts as a drag; clearing mScribbleInfo leaves a pan gesture with
                // no stroke.
                mTouchMode = TOUCH_MODE_DRAG;
                mTouchX = x;
                mTouchY = y;
                mScribbleInfo = null;
                if (mScribbleEnable && SCRIBBLE_MODE_NULL != mScribbleMode)
                {
                    mScribbleInfo = new ScribbleInfo();
                    mScribbleInfo.mode = mScribbleMode;
                    mScribbleInfo.thickness = mScribbleThickness;
                    mScribbleInfo.pts = new ArrayList<>();
                    mScribbleInfo.pts.add(new PointF(source[0], source[1]));
                    mIsScribbleInBitmap = false;
                    // A stroke is kept only if it starts inside the show bitmap or passes through
                    // it later.
                    if (mShowBitmap != null && source[0] >= 0 && source[0] < mShowBitmap.getWidth() && source[1] >= 0 && source[1] < mShowBitmap.getHeight())
                    {
                        mIsScribbleInBitmap = true;
                    }
                    // The stroke joins the list at once so moves can redraw it live. ACTION_UP or
                    // a second finger removes it again if it is not kept.
                    mScribbleList.add(mScribbleInfo);
                    if (SCRIBBLE_MODE_FETCHCOLOR == mScribbleInfo.mode)
                    {
                        if (mShowBitmap != null && source[0] >= 0 && source[0] < mShowBitmap.getWidth() && source[1] >= 0 && source[1] < mShowBitmap.getHeight())
                        {
                            // Reads the show bitmap pixel here so the magnifier swatch has a color
                            // from the first frame.
                            mTouchFetchColor = mShowBitmap.getPixel((int) source[0], (int) source[1]);
                        }
                    }
                    mShowMagnifierFlag = false;
                    // Handler() binds to the current thread's looper, so the check runs 200 ms
                    // later on the UI thread. If the finger has lifted by then, mTouchMode is NONE
                    // and the flag stays false.
                    new Handler().postDelayed(() -> {
                        if(TOUCH_MODE_DRAG == mTouchMode){
                            mShowMagnifierFlag = true;
                        }
                        invalidate();
                    }, 200);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (TOUCH_MODE_DRAG == mTouchMode)
                {
                    if (mIsScribbleInBitmap)
                    {
                        if (mScribbleInfo != null)
                        {
                            boolean recordFlag = true;
                            // Fetch color builds a mask of pixels matching the picked color,
                            // dilates it and saves it. If the file cannot be written, no snapshot
                            // is pushed.
                            if (SCRIBBLE_MODE_FETCHCOLOR == mScribbleInfo.mode && mTouchFetchColor != 0){
                                Bitmap mask = Bitmap.createBitmap(mShowBitmap.getWidth(), mShowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                NativeImageUtils.generateMaskByColor(mShowBitmap, mask
                                        , Color.red(mTouchFetchColor)
                                        , Color.green(mTouchFetchColor)
                                        , Color.blue(mTouchFetchColor)
                                        , 30, 255, 255, 255, 1.0f);
                                NativeImageUtils.dilateBitmap(mask, mask, 15);
                                String maskPath = mRecordPath + UUID.randomUUID().toString() + ".png";
                                if (NativeImageUtils.writeBitmap(mask, maskPath)) {
                                    mScribbleInfo.mask = mask;
                                    mScribbleInfo.maskPath = maskPath;
                                    // The overlay shows the color mask only from here; earlier
                                    // moves in fetch mode redrew it without a mask.
                                    mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
                                } else {
                                    recordFlag = false;
                                }
                            } else if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS == mScribbleInfo.mode
                                    || SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS == mScribbleInfo.mode
                                    || SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS == mScribbleInfo.mode) {
                                // Contour modes are taps, not strokes: the temporary entry is
                                // removed, and the tap toggles the segment under it instead.
                                mScribbleList.remove(mScribbleInfo);//移除新添加的数据
                                List<SegmentInfo> segmentInfoList = null;
                                if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS == mScribbleInfo.mode) {
                                    segmentInfoList = mShowPersonSegmentList;
                                } else if (SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS == mScribbleInfo.mode) {
                                    segmentInfoList = mShowTextSegmentList;
                                } else if (SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS == mScribbleInfo.mode) {
                                    segmentInfoList = mShowItemSegmentList;
                                }

                                boolean scribbleFlag = false;
                                if (segmentInfoList != null && !segmentInfoList.isEmpty()) {
                                    for (SegmentInfo segmentInfo : segmentInfoList){
                                        if (segmentInfo.contoursMask == null)
                                            continue;
                                        // The touch is in show coordinates, the same grid as
                                        // contoursMask; points outside the mask skip this segment.
                                        if (source[0] < 0 || source[0] >= segmentInfo.contoursMask.getWidth() || source[1] < 0 || source[1] >= segmentInfo.contoursMask.getHeight())
                                            continue;
                                        int touchPixel = segmentInfo.contoursMask.getPixel((int)source[0], (int)source[1]);
                                        RectF rectF = new RectF();
                                        // The icon hit box is the icon's pixel size around the box
                                        // center, measured in show coordinates.
                                        if (segmentInfo.rect != null) {
                                            rectF.left = segmentInfo.rect.centerX() - mBitmapShape.getWidth() / 2;
                                            rectF.top = segmentInfo.rect.centerY() - mBitmapShape.getHeight() / 2;
                                            rectF.right = rectF.left + mBitmapShape.getWidth();
                                            rectF.bottom = rectF.top + mBitmapShape.getHeight();
                                        }
                                        // A hit is a fully opaque white mask pixel (-1), which
                                        // lies inside a filled contour, or a point in the icon
                                        // box. Only the first hit in list order is toggled.
                                        if (-1 == touchPixel || rectF.contains(source[0], source[1])){
                                            //检查当前块是否已经有操作
                                            if (segmentIsScribbled(segmentInfo)){
                                                scribbleFlag = cancelScribbleSegment(segmentInfo);
                                            }
                                            else{
                                                scribbleFlag = scribbleSegment(mScribbleInfo.mode, segmentInfo);
                                            }
                                            if (scribbleFlag)
                                                mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
                                            break;
                                        }
                                    }
                                }
                                // Only a tap that changed the selection is recorded.
                                recordFlag = scribbleFlag;
                            }

                            // Rect, path and erase strokes that entered the image reach here with
                            // recordFlag still true.
                            if (recordFlag)
                            {
                                //满足以上条件，表明过程有涂抹数据更新，执行更新
                                RecordInfo recordInfo = new RecordInfo();
                                recordInfo.path = mBitmapPath;
                                recordInfo.inpaintedSegmentList = new ArrayList<>(mInpaintedSegmentList);
                                recordInfo.scribbleList = new ArrayList<>();
                                // The snapshot copies points through clone, so later edits to the
                                // live entries leave the record as it was.
                                for (ScribbleInfo scribbleInfo : mScribbleList)
                                {
                                    recordInfo.scribbleList.add(scribbleInfo.clone());
                                }
                                mUndoRecordList.add(recordInfo);
                                // 清空操作列表
                                mRedoRecordList.clear();

                                if (mListener != null)
                                {
                                    mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
                                    mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
                                }
                            }
                        }
                    }
                    else
                    {
                        // A stroke that never touched the image is discarded without a snapshot.
                        mScribbleList.remove(mScribbleInfo);
                    }
                }
                //一次涂抹完成后，清空临时是否能涂抹标识
                mTouchMode = TOUCH_MODE_NONE;
                mTouchFetchColor = 0;
                mScribbleInfo = null;
                mIsScribbleInBitmap = false;
                mShowMagnifierFlag = false;
                invalidate();
                break;
            // A second finger turns the rest of the gesture into zoom and drops the unfinished
            // stroke. ACTION_UP then records nothing, because the mode is no longer drag.
            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchMode = TOUCH_MODE_ZOOM;
                mTouchSpacing = CanvasTouchDefine.getTouchSpacing(event);
                mScribbleList.remove(mScribbleInfo);
                // Rebuilding the overlay removes the dropped stroke from view.
                mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (TOUCH_MODE_DRAG == mTouchMode)
                {
                    if (mScribbleEnable && mScribbleInfo != null)
                    {
                        // Fetch color ignores moves of 3 px or less in view coordinates, so a tap
                        // keeps its first color; the other modes add every move.
                        if (SCRIBBLE_MODE_FETCHCOLOR != mScribbleInfo.mode || Math.sqrt((x - mTouchX) * (x - mTouchX) + (y - mTouchY) * (y - mTouchY)) > 3)
                        {
                            if (mScribbleInfo.pts != null)
                            {
                                mScribbleInfo.pts.add(new PointF(source[0], source[1]));
                                mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
                            }
                            if (SCRIBBLE_MODE_FETCHCOLOR == mScribbleInfo.mode)
                            {
                                if (mShowBitmap != null && source[0] >= 0 && source[0] < mShowBitmap.getWidth() && source[1] >= 0 && source[1] < mShowBitmap.getHeight())
                                {
                                    mTouchFetchColor = mShowBitmap.getPixel((int) source[0], (int) source[1]);
                                }
                            }
                            if (!mIsScribbleInBitmap && mShowBitmap != null && source[0] >= 0 && source[0] < mShowBitmap.getWidth() && source[1] >= 0 && source[1] < mShowBitmap.getHeight())
                            {
                                mIsScribbleInBitmap = true;
                            }
                            mTouchX = x;
                            mTouchY = y;
                        }
                    }
                    else if (mShowMatrix != null && mShowBitmap != null)
                    {
                        // Pan is clamped so the scaled image always covers the centered unzoomed
                        // rectangle. matrixValue is read as x translation, y translation and
                        // scale, so x must stay at most (W - w)/2, and x plus w times scale at
                        // least (W + w)/2. Example: view 1080, show width 1000 and scale 2 keep x
                        // between -960 and 40.
                        float dx = x - mTouchX;
                        float dy = y - mTouchY;
                        float[] matrixValue = MathUtil.getTransformFromMatrix(mShowMatrix);
                        if(matrixValue[0] + dx > (getWidth() - mShowBitmap.getWidth()) / 2.0f)
                        {
                            dx = (getWidth() - mShowBitmap.getWidth()) / 2.0f - matrixValue[0];
                        }
                        else if(matrixValue[0] + dx + mShowBitmap.getWidth() * matrixValue[2] < (getWidth() + mShowBitmap.getWidth()) / 2.0f)
                        {
                            dx = (getWidth() + mShowBitmap.getWidth()) / 2.0f - matrixValue[0] - mShowBitmap.getWidth() * matrixValue[2];
                        }
                        if(matrixValue[1] + dy > (getHeight() - mShowBitmap.getHeight()) / 2.0f)
                        {
                            dy = (getHeight() - mShowBitmap.getHeight()) / 2.0f - matrixValue[1];
                        }
                        else if(matrixValue[1] + dy + mShowBitmap.getHeight() * matrixValue[2] < (getHeight() + mShowBitmap.getHeight()) / 2.0f)
                        {
                            dy = (getHeight() + mShowBitmap.getHeight()) / 2.0f - matrixValue[1] - mShowBitmap.getHeight() * matrixValue[2];
                        }
                        mShowMatrix.postTranslate(dx, dy);
                        mTouchX = x;
                        mTouchY = y;
                    }
                }
                else if (TOUCH_MODE_ZOOM == mTouchMode)
                {
                    float touchSpacing = CanvasTouchDefine.getTouchSpacing(event);
                    // A NaN spacing skips the step and leaves the stored spacing as it was.
                    if (!Float.isNaN(touchSpacing))
                    {
                        PointF mid = CanvasTouchDefine.getTouchMidPoint(event);
                        if (mShowMatrix != null)
                        {
                            // Zoom is clamped to a total scale of 1 to 10. Example: at 8, a finger
                            // ratio of 1.5 would give 12, so the step becomes 10/8 = 1.25.
                            float scale = touchSpacing / mTouchSpacing;
                            float[] matrixValue = MathUtil.getTransformFromMatrix(mShowMatrix);
                            if(matrixValue[2] * scale < 1.0f)
                            {
                                scale = 1.0f / matrixValue[2];
                            }
                            else if(matrixValue[2] * scale > 10.0f)
                            {
                                scale = 10.0f / matrixValue[2];
                            }
                            // Scaling about the finger midpoint keeps that point fixed. The pan
                            // clamp then runs on the new matrix with the first finger's movement.
                            mShowMatrix.postScale(scale, scale, mid.x, mid.y);
                            float dx = x - mTouchX;
                            float dy = y - mTouchY;
                            matrixValue = MathUtil.getTransformFromMatrix(mShowMatrix);
                            if(matrixValue[0] + dx > (getWidth() - mShowBitmap.getWidth()) / 2.0f)
                            {
                                dx = (getWidth() - mShowBitmap.getWidth()) / 2.0f - matrixValue[0];
                            }
                            else if(matrixValue[0] + dx + mShowBitmap.getWidth() * matrixValue[2] < (getWidth() + mShowBitmap.getWidth()) / 2.0f)
                            {
                                dx = (getWidth() + mShowBitmap.getWidth()) / 2.0f - matrixValue[0] - mShowBitmap.getWidth() * matrixValue[2];
                            }
                            if(matrixValue[1] + dy > (getHeight() - mShowBitmap.getHeight()) / 2.0f)
                            {
                                dy = (getHeight() - mShowBitmap.getHeight()) / 2.0f - matrixValue[1];
                            }
                            else if(matrixValue[1] + dy + mShowBitmap.getHeight() * matrixValue[2] < (getHeight() + mShowBitmap.getHeight()) / 2.0f)
                            {
                                dy = (getHeight() + mShowBitmap.getHeight()) / 2.0f - matrixValue[1] - mShowBitmap.getHeight() * matrixValue[2];
                            }
                            mShowMatrix.postTranslate(dx, dy);
                        }
                        mTouchX = x;
                        mTouchY = y;
                        mTouchSpacing = touchSpacing;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 将显示坐标系的坐标点转换为触摸点坐标
     *
     * @param x x坐标
     * @param y y坐标
     * @return 转换过的坐标点
     */
    private float[] convertShowPtToTouchPt(float x, float y) {
        // Maps show-bitmap coordinates to view coordinates through mShowMatrix; without a matrix
        // the point is returned unchanged.
        float[] coord = new float[]{x, y};
        if (mShowMatrix != null) {
            mShowMatrix.mapPoints(coord);
        }
        return coord;
    }

    /**
     * 将触摸点坐标转换为显示坐标系的坐标
     *
     * @param x x坐标
     * @param y y坐标
     * @return 转换过的坐标点
     */
    private float[] convertTouchPtToShowPt(float x, float y) {
        // Inverts mShowMatrix to map view to show coordinates: scale 2 with translation (40,100)
        // maps touch (240,300) to (100,100). With no matrix, or one that cannot be inverted, the
        // touch point is returned as is.
        float[] coord = new float[]{x, y};
        if (mShowMatrix != null) {
            Matrix invertMatrix = new Matrix();
            if (mShowMatrix.invert(invertMatrix)) {
                invertMatrix.mapPoints(coord);
            }
        }
        return coord;
    }

    /**
     * 操作撤销
     */
    public void undoInpaint(){
        // The last snapshot is the current state, so it moves to redo and the one before it is
        // applied. The first snapshot from setBitmap is never undone.
        if (mUndoRecordList.size() <= 1)
            return;
        RecordInfo lastRecordInfo = mUndoRecordList.get(mUndoRecordList.size() - 1);
        mUndoRecordList.remove(lastRecordInfo);
        mRedoRecordList.add(lastRecordInfo);
        RecordInfo recordInfo = mUndoRecordList.get(mUndoRecordList.size() - 1);
        updateAndInvalidateByRecord(recordInfo);
        if (mListener != null)
        {
            mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
            mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
            mListener.onInpaintCompareEnabled(checkInpaintCompareEnable());
        }
    }

    /**
     * 操作重做
     */
    public void redoInpaint(){
        // Moves the newest redo snapshot back onto the undo list and applies it, making it the
        // current state again.
        if (mRedoRecordList.isEmpty())
            return;
        RecordInfo lastRecordInfo = mRedoRecordList.get(mRedoRecordList.size() - 1);
        mRedoRecordList.remove(lastRecordInfo);
        mUndoRecordList.add(lastRecordInfo);
        updateAndInvalidateByRecord(lastRecordInfo);
        if (mListener != null)
        {
            mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
            mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
            mListener.onInpaintCompareEnabled(checkInpaintCompareEnable());
        }
    }
    
    /**
     * Selects every segment of the current contour mode at once and pushes one snapshot if any
     * selection changed. Other modes, or an empty or null list, do nothing.
     */
    public void scribbleAllSegmentsAndInvalidate(){
        List<SegmentInfo> segmentInfoList = null;
        boolean scribbleFlag = false;
        if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS == mScribbleMode){
            segmentInfoList = mShowPersonSegmentList;
        }
        else if (SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS == mScribbleMode) {
            segmentInfoList = mShowTextSegmentList;
        }
        else if (SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS == mScribbleMode) {
            segmentInfoList = mShowItemSegmentList;
        }
        if (segmentInfoList == null || segmentInfoList.isEmpty())
            return;
        for (SegmentInfo segmentInfo : segmentInfoList){
            if (scribbleSegment(mScribbleMode, segmentInfo))
                scribbleFlag = true;
        }
        if (scribbleFlag){
            mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
            invalidate();
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.path = mBitmapPath;
            recordInfo.inpaintedSegmentList = new ArrayList<>(mInpaintedSegmentList);
            recordInfo.scribbleList = new ArrayList<>();
            for (ScribbleInfo scribbleInfo : mScribbleList)
            {
                recordInfo.scribbleList.add(scribbleInfo.clone());
            }
            mUndoRecordList.add(recordInfo);
            // 清空操作列表
            mRedoRecordList.clear();
            if (mListener != null)
            {
                mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
                mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
            }
        }
    }

    /**
     * 对指定段落进行涂抹
     * @param mode 涂抹模式
     * @param segmentInfo 需要涂抹的段落信息
     * @return true：(未涂抹过)可以涂抹  false：(已经涂抹)不能涂抹
     */
    public boolean scribbleSegment(int mode, SegmentInfo segmentInfo){
        // Returns true when the scribble list changed.
        if (segmentInfo == null)
            return false;
        if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS != mode
                && SCRIBBLE_MODE_TEXT_SEGMENT_CONTOURS != mode
                && SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS != mode)
            return false;
        if (mInpaintedSegmentList.contains(segmentInfo.id))
            return false;
        int oldScribbleIndex = -1;
        for (int i = 0; i < mScribbleList.size(); i++){
            if (TextUtils.equals(mScribbleList.get(i).segmentId, segmentInfo.id)){
                oldScribbleIndex = i;
                break;
            }
        }
        // For a segment that already has an entry: if that entry is the newest, nothing changes.
        // If a later entry has no segment id, such as a stroke or erase, the segment's entry moves
        // to the end so it is painted above them again. Example: [seg A, erase] becomes [erase,
        // seg A].
        if (-1 != oldScribbleIndex){
            // 是否是最后一个操作
            if (oldScribbleIndex == mScribbleList.size() - 1){
                return false;
            }
            else{
                // 后面是否有空放置位置
                for (int j = oldScribbleIndex + 1; j < mScribbleList.size(); j++){
                    if (TextUtils.isEmpty(mScribbleList.get(j).segmentId)){
                        ScribbleInfo scribbleInfo = mScribbleList.remove(oldScribbleIndex);
                        mScribbleList.add(scribbleInfo);
                        return true;
                    }
                }
            }
            return false;
        }
        else{
            ScribbleInfo scribbleInfo = new ScribbleInfo();
            scribbleInfo.mode = mode;
            scribbleInfo.segmentId = segmentInfo.id;
            // createBitmap(source) copies the mutable contoursMask, so dilation leaves the
            // segment's own mask intact.
            Bitmap mask = Bitmap.createBitmap(segmentInfo.contoursMask);
            if (SCRIBBLE_MODE_PERSON_SEGMENT_CONTOURS == mode || SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS == mode)
                NativeImageUtils.dilateBitmap(mask, mask, Math.max((int)(Math.sqrt(segmentInfo.rect.width() * segmentInfo.rect.height()) * 0.02), 1));
            String maskPath = mRecordPath + UUID.randomUUID().toString() + ".png";
            // If the file cannot be written, the entry is still added without a mask and draws
            // nothing.
            if (NativeImageUtils.writeBitmap(mask, maskPath)) {
                scribbleInfo.mask = mask;
                scribbleInfo.maskPath = maskPath;
            }
            mScribbleList.add(scribbleInfo);
            return true;
        }
    }
    
    //取消涂抹段落
    public boolean cancelScribbleSegment(SegmentInfo segmentInfo){
        // Removes the first entry tied to the segment and reports whether one was found; other
        // entries keep their order.
        if (segmentInfo == null)
            return false;
        ScribbleInfo removeScribbleInfo = null;
        for (ScribbleInfo scribbleInfo : mScribbleList){
            if (TextUtils.equals(scribbleInfo.segmentId, segmentInfo.id)){
                removeScribbleInfo = scribbleInfo;
                break;
            }
        }
        if (removeScribbleInfo != null){
            mScribbleList.remove(removeScribbleInfo);
            return true;
        }
        return false;
    }

    /**
     * 检查段落是否已经涂抹
     * @param segmentInfo 要检查的段落信息
     * @return true：已经涂抹，false：未涂抹
     */
    public boolean segmentIsScribbled(SegmentInfo segmentInfo){
        // Same rule as the outline drawing: the newest entry for the segment counts as selected
        // unless an erase stroke made after it overlaps its mask.
        if (segmentInfo == null)
            return false;
        // 涂抹线条按照逆序查找
        ScribbleInfo matchScribbleInfo = null;
        List<ScribbleInfo> eraseScribbleLis = new ArrayList<>();
        for (int i = mScribbleList.size() - 1; i >= 0; i--) {
            ScribbleInfo scribbleInfo = mScribbleList.get(i);
            if (TextUtils.equals(scribbleInfo.segmentId, segmentInfo.id)) {
                matchScribbleInfo = scribbleInfo;
                break;
            }
            if (SCRIBBLE_MODE_ERASE == scribbleInfo.mode)
                eraseScribbleLis.add(0, scribbleInfo);
        }
        if (matchScribbleInfo == null) {
            // 没有匹配的涂抹操作，则未涂抹
            return false;
        } else {
            // 进一步判断匹配的涂抹操作和橡皮操作是否有显示交叉，有交叉则代表涂抹已被擦除，视为未涂抹
            if (checkSegmentAndEraseScribbleIntersect(matchScribbleInfo, eraseScribbleLis)) {
                return false;
            }
            else{
                return true;
            }
        }
    }

    /**
     * Returns the live list, which is null before the matching setter runs.
     */
    public List<SegmentInfo> getPersonSegmentList() {
        return mShowPersonSegmentList;
    }

    public List<SegmentInfo> getItemSegmentList() {
        return mShowItemSegmentList;
    }

    public List<SegmentInfo> getTextSegmentList() {
        return mShowTextSegmentList;
    }

    public void addScribbleMask(Bitmap bitmap){
        // Adds an external mask as one entry. It is stretched to the show size on each axis, saved
        // as a PNG, drawn through the mask branch of getShowScribbleBitmap and pushed as an undo
        // snapshot. It needs a show bitmap; otherwise the call is ignored.
        if (bitmap == null)
            return;
        if (mShowBitmap == null)
            return;
        Bitmap newBitmap = ImageUtil.scaleBitmap(bitmap, (float) mShowBitmap.getWidth() / bitmap.getWidth(), (float) mShowBitmap.getHeight() / bitmap.getHeight());
        if (newBitmap == null)
            return;
        ScribbleInfo scribbleInfo = new ScribbleInfo();
        // -1 equals SCRIBBLE_MODE_NULL, which getShowScribbleBitmap draws as a mask.
        scribbleInfo.mode = -1;
        String maskPath = mRecordPath + UUID.randomUUID().toString() + ".png";
        if (NativeImageUtils.writeBitmap(newBitmap, maskPath)) {
            scribbleInfo.mask = newBitmap;
            scribbleInfo.maskPath = maskPath;
        }
        mScribbleList.add(scribbleInfo);

        mShowScribbleBitmap = getShowScribbleBitmap(SCRIBBLE_SHOW_COLOR);
        invalidate();

        RecordInfo recordInfo = new RecordInfo();
        recordInfo.path = mBitmapPath;
        recordInfo.inpaintedSegmentList = new ArrayList<>(mInpaintedSegmentList);
        recordInfo.scribbleList = new ArrayList<>();
        for (ScribbleInfo tempScribbleInfo : mScribbleList)
        {
            recordInfo.scribbleList.add(tempScribbleInfo.clone());
        }
        mUndoRecordList.add(recordInfo);
        // 清空操作列表
        mRedoRecordList.clear();

        if (mListener != null)
        {
            mListener.onInpaintUndoEnabled(mUndoRecordList.size() > 1);
            mListener.onInpaintRedoEnabled(!mRedoRecordList.isEmpty());
        }
    }

    public boolean hasScribbleBitmap(){
        // Reports whether the overlay has more than 10 nonzero pixels in its alpha part after
        // shrinking it to fit 128x128; 1000x750 scales by 0.128 to 128x96. The channels are split
        // first, and only the alpha bitmap is counted.
        if (mShowScribbleBitmap == null || mShowScribbleBitmap.getWidth() <= 0 || mShowScribbleBitmap.getHeight() <= 0)
            return false;
        Bitmap scribbleBitmap = mShowScribbleBitmap;
        // 涂抹序列图生成的掩码图非常大，需要进行缩小
        float scale = Math.min(128f / scribbleBitmap.getWidth(), 128f / scribbleBitmap.getHeight());
        scribbleBitmap = ImageUtil.scaleBitmap(scribbleBitmap, scale, scale);
        Bitmap rgbBitmap = Bitmap.createBitmap(scribbleBitmap.getWidth(), scribbleBitmap.getHeight(), Bitmap.Config.RGB_565);
        Bitmap alphaBitmap = Bitmap.createBitmap(scribbleBitmap.getWidth(), scribbleBitmap.getHeight(), Bitmap.Config.RGB_565);
        if (NativeImageUtils.splitBitmapChannels(scribbleBitmap, rgbBitmap, alphaBitmap)){
            if (NativeImageUtils.countMaskNonZero(alphaBitmap) > 10)
                return true;
        }
        return false;
    }
}
