/*
 * Binds one text element's stored content, a CanvasTextContent held in mContentData in model
 * units, to a CanvasTextView shown inside the element's CanvasEditView. Every length is multiplied
 * by the stage zoom factor on the way to the view and divided by it when the view reports drags
 * back through the listener callbacks. Each setter updates the model first, pushes converted
 * values into the text view, refreshes the spill size reported to the edit view and, when asked,
 * appends an undo record to the stage. renderEditView replays all stored properties through those
 * setters with recording off and then fits the box once. resizeTextEditBox lays out arc-path text,
 * standalone text and grouped text differently; grouped text shrinks its font rather than its box.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;

import com.elrebex.base.R;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasDrawPath;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasReflection;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasTextView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 画布编辑文字元素
public class CanvasEditTextElement extends CanvasEditElement implements CanvasEditView.OnViewTransformListener,
        CanvasEditView.OnViewFunctionListener, CanvasEditView.OnTextChangeListener {
    private final String TAG = this.getClass().getName();

    /**
     * Fallback written into the model by setTextColour when the requested colour fails isEnable,
     * so that text still gets a solid colour to draw.
     */
    private final static String DEFAULT_FONT_COLOR = "#000000";

    /**
     * Draws the text. It is created in the constructor but attached as the edit view's content
     * only in renderEditView; setters that use it return early while it is null.
     */
    private CanvasTextView mTextView;

    /**
     * Snapshot of the transform taken in onViewTransformStart and compared in onViewTransformEnd
     * to decide whether a gesture produced an undo record. Null here, and -1 for the size below,
     * mean no gesture has started yet.
     */
    private CanvasTransform mPreTransform = null;
    private float mPreTextSize = -1;

    /**
     * The edit view gets its handles and listeners here, but the text view is placed in it only
     * when renderEditView runs with model data.
     */
    public CanvasEditTextElement(Context context, CanvasEditStage editStage) {
        super(context, editStage, TYPE_ELEMENT_TEXT);

        mTextView = new CanvasTextView(context);

        // 设置辅助点
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.TOP, null, CanvasEditView.HT_SCALE_LEFT_TOP);
        // Together with the left-top call above, registers the four corner handles as 68x68
        // circles mapped to the corner scale hit codes. updateAuxiliaryView never disables
        // corners, so they stay available for every orientation and path.
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_LEFT_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.TOP, null, CanvasEditView.HT_SCALE_RIGHT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_RIGHT_BOTTOM);

        // Edge handles: horizontal-line images centred on the top and bottom edges, vertical-line
        // images centred on the left and right edges. updateAuxiliaryView enables only the pair
        // that suits the orientation and disables all four for path text.
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.CENTER_HORIZONTAL | Gravity.TOP, null, CanvasEditView.HT_SCALE_TOP);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.LEFT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_LEFT);
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.RIGHT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_RIGHT);

        // The rotate handle is the only 90x90 handle and the only one given an offset array, {0,
        // -90}; it is centred on the bottom edge.
        mEditView.addAuxiliaryInfo(90, 90, R.drawable.edit_rotate, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, new int[]{0, -90}, CanvasEditView.HT_ROTATE);

        // The element listens to its own edit view, so drags, clicks and text resize events come
        // back into the callbacks at the end of this class and are written into the model there.
        mEditView.setTransformListener(this);
        mEditView.setFunctionListener(this);
        mEditView.setTextChangeListener(this);

        // 初始化FormatFactor
        setFormatFactor(1 / editStage.getZoomFactor());
    }

    /**
     * Converts a model background into the view's form. Expand values are read only when the list
     * has exactly four entries, taken as left, top, right, bottom and each multiplied by the zoom
     * factor; [4, 2, 4, 2] at zoom 1.5 gives 6, 3, 6, 3. Any other length, or a null list, leaves
     * all four at 0.
     */
    private void convertBackgroundData(CanvasBackground background, CanvasTextView.TextBackground textBackground) {
        float zoomFactor = mEditStage.getZoomFactor();
        // 扩大尺寸
        textBackground.expandLeft = 0;
        textBackground.expandTop = 0;
        textBackground.expandRight = 0;
        textBackground.expandBottom = 0;
        if (background.expandSize != null && 4 == background.expandSize.size()) {
            textBackground.expandLeft = background.expandSize.get(0) * zoomFactor;
            textBackground.expandTop = background.expandSize.get(1) * zoomFactor;
            textBackground.expandRight = background.expandSize.get(2) * zoomFactor;
            textBackground.expandBottom = background.expandSize.get(3) * zoomFactor;
        }
        // 颜色
        textBackground.colorType = 0;
        // Colour fields are reset first, so a missing colour yields solid type 0 with no values. A
        // type other than solid or gradient also keeps type 0. Colour strings go through
        // ConvertUtil, and positions are copied as floats without being checked against the number
        // of colours.
        textBackground.colorValues = null;
        textBackground.colorPositions = null;
        textBackground.colorDirection = 0;
        if (background.colour != null) {
            if (background.colour.type.equals("solid")) {
                textBackground.colorType = 0;
            } else if (background.colour.type.equals("gradient")) {
                textBackground.colorType = 1;
            }

            if (background.colour.colors != null) {
                textBackground.colorValues = new int[background.colour.colors.size()];
                for (int i = 0; i < background.colour.colors.size(); i++) {
                    textBackground.colorValues[i] = ConvertUtil.convertColorToInt(background.colour.colors.get(i));
                }
            }
            if (background.colour.positions != null) {
                textBackground.colorPositions = new float[background.colour.positions.size()];
                for (int i = 0; i < background.colour.positions.size(); i++) {
                    textBackground.colorPositions[i] = background.colour.positions.get(i);
                }
            }
            textBackground.colorDirection = background.colour.direction;
        }
    }

    /**
     * Converts one model effect layer into the view's form, scaling the layer offset, stroke width
     * and shadow offsets and blur by the zoom factor. completeCb runs once per call: at once when
     * there is no texture URI, or from the bitmap callback after the load, even if the bitmap came
     * back null. The caller must treat textEffectLayer as filled only after completeCb has run.
     */
    private void convertEffectLayerData(CanvasEffectLayer effectLayer, CanvasTextView.TextEffectLayer textEffectLayer,
                                        Runnable completeCb) {
        float zoomFactor = mEditStage.getZoomFactor();
        textEffectLayer.layerDx = effectLayer.dx * zoomFactor;
        textEffectLayer.layerDy = effectLayer.dy * zoomFactor;

        // 颜色
        textEffectLayer.colorType = 0;
        textEffectLayer.colorValues = null;
        textEffectLayer.colorPositions = null;
        textEffectLayer.colorDirection = 0;
        if (effectLayer.colour != null) {
            if (effectLayer.colour.type.equals("solid")) {
                textEffectLayer.colorType = 0;
            } else if (effectLayer.colour.type.equals("gradient")) {
                textEffectLayer.colorType = 1;
            }

            if (effectLayer.colour.colors != null) {
                textEffectLayer.colorValues = new int[effectLayer.colour.colors.size()];
                for (int i = 0; i < effectLayer.colour.colors.size(); i++) {
                    textEffectLayer.colorValues[i] = ConvertUtil.convertColorToInt(effectLayer.colour.colors.get(i));
                }
            }
            if (effectLayer.colour.positions != null) {
                textEffectLayer.colorPositions = new float[effectLayer.colour.positions.size()];
                for (int i = 0; i < effectLayer.colour.positions.size(); i++) {
                    textEffectLayer.colorPositions[i] = effectLayer.colour.positions.get(i);
                }
            }
            textEffectLayer.colorDirection = effectLayer.colour.direction;
        }

        // 描边
        textEffectLayer.strokeWidth = 0;
        // Without a stroke the width and colour are zeroed; center maps to view stroke type 0 and
        // outer to 1.
        textEffectLayer.strokeColor = 0;
        if (effectLayer.stroke != null) {
            if (effectLayer.stroke.type.equals("center")) {
                textEffectLayer.strokeType = 0;
            } else if (effectLayer.stroke.type.equals("outer")) {
                textEffectLayer.strokeType = 1;
            }
            textEffectLayer.strokeWidth = effectLayer.stroke.width * zoomFactor;
            textEffectLayer.strokeColor = ConvertUtil.convertColorToInt(effectLayer.stroke.color);
        }

        // 阴影
        textEffectLayer.shadowDx = 0;
        textEffectLayer.shadowDy = 0;
        // A blur of -1 with zero offsets and colour is the value written when the layer has no
        // shadow.
        textEffectLayer.shadowBlur = -1;
        textEffectLayer.shadowColor = 0;
        if (effectLayer.shadow != null) {
            textEffectLayer.shadowDx = effectLayer.shadow.dx * zoomFactor;
            textEffectLayer.shadowDy = effectLayer.shadow.dy * zoomFactor;
            textEffectLayer.shadowBlur = effectLayer.shadow.blur * zoomFactor;
            textEffectLayer.shadowColor = ConvertUtil.convertColorToInt(effectLayer.shadow.color);
        }

        // 纹理
        textEffectLayer.textureMode = -1;
        // Texture mode -1 with a null bitmap means no texture; centerCrop maps to 1 and repeat to
        // 0. A texture object whose URI is empty is handled like no texture at all.
        textEffectLayer.textureBitmap = null;
        if (effectLayer.texture != null && !TextUtils.isEmpty(effectLayer.texture.uri)) {
            if (effectLayer.texture.mode.equals("centerCrop")) {
                textEffectLayer.textureMode = 1;
            } else if (effectLayer.texture.mode.equals("repeat")) {
                textEffectLayer.textureMode = 0;
            }
            // The bitmap is fetched through the stage and scaled on both axes by the zoom factor
            // read before the request, then stored on the layer; a null bitmap leaves the layer
            // without texture.
            mEditStage.getPhotoBitmapByURI(effectLayer.texture.uri, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    if (bitmap != null) {
                        textEffectLayer.textureBitmap = ImageUtil.scaleBitmap(bitmap, zoomFactor, zoomFactor);
                    }
                    completeCb.run();
                }
            });
        } else {
            completeCb.run();
        }
    }

    // 更新辅助显示View
    private void updateAuxiliaryView() {
        // Decides which edge handles can be dragged. Text on any path type other than none loses
        // all four edge handles. Straight horizontal text keeps left and right, straight vertical
        // text keeps top and bottom. Corner and rotate handles are not touched here.
        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        if (null != contentData.textDrawPath && !TextUtils.equals(contentData.textDrawPath.type, "none")) {
            mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, false);
            mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, false);
            mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, false);
            mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, false);
        } else {
            if (TextUtils.equals(((CanvasTextContent) mContentData).textOrientation, "horizontal")) {
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, false);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, false);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, true);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, true);
            } else {
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, true);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, true);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, false);
                mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, false);
            }
        }
    }

    // 更新内容扩张尺寸到CanvasEditView
    private void updateContentExpandSize() {
        // 更新扩张尺寸
        mTextView.updateContentExpandSize();
        // The text view recomputes how far its drawing spills past the text box, and the four
        // values are handed to the edit view in the order the text view returns them. Every setter
        // that can change drawing outside the box calls this afterwards.
        float[] expandSize = mTextView.getContentExpandSize();
        mEditView.updateContentExpandSize(expandSize[0], expandSize[1], expandSize[2], expandSize[3]);

        // 更新选区包围盒
        if (null != mParentGroup) {
            // A grouped element also makes its group recompute its own spill and member positions,
            // so the group's frame follows this member.
            mParentGroup.updateExpandSizeAndMemberPosition();
        }
    }

    /**
     * 按照比例调整文本内容实际显示尺寸
     *
     * @param zoomFactor 缩放因子
     * @param offsetX    水平偏移量
     * @param offsetY    竖直偏移量
     */
    public void adjustTextContent(float zoomFactor, float offsetX, float offsetY) {
        // Places the element from its stored transform mapped through zoomFactor and an offset;
        // the results go to setPosition and setScale as model values, on top of which they apply
        // the stage zoom. Example: left 10, zoomFactor 2, offsetX 5 passes 25. Those setters and
        // setTextSize write back into the model, so afterwards the stored left, top, scale and
        // text size hold the adjusted values. The text size is set without resizing or recording.
        if (null == mContentData) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) mContentData;

        // 变换
        CanvasTransform transform = contentData.transform;
        float left = transform.left * zoomFactor + offsetX;
        float top = transform.top * zoomFactor + offsetY;
        float scaleX = transform.scaleX * zoomFactor;
        float scaleY = transform.scaleY * zoomFactor;
        // 先设置位置
        setPosition(left, top);
        // 再设置尺寸
        setScale(scaleX, scaleY);
        // 设置文字尺寸
        float textSize = contentData.textSize * zoomFactor;
        setTextSize(textSize, false, false);
    }

    /**
     * 重设文本框大小，文本大小会随之自适应变化
     */
    public void resizeTextEditBox() {
        // Derives the current box size in view pixels from the model, width times scaleX times
        // zoom, e.g. 200 x 1.5 x 0.5 = 150, and likewise for the height, then runs the full
        // fitting logic with that size.
        float zoomFactor = mEditStage.getZoomFactor();
        CanvasTransform transform = mContentData.transform;
        float viewWith = transform.width * transform.scaleX * zoomFactor;
        float viewHeight = transform.height * transform.scaleY * zoomFactor;
        resizeTextEditBox(viewWith, viewHeight);
    }

    // 设置formatFactor
    public void setFormatFactor(float formatFactor) {
        // Ignored before the text view exists or for a non-positive factor. The constructor passes
        // 1 / zoom, so a stage zoom of 2 gives 0.5.
        if (mTextView == null) {
            return;
        }
        if (formatFactor <= 0) {
            return;
        }
        mTextView.setFormatFactor(formatFactor);
    }

    /**
     * 设置文本View是否禁止格式化
     *
     * @param isForbidFormat 是否禁止格式化
     */
    public void setIsForbidFormat(boolean isForbidFormat) {
        // Forwards the flag to the text view only; nothing is stored in the model or recorded.
        if (mTextView == null) {
            return;
        }
        mTextView.setIsForbidFormat(isForbidFormat);
    }

    /**
     * 调整文字编辑框尺寸，尺寸参数单位：像素
     *
     * @param width  编辑框宽度
     * @param height 编辑框高度
     */
    public void resizeTextEditBox(float width, float height) {
        // Fits the box to a requested size in view pixels; a zero or negative dimension is
        // ignored. A path type other than none and circular_arc matches none of the branches below
        // and changes nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        CanvasTextContent contentData = (CanvasTextContent) mContentData;

        // 1、带绘制路径的文字
        if (null != contentData.textDrawPath && !TextUtils.equals("none", contentData.textDrawPath.type)) {
            // 圆弧路径
            if (TextUtils.equals("circular_arc", contentData.textDrawPath.type)) {
                // a、获取适配中心角的包裹尺寸
                float centralAngle = mTextView.getTextDrawPathCentralAngle();
                contentData.textDrawPath.centralAngle = centralAngle;
                float[] viewDimen = mTextView.getCircularArcWrapDimension(centralAngle);

                // b、宽度取包裹宽度与当前宽度的均值
                float topViewWidth = (viewDimen[0] + mEditView.getContentWidth()) / 2;
                float topViewHeight = mEditView.getContentHeight();
                float[] pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_RIGHT, topViewWidth, topViewHeight);
                mEditView.setContentPosition(pos[0], pos[1]);
                mEditView.setContentDimension(topViewWidth, topViewHeight);

                // c、宽度设为包裹宽度
                float leftViewWidth = viewDimen[0];
                float leftViewHeight = mEditView.getContentHeight();
                pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_LEFT, leftViewWidth, leftViewHeight);
                mEditView.setContentPosition(pos[0], pos[1]);
                mEditView.setContentDimension(leftViewWidth, leftViewHeight);

                // d、高度设为包裹高度，按中心角方向确定缩放锚点
                float rightViewWidth = mEditView.getContentWidth();
                float rightViewHeight = viewDimen[1];
                // A central angle of zero or more uses the bottom handle for the height change, a
                // negative angle the top handle.
                if (contentData.textDrawPath.centralAngle >= 0) {
                    pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_BOTTOM, rightViewWidth, rightViewHeight);
                } else {
                    pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_TOP, rightViewWidth, rightViewHeight);
                }
                // Only these two calls use the notifying variants; the earlier steps move the view
                // without notification.
                mEditView.setContentPositionAndNotifyChanged(pos[0], pos[1]);
                mEditView.setContentDimensionAndNotifyChanged(rightViewWidth, rightViewHeight);
            }
        } else if (null == mParentGroup) {    // 2、独立存在的文字
            // A standalone box keeps its size along the text flow and measures the other dimension
            // from the wrapped text. Horizontal text keeps the given width and takes the height
            // from the wrap, and vertical text keeps the given height and takes the width.
            if (null != mTextView) {
                // a、先设置paddingTop为0，防止影响尺寸计算
                mTextView.setTextPadding(0, 0);

                // b、对包裹的尺寸宽高调整
                if (((CanvasTextContent) (mContentData)).textOrientation.equals("horizontal")) {
                    height = mTextView.getHorizontalWrapHeight(width);
                } else if (((CanvasTextContent) (mContentData)).textOrientation.equals("vertical")) {
                    width = mTextView.getVerticalWrapWidth(height);
                }
            }
            // 计算文本框的位置
            float[] pos = null;
            // Horizontal text is resized through the bottom handle and vertical text through the
            // left handle. Any other orientation leaves pos null, so only the size changes and the
            // position stays.
            if (((CanvasTextContent) (mContentData)).textOrientation.equals("horizontal")) {
                pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_BOTTOM, width, height);
            } else if (((CanvasTextContent) (mContentData)).textOrientation.equals("vertical")) {
                pos = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_LEFT, width, height);
            }

            if (pos != null) {
                mEditView.setContentPositionAndNotifyChanged(pos[0], pos[1]);
            }
            mEditView.setContentDimensionAndNotifyChanged(width, height);
        } else {    // 3、组内文字：调整字体大小和paddingTop
            if (null != mTextView) {
                // Inside a group the box size is fixed and the font is changed instead. The text
                // view returns the largest size that fits, in view pixels, which is divided by the
                // zoom to get a model size; 48 at zoom 2 stores 24. An orientation other than
                // horizontal or vertical keeps the current size.
                float zoomFactor = mEditStage.getZoomFactor();
                // a、计算适配编辑框的最大字体尺寸
                float textSize = ((CanvasTextContent) mContentData).textSize * zoomFactor;
                if (((CanvasTextContent) mContentData).textOrientation.equals("horizontal")) {
                    textSize = mTextView.getHorizontalInsideMaxTextSize(width, height);
                    textSize = textSize / zoomFactor;
                } else if (((CanvasTextContent) mContentData).textOrientation.equals("vertical")) {
                    textSize = mTextView.getVerticalInsideMaxTextSize(width, height);
                    textSize = textSize / zoomFactor;
                }
                // Called without resizing and without recording, so it does not loop back into
                // this method and adds no undo entry.
                setTextSize(textSize, false, false);

                // b、设置paddingTop
                float paddingTop = 0;
                // The leftover space across the text flow is split evenly and applied as the
                // second padding value for both orientations: a box height of 100 with a wrap
                // height of 60 gives 20. When the text already fills or exceeds the box, the
                // padding stays 0.
                if (((CanvasTextContent) mContentData).textOrientation.equals("horizontal")) {
                    float horizontalHeight = mTextView.getHorizontalWrapHeight(width);
                    if (height > horizontalHeight) {
                        paddingTop = (height - horizontalHeight) / 2;
                    }
                } else if (((CanvasTextContent) mContentData).textOrientation.equals("vertical")) {
                    float verticalWidth = mTextView.getVerticalWrapWidth(height);
                    if (width > verticalWidth) {
                        paddingTop = (width - verticalWidth) / 2;
                    }
                }
                mTextView.setTextPadding(0, paddingTop);
            }
            // The group then recalculates its selection bound to match the refitted member.
            mParentGroup.resetSelectedMemberBound();
        }
    }

    @Override
    public void setPosition(float left, float top) {
        // Takes model coordinates and does nothing until content data, its transform and the edit
        // view exist. The view position is the model value times zoom; onViewPositionChanged
        // divides the zoom back out to update the model, so left 30 at zoom 2 becomes 60 on screen
        // and stays 30 in the model.
        if (null == mContentData || null == mContentData.transform || null == mEditView) {
            return;
        }

        // 通知变换
        float zoomFactor = mEditStage.getZoomFactor();
        float viewLeft = left * zoomFactor;
        float viewTop = top * zoomFactor;
        onViewPositionChanged(viewLeft, viewTop);

        mEditView.setContentPosition(viewLeft, viewTop);
    }

    @Override
    public void setRotation(float rotate) {
        // The angle goes into the model through onViewRotateChanged before the edit view itself is
        // rotated.
        if (null == mContentData || null == mContentData.transform || null == mEditView) {
            return;
        }
        onViewRotateChanged(rotate);
        mEditView.setRotation(rotate);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        // Unlike position, scale is written straight into the model, and the box size follows as
        // width x scale x zoom; a width of 100 with scaleX 2 at zoom 0.5 gives 100 pixels.
        if (null == mContentData || null == mContentData.transform || null == mEditView) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        float viewWidth = mContentData.transform.width * scaleX * zoomFactor;
        float viewHeight = mContentData.transform.height * scaleY * zoomFactor;
        mContentData.transform.scaleX = scaleX;
        mContentData.transform.scaleY = scaleY;
        mEditView.setContentDimension(viewWidth, viewHeight);
    }

    /**
     * The one-argument overloads from here to setTextUnderline forward with every boolean set to
     * true, so they record undo entries and resize the box where the full method can. For the draw
     * path that single flag means resize, because draw-path changes are never recorded.
     */
    public void setTextAlignment(String alignment) {
        setTextAlignment(alignment, true);
    }

    public void setTextBackground(CanvasBackground textBackground) {
        setTextBackground(textBackground, true);
    }

    public void setTextBold(boolean isBold) {
        setTextBold(isBold, true);
    }

    public void setTextColour(String type, List<String> colors, List<Float> positions, float direction) {
        setTextColour(type, colors, positions, direction, true);
    }

    public void setTextContent(String textContent) {
        setTextContent(textContent, true, true);
    }

    public void setTextDrawPath(String type, float centerAngle) {
        setTextDrawPath(type, centerAngle, true);
    }

    /**
     * Stores the list in the model before any conversion and writes no undo record. A null or
     * empty list clears the view's layers and refreshes the spill at once; otherwise each layer is
     * converted, possibly waiting on a texture load, and the view changes only after every
     * conversion has finished.
     */
    public void setTextEffectLayers(final List<CanvasEffectLayer> effectLayers) {
        if (null == mContentData || null == mTextView) {
            return;
        }
        CanvasTextContent contentData = (CanvasTextContent) mContentData;

        contentData.textEffectLayers = effectLayers;

        if (null == effectLayers || effectLayers.isEmpty()) {
            mTextView.clearTextEffectLayers();

            // 更新扩张的尺寸
            updateContentExpandSize();
        } else {
            final int textEffectCount = effectLayers.size();
            // Each result lands in the slot of its index, so the order matches the model list
            // whatever order the textures finish in; the counter lives in a one-element array so
            // the callbacks can change it. With three layers where layer 1 waits on a texture,
            // layers 0 and 2 bring the count to 2 at once, and layer 1 later brings it to 3 and
            // applies all three.
            final CanvasTextView.TextEffectLayer[] textEffectArray = new CanvasTextView.TextEffectLayer[textEffectCount];
            final int[] completeCount = {0};
            for (int i = 0; i < textEffectCount; i++) {
                final int index = i;
                final CanvasEffectLayer effectLayer = effectLayers.get(i);
                final CanvasTextView.TextEffectLayer textEffectLayer = new CanvasTextView.TextEffectLayer();
                convertEffectLayerData(effectLayer, textEffectLayer, new Runnable() {
                    @Override
                    public void run() {
                        textEffectArray[index] = textEffectLayer;
                        completeCount[0]++;
                        //  如果所有特效都获取完毕，更新特效
                        if (completeCount[0] == textEffectCount) {
                            mTextView.setTextEffectLayers(new ArrayList<>(Arrays.asList(textEffectArray)));

                            // 更新扩张的尺寸
                            updateContentExpandSize();
                        }
                    }
                });
            }
        }
    }

    public void setTextGradientColor(List<String> colors, List<Float> positions, float direction) {
        setTextGradientColor(colors, positions, direction, true);
    }

    public void setTextItalic(boolean isItalic) {
        setTextItalic(isItalic, true);
    }

    public void setTextLetterSpacing(float letterSpacing) {
        setTextLetterSpacing(letterSpacing, true, true);
    }

    public void setTextLineSpacing(float lineSpacing) {
        setTextLineSpacing(lineSpacing, true, true);
    }

    /**
     * The small typeface is used only while the full typeface file is absent from the cache. If
     * the small typeface file is missing or Typeface.createFromFile throws, the call ends with the
     * model and the view unchanged.
     */
    public void setTextMinTypeface(String minTypeface, boolean isResizeContent, boolean isNeedRecord) {
        // 已经有缓存字体，不使用最小字体
        String typefacePath = CanvasEditManager.getInstance().getTypefacePath(((CanvasTextContent) mContentData).textTypeface);
        if (FileUtil.isFileExist(typefacePath)) {
            return;
        }

        String minTypefacePath = CanvasEditManager.getInstance().getMinTypefacePath(minTypeface);
        Typeface typeface = null;
        if (FileUtil.isFileExist(minTypefacePath)) {
            try {
                typeface = Typeface.createFromFile(minTypefacePath);
            } catch (Exception e) {
            }
        }

        // 最小字体不可用则不处理
        if (null == typeface) {
            return;
        }

        String oldMinTypeface = ((CanvasTextContent) (mContentData)).textMinTypeface;

        ((CanvasTextContent) (mContentData)).textMinTypeface = minTypeface;

        mTextView.setTextTypeface(typeface);

        // A parent group in repeat mode regenerates its bitmap and re-renders so the typeface
        // change reaches the group's drawing.
        CanvasEditElementGroup group = getParentGroup();
        if (null != group
                && TextUtils.equals("repeat", ((CanvasGroupContent) group.getContentData()).mode)) {
            group.updateGroupBitmap();
            group.renderEditView();
        }

        if (isResizeContent) {
            // 更新文本编辑框大小
            resizeTextEditBox();
        }

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            // The record pairs the previous and new small-typeface names for undo.
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_MINTYPEFACE, oldMinTypeface, minTypeface);
        }
    }

    public void setTextOrientation(String orientation) {
        setTextOrientation(orientation, true);
    }

    public void setTextReflection(float gap, float opacity, float fade) {
        setTextReflection(gap, opacity, fade, true);
    }

    public void setTextShadow(float dx, float dy, float blur, String color) {
        setTextShadow(dx, dy, blur, color, true);
    }

    public void setTextSize(float textSize) {
        setTextSize(textSize, true, true);
    }

    public void setTextSolidColor(String color) {
        setTextSolidColor(color, true);
    }

    public void setTextStroke(String type, float width, String color) {
        setTextStroke(type, width, color, true);
    }

    public void setTextTexture(String textureMode, String textureUri) {
        setTextTexture(textureMode, textureUri, true);
    }

    public void setTextTypeface(String typeface, String fontName) {
        setTextTypeface(typeface, fontName, true, true);
    }

    public void setTextUnderline(boolean isUnderline) {
        setTextUnderline(isUnderline, true);
    }

    //---------------- 修改属性-----------

    public void setTextAlignment(String textAlignment, boolean isNeedRecord) {
        // Empty input and any value other than left, center or right are ignored, leaving model
        // and view unchanged. The model string and the view constant change together, and the
        // record keeps the previous string.
        if (TextUtils.isEmpty(textAlignment)) {
            return;
        }

        if (null == mContentData || null == mTextView) {
            return;
        }

        if (!textAlignment.equals("left") &&
                !textAlignment.equals("center") &&
                !textAlignment.equals("right")) {
            return;
        }

        // 旧的对齐方式
        String oldTextAlginment = ((CanvasTextContent) mContentData).textAlignment;
        ((CanvasTextContent) mContentData).textAlignment = textAlignment;

        if (textAlignment.equals("left")) {
            mTextView.setTextAlignmentEx(CanvasTextView.TEXT_ALIGN_LEFT);
        } else if (textAlignment.equals("center")) {
            mTextView.setTextAlignmentEx(CanvasTextView.TEXT_ALIGN_CENTER);
        } else if (textAlignment.equals("right")) {
            mTextView.setTextAlignmentEx(CanvasTextView.TEXT_ALIGN_RIGHT);
        }

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_ALIGNMENT, oldTextAlginment, textAlignment);
        }
    }

    public void setTextBackground(CanvasBackground textBackground, boolean isNeedRecord) {
        if (mContentData == null || null == mTextView) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        // 如果背景数据为空，说明没有初始化
        if (null == contentData.textBackground) {
            contentData.textBackground = new CanvasBackground();
        }

        // The previous background is cloned before anything changes, so the record holds its own
        // copy; the new state is cloned again when the record is written.
        CanvasBackground preBackground = null;
        if (isNeedRecord) {
            preBackground = contentData.textBackground.clone();
        }

        CanvasTextView.TextBackground bitmapBackground = null;
        // A null argument clears the background from the view while the stored background stays as
        // it was; a non-null one replaces the model object and is converted with the current zoom.
        if (null != textBackground) {
            contentData.textBackground = textBackground;
            bitmapBackground = new CanvasTextView.TextBackground();
            convertBackgroundData(textBackground, bitmapBackground);
        }
        mTextView.setTextBackground(bitmapBackground);

        // 更新元素尺寸
        updateContentExpandSize();

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_BACKGROUND, preBackground, contentData.textBackground.clone());
        }
    }

    public void setTextBold(boolean isBold, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }

        // Bold is stored and passed on without a spill update or resize.
        boolean oldTextBold = ((CanvasTextContent) (mContentData)).textBold;
        ((CanvasTextContent) (mContentData)).textBold = isBold;
        mTextView.setTextBold(isBold);

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_BOLD, oldTextBold, isBold);
        }
    }

    public void setTextColour(String type, List<String> colors, List<Float> positions, float direction, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }

        // Only solid and gradient pass; a null type fails here too, since TextUtils.equals
        // compares null as a value.
        if (!TextUtils.equals(type, "solid") && !TextUtils.equals(type, "gradient")) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) (mContentData);
        if (null == contentData.textColour) {
            contentData.textColour = new CanvasColour();
        }

        CanvasColour preColour = null;
        if (isNeedRecord) {
            preColour = contentData.textColour.clone();
        }

        contentData.textColour.type = type;
        contentData.textColour.colors = colors;
        contentData.textColour.positions = positions;
        contentData.textColour.direction = direction;

        // If the resulting colour does not pass isEnable, type and colours are replaced by solid
        // black; the positions and direction written above stay as given.
        if (!contentData.textColour.isEnable()) {
            contentData.textColour.type = "solid";
            contentData.textColour.colors = Arrays.asList(DEFAULT_FONT_COLOR);
        }

        // 设置渐变颜色
        int textColorType = 0;
        // The view gets 0 for solid and 1 for gradient, and empty colour or position lists reach
        // it as null arrays.
        if (contentData.textColour.type.equals("solid")) {
            textColorType = 0;
        } else if (contentData.textColour.type.equals("gradient")) {
            textColorType = 1;
        }

        int[] colorValues = null;
        if (null != contentData.textColour.colors && !contentData.textColour.colors.isEmpty()) {
            colorValues = new int[contentData.textColour.colors.size()];
            for (int i = 0; i < contentData.textColour.colors.size(); i++) {
                colorValues[i] = ConvertUtil.convertColorToInt(contentData.textColour.colors.get(i));
            }
        }
        float[] colorPositions = null;
        if (null != contentData.textColour.positions && !contentData.textColour.positions.isEmpty()) {
            colorPositions = new float[contentData.textColour.positions.size()];
            for (int i = 0; i < contentData.textColour.positions.size(); i++) {
                colorPositions[i] = contentData.textColour.positions.get(i);
            }
        }

        mTextView.setTextColour(textColorType, colorValues, colorPositions, direction);

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_COLOUR, preColour, contentData.textColour.clone());
        }
    }

    public void setTextContent(String textContent, boolean isResizeContent, boolean isNeedRecord) {
        // Empty text is rejected, so the content cannot be cleared through this method. With
        // resizing on, the box is refitted to the new wrapped text.
        if (TextUtils.isEmpty(textContent)) {
            return;
        }

        if (null == mContentData || null == mTextView) {
            return;
        }

        // 获取旧的文本内容
        String oldTextContent = ((CanvasTextContent) (mContentData)).text;

        // 设置新的文本内容
        ((CanvasTextContent) (mContentData)).text = textContent;
        mTextView.setTextContent(textContent);

        if (isResizeContent) {
            // 调整文本框尺寸
            resizeTextEditBox();
        }

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_CONTENT, oldTextContent, textContent);
        }
    }

    public void setTextDrawPath(String textDrawpath, float centerAngle, boolean isResizeContent) {
        // Accepts only none and circular_arc, and only for an element outside any group. The model
        // path is created on demand and overwritten; none maps to view type -1 and circular_arc to
        // 88. No undo record is written, and the flag only decides whether the box is refitted.
        if (null == mContentData || null == mTextView) {
            return;
        }
        if (!TextUtils.equals(textDrawpath, "none") && !TextUtils.equals(textDrawpath, "circular_arc")) {
            return;
        }

        // 当前文字所在组，不允许进行设置
        if (null != mParentGroup) {
            return;
        }

        // 获取文字数据
        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        if (null == contentData.textDrawPath) {
            contentData.textDrawPath = new CanvasDrawPath();
        }
        contentData.textDrawPath.type = textDrawpath;
        contentData.textDrawPath.centralAngle = centerAngle;

        int drawpathType = -1;
        if (textDrawpath.equals("none")) {
            drawpathType = -1;
        } else if (textDrawpath.equals("circular_arc")) {
            drawpathType = 88;
        }
        mTextView.setTextDrawPathWithAngle(drawpathType, centerAngle);

        // 更新辅助点显示的状态
        updateAuxiliaryView();

        // 更新文本框尺寸
        if (isResizeContent) {
            resizeTextEditBox();
        }
    }

    public void setTextGradientColor(List<String> colors, List<Float> positions, float direction, boolean isNeedRecord) {
        setTextColour("gradient", colors, positions, direction, isNeedRecord);
    }

    public void setTextItalic(boolean isItalic, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }

        // 得到旧的斜体状态
        boolean oldTextItalic = ((CanvasTextContent) (mContentData)).textItalic;
        // 设置新的斜体状态
        ((CanvasTextContent) mContentData).textItalic = isItalic;

        mTextView.setTextItalic(isItalic);

        // 更新扩张的尺寸
        updateContentExpandSize();

        // 当前文字方向为竖直的，在设置斜体后，需要更新文字框的尺寸
        if (((CanvasTextContent) mContentData).textOrientation.equals("vertical")) {
            resizeTextEditBox();
        }

        // 添加修改记录
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_ITALIC, oldTextItalic, isItalic);
        }
    }

    /**
     * The spacing is stored and passed to the view as given, without zoom scaling; line spacing
     * below is handled the same way.
     */
    public void setTextLetterSpacing(float letterSpacing, boolean isResizeContent, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }
        // 记录旧的间距
        float oldTextLetterSpacing = ((CanvasTextContent) mContentData).textLetterSpacing;
        // 设置新间距
        ((CanvasTextContent) mContentData).textLetterSpacing = letterSpacing;

        mTextView.setTextLetterSpacing(letterSpacing);

        // 是否调整内容尺寸
        if (isResizeContent) {
            resizeTextEditBox();
        }

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_LETTERSPACING, oldTextLetterSpacing, letterSpacing);
        }
    }

    public void setTextLineSpacing(float lineSpacing, boolean isResizeContent, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }
        // 记录旧的间距
        float oldTextLineSpacing = ((CanvasTextContent) mContentData).textLineSpacing;
        // 设置新间距
        ((CanvasTextContent) mContentData).textLineSpacing = lineSpacing;

        mTextView.setTextLineSpacing(lineSpacing);

        // 是否调整内容尺寸
        if (isResizeContent) {
            resizeTextEditBox();
        }

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_LINESPACING, oldTextLineSpacing, lineSpacing);
        }
    }

    public void setTextOrientation(String orientation, boolean isNeedRecord) {
        // Empty or unknown orientations are ignored. When the orientation really changes, a
        // standalone box turns in place with width and height trading roles around the old centre,
        // while a grouped element is refitted. Applying the same orientation again, as
        // renderEditView does, only updates the view and the handles.
        if (TextUtils.isEmpty(orientation)) {
            return;
        }

        if (null == mContentData || null == mTextView) {
            return;
        }

        // 过滤其他的输入
        if (!orientation.equals("horizontal") &&
                !orientation.equals("vertical")) {
            return;
        }
        // 保存旧的方向
        String oldOrientation = ((CanvasTextContent) mContentData).textOrientation;
        // 设置新的方向
        ((CanvasTextContent) mContentData).textOrientation = orientation;

        if (orientation.equals("horizontal")) {
            mTextView.setTextOrientation(CanvasTextView.TEXT_ORIENT_HORIZONTAL);
        } else if (orientation.equals("vertical")) {
            mTextView.setTextOrientation(CanvasTextView.TEXT_ORIENT_VERTICAL);
        }

        // 更新辅助点显示
        updateAuxiliaryView();

        // 文字方向改变，文本框的位置需要重设
        if (!TextUtils.equals(oldOrientation, orientation)) {
            // 单个文本内容
            if (null == mParentGroup) {
                // 变换
                float zoomFactor = mEditStage.getZoomFactor();
                CanvasTransform transform = mContentData.transform;
                // Worked case at zoom 1: a vertical box at (0, 0) sized 100 x 300 has centre (50,
                // 150). Switching to horizontal sets viewWidth to the wrap height H measured for a
                // width of 300, so the new box is 300 wide and H high, placed at left 50 - 150 =
                // -100 and top 150 - H / 2.
                float centerX = (transform.left + transform.width * transform.scaleX / 2) * zoomFactor;
                float centerY = (transform.top + transform.height * transform.scaleY / 2) * zoomFactor;
                float viewWidth = transform.width * transform.scaleX * zoomFactor;
                float viewHeight = transform.height * transform.scaleY * zoomFactor;
                // 宽高互换，围绕中心点重新布局
                if (orientation.equals("horizontal")) {
                    // 水平方向：新的高度为按原高度换行后的高度
                    viewWidth = mTextView.getHorizontalWrapHeight(viewHeight);
                } else if (orientation.equals("vertical")) {
                    // 竖直方向：新的宽度为按原宽度换行后的宽度
                    viewHeight = mTextView.getVerticalWrapWidth(viewWidth);
                }
                float left = centerX - viewHeight / 2;
                float top = centerY - viewWidth / 2;
                // Position and size go to the view without notification and into the model through
                // the callbacks called directly; passing (viewHeight, viewWidth) is what turns the
                // old height into the new width.
                mEditView.setContentPosition(left, top);
                onViewPositionChanged(left, top);
                // 尺寸
                mEditView.setContentDimension(viewHeight, viewWidth);
                onViewDimensionChanged(viewHeight, viewWidth);
            } else {
                resizeTextEditBox();
            }
        }

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_ORIENTATION, oldOrientation, orientation);
        }
    }

    public void setTextReflection(float gap, float opacity, float fade, boolean isNeedRecord) {
        // Only the gap is a length and is scaled by zoom for the view; opacity and fade pass
        // through unchanged, and the model keeps unscaled values.
        if (null == mContentData || null == mTextView) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        // 如果数据为空，说明没有初始化
        if (null == contentData.textReflection) {
            contentData.textReflection = new CanvasReflection();
        }

        CanvasReflection preReflection = null;
        if (isNeedRecord) {
            preReflection = contentData.textReflection.clone();
        }

        float zoomFactor = mEditStage.getZoomFactor();
        contentData.textReflection.gap = gap;
        contentData.textReflection.opacity = opacity;
        contentData.textReflection.fade = fade;
        mTextView.setTextReflection(gap * zoomFactor, opacity, fade);

        // 更新元素尺寸
        updateContentExpandSize();

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_REFLECTION, preReflection, contentData.textReflection.clone());
        }
    }

    public void setTextShadow(float dx, float dy, float blur, String color, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }
        // Offsets and blur are scaled by zoom for the view while the model keeps the given values;
        // the colour string is converted with ConvertUtil.
        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        // 如果投影数据为空，说明没有初始化
        if (null == contentData.textShadow) {
            contentData.textShadow = new CanvasShadow();
        }

        CanvasShadow preShadow = null;

        if (isNeedRecord) {
            preShadow = contentData.textShadow.clone();
        }

        float zoomFactor = mEditStage.getZoomFactor();
        contentData.textShadow.dx = dx;
        contentData.textShadow.dy = dy;
        contentData.textShadow.blur = blur;
        contentData.textShadow.color = color;

        mTextView.setTextShadow(dx * zoomFactor, dy * zoomFactor, blur * zoomFactor, ConvertUtil.convertColorToInt(color));

        // 更新元素尺寸
        updateContentExpandSize();

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_SHADOW, preShadow, contentData.textShadow.clone());
        }
    }

    // 手动修改文字尺寸
    public void setTextSize(float textSize, boolean isResizeContent, boolean isNeedRecord) {
        // A size of zero is ignored, and nothing happens before content data and the text view
        // exist.
        if (0 == textSize) {
            return;
        }

        if (null == mContentData || null == mTextView) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) mContentData;

        // 先获取老的尺寸
        float oldTextSize = contentData.textSize;

        // 设置新的文字大小
        float zoomFactor = mEditStage.getZoomFactor();
        contentData.textSize = textSize;
        mTextView.setTextSizeEx(zoomFactor * textSize);

        // Dependent lengths are scaled by new / old size: going from 20 to 30 gives 1.5, so a
        // stroke of 4 becomes 6 and a shadow blur of 2 becomes 3. When renderEditView replays the
        // stored size the ratio is 1 and the effects are simply reapplied.
        float scale = textSize / oldTextSize;

        // 修改一些影响尺寸的属性
        if (null != contentData.textStroke) {
            // The dependent setters run with recording off, so one size change leaves a single
            // TYPE_TEXT_SIZE record; each of them also refreshes the spill.
            setTextStroke(contentData.textStroke.type, contentData.textStroke.width * scale, contentData.textStroke.color, false);
        }
        if (null != contentData.textShadow) {
            setTextShadow(contentData.textShadow.dx * scale, contentData.textShadow.dy * scale, contentData.textShadow.blur * scale, contentData.textShadow.color, false);
        }
        if (null != contentData.textReflection) {
            setTextReflection(contentData.textReflection.gap * scale, contentData.textReflection.opacity, contentData.textReflection.fade, false);
        }
        if (null != contentData.textBackground) {
            // The background is rebuilt into a new object with every expand value multiplied by
            // the scale and the colour cloned, and that object replaces the stored background
            // through setTextBackground.
            CanvasBackground scaledBackground = new CanvasBackground();
            if (null != contentData.textBackground.expandSize) {
                scaledBackground.expandSize = new ArrayList<>();
                List<Float> textExpandSizeList = contentData.textBackground.expandSize;
                for (int i = 0; i < textExpandSizeList.size(); i++) {
                    float padding = textExpandSizeList.get(i);
                    scaledBackground.expandSize.add(padding * scale);
                }
            }
            if (null != contentData.textBackground.colour) {
                scaledBackground.colour = contentData.textBackground.colour.clone();
            }
            setTextBackground(scaledBackground, false);
        }

        if (null != contentData.textEffectLayers) {
            // Effect layers are rebuilt the same way: offsets, stroke width and shadow offsets and
            // blur are scaled, while colour and texture are cloned unchanged. setTextEffectLayers
            // then converts them and may finish later if a texture has to load.
            List<CanvasEffectLayer> scaledEffectLayer = new ArrayList<>();
            for (CanvasEffectLayer effectLayer : contentData.textEffectLayers) {
                CanvasEffectLayer scaledLayer = new CanvasEffectLayer();

                scaledLayer.dx = effectLayer.dx * scale;
                scaledLayer.dy = effectLayer.dy * scale;

                if (null != effectLayer.colour) {
                    scaledLayer.colour = effectLayer.colour.clone();
                }
                if (null != effectLayer.stroke) {
                    scaledLayer.stroke = effectLayer.stroke.clone();
                    scaledLayer.stroke.width = effectLayer.stroke.width * scale;
                }
                if (null != effectLayer.shadow) {
                    scaledLayer.shadow = effectLayer.shadow.clone();
                    scaledLayer.shadow.dx = effectLayer.shadow.dx * scale;
                    scaledLayer.shadow.dy = effectLayer.shadow.dy * scale;
                    scaledLayer.shadow.blur = effectLayer.shadow.blur * scale;
                }
                if (null != effectLayer.texture) {
                    scaledLayer.texture = effectLayer.texture.clone();
                }

                scaledEffectLayer.add(scaledLayer);
            }
            setTextEffectLayers(scaledEffectLayer);
        }

        // padding不为0时按比例缩放
        float[] textPadding = mTextView.getTextPadding();
        // Existing padding scales with the text, so (0, 20) at scale 1.5 becomes (0, 30).
        if (null != textPadding && textPadding[0] != 0 || textPadding[1] != 0) {
            mTextView.setTextPadding(textPadding[0] * scale, textPadding[1] * scale);
        }

        // 更新元素尺寸
        updateContentExpandSize();

        // 重复模式的组需要刷新
        CanvasEditElementGroup group = getParentGroup();
        // A repeat-mode parent group regenerates its bitmap so the new size shows in the group's
        // drawing.
        if (null != group
                && TextUtils.equals("repeat", ((CanvasGroupContent) group.getContentData()).mode)) {
            group.updateGroupBitmap();
            group.renderEditView();
        }

        // 文本框尺寸是否调整
        if (isResizeContent) {
            resizeTextEditBox();
        }

        // The record pairs the old and new model sizes. The edit listener hears the new model size
        // even when no record is written.
        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_SIZE, oldTextSize, textSize);
        }

        // 修改回调
        if (null != mEditListener) {
            mEditListener.onEditTextSizeChanged(this, textSize);
        }
    }

    public void setTextSolidColor(String color, boolean isNeedRecord) {
        setTextColour("solid", Arrays.asList(color), null, 0, isNeedRecord);
    }

    public void setTextStroke(String strokeType, float strokeWidth, String strokeColor, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }

        // center, outer and inner pass this filter; center maps to view stroke type 0, outer to 1,
        // and inner keeps the initial 0.
        if (!TextUtils.equals(strokeType, "center") && !TextUtils.equals(strokeType, "outer") && !TextUtils.equals(strokeType, "inner")) {
            return;
        }

        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        if (null == contentData.textStroke) {
            contentData.textStroke = new CanvasStroke();
        }

        CanvasStroke preStroke = null;
        if (isNeedRecord) {
            preStroke = contentData.textStroke.clone();
        }

        float zoomFactor = mEditStage.getZoomFactor();
        contentData.textStroke.type = strokeType;
        contentData.textStroke.width = strokeWidth;
        contentData.textStroke.color = strokeColor;

        int strokeType2 = 0;
        if (strokeType.equals("center")) {
            strokeType2 = 0;
        } else if (strokeType.equals("outer")) {
            strokeType2 = 1;
        }
        mTextView.setTextStroke(strokeType2, strokeWidth * zoomFactor, ConvertUtil.convertColorToInt(strokeColor));

        // 更新元素尺寸
        updateContentExpandSize();

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_STROKE, preStroke, contentData.textStroke.clone());
        }
    }

    /**
     * With both mode and URI set, the bitmap loads asynchronously and the model, view and undo
     * record are all updated inside the callback, so until it fires the model still holds the
     * previous texture. The pre-change copy is taken up front in either case.
     */
    public void setTextTexture(final String textureModel, final String textureUri, final boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }

        final CanvasTextContent contentData = (CanvasTextContent) mContentData;
        // 如果数据为空，说明没有初始化
        if (null == contentData.textTexture) {
            contentData.textTexture = new CanvasTexture();
        }

        final CanvasTexture preTexture = contentData.textTexture.clone();

        if (!TextUtils.isEmpty(textureModel) && !TextUtils.isEmpty(textureUri)) {
            mEditStage.getPhotoBitmapByURI(textureUri, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    contentData.textTexture.mode = textureModel;
                    contentData.textTexture.uri = textureUri;

                    int textureModelType = -1;
                    if (textureModel.equals("centerCrop")) {
                        textureModelType = 1;
                    } else if (textureModel.equals("repeat")) {
                        textureModelType = 0;
                    }

                    Bitmap rs = null;
                    if (bitmap != null) {
                        // The zoom is read when the bitmap arrives; a null bitmap still stores the
                        // new mode and URI but hands the view no bitmap.
                        float zoomFactor = mEditStage.getZoomFactor();
                        rs = ImageUtil.scaleBitmap(bitmap, zoomFactor, zoomFactor);
                    }

                    mTextView.setTextTexture(textureModelType, rs);

                    if (isNeedRecord && mEditStage != null) {
                        mEditStage.appendElementModifyRecord(CanvasEditTextElement.this, CanvasEditModifyRecord.TYPE_TEXT_TEXTURE,
                                preTexture, contentData.textTexture.clone());
                    }
                }
            });
        } else {
            // An empty mode or URI clears the view texture with mode -1 while still storing the
            // given strings in the model.
            contentData.textTexture.mode = textureModel;
            contentData.textTexture.uri = textureUri;
            mTextView.setTextTexture(-1, null);

            if (isNeedRecord && mEditStage != null) {
                mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_TEXTURE, preTexture, contentData.textTexture.clone());
            }
        }
    }

    // 修改字体
    public void setTextTypeface(String typefaceName, String fontName, boolean isResizeContent, boolean isNeedRecord) {
        // 字体名称为空时使用默认字体，否则从字体文件创建
        Typeface typeface = null;
        // An empty name selects the stage's default typeface. A name whose cached file is missing
        // ends the call with nothing changed. The record stores typeface name and font name
        // together as a Pair for undo.
        if (TextUtils.isEmpty(typefaceName)) {
            typeface = mEditStage.getDefaultTypeface();
        } else {
            String typefaceNamePath = CanvasEditManager.getInstance().getTypefacePath(typefaceName);
            if (FileUtil.isFileExist(typefaceNamePath)) {
                typeface = Typeface.createFromFile(typefaceNamePath);
            }
        }

        if (null == typeface) {
            return;
        }

        String oldTypefaceName = ((CanvasTextContent) (mContentData)).textTypeface;
        String oldFontName = ((CanvasTextContent) (mContentData)).textFontName;
        Pair<String, String> oldFontNamePair = new Pair<>(oldTypefaceName, oldFontName);

        ((CanvasTextContent) mContentData).textTypeface = typefaceName;
        ((CanvasTextContent) mContentData).textFontName = fontName;
        mTextView.setTextTypeface(typeface);

        if (isResizeContent) {
            // 更新文本编辑框大小
            resizeTextEditBox();
        }

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_TYPEFACE,
                    oldFontNamePair, new Pair<>(typefaceName, fontName));
        }
    }

    public void setTextUnderline(boolean isUnderline, boolean isNeedRecord) {
        if (null == mContentData || null == mTextView) {
            return;
        }


        boolean oldTextUnderline = ((CanvasTextContent) (mContentData)).textUnderline;
        ((CanvasTextContent) (mContentData)).textUnderline = isUnderline;
        mTextView.setTextUnderline(isUnderline);

        if (isNeedRecord && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_TEXT_UNDERLINE, oldTextUnderline, isUnderline);
        }
    }

    //-----------------------------------------回调--------------------------------------------

    /**
     * 文字尺寸改变之后的回调函数
     *
     * @param scale 文字尺寸缩放比例
     */
    @Override
    public void onTextSizeChanged(float scale) {
        // Rejects zero, negative and NaN ratios; otherwise scales the stored model size, so 24 at
        // a ratio of 1.25 becomes 30, without resizing or recording. Within a drag, the record
        // written in onViewTransformEnd carries the size from gesture start and the current size.
        if (scale <= 0 || Float.isNaN(scale)) {
            return;
        }

        // 按比例设置字体尺寸
        setTextSize(((CanvasTextContent) mContentData).textSize * scale, false, false);
    }

    @Override
    public void onTextBoxResized(float newWidth, float newHeight) {
        // 重新调整文本框大小
        resizeTextEditBox(newWidth, newHeight);
    }

    //---------------------------------重写父类方法---------------------
    @Override
    public void renderEditView() {
        // Rebuilds the edit view from the model: clears its children, installs the text view,
        // applies position, size, rotation and opacity in view pixels, then replays every text
        // property with recording off.
        if (mEditStage == null || mContentData == null || mTextView == null) {
            return;
        }

        // 变换
        float zoomFactor = mEditStage.getZoomFactor();
        CanvasTextContent contentData = (CanvasTextContent) mContentData;
        mEditView.removeAllViews();
        // add content view
        mEditView.setContentView(mTextView);

        mEditView.setContentPosition(contentData.transform.left * zoomFactor,
                contentData.transform.top * zoomFactor);
        mEditView.setContentDimension(contentData.transform.width * contentData.transform.scaleX * zoomFactor,
                contentData.transform.height * contentData.transform.scaleY * zoomFactor);
        mEditView.setRotation(contentData.transform.rotate);
        mEditView.setContentOpacity(contentData.opacity);

        // 添加自定义顶层view
        if (null != mCustomTopView) {
            mEditView.setForegroundView(mCustomTopView);
        }

        // 设置文字属性
        setTextOrientation(contentData.textOrientation, false);
        // Orientation was replayed with its stored value, so no relayout happened; content and
        // size follow without resizing, since the box is fitted once at the end.
        setTextContent(contentData.text, false, false);
        setTextSize(contentData.textSize, false, false);
        String typefacePath = CanvasEditManager.getInstance().getTypefacePath(contentData.textTypeface);
        // The full typeface is used when no name is stored or its cached file exists. Otherwise
        // the small typeface is tried, and if its file is also missing the content is handed to
        // mEditStage.requestAndSetMinTypeface.
        if (TextUtils.isEmpty(contentData.textTypeface) || FileUtil.isFileExist(typefacePath)) { // 缓存字体文件存在
            setTextTypeface(contentData.textTypeface, contentData.textFontName, false, false);
        } else {
            // 尝试使用最小字体渲染视图
            String minTypefacePath = CanvasEditManager.getInstance().getMinTypefacePath(contentData.textMinTypeface);
            if (FileUtil.isFileExist(minTypefacePath)) {
                setTextMinTypeface(contentData.textMinTypeface, false, false);
            } else {
                mEditStage.requestAndSetMinTypeface(contentData);
            }
        }
        setTextAlignment(contentData.textAlignment, false);
        setTextBold(contentData.textBold, false);
        setTextItalic(contentData.textItalic, false);
        setTextUnderline(contentData.textUnderline, false);

        setTextLetterSpacing(contentData.textLetterSpacing, false, false);
        setTextLineSpacing(contentData.textLineSpacing, false, false);

        // A missing colour object is created before replaying; setTextColour returns early if its
        // type is neither solid nor gradient.
        if (null == contentData.textColour) {
            contentData.textColour = new CanvasColour();
        }
        setTextColour(contentData.textColour.type, contentData.textColour.colors, contentData.textColour.positions
                , contentData.textColour.direction, false);
        if (null != contentData.textStroke) {
            setTextStroke(contentData.textStroke.type, contentData.textStroke.width, contentData.textStroke.color, false);
        }
        if (null != contentData.textShadow) {
            setTextShadow(contentData.textShadow.dx, contentData.textShadow.dy, contentData.textShadow.blur, contentData.textShadow.color, false);
        }
        if (null != contentData.textTexture) {
            // Texture replay may finish later, once the stage delivers the bitmap.
            setTextTexture(contentData.textTexture.mode, contentData.textTexture.uri, false);
        }
        if (null != contentData.textReflection) {
            setTextReflection(contentData.textReflection.gap, contentData.textReflection.opacity, contentData.textReflection.fade, false);
        }
        if (null != contentData.textBackground) {
            setTextBackground(contentData.textBackground, false);
        }
        // 特效
        if (null != contentData.textEffectLayers) {
            // Effect layers and the draw path come last; the draw path is replayed without
            // resizing, and the final resizeTextEditBox fits the box to the whole replayed state.
            setTextEffectLayers(contentData.textEffectLayers);
        }
        // 设置绘制路径
        if (null != contentData.textDrawPath) {
            setTextDrawPath(contentData.textDrawPath.type, contentData.textDrawPath.centralAngle, false);
        }

        // 调整文本框尺寸
        resizeTextEditBox();
    }

    //--------------------------------------View回调--------------------------------------------

    // 响应CanvasEditView上的位置变化
    @Override
    public void onViewPositionChanged(float viewLeft, float viewTop) {
        // Converts a view position back to model units by dividing by zoom; NaN values are dropped
        // and leave the model unchanged.
        if (Float.isNaN(viewLeft) || Float.isNaN(viewTop)) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        mContentData.transform.left = viewLeft / zoomFactor;
        mContentData.transform.top = viewTop / zoomFactor;
    }

    @Override
    public void onViewDimensionChanged(float viewWidth, float viewHeight) {
        // Derives scale from the view size, scaleX = viewWidth / width / zoom, so 300 pixels over
        // a width of 100 at zoom 2 gives 1.5. Zero, negative and NaN sizes are ignored. Arc text
        // re-applies its path without resizing, and an enabled reflection refreshes the spill.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        if (Float.isNaN(viewWidth) || Float.isNaN(viewHeight)) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        CanvasTransform transform = mContentData.transform;
        transform.scaleX = viewWidth / transform.width / zoomFactor;
        transform.scaleY = viewHeight / transform.height / zoomFactor;

        // 圆弧路径需要重新刷新界面
        if (null != ((CanvasTextContent) mContentData).textDrawPath && TextUtils.equals("circular_arc", ((CanvasTextContent) mContentData).textDrawPath.type)) {
            setTextDrawPath(((CanvasTextContent) mContentData).textDrawPath.type, ((CanvasTextContent) mContentData).textDrawPath.centralAngle, false);
        }
        // 如果倒影开启了，需要更新内容扩张尺寸
        if (null != ((CanvasTextContent) mContentData).textReflection
                && ((CanvasTextContent) mContentData).textReflection.isEnable()) {
            updateContentExpandSize();
        }
    }

    @Override
    public void onViewRotateChanged(float rotate) {
        if (Float.isNaN(rotate)) {
            return;
        }
        mContentData.transform.rotate = rotate;
    }

    @Override
    public void onViewSelected(boolean isSelected) {
        // Only selection, not deselection, is reported to the listener.
        if (isSelected) {
            if (null != mEditListener) {
                mEditListener.onEditElementSelected(TYPE_ELEMENT_TEXT, this);
            }
        }
    }

    @Override
    public void onViewTransformEnd() {
        // Writes an undo record only when a start snapshot exists and the transform has changed.
        // The record carries the text size from gesture start and the current size, so size
        // changes made during the drag are undone along with it.
        if (null == mPreTransform) {
            return;
        }
        if (mContentData.transform.equals(mPreTransform)) {
            return;
        }

        CanvasEditTransformRecord transformRecord = new CanvasEditTransformRecord(mContext,
                this, mPreTransform, mContentData.transform.clone());
        transformRecord.setTransformTextSize(mPreTextSize, ((CanvasTextContent) mContentData).textSize);
        if (null != mEditStage) {
            mEditStage.appendEditRecord(transformRecord);
        }
    }

    /**
     * A clone is needed because the callbacks above mutate the model transform in place during the
     * drag, so a plain reference would always compare equal at the end.
     */
    @Override
    public void onViewTransformStart(int hitTest) {
        // 记录变换前的状态
        mPreTransform = mContentData.transform.clone();
        mPreTextSize = ((CanvasTextContent) mContentData).textSize;
    }

    @Override
    public void onViewClicked(float x, float y) {
    }

    @Override
    public void onViewLongClicked(float x, float y) {
    }

    @Override
    public void onViewDoubleClicked(float x, float y) {
        // A double click is reported with the text element type, so the listener can tell which
        // kind of element was hit.
        if (null != mEditListener) {
            mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_TEXT, this);
        }
    }
}
