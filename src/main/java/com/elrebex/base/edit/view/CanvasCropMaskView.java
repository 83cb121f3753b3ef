/*
 * Draws a crop frame over a CanvasEditView and turns touches into panning, frame resizing or
 * two-finger zooming of the image behind it. The frame's position, size and rotation live in the
 * mAlphaArea fields, which drawing, hit testing and touch mapping all read. Those fields are
 * written only by setAlphaAreaTransform, which also places the handle bounds and redraws the
 * CanvasAlphaDrawable background. attachEditView must supply an edit view with a bitmap before
 * touches are handled. mCropImageBound and mCropFramePadding describe the scaled image relative to
 * the frame; they are refreshed at gesture start and after each move so that a resize can keep the
 * image covering the frame.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class CanvasCropMaskView extends View
{
    // 自由大小相互独立控制
    public static final int CROP_MODE_FREE = 1;
    // 固定大小按比例整体缩放
    public static final int CROP_MODE_FIX = 0;

    /**
     * Minimum content width and height: handles are not drawn when the content is smaller than
     * this in either dimension, and resize drags clamp each side to at least this size.
     */
    private final float MIN_CROP_EDIT_SIZE = 30;

    private CanvasEditLayout mParentLayout = null;
    /**
     * Created in the constructor and installed as this view's background; it paints the
     * transparent-area bitmap that invalideAlphaArea positions.
     */
    private CanvasAlphaDrawable mBackground = null;

    private CanvasEditView mEditView = null;
    // 裁剪模式
    private int mCropMode = CROP_MODE_FREE;
    // 可裁剪的位图
    private Bitmap mCropBitmap = null;
    // 裁剪图片缩放后的边界
    private RectF mCropImageBound = null;
    // 缩放后的图片矩形相对于裁剪框的偏移
    private float[] mCropFramePadding = null;

    // 透明区域位图
    private Bitmap mAlphaAreaBitmap = null;
    // 透明区域在画布上的位置
    private float mAlphaAreaPosX = 0.0f;
    /**
     * Frame top-left in this view's coordinates; the rotation is in degrees about the frame
     * centre, as Matrix rotate calls take it.
     */
    private float mAlphaAreaPosY = 0.0f;
    private float mAlphaAreaWidth = 0.0f;
    private float mAlphaAreaHeight = 0.0f;
    private float mAlphaAreaRotate = 0.0f;
    // 透明区域四周的控制图标
    private List<CanvasAlphaAreaCorner> mCornerInfoList = null;
    /**
     * Master switch checked by both getHitTest and dispatchDraw; the per-handle visible flags are
     * kept unchanged while it is off.
     */
    private boolean mCornerVisible = true;

    // 触摸模式: 0 无, 1 单指拖动, 2 双指缩放
    private int mTouchMode = CanvasTouchDefine.TOUCH_MODE_NONE;
    /**
     * Previous touch point, used to turn each move into a delta.
     */
    private float mPreTouchX = 0.0f, mPreTouchY = 0.0f;
    /**
     * Starts at 1 so a zoom ratio never divides by zero; ACTION_POINTER_DOWN sets the real finger
     * distance before any zoom move.
     */
    private float mPreSpacing = 1.0f;
    // 点击测试: 0 内容, 1001 左边, 1002 上边, 1003 右边, 1004 下边, 1005 左上角, 1006 右上角, 1007 左下角, 1008 右下角
    private int mHitTest = CanvasAlphaAreaCorner.HT_NONE;

    public CanvasCropMaskView(Context context)
    {
        this(context, null);
    }

    public CanvasCropMaskView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CanvasCropMaskView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // 设置控件的背景为透明区域绘制的背景
        setBackground(mBackground = new CanvasAlphaDrawable(getBackground()));

        // 添加控制点信息
        addAlphaAreaCornerInfo(68, 68,
                R.drawable.edit_lt_corner, Gravity.LEFT | Gravity.TOP, new int[]{-10, -10}, CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP);
        addAlphaAreaCornerInfo(68, 68,
                R.drawable.edit_lb_corner, Gravity.LEFT | Gravity.BOTTOM, new int[]{-10, 10}, CanvasAlphaAreaCorner.HT_CORNER_LEFT_BOTTOM);
        addAlphaAreaCornerInfo(68, 68,
                R.drawable.edit_rt_corner, Gravity.RIGHT | Gravity.TOP, new int[]{10, -10}, CanvasAlphaAreaCorner.HT_CORNER_RIGHT_TOP);
        addAlphaAreaCornerInfo(68, 68,
                R.drawable.edit_rb_corner, Gravity.RIGHT | Gravity.BOTTOM, new int[]{10, 10}, CanvasAlphaAreaCorner.HT_CORNER_RIGHT_BOTTOM);
        addAlphaAreaCornerInfo(66, 16, R.drawable.edit_horizontal_line_2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, new int[]{0, 15}, CanvasAlphaAreaCorner.HT_CORNER_TOP);
        addAlphaAreaCornerInfo(16, 66, R.drawable.edit_vertical_line_2, Gravity.CENTER_VERTICAL | Gravity.LEFT, new int[]{15, 0}, CanvasAlphaAreaCorner.HT_CORNER_LEFT);
        addAlphaAreaCornerInfo(66, 16, R.drawable.edit_horizontal_line_2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, new int[]{0, -15}, CanvasAlphaAreaCorner.HT_CORNER_BOTTOM);
        addAlphaAreaCornerInfo(16, 66, R.drawable.edit_vertical_line_2, Gravity.CENTER_VERTICAL | Gravity.RIGHT, new int[]{-15, 0}, CanvasAlphaAreaCorner.HT_CORNER_RIGHT);

        // 初始化裁剪
        mCropImageBound = new RectF();
        // Stays all zero until updateCropBoundAndFramePadding runs with an attached bitmap.
        mCropFramePadding = new float[]{0, 0, 0, 0};

        // 设置裁剪模式
        setCropMode(CROP_MODE_FREE);
    }

    /**
     * Appends to the list without checking for duplicates; a non-null gravityOffset needs at least
     * two elements (x, y).
     */
    public void addAlphaAreaCornerInfo(int cornerWidth, int cornerHeight, int drawableId, int gravity, int[] gravityOffset, int hitTest)
    {
        if (mCornerInfoList == null)
        {
            mCornerInfoList = new ArrayList<>();
        }
        CanvasAlphaAreaCorner info = new CanvasAlphaAreaCorner(cornerWidth, cornerHeight, getContext().getResources().getDrawable(drawableId), gravity, hitTest);
        if (gravityOffset != null)
        {
            info.setGravityOffset(gravityOffset[0], gravityOffset[1]);
        }
        mCornerInfoList.add(info);
    }

    /**
     * Handle bounds are stored unrotated, so the touch is rotated by the negative frame rotation
     * about the frame centre before testing. For example, with rotation 90 and centre (100,100), a
     * touch at (100,50) maps to (50,100). Each visible handle's bounds are widened by 5dp per
     * side, and the first match in list order wins. A miss, even outside the frame, returns
     * HT_CONTENT_VIEW, so it pans the image.
     */
    private int getHitTest(float x, float y)
    {
        float[] point = new float[]{x, y};
        int retHitTest = CanvasAlphaAreaCorner.HT_CONTENT_VIEW;
        Matrix matrix = new Matrix();
        matrix.setRotate(-1 * mAlphaAreaRotate, mAlphaAreaPosX + mAlphaAreaWidth / 2f, mAlphaAreaPosY + mAlphaAreaHeight / 2f);
        matrix.mapPoints(point);

        int touchSlop = ScreenUtil.dp2px(5f);
        if (mCornerVisible && mCornerInfoList != null)
        {
            for (CanvasAlphaAreaCorner cornerInfo : mCornerInfoList)
            {
                if (!cornerInfo.visible)
                {
                    continue;
                }

                Rect bound = cornerInfo.bound;
                if (bound != null && !bound.isEmpty())
                {
                    // 在副本上扩大触摸范围,不改变图标的绘制边界
                    Rect touchBound = new Rect(bound);
                    touchBound.inset(-touchSlop, -touchSlop);
                    // The mapped point is truncated to int before the containment check.
                    if (touchBound.contains((int) point[0], (int) point[1]))
                    {
                        retHitTest = cornerInfo.hitTest;
                        break;
                    }
                }
            }
        }
        return retHitTest;
    }

    /**
     * calculateRatio is the cover scale that makes the bitmap fill the content box at image scale
     * 1. For content 300x200 and bitmap 600x300 the ratios are 0.5 and 0.667, so 0.667 is used.
     * With image scale 1.5 the image is 600x300. With image position 0 and content x 50, left is
     * 50-(150-0)=-100, so padding[0] is 150 and padding[2] is 600-300-150=150. The image position
     * is therefore the offset of the image centre, in units that calculateRatio multiplies into
     * view pixels.
     */
    private void updateCropBoundAndFramePadding()
    {
        if (mCropBitmap == null || mEditView == null)
        {
            return;
        }

        float calculateRatio = Math.max(mEditView.getContentWidth() / mCropBitmap.getWidth(), mEditView.getContentHeight() / mCropBitmap.getHeight());
        float width = mEditView.getImageScale() * calculateRatio * mCropBitmap.getWidth();
        float height = mEditView.getImageScale() * calculateRatio * mCropBitmap.getHeight();
        float left = mEditView.getContentPosX() - ((width - mEditView.getContentWidth()) / 2f - calculateRatio * mEditView.getImagePosX());
        float top = mEditView.getContentPosY() - ((height - mEditView.getContentHeight()) / 2f - calculateRatio * mEditView.getImagePosY());

        mCropImageBound.set(left, top, left + width, top + height);
        mCropFramePadding[0] = mEditView.getContentPosX() - left;
        mCropFramePadding[1] = mEditView.getContentPosY() - top;
        mCropFramePadding[2] = width - mEditView.getContentWidth() - mCropFramePadding[0];
        mCropFramePadding[3] = height - mEditView.getContentHeight() - mCropFramePadding[1];
    }

    /**
     * A null argument is ignored and keeps the previous view. The bitmap is read only here, and if
     * it is null the bound stays empty, so onTouchEvent keeps rejecting touches.
     */
    public void attachEditView(CanvasEditView editView)
    {
        if (editView == null)
        {
            return;
        }
        mEditView = editView;
        // 获取裁剪位图
        mCropBitmap = editView.getImageBitmap();
        if (mCropBitmap != null)
        {
            // 更新裁剪边界和边距
            updateCropBoundAndFramePadding();
        }
    }

    public void setParentEditLayout(CanvasEditLayout parentLayout)
    {
        mParentLayout = parentLayout;
    }

    /**
     * Builds the bitmap-to-canvas matrix. It scales the bitmap to the frame size, rotates about
     * the frame's local centre, then translates to the frame position. Translating last keeps the
     * rotation pivot at the frame centre. Without a bitmap, only rotation and translation are set.
     */
    public void invalideAlphaArea()
    {
        if (mBackground == null)
        {
            return;
        }

        mBackground.setAlphaBitmap(mAlphaAreaBitmap);

        // 设置背景图变换矩阵
        Matrix matrix = new Matrix();
        if (mAlphaAreaBitmap != null)
        {
            matrix.postScale(mAlphaAreaWidth / (float) mAlphaAreaBitmap.getWidth(), mAlphaAreaHeight / (float) mAlphaAreaBitmap.getHeight());
        }
        matrix.postRotate(mAlphaAreaRotate, mAlphaAreaWidth / 2f, mAlphaAreaHeight / 2f);
        matrix.postTranslate(mAlphaAreaPosX, mAlphaAreaPosY);
        mBackground.setAlphaMatrix(matrix);
        mBackground.invalidateSelf();
    }

    /**
     * Null is ignored, so this cannot clear an existing bitmap.
     */
    public void setAlphaAreaBitmap(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return;
        }

        mAlphaAreaBitmap = bitmap;
        invalideAlphaArea();
    }

    /**
     * Changes only the first handle whose hitTest matches and does not invalidate; the change
     * shows on the next redraw.
     */
    public void setAlphaAreaCornerVisible(int hitTyp, boolean visible)
    {
        // 设置对应图标是否可见
        if (mCornerInfoList == null)
        {
            return;
        }

        for (CanvasAlphaAreaCorner info : mCornerInfoList)
        {
            if (info.hitTest == hitTyp)
            {
                info.visible = visible;
                break;
            }
        }
    }

    /**
     * No invalidate here either; callers must trigger a redraw themselves.
     */
    public void setAllAlphaAreaCornerVisible(boolean visible)
    {
        mCornerVisible = visible;
    }

    /**
     * cropRatio is width over height, and the longer side of the current content becomes the
     * frame's longer side. For content 400x300, ratio 2 gives 400x200, ratio 0.5 gives 200x400 and
     * ratio 1 gives 400x400. The call is ignored while the view is hidden or the edit view has a
     * group.
     */
    public void setCropRatio(float cropRatio)
    {
        if (mEditView == null || cropRatio <= 0)
        {
            return;
        }

        if (getVisibility() != VISIBLE)
        {
            return;
        }

        if (mEditView.hasGroup())
        {
            return;
        }

        float newWidth = Math.max(mEditView.getContentWidth(), mEditView.getContentHeight());
        float newHeight = newWidth / cropRatio;
        if (cropRatio < 1)
        {
            newHeight = newWidth;
            newWidth = newWidth * cropRatio;
        }

        float newPosX;
        float newPosY;
        // 按中心点缩放校正EditView
        float[] pos = mEditView.calculateScalePosition(101, newWidth, newHeight);
        newPosX = pos[0];
        newPosY = pos[1];

        mEditView.setContentPositionAndNotifyChanged(newPosX, newPosY);
        mEditView.setContentDimensionAndNotifyChanged(newWidth, newHeight);
        // After the new position and size are applied, the frame transform below reads the values
        // back from the edit view rather than reusing newWidth/newHeight, so it follows whatever
        // the edit view actually kept.
        mEditView.doImageTransformEnd(false);

        // 更新透明区域矩阵
        setAlphaAreaTransform(mEditView.getContentPosX(), mEditView.getContentPosY(),
                mEditView.getContentWidth(), mEditView.getContentHeight(), mAlphaAreaRotate);

        // 更新裁剪边界和边距
        updateCropBoundAndFramePadding();
    }

    /**
     * A non-positive width or height discards the whole call, including the rotation. Handle
     * bounds are computed from the axis-aligned frame rect truncated to int, with the inverse of
     * this view's X scale passed in. Rotation is applied later, at draw and hit-test time.
     */
    public void setAlphaAreaTransform(float posX, float posY, float width, float height, float rotate)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }

        mAlphaAreaPosX = posX;
        mAlphaAreaPosY = posY;
        mAlphaAreaWidth = width;
        mAlphaAreaHeight = height;
        mAlphaAreaRotate = rotate;

        // 设置对应图标边界
        if (mCornerInfoList != null)
        {
            Rect boundRect = new Rect((int) posX, (int) posY, (int) (posX + width), (int) (posY + height));
            for (CanvasAlphaAreaCorner info : mCornerInfoList)
            {
                info.bound = info.getGravityBound(boundRect, 1 / getScaleX());
            }
        }

        invalideAlphaArea();
    }

    /**
     * Unknown modes leave the current mode untouched. Fixed mode hides the four edge bars so only
     * corners can resize, and every switch re-shows all four corners.
     */
    public void setCropMode(int cropMode)
    {
        // 无效模式
        if (cropMode != CROP_MODE_FIX && cropMode != CROP_MODE_FREE)
        {
            return;
        }

        mCropMode = cropMode;

        // 设置四周开关是否可见
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_TOP, mCropMode == CROP_MODE_FREE);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_BOTTOM, mCropMode == CROP_MODE_FREE);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_LEFT, mCropMode == CROP_MODE_FREE);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_RIGHT, mCropMode == CROP_MODE_FREE);

        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP, true);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_RIGHT_TOP, true);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_LEFT_BOTTOM, true);
        setAlphaAreaCornerVisible(CanvasAlphaAreaCorner.HT_CORNER_RIGHT_BOTTOM, true);


        invalidate();
    }

    /**
     * Handles are drawn over the background only when an edit view is attached, it has no group
     * and its content is at least the minimum size. The canvas is rotated about the frame centre
     * so the unrotated handle bounds line up with the rotated frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (mEditView == null || mEditView.hasGroup() || mEditView.getContentWidth() < MIN_CROP_EDIT_SIZE || mEditView.getContentHeight() < MIN_CROP_EDIT_SIZE)
        {
            return;
        }

        // 绘制四周边框和四边顶点
        if (mCornerVisible && mCornerInfoList != null)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(mAlphaAreaRotate, mAlphaAreaPosX + mAlphaAreaWidth / 2f, mAlphaAreaPosY + mAlphaAreaHeight / 2f);
            canvas.concat(matrix);

            for (CanvasAlphaAreaCorner info : mCornerInfoList)
            {
                if (info.drawable == null)
                {
                    continue;
                }

                Rect bound = info.bound;
                if (bound == null || bound.isEmpty() || !info.visible)
                {
                    continue;
                }

                info.drawable.setBounds(info.bound);
                info.drawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false here, including on ACTION_DOWN, means the rest of the gesture is not
        // delivered to this view.
        if (mEditView == null || mCropBitmap == null || mCropImageBound.isEmpty() || mEditView.isImageAnimating())
        {
            return false;
        }

        int actionMasked = event.getActionMasked();
        // The action index picks the pointer that changed for pointer down/up; for ACTION_MOVE it
        // is 0, so moves track the first pointer.
        int index = event.getActionIndex();
        float touchX = event.getX(index);
        float touchY = event.getY(index);

        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_DRAG;
                mPreTouchX = touchX;
                mPreTouchY = touchY;
                // When the edit view has a group, handles are ignored and every drag pans the
                // content.
                mHitTest = CanvasAlphaAreaCorner.HT_CONTENT_VIEW;
                if (!mEditView.hasGroup())
                {
                    mHitTest = getHitTest(touchX, touchY);
                }
                mEditView.doImageTransformStart();
                // Snapshots the image bound and padding at gesture start; the resize math below
                // relies on this being current.
                updateCropBoundAndFramePadding();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == CanvasTouchDefine.TOUCH_MODE_DRAG)
                {
                    if (CanvasAlphaAreaCorner.HT_CONTENT_VIEW == mHitTest)
                    {
                        mEditView.doImageTranslate(touchX - mPreTouchX, touchY - mPreTouchY);
                    } else if (mHitTest >= CanvasAlphaAreaCorner.HT_CORNER_LEFT && mHitTest <= CanvasAlphaAreaCorner.HT_CORNER_RIGHT_BOTTOM)
                    {
                        // Both the current and the previous point are mapped into the frame's
                        // unrotated local space, so the deltas below follow the frame's own axes
                        // even when it is rotated.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-mAlphaAreaRotate, mAlphaAreaPosX + mAlphaAreaWidth / 2f, mAlphaAreaPosY + mAlphaAreaHeight / 2f);
                        matrix.postTranslate(-mAlphaAreaPosX, -mAlphaAreaPosY);

                        float[] xy = new float[]{touchX, touchY, mPreTouchX, mPreTouchY};
                        matrix.mapPoints(xy);

                        int scaleHitTest = CanvasEditView.HT_NONE;
                        float scaleX = 1f;
                        float scaleY = 1f;
                        // Each branch converts the drag into a size factor along the frame axes.
                        // Dragging the right edge 20 px outward on a 200 px frame gives
                        // (200+20)/200 = 1.1. For top and left handles the subtraction is
                        // reversed, so moving up or left also grows the frame.
                        if (CanvasAlphaAreaCorner.HT_CORNER_TOP == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_TOP;
                            scaleY = (mAlphaAreaHeight + (xy[3] - xy[1])) / mAlphaAreaHeight;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_BOTTOM == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_BOTTOM;
                            scaleY = (mAlphaAreaHeight + (xy[1] - xy[3])) / mAlphaAreaHeight;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_LEFT == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_LEFT;
                            scaleX = (mAlphaAreaWidth + (xy[2] - xy[0])) / mAlphaAreaWidth;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_RIGHT == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_RIGHT;
                            scaleX = (mAlphaAreaWidth + (xy[0] - xy[2])) / mAlphaAreaWidth;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_LEFT_TOP;
                            scaleX = (mAlphaAreaWidth + (xy[2] - xy[0])) / mAlphaAreaWidth;
                            scaleY = (mAlphaAreaHeight + (xy[3] - xy[1])) / mAlphaAreaHeight;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_RIGHT_TOP == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_RIGHT_TOP;
                            scaleX = (mAlphaAreaWidth + (xy[0] - xy[2])) / mAlphaAreaWidth;
                            scaleY = (mAlphaAreaHeight + (xy[3] - xy[1])) / mAlphaAreaHeight;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_LEFT_BOTTOM == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_LEFT_BOTTOM;
                            scaleX = (mAlphaAreaWidth + (xy[2] - xy[0])) / mAlphaAreaWidth;
                            scaleY = (mAlphaAreaHeight + (xy[1] - xy[3])) / mAlphaAreaHeight;
                        } else if (CanvasAlphaAreaCorner.HT_CORNER_RIGHT_BOTTOM == mHitTest)
                        {
                            scaleHitTest = CanvasEditView.HT_SCALE_RIGHT_BOTTOM;
                            scaleX = (mAlphaAreaWidth + (xy[0] - xy[2])) / mAlphaAreaWidth;
                            scaleY = (mAlphaAreaHeight + (xy[1] - xy[3])) / mAlphaAreaHeight;
                        }

                        // 最小裁剪尺寸限制
                        float cropMinWidth = MIN_CROP_EDIT_SIZE;
                        float cropMinHeight = MIN_CROP_EDIT_SIZE;

                        float validScaleX;
                        float validScaleY;
                        if (mCropMode == CROP_MODE_FIX)
                        {
                            // In fixed mode both axes share the mean factor, so a corner drag with
                            // scaleX 1.1 and scaleY 1.0 scales both by 1.05.
                            float scale = (scaleX + scaleY) / 2f;
                            validScaleX = mEditView.getContentWidth() * scale < cropMinWidth ? cropMinWidth : mEditView.getContentWidth() * scale;
                            validScaleY = mEditView.getContentHeight() * scale < cropMinHeight ? cropMinHeight : mEditView.getContentHeight() * scale;
                        } else
                        {
                            validScaleX = mEditView.getContentWidth() * scaleX < cropMinWidth ? cropMinWidth : mEditView.getContentWidth() * scaleX;
                            validScaleY = mEditView.getContentHeight() * scaleY < cropMinHeight ? cropMinHeight : mEditView.getContentHeight() * scaleY;
                        }

                        // 校正矫正后的缩放系数
                        if (mCropMode == CROP_MODE_FIX)
                        {
                            // Taking the larger clamped ratio keeps the aspect while respecting
                            // both minimums. For content 100x40 at factor 0.5, the sizes are 50
                            // and 30 (clamped from 20), giving ratios 0.5 and 0.75, so 0.75 is
                            // applied and the content becomes 75x30.
                            float realScale = Math.max(validScaleX / mEditView.getContentWidth(), validScaleY / mEditView.getContentHeight());
                            mEditView.doScale(scaleHitTest, realScale, realScale);
                        } else
                        {
                            float realScaleX = validScaleX / mEditView.getContentWidth();
                            float realScaleY = validScaleY / mEditView.getContentHeight();
                            // Per the same numbering, the ids from HT_CORNER_LEFT to
                            // HT_CORNER_BOTTOM are the edge bars, where the other axis's factor
                            // stays 1 unless the minimum clamp raised it.
                            if (mHitTest >= CanvasAlphaAreaCorner.HT_CORNER_LEFT && mHitTest <= CanvasAlphaAreaCorner.HT_CORNER_BOTTOM)
                            {
                                mEditView.doScale(scaleHitTest, realScaleX, realScaleY);
                            } else if (CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP == mHitTest)
                            {
                                // Free-mode corners are applied as two single-axis scales, one
                                // edge at a time, using the edit view's side-specific scale ids.
                                mEditView.doScale(CanvasEditView.HT_SCALE_LEFT, realScaleX, 1);
                                mEditView.doScale(CanvasEditView.HT_SCALE_TOP, 1, realScaleY);
                            } else if (CanvasAlphaAreaCorner.HT_CORNER_RIGHT_TOP == mHitTest)
                            {
                                mEditView.doScale(CanvasEditView.HT_SCALE_RIGHT, realScaleX, 1);
                                mEditView.doScale(CanvasEditView.HT_SCALE_TOP, 1, realScaleY);
                            } else if (CanvasAlphaAreaCorner.HT_CORNER_LEFT_BOTTOM == mHitTest)
                            {
                                mEditView.doScale(CanvasEditView.HT_SCALE_LEFT, realScaleX, 1);
                                mEditView.doScale(CanvasEditView.HT_SCALE_BOTTOM, 1, realScaleY);
                            } else if (CanvasAlphaAreaCorner.HT_CORNER_RIGHT_BOTTOM == mHitTest)
                            {
                                mEditView.doScale(CanvasEditView.HT_SCALE_RIGHT, realScaleX, 1);
                                mEditView.doScale(CanvasEditView.HT_SCALE_BOTTOM, 1, realScaleY);
                            }

                        }

                        // 填补空缺位置,根据裁剪控件大小调整照片缩放的ratio
                        float forceBgRatio = Math.max(mEditView.getContentWidth() / mCropBitmap.getWidth(), mEditView.getContentHeight() / mCropBitmap.getHeight());
                        float validScale = mCropImageBound.width() / (mCropBitmap.getWidth() * forceBgRatio) / mEditView.getImageScale();
                        mEditView.doImageScale(validScale);

                        // Inverts the padding formulas of updateCropBoundAndFramePadding, using
                        // the recorded image size and the new content size. Left-side drags keep
                        // the right gap (padding[2]) unchanged; other drags keep the left gap
                        // (padding[0]). The vertical case does the same with padding[3] and
                        // padding[1].
                        float newImagePosX;
                        if (CanvasAlphaAreaCorner.HT_CORNER_LEFT == mHitTest ||
                                CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP == mHitTest ||
                                CanvasAlphaAreaCorner.HT_CORNER_LEFT_BOTTOM == mHitTest)
                        {
                            newImagePosX = (mCropFramePadding[2] - (mCropImageBound.width() - mEditView.getContentWidth()) / 2f) / forceBgRatio;
                        } else
                        {
                            newImagePosX = ((mCropImageBound.width() - mEditView.getContentWidth()) / 2f - mCropFramePadding[0]) / forceBgRatio;
                        }
                        float newImagePosY;
                        if (CanvasAlphaAreaCorner.HT_CORNER_TOP == mHitTest ||
                                CanvasAlphaAreaCorner.HT_CORNER_LEFT_TOP == mHitTest ||
                                CanvasAlphaAreaCorner.HT_CORNER_RIGHT_TOP == mHitTest)
                        {
                            newImagePosY = (mCropFramePadding[3] - (mCropImageBound.height() - mEditView.getContentHeight()) / 2f) / forceBgRatio;
                        } else
                        {
                            newImagePosY = ((mCropImageBound.height() - mEditView.getContentHeight()) / 2f - mCropFramePadding[1]) / forceBgRatio;
                        }

                        // 通知图片位移
                        mEditView.setImagePositionAndNotifyChanged(newImagePosX, newImagePosY);

                        setAlphaAreaTransform(mEditView.getContentPosX(), mEditView.getContentPosY(),
                                mEditView.getContentWidth(), mEditView.getContentHeight(), mAlphaAreaRotate);
                    }
                    // 重新计算裁剪的位图边界
                    mPreTouchX = touchX;
                    mPreTouchY = touchY;
                    updateCropBoundAndFramePadding();
                } else if (mTouchMode == CanvasTouchDefine.TOUCH_MODE_ZOOM)
                {
                    float newSpacing = CanvasTouchDefine.getTouchSpacing(event);
                    // The ratio of new to previous finger spacing is above 1 when the fingers
                    // spread and below 1 when they pinch.
                    mEditView.doImageScale(newSpacing / mPreSpacing);

                    mPreSpacing = newSpacing;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 处于双指缩放模式
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_ZOOM;

                mPreSpacing = CanvasTouchDefine.getTouchSpacing(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger lifting ends the gesture with mode NONE, so a remaining finger's
                // moves are ignored until a new ACTION_DOWN.
                mTouchMode = CanvasTouchDefine.TOUCH_MODE_NONE;
                mEditView.doImageTransformEnd(true);
                break;
        }

        // All other actions are consumed once the gesture was accepted.
        return true;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Reacts only to this view's own visibility change. When shown, it raises itself, then
        // raises the parent's custom container and resume-size button after it, so those two stay
        // above the mask.
        if (changedView == this && mParentLayout != null)
        {
            if (visibility == VISIBLE)
            {
                bringToFront();

                mParentLayout.getCustomContainerLayout().bringToFront();
                mParentLayout.getResumeSizeBtn().bringToFront();
            }
        }
    }
}
