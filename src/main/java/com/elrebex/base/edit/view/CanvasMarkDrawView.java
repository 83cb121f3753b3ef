/*
 * Collects the points of a one-finger touch stroke and draws a live preview of it. The preview is
 * a straight line, freehand curve, rectangle, oval or arrow, or, for the mosaic, blur, erase and
 * repair types, the blend bitmap showing only along the stroke. When the finger lifts, the stroke
 * is redrawn into an offscreen bitmap, with blend types drawn as a black path. That bitmap is
 * cropped to the padded box around the points, scaled by the inverse of the parent's zoom factor
 * and passed with its offset to the listener. mMarkPoints and mPaint are shared by every draw
 * method; each sets the paint style it needs, while colour and stroke width come only from
 * setMarkColor and setMarkWidth.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 画涂抹的视图
 */

public class CanvasMarkDrawView extends View
{
    //直线
    public static final int TYPE_STRAIGHT_LINE = 0;
    //曲线
    public static final int TYPE_CURVE_LINE = 1;
    //矩形
    public static final int TYPE_RECT = 2;
    //椭圆
    public static final int TYPE_OVAL = 3;
    //箭头
    public static final int TYPE_ARROW = 4;
    //马赛克
    public static final int TYPE_MOSAIC = 5;
    //模糊
    public static final int TYPE_BLUR = 6;
    //橡皮擦
    public static final int TYPE_ERASE = 7;
    //修复
    public static final int TYPE_REPAIR = 8;

    /**
     * Optional; it supplies the zoom factor used to scale the finished bitmap and the sibling
     * views reordered in setMarkType.
     */
    private CanvasEditLayout mParentLayout = null;
    //标记类型
    private int mMarkType = -1;
    //标记颜色
    private int mMarkColor = Color.TRANSPARENT;
    //标记点
    private List<PointF> mMarkPoints = null;
    //标记宽度
    private float mMarkWidth = 10;
    //混合的bitmap
    private Bitmap mMarkBlendBitmap = null;
    //监听器
    private OnMarkDrawListener mListener = null;
    //用于记录触摸屏幕的点的数目
    private int mTouchMode = 0;
    //画笔
    private Paint mPaint = null;

    public CanvasMarkDrawView(Context context) {
        this(context, null);
    }

