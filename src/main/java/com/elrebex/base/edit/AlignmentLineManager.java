/*
 * Draws dashed red alignment guides while a selected CanvasEditView is dragged, and snaps the view
 * onto nearby edges or centre lines. setSelectedView collects eight box points from every other
 * edit view, plus the container's four edge midpoints. Each draw call compares the selected view's
 * eight points against them. It records guides for near-exact matches and, when adsorption is on,
 * pulls the view by the smallest offset found within errorRang. canDoTranslate and canRotate tell
 * their caller whether to apply its own step, holding the view while drag or rotation builds up
 * below a threshold. onTouchDown, isDoingTranslate and onTouchUp decide when guides appear.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasEditViewContainer;
import com.elrebex.base.edit.view.CanvasMarkView;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlignmentLineManager
{
    /**
     * A guide segment. start and stop are widened in place as more matching point pairs share its
     * key, so one entry spans all the points aligned on it.
     */
    static class AlignmentLine
    {
        public AlignmentLine(Point start, Point stop)
        {
            this.start = start;
            this.stop = stop;
        }

        public Point start;
        public Point stop;
    }

    private final CanvasEditLayout canvasEditLayout;

    private Paint paint;

    private boolean mAlignEnable = false;

    private boolean isTouching = false;

    /**
     * Snap and guide radius in pixels. The constructor replaces the default 10 with 3dp converted
     * by ScreenUtil.dp2px.
     */
    private int errorRang = 10;

    /**
     * 集合所有点
     */
    private final List<Point> pointFS = new ArrayList<>();

    /**
     * 被选view的点集
     */
    private final List<Point> selectedPoints = new ArrayList<>();

    /**
     * y为根据, 对应一横线的所有点
     */
    private final Map<Integer, AlignmentLine> horizontalLine = new HashMap<>();

    /**
     * x 为根据,对应一竖线的所有点
     */
    private final Map<Integer, AlignmentLine> verticalLine = new HashMap<>();

    /**
     * When false, draw still shows guides but never sets the adsorbing flags or moves the view.
     */
    private boolean mIsNeedAdsorb = true; // 标识是否需要吸附

    /**
     * Set by draw when it snaps the view horizontally, and cleared by canDoTranslate once the
     * swallowed drag exceeds errorRang. While it is set, draw does not snap that axis again.
     */
    private boolean xIsAdsorbing = false;  // 标识当前是否在吸附

    private boolean YIsAdsorbing = false;

    /**
     * Rotation swallowed by canRotate while the angle sits within DEG_OFFSET past a multiple of
     * 45. It is reset when the angle leaves that band and on touch up.
     */
    private float degTotal = 0;

    /**
     * Horizontal drag swallowed by canDoTranslate while x is adsorbed. It is applied in one step
     * once its magnitude exceeds errorRang.
     */
    private float offsetXTotal;

    private float offsetYTotal;

    /**
     * Set from outside. Together with isTouching it must be true for draw to do anything, and
     * onTouchUp clears it.
     */
    public boolean isDoingTranslate = false;

    /**
     * Angle tolerance in degrees for snapping to multiples of 45.
     */
    private final float DEG_OFFSET = 3f;

    private CanvasEditView selectedView;

    /**
     * Guides are drawn as a 1dp red stroke, dashed 5dp on and 4dp off. The context is used only
     * for these dp conversions and for errorRang.
     */
    public AlignmentLineManager(Context context, CanvasEditLayout editLayout)
    {
        canvasEditLayout = editLayout;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(ScreenUtil.dp2px(context, 1));
        paint.setStyle(Paint.Style.STROKE);
        float[] dashPattern = {ScreenUtil.dp2px(context, 5), ScreenUtil.dp2px(context, 4)};
        DashPathEffect pathEffect = new DashPathEffect(dashPattern, 0);
        paint.setPathEffect(pathEffect);
        errorRang = ScreenUtil.dp2px(context, 3);
    }

    /**
     * 添加 一横线
     */
    private void addHorizontalLine(Point p1, Point p2)
    {
        // Lines are keyed by the selected point's y, so targets matched within 1.5px collapse onto
        // the selected view's coordinate.
        AlignmentLine line = horizontalLine.get(p2.y);
        if (line == null)
        {
            horizontalLine.put(p2.y, new AlignmentLine(p1, p2));
        } else
        {
            // Extends the segment to cover both new points while keeping its orientation. If start
            // lies right of stop, start takes the largest x and stop the smallest; otherwise the
            // reverse. For example, a line from x 50 to 80 that gains points at 20 and 60 becomes
            // 20 to 80.
            if (line.start.x > line.stop.x)
            {
                if (p1.x > line.start.x)
                {
                    line.start = p1;
                }
                if (p2.x > line.start.x)
                {
                    line.start = p2;
                }
                if (p1.x < line.stop.x)
                {
                    line.stop = p1;
                }
                if (p2.x < line.stop.x)
                {
                    line.stop = p2;
                }
            } else
            {
                if (p1.x > line.stop.x)
                {
                    line.stop = p1;
                }
                if (p2.x > line.stop.x)
                {
                    line.stop = p2;
                }
                if (p1.x < line.start.x)
                {
                    line.start = p1;
                }
                if (p2.x < line.start.x)
                {
                    line.start = p2;
                }
            }
        }
    }

    /**
     * 添加一竖线
     */
    private void addVerticalLine(Point p1, Point p2)
    {
        // Mirrors addHorizontalLine with the axes swapped: keyed by the selected point's x and
        // widened along y.
        AlignmentLine line = verticalLine.get(p2.x);
        if (line == null)
        {
            verticalLine.put(p2.x, new AlignmentLine(p1, p2));
        } else
        {
            if (line.start.y > line.stop.y)
            {
                if (p1.y > line.start.y)
                {
                    line.start = p1;
                }
                if (p2.y > line.start.y)
                {
                    line.start = p2;
                }
                if (p1.y < line.stop.y)
                {
                    line.stop = p1;
                }
                if (p2.y < line.stop.y)
                {
                    line.stop = p2;
                }
            } else
            {
                if (p1.y > line.stop.y)
                {
                    line.stop = p1;
                }
                if (p2.y > line.stop.y)
                {
                    line.stop = p2;
                }
                if (p1.y < line.start.y)
                {
                    line.start = p1;
                }
                if (p2.y < line.start.y)
                {
                    line.start = p2;
                }
            }
        }
    }

    /**
     * 自动旋转
     */
    private void autoRotate()
    {
        // 判断45度偏移距离
        float offsetDeg = Math.abs(selectedView.getContentRotate()) % 45f;
        // Folds the remainder into the distance to the nearest multiple of 45. For example, 44
        // gives a remainder of 44 and then a distance of 1, while 46 gives 1 directly.
        if (offsetDeg > 22.5f)
        {
            offsetDeg = Math.abs(45f - offsetDeg);
        }
        Log.d("旋转" + selectedView.getContentRotate(), "旋转:" + offsetDeg);
        // Snaps only within DEG_OFFSET. For 44, the test (44+1)%45 = 0 < 1 picks +1, reaching 45.
        // For 46, (46+1)%45 = 2 fails the test, so it picks -1, also reaching 45.
        if (offsetDeg < DEG_OFFSET)
        {
            // 判断旋转方向
            if (Math.abs(selectedView.getContentRotate() + offsetDeg) % 45 < offsetDeg)
            {
                selectedView.doRotate(offsetDeg);
            } else
            {
                selectedView.doRotate(-offsetDeg);
            }
        }
    }

    /**
     * 获取view的边界
     */
    public static RectF getBound(CanvasEditView view)
    {
        // Rotates the four content corners about the content centre by the content rotation, then
        // returns their axis-aligned box. A 100x50 content turned 90 degrees gives a 50x100 box
        // around the same centre.
        PointF center = new PointF(view.getContentCenterX(), view.getContentCenterY());
        PointF lt = new PointF(view.getContentPosX(), view.getContentPosY());
        PointF rt = new PointF(view.getContentPosX() + view.getContentWidth(), view.getContentPosY());
        PointF rb = new PointF(view.getContentPosX() + view.getContentWidth(), view.getContentPosY() + view.getContentHeight());
        PointF lb = new PointF(view.getContentPosX(), view.getContentPosY() + view.getContentHeight());
        float rot = view.getContentRotate();
        lt = getRotatePoint(lt, rot, center);
        rt = getRotatePoint(rt, rot, center);
        rb = getRotatePoint(rb, rot, center);
        lb = getRotatePoint(lb, rot, center);
        PointF[] bounds = new PointF[]{lt, rt, rb, lb};
        // Seeds the extremes from corners 0 and 3. Since the loop then visits every corner, the
        // choice of seeds does not limit the result.
        float nnx = bounds[0].x;
        float nny = bounds[0].y;
        float xxx = bounds[3].x;
        float xxy = bounds[3].y;
        for (PointF pointF : bounds)
        {
            if (pointF.x < nnx)
            {
                nnx = pointF.x;
            }
            if (pointF.y < nny)
            {
                nny = pointF.y;
            }
            if (pointF.x > xxx)
            {
                xxx = pointF.x;
            }
            if (pointF.y > xxy)
            {
                xxy = pointF.y;
            }
        }
        return new RectF(nnx, nny, xxx, xxy);
    }

    /**
     * 整理view的一些可能的点
     */
    private Point[] getPointArray(CanvasEditView view)
    {

        RectF rectF = getBound(view);
        // Re-centres a box of the rotated bound's size on the content centre. Width and height are
        // truncated to int before halving, so a 101.6px width spans 101px.
        int left = (int) (view.getContentCenterX() - (int) rectF.width() / 2f);
        int centerX = (int) view.getContentCenterX();
        int right = (int) (view.getContentCenterX() + (int) rectF.width() / 2f);
        int top = (int) (view.getContentCenterY() - (int) rectF.height() / 2f);
        int centerY = (int) view.getContentCenterY();
        int bottom = (int) (view.getContentCenterY() + (int) rectF.height() / 2f);
        // Order: the four corners clockwise from top-left, then the top, right, bottom and left
        // edge midpoints.
        Point p1 = new Point(left, top);
        Point p2 = new Point(right, top);
        Point p3 = new Point(right, bottom);
        Point p4 = new Point(left, bottom);
        Point p5 = new Point(centerX, top);
        Point p6 = new Point(right, centerY);
        Point p7 = new Point(centerX, bottom);
        Point p8 = new Point(left, centerY);
        return new Point[]{p1, p2, p3, p4, p5, p6, p7, p8};
    }

    /**
     * 获取旋转后的点
     *
     * @param point 原始点
     * @param rot   度数
     * @param roc   旋转中心点
     * @return 新的点
     */
    private static PointF getRotatePoint(PointF point, float rot, PointF roc)
    {
        // Matrix.setRotate turns by rot degrees about roc. Only the first two entries of dst
        // receive the mapped point.
        Matrix m = new Matrix();
        float point1X = point.x;
        float point1Y = point.y;
        float[] dst = new float[9];// 用来接收转换后的点
        m.setRotate(rot, roc.x, roc.y);
        m.mapPoints(dst, new float[]{point1X, point1Y});
        return new PointF(dst[0], dst[1]);
    }

    /**
     * 初始化所有点
     */
    private void initPoints()
    {
        // Other views' points are captured only here. If those views move, the set stays as it was
        // until setSelectedView runs again.
        pointFS.clear();
        CanvasEditViewContainer viewContainer = canvasEditLayout.getViewContainer();
        for (int i = 0, count = viewContainer.getChildCount(); i < count; i++)
        {
            View childView = viewContainer.getChildAt(i);
            // Skips non-edit children and the selected view itself, so a view never aligns to its
            // own points.
            if (!(childView instanceof CanvasEditView) || selectedView == childView)
            {
                continue;
            }
            pointFS.addAll(Arrays.asList(getPointArray((CanvasEditView) childView)));
        }
        // Adds the container's edge midpoints so the view can align to the container's vertical
        // and horizontal centre lines.
        pointFS.add(new Point((int) (viewContainer.getWidth() / 2f), 0));
        pointFS.add(new Point((int) (viewContainer.getWidth() / 2f), viewContainer.getHeight()));
        pointFS.add(new Point(0, (int) (viewContainer.getHeight() / 2f)));
        pointFS.add(new Point(viewContainer.getWidth(), (int) (viewContainer.getHeight() / 2f)));
    }

    /**
     * 获取选中view的点
     */
    private void updateSelectedPoints()
    {
        // Recomputed on every draw because the selected view moves between frames.
        selectedPoints.clear();
        selectedPoints.addAll(Arrays.asList(getPointArray(selectedView)));
        getBound(selectedView);
    }

    /**
     * 返回是否可以进行
     */
    public boolean[] canDoTranslate(float sX, float sY)
    {
        if (!mAlignEnable)
        {
            return new boolean[]{true, true};
        }
        // Flags are captured before the release checks. The call that releases an axis therefore
        // still returns false for it, and its swallowed move is applied here instead. For example,
        // with errorRang 6 and x drags of 4 then 3, the first call holds a total of 4 and the
        // second reaches 7, translates by 7 and still returns false.
        boolean xA = xIsAdsorbing;
        boolean yA = YIsAdsorbing;
        if (xIsAdsorbing)
        {
            offsetXTotal += sX;
        }
        if (YIsAdsorbing)
        {
            offsetYTotal += sY;
        }
        if (Math.abs(offsetXTotal) > errorRang)
        {
            xIsAdsorbing = false;
            selectedView.doTranslate(offsetXTotal, 0);
            offsetXTotal = 0;
        }
        if (Math.abs(offsetYTotal) > errorRang)
        {
            YIsAdsorbing = false;
            selectedView.doTranslate(0, offsetYTotal);
            offsetYTotal = 0;
        }
        return new boolean[]{!xA, !yA};
    }

    /**
     * 返回是否可以进行 加角度
     */
    public boolean canRotate(float deg)
    {
        if (!mAlignEnable)
        {
            return true;
        }
        // autoRotate first snaps any angle within DEG_OFFSET of a multiple of 45.
        autoRotate();
        // Unlike autoRotate, this uses the raw remainder, so only angles 0 to 3 degrees past a
        // multiple of 45 count as held.
        float offsetDeg = Math.abs(selectedView.getContentRotate()) % 45f;
        // 判断45度偏移距离
        if (offsetDeg <= DEG_OFFSET)
        {
            // Small steps are swallowed until they add up past DEG_OFFSET and are then applied at
            // once. Steps of 1, 1 and 1.5 return false, then false, then rotate by 3.5 and return
            // true.
            degTotal += deg;
            if (Math.abs(degTotal) <= DEG_OFFSET)
            {
                return false;
            }
            selectedView.doRotate(degTotal);
            return true;
        } else
        {
            degTotal = 0;
            return true;
        }
    }

    /**
     * 绘图
     * startX startY是图纸左上角的坐标,用来计算偏移
     */
    public void draw(Canvas canvas, float startX, float startY)
    {
        Log.d("manager_draw", "sX:" + startX + "startY:" + startY);
        // Nothing is drawn or snapped unless alignment is enabled, a view is selected, a touch is
        // down and a translate is in progress.
        if (!mAlignEnable || selectedView == null || canvasEditLayout == null || !isTouching || !isDoingTranslate)
        {
            return;
        }
        // Content coordinates are multiplied by the layout's content scale and shifted by startX
        // and startY to reach canvas pixels.
        float scale = canvasEditLayout.getContentScale();
        updateSelectedPoints();
        // Guides are rebuilt from scratch each frame.
        horizontalLine.clear();
        verticalLine.clear();
        //将所有对齐线重新整理
        float offsetX = 0;
        float offsetY = 0;
        boolean hasOffsetX = false;
        boolean hasOffsetY = false;
        for (int i = 0; i < selectedPoints.size(); i++)
        {
            Point p2 = selectedPoints.get(i);
            float x2 = p2.x;
            float y2 = p2.y;
            for (Point p1 : pointFS)
            {
                // Among all pairs within errorRang, the offset with the smallest magnitude wins
                // for each axis. Only near-exact matches under 1.5px get a drawn guide.
                if (Math.abs(p1.x - x2) < errorRang)
                {
                    // offX is selected minus target, so translating by -offX puts the selected
                    // point on the target. For example, 103 against 100 gives 3 and a move of -3.
                    float offX = x2 - p1.x;
                    if (!hasOffsetX || Math.abs(offX) < Math.abs(offsetX))
                    {
                        offsetX = offX;
                        hasOffsetX = true;
                    }
                    if (Math.abs(p1.x - x2) < 1.5f)
                    {
                        addVerticalLine(p1, p2);
                    }
                }
                if (Math.abs(y2 - p1.y) < errorRang)
                {
                    float offY = y2 - p1.y;
                    if (!hasOffsetY || Math.abs(offY) < Math.abs(offsetY))
                    {
                        offsetY = offY;
                        hasOffsetY = true;
                    }
                    if (Math.abs(y2 - p1.y) < 1.5f)
                    {
                        addHorizontalLine(p1, p2);
                    }
                }
            }
        }
        //绘制所有对齐线
        for (AlignmentLine line : verticalLine.values())
        {
            Path path = new Path();
            path.moveTo(line.start.x * scale + startX, line.start.y * scale + startY);
            path.lineTo(line.stop.x * scale + startX, line.stop.y * scale + startY);
            canvas.drawPath(path, paint);
        }
        for (AlignmentLine line : horizontalLine.values())
        {
            Path path = new Path();
            path.moveTo(line.start.x * scale + startX, line.start.y * scale + startY);
            path.lineTo(line.stop.x * scale + startX, line.stop.y * scale + startY);
            canvas.drawPath(path, paint);
        }
        if (!mIsNeedAdsorb)
        {
            return;
        }
        // Mark views are flagged as adsorbing but are not moved.
        boolean isMarkView = selectedView.getContentView() instanceof CanvasMarkView ? true : false;
        if (offsetX != 0 || offsetY != 0)
        {
            // Snaps each axis only on the frame it enters adsorption. The flag then stays set
            // until canDoTranslate releases it.
            if (!xIsAdsorbing)
            {
                xIsAdsorbing = offsetX != 0;
                if (xIsAdsorbing && !isMarkView)
                {
                    selectedView.doTranslate(-offsetX, 0);
                }
            }
            if (!YIsAdsorbing)
            {
                YIsAdsorbing = offsetY != 0;
                if (YIsAdsorbing && !isMarkView)
                {
                    selectedView.doTranslate(0, -offsetY);
                }
            }
        }
    }

    public void onTouchDown()
    {
        isTouching = true;
    }

    public void onTouchUp()
    {
        // Clears the accumulators and the touch and translate gates, so guides stay hidden until
        // the next touch and translate.
        degTotal = 0;
        offsetXTotal = 0;
        offsetYTotal = 0;
        isTouching = false;
        isDoingTranslate = false;
    }

    public void setAlignEnable(boolean enable)
    {
        mAlignEnable = enable;
    }

    public void setIsNeedAdsorb(boolean needAdsorb)
    {
        mIsNeedAdsorb = needAdsorb;
    }

    /**
     * Also rebuilds the target points from the current layout. With null, every edit view counts
     * as a target.
     */
    public void setSelectedView(CanvasEditView view)
    {
        selectedView = view;
        initPoints();
    }
}