    public CanvasMarkDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasMarkDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMarkPoints = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        // Rounds the corners where path segments meet, with a 1 dp radius.
        mPaint.setPathEffect(new CornerPathEffect(ScreenUtil.dp2px(getContext(), 1)));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the stroke appears over them; isBlend false selects the
        // on-screen form.
        drawImpl(canvas, false);
    }

    /**
     * 画标记的图像
     *
     * @param canvas
     * @param isBlend 是否绘制到导出的图片上（此时混合类型只画黑色路径）
     */
    private void drawImpl(Canvas canvas, boolean isBlend) {
        // At least two points are needed, and ACTION_DOWN records none, so a touch with no
        // movement draws nothing.
        if (mMarkPoints == null || mMarkPoints.size() <= 1) {
            return;
        }

        switch (mMarkType) {
            case TYPE_STRAIGHT_LINE:
                drawStraightLine(canvas);
                break;
            case TYPE_CURVE_LINE:
                drawCurveLine(canvas);
                break;
            case TYPE_RECT:
                drawRect(canvas);
                break;
            case TYPE_OVAL:
                drawOval(canvas);
                break;
            case TYPE_ARROW:
                drawArrow(canvas);
                break;
            case TYPE_MOSAIC:
            case TYPE_BLUR:
            case TYPE_ERASE:
            case TYPE_REPAIR:
                // For export the blend types are drawn as a plain black curve, so the output holds
                // only the stroke shape; the paint colour is put back afterwards so the preview
                // keeps the chosen colour.
                if (isBlend) {
                    int color = mPaint.getColor();
                    mPaint.setColor(Color.BLACK);
                    drawCurveLine(canvas);
                    mPaint.setColor(color);
                } else {
                    drawBlend(canvas);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 画直线
     *
     * @param canvas
     */
    private void drawStraightLine(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Only the first and last points matter. PointF.equals compares both coordinates exactly,
        // and when they match a round-capped point is drawn instead of a zero-length line.
        PointF firstPoint = mMarkPoints.get(0);
        PointF lastPoint = mMarkPoints.get(mMarkPoints.size() - 1);
        if (firstPoint.equals(lastPoint)) {
            canvas.drawPoint(firstPoint.x, firstPoint.y, mPaint);
        } else {
            canvas.drawLine(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y, mPaint);
        }
    }

    /**
     * 画曲线
     *
     * @param canvas
     */
    private void drawCurveLine(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        //计算平滑曲线点
        for (int i = 0; i < mMarkPoints.size(); i++) {
            PointF currentPoint = mMarkPoints.get(i);
            if (i == 0) {
                //moveTo设置初始点
                path.moveTo(currentPoint.x, currentPoint.y);
            } else {
                PointF prePoint = mMarkPoints.get(i - 1);
                PointF p1 = new PointF();
                p1.x = prePoint.x;
                p1.y = prePoint.y;
                //通过二阶贝兹曲线进行两点之间连线，中间使用preP作为控制点，实现线性方式的圆滑连接
                path.quadTo(p1.x, p1.y, (currentPoint.x + p1.x) / 2, (currentPoint.y + p1.y) / 2);
            }
        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * 画矩形
     *
     * @param canvas
     */
    private void drawRect(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The first and last touch points are used as opposite corners, and the points in between
        // are ignored.
        PointF firstPoint = mMarkPoints.get(0);
        PointF lastPoint = mMarkPoints.get(mMarkPoints.size() - 1);
        canvas.drawRect(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y, mPaint);
    }

    /**
     * 画椭圆
     *
     * @param canvas
     */
    private void drawOval(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The oval is inscribed in the box whose opposite corners are the first and last touch
        // points.
        PointF firstPoint = mMarkPoints.get(0);
        PointF lastPoint = mMarkPoints.get(mMarkPoints.size() - 1);
        canvas.drawOval(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y, mPaint);
    }

    /**
     * 画箭头
     *
     * @param canvas
     */
    private void drawArrow(Canvas canvas) {
        // Fill style is used because both the head and the shaft are closed triangles rather than
        // strokes.
        mPaint.setStyle(Paint.Style.FILL);
        PointF firstPoint = mMarkPoints.get(0);
        PointF lastPoint = mMarkPoints.get(mMarkPoints.size() - 1);

        //计算箭头指向的方向
        float arrowWidth = mMarkWidth;
        // The unit direction from first to last point, times 2 × width, sets the head length. P1
        // and P2 sit one width to each side of the head's base, P3 is the base centre, and P4 and
        // P5 lie halfway between P3 and P1 or P2. Example: first (0,0), last (100,0), width 10
        // gives base (80,0), P1 (80,-10), P2 (80,10), P4 (80,-5) and P5 (80,5).
        float distance = (float)Math.sqrt((firstPoint.x - lastPoint.x) * (firstPoint.x - lastPoint.x) + (firstPoint.y - lastPoint.y) * (firstPoint.y - lastPoint.y));
        float arrawOffsetX = arrowWidth * 2 * (lastPoint.x - firstPoint.x) / distance;
        float arrawOffsetY = arrowWidth * 2 * (lastPoint.y - firstPoint.y) / distance;
        float arrowX = lastPoint.x - arrawOffsetX;
        float arrowY = lastPoint.y - arrawOffsetY;
        float arrowP1X = arrowX + arrowWidth / distance * (lastPoint.y - firstPoint.y);
        float arrowP1Y = arrowY - arrowWidth / distance * (lastPoint.x - firstPoint.x);
        float arrowP2X = arrowX - arrowWidth / distance * (lastPoint.y - firstPoint.y);
        float arrowP2Y = arrowY + arrowWidth / distance * (lastPoint.x - firstPoint.x);
        float arrowP3X = (arrowP1X + arrowP2X) / 2;
        float arrowP3Y = (arrowP1Y + arrowP2Y) / 2;
        float arrowP4X = (arrowP1X + arrowP3X) / 2;
        float arrowP4Y = (arrowP1Y + arrowP3Y) / 2;
        float arrowP5X = (arrowP2X + arrowP3X) / 2;
        float arrowP5Y = (arrowP2Y + arrowP3Y) / 2;

        Path arrowPath = new Path();
        arrowPath.moveTo(lastPoint.x, lastPoint.y);
        arrowPath.lineTo(arrowP1X, arrowP1Y);
        arrowPath.lineTo(arrowP2X, arrowP2Y);
        arrowPath.close();

        // The shaft is a triangle one mark width wide at the head's base, tapering to a point at
        // the first touch point.
        Path linePath = new Path();
        linePath.moveTo(arrowP4X, arrowP4Y);
        linePath.lineTo(arrowP5X, arrowP5Y);
        linePath.lineTo(firstPoint.x, firstPoint.y);
        linePath.lineTo(arrowP4X, arrowP4Y);
        linePath.close();

        canvas.drawPath(arrowPath, mPaint);
        canvas.drawPath(linePath, mPaint);
    }

    /**
     * 画混合模式后的图层
     *
     * @param canvas
     */
    private void drawBlend(Canvas canvas) {
        // Without a blend bitmap there is nothing to show through the stroke, so the preview stays
        // empty.
        if (mMarkBlendBitmap == null) {
            return;
        }

        //包含alpha值用于存储混合后的结果
        int saved = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Inside the offscreen layer the stroke is drawn first, then the bitmap is drawn with
        // SRC_IN, which keeps bitmap pixels only where the stroke has alpha. Alpha is forced to
        // 255 so the mask is fully opaque, and the original alpha is restored before the layer
        // closes.
        int saveAlpha = mPaint.getAlpha();
        mPaint.setAlpha(255);

        //先画源图像（目标代表遮罩）
        drawCurveLine(canvas);

        //设置混合模式
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //画目标
        canvas.drawBitmap(mMarkBlendBitmap, 0, 0, mPaint);

        //移除混合模式
        mPaint.setXfermode(null);
        mPaint.setAlpha(saveAlpha);
        // Restoring composites the layer onto the view canvas; the xfermode and alpha were reset
        // first, so later draws with the shared paint behave normally.
        canvas.restoreToCount(saved);
    }

    /**
     * 触摸事件
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For ACTION_MOVE the action index is 0, so moves follow the first pointer.
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            {
                // A new gesture starts: the start callback fires before the old points are
                // cleared, and no point is recorded for the down position itself.
                mTouchMode = 1;
                //回调开始绘制
                if (mListener != null) {
                    mListener.onMarkDrawStart(mMarkType, mMarkWidth, mMarkColor);
                }

                if (!mMarkPoints.isEmpty()) {
                    mMarkPoints.clear();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops point collection for this gesture, and its end skips the
                // end callback; the points stay in the list until the next ACTION_DOWN clears
                // them.
                mTouchMode = 2;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                if (1 == mTouchMode) {
                    // Each move appends one point and invalidates so the preview redraws; the
                    // listener receives the live list itself.
                    mMarkPoints.add(new PointF(x, y));
                    //回调绘制中
                    if (mListener != null) {
                        mListener.onMarkDrawing(mMarkType, mMarkWidth, mMarkPoints);
                    }
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                Bitmap markBitmap = null;
                float markViewOffsetX = 0;
                float markViewOffsetY = 0;
                // Runs only when no second pointer touched during the gesture; the mode is reset
                // to 0 afterwards, so this block runs once per gesture.
                if (1 == mTouchMode) {
                    // -1 marks a bound as not yet set; if no box is found the bounds stay -1, the
                    // distance is 0 and the size test below fails.
                    float maxX = -1;
                    float maxY = -1;
                    float minX = -1;
                    float minY = -1;
                    //计算绘制的相关点的box
                    if (mMarkType == TYPE_STRAIGHT_LINE || mMarkType == TYPE_RECT || mMarkType == TYPE_OVAL || mMarkType == TYPE_ARROW) {
                        // Shapes are defined by the first and last points only, so their box uses
                        // just those two; with fewer than two points the box stays unset.
                        if (mMarkPoints.size() >= 2) {
                            PointF startPoint = mMarkPoints.get(0);
                            PointF endPoint = mMarkPoints.get(mMarkPoints.size() - 1);
                            minX = Math.min(startPoint.x, endPoint.x);
                            minY = Math.min(startPoint.y, endPoint.y);
                            maxX = Math.max(startPoint.x, endPoint.x);
                            maxY = Math.max(startPoint.y, endPoint.y);
                        }
                    } else {
                        // Curves and blend strokes can wander, so the box covers every recorded
                        // point.
                        for (PointF point : mMarkPoints) {
                            if (-1 == minX || minX > point.x) {
                                minX = point.x;
                            }
                            if (-1 == minY || minY > point.y) {
                                minY = point.y;
                            }

                            if (-1 == maxX || maxX < point.x) {
                                maxX = point.x;
                            }
                            if (-1 == maxY || maxY < point.y) {
                                maxY = point.y;
                            }
                        }
                    }

                    // The box diagonal must exceed 5 px; smaller strokes end with a null bitmap
                    // and zero offsets.
                    float distance = (float)Math.sqrt((minX - maxX) * (minX - maxX) + (minY - maxY) * (minY - maxY));
                    if (distance > 5) {
                        // Padding is half the mark width for stroked marks and the full width for
                        // arrows, whose head reaches one width to each side, plus a 10 px margin,
                        // then clamped to the view. Example: minX 100, maxX 200, width 10 gives a
                        // crop from 85 to 215.
                        markViewOffsetX = minX - (TYPE_ARROW == mMarkType ? mMarkWidth : mMarkWidth / 2) - 10;
                        markViewOffsetY = minY - (TYPE_ARROW == mMarkType ? mMarkWidth : mMarkWidth / 2) - 10;
                        maxX = maxX + (TYPE_ARROW == mMarkType ? mMarkWidth : mMarkWidth / 2) + 10;
                        maxY = maxY + (TYPE_ARROW == mMarkType ? mMarkWidth : mMarkWidth / 2) + 10;
                        if (markViewOffsetX < 0) {
                            markViewOffsetX = 0;
                        }
                        if (markViewOffsetY < 0) {
                            markViewOffsetY = 0;
                        }
                        if (maxX > getWidth()) {
                            maxX = getWidth();
                        }
                        if (maxY > getHeight()) {
                            maxY = getHeight();
                        }

                        //生成图片
                        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawImpl(canvas, true);

                        // Clamping can leave an empty or inverted box; then no bitmap is produced
                        // and the offsets fall back to 0.
                        if (markViewOffsetX < maxX && markViewOffsetY < maxY) {
                            float scale = 1;
                            // Without a parent the zoom factor stays 1.
                            if (mParentLayout != null) {
                                scale = mParentLayout.getZoomFactor();
                            }
                            bitmap = Bitmap.createBitmap(bitmap, (int)(markViewOffsetX), (int)(markViewOffsetY), (int)(maxX - markViewOffsetX), (int)(maxY - markViewOffsetY));
                            // Dividing the bitmap scale and the offsets by the zoom factor
                            // converts them to unzoomed content coordinates; with zoom 2 an offset
                            // of 85 becomes 42.5.
                            bitmap = ImageUtil.scaleBitmap(bitmap, 1 / scale, 1 / scale);
                            //压缩图片
                            markBitmap = bitmap;
                            markViewOffsetX = markViewOffsetX / scale;
                            markViewOffsetY = markViewOffsetY / scale;
                        } else {
                            markViewOffsetX = 0;
                            markViewOffsetY = 0;
                        }
                    }

                    //回调结束绘制
                    if (mListener != null) {
                        // Fires even when no bitmap was made, passing null and zero offsets.
                        mListener.onMarkDrawEnd(mMarkType, markBitmap, markViewOffsetX, markViewOffsetY);
                    }
                    // Clearing the points and invalidating removes the live preview once the
                    // result is handed off.
                    mMarkPoints.clear();
                    invalidate();
                }
                mTouchMode = 0;
                break;
            }
            default:
                break;
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }

    /**
     * 设置标记类型
     *
     * @param markType
     */
    public void setMarkType(int markType) {
        mMarkType = markType;
        if (mParentLayout != null) {
            // Later bringToFront calls place their views above earlier ones. For mosaic and blur
            // this view ends below the content container, and for other types above it; the custom
            // container and resume-size button end on top either way.
            if (TYPE_MOSAIC == markType || TYPE_BLUR == markType) {
                bringToFront();
                mParentLayout.getContentContainerLayout().bringToFront();
                mParentLayout.getCustomContainerLayout().bringToFront();
                mParentLayout.getResumeSizeBtn().bringToFront();
            } else {
                mParentLayout.getContentContainerLayout().bringToFront();
                bringToFront();
                mParentLayout.getCustomContainerLayout().bringToFront();
                mParentLayout.getResumeSizeBtn().bringToFront();
            }
        }
    }

    /**
     * 设置标记的宽度
     *
     * @param width 标记的宽度
     */
    public void setMarkWidth(float width) {
        mMarkWidth = width;
        // The same value sets the stroke width for lines, curves, rectangles, ovals and blend
        // masks, and drives the arrow size and crop padding.
        mPaint.setStrokeWidth(width);
    }

    /**
     * 获取标记的宽度
     *
     * @return 标记的宽度
     */
    public float getMarkWidth() {
        return mMarkWidth;
    }

    /**
     * 设置标记颜色
     *
     * @param color 标记的颜色
     */
    public void setMarkColor(String color) {
        mMarkColor = ConvertUtil.convertColorToInt(color);
        // The colour also sets the paint's alpha, which drawBlend overrides only while it draws.
        mPaint.setColor(mMarkColor);
    }

    /**
     * 获取标记颜色
     *
     * @return 标记颜色
     */
    public int getMarkColor() {
        return mMarkColor;
    }

    /**
     * 设置标记混合的bitmap,用于颜色遮罩和滤镜
     *
     * @param bitmap
     */
    public void setMarkBlendBitmap(Bitmap bitmap) {
        // Stored as given; drawBlend draws it at (0,0) unscaled under the stroke mask.
        mMarkBlendBitmap = bitmap;
    }

    /**
     * 获取标记类型
     *
     * @return 标记类型
     */
    public int getMarkType() {
        return mMarkType;
    }

    /**
     * 设置父控件
     *
     * @param parentEditLayout 父编辑控件
     */
    public void setParentEditLayout(CanvasEditLayout parentEditLayout) {
        mParentLayout = parentEditLayout;
    }

    /**
     * 设置绘制的监听器
     *
     * @param listener 绘制的监听器
     */
    public void setOnMarkDrawListener(OnMarkDrawListener listener) {
        mListener = listener;
    }

    /**
     * Calls arrive as one start, one drawing per recorded move, then one end, which is skipped if
     * a second finger touched. onMarkDrawStart receives the width before the colour, and
     * onMarkDrawEnd may receive a null bitmap with zero offsets.
     */
    public interface OnMarkDrawListener
    {
        /**
         * 绘制开始
         *
         * @param type  绘制的类型
         * @param color 颜色
         * @param width 绘制的宽度
         */
        void onMarkDrawStart(int type, float width, int color);

        /**
         * 绘制中
         *
         * @param type   绘制的类型
         * @param width  绘制的宽度
         * @param points 绘制的点集
         */
        void onMarkDrawing(int type, float width, List<PointF> points);

        /**
         * 绘制结束
         *
         * @param type    绘制的类型
         * @param bitmap  绘制的bitmap
         * @param offsetX 绘制的点到图片自身的x坐标
         * @param offsetY 绘制的点到图片自身的y坐标
         */
        void onMarkDrawEnd(int type, Bitmap bitmap, float offsetX, float offsetY);
    }
}
