/*
 * Keeps a group of photo, text and other member elements on the edit stage, and holds two
 * descriptions of each member in step. One is the member's own content transform in stage units,
 * which times the zoom factor gives pixels. The other is a GroupMemberInfo holding offset, size
 * and rotation relative to the group's unrotated top-left corner, in pixels before the group's own
 * scale. setContentData and resetGroupContent derive the group rectangle and every GroupMemberInfo
 * from the member transforms; updateGroupMemberInfo and the add methods go the other way. Gesture
 * callbacks from the group's edit view (move, rotate, resize, taps) are handed on to the members,
 * and transform start and end produce one undo record. In "repeat" mode the member layout is drawn
 * into a bitmap and handed to the stage instead of being shown.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrebex.base.R;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasImageView;
import com.elrebex.base.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * 组合元素(成员为图片、文字等元素)
 */
public class CanvasEditElementGroup extends CanvasEditElement implements CanvasEditView.OnViewTransformListener, CanvasEditView.OnViewFunctionListener
{
    /**
     * Used as the log tag when a group bound cannot be calculated in resetGroupContent or
     * setContentData.
     */
    private final String TAG = this.getClass().getName();

    /**
     * 组合元素布局(容纳全部成员视图)
     */
    private FrameLayout mGroupLayout = null;
    /**
     * 组合布局bitmap
     */
    private Bitmap mGroupBitmap = null;
    /**
     * 组合成员列表
     */
    private List<GroupMemberInfo> mGroupMemberList = null;
    /**
     * 组合元素选中的成员
     */
    private GroupMemberInfo mSelectedMember = null;
    /**
     * 记录之前的位置变化信息
     */
    private CanvasTransform mPreTransform = null;

    /**
     * The group registers itself as both listeners of its own edit view, so every drag, rotate,
     * resize and tap on the group arrives in the onView* methods below. It adds four 68x68 corner
     * scale handles and a 90x90 rotate handle at the bottom centre, the rotate handle given the
     * offset pair {0, -90}. The member list starts empty and is filled by setContentData or the
     * add methods.
     */
    public CanvasEditElementGroup(Context context, CanvasEditStage editStage)
    {
        // 10: 组合元素类型
        super(context, editStage, TYPE_ELEMENT_GROUP);
        // 初始化组合布局
        mGroupLayout = new FrameLayout(context);
        // 四角缩放及旋转操作点
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.TOP, null, CanvasEditView.HT_SCALE_LEFT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_LEFT_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.TOP, null, CanvasEditView.HT_SCALE_RIGHT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_RIGHT_BOTTOM);
        mEditView.addAuxiliaryInfo(90, 90, R.drawable.edit_rotate, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, new int[]{0, -90}, CanvasEditView.HT_ROTATE);
        // 注册监听器
        mEditView.setTransformListener(this);
        // Without this listener, clicks, double clicks and long clicks would never reach member
        // hit testing.
        mEditView.setFunctionListener(this);
        // 初始化组合内元素列表
        mGroupMemberList = new ArrayList<>();
    }

    /**
     * Returns the four corners, in world pixels, of the smallest rectangle at angle rotate that
     * holds every member, in the order top-left, top-right, bottom-left, bottom-right of the
     * group's own frame. Callers rely on this order: points 0 and 3 are opposite corners, 1 lies
     * along the width from 0 and 2 along the height. It returns null when the list is empty or
     * every member is skipped.
     */
    private List<PointF> calculateGroupWorldBoundPoints(List<CanvasContent> memberContentList, float rotate)
    {
        float zoomFactor = mEditStage.getZoomFactor();
        // 以世界坐标原点为旋转中心计算所有元素的边界点
        Matrix rotateMatrix = new Matrix();
        // Rotating by -rotate turns the group's frame axis-aligned so a plain min/max box can be
        // taken. The pivot is the origin because the same pivot is used to rotate back at the end,
        // so the pivot does not change the result.
        rotateMatrix.setRotate(-rotate, 0, 0);
        RectF boundRectF = null;
        float[] memberBoundPoints = null;
        // 临时变量
        Matrix tempMatrix = new Matrix();
        for (CanvasContent memberContent : memberContentList)
        {
            CanvasTransform transform = memberContent.transform;
            // Unrotated member corners in pixels, with the member's own scale applied. Example:
            // left 10, top 20, width 100, height 50, scale 1, zoom 2 gives (20,40), (220,40),
            // (20,140), (220,140).
            memberBoundPoints = new float[]{
                    transform.left * zoomFactor, transform.top * zoomFactor,
                    transform.left * zoomFactor + transform.width * transform.scaleX * zoomFactor, transform.top * zoomFactor,
                    transform.left * zoomFactor, transform.top * zoomFactor + transform.height * transform.scaleY * zoomFactor,
                    transform.left * zoomFactor + transform.width * transform.scaleX * zoomFactor, transform.top * zoomFactor + transform.height * transform.scaleY * zoomFactor
            };
            // 围绕元素中心应用元素自身旋转
            tempMatrix.reset();
            // Applies the member's own rotation about its centre, which is (120,90) in the example
            // above, so the corners are where the member really sits on the stage.
            tempMatrix.setRotate(transform.rotate, transform.left * zoomFactor + transform.width * transform.scaleX * zoomFactor / 2, transform.top * zoomFactor + transform.height * transform.scaleY * zoomFactor / 2);
            tempMatrix.mapPoints(memberBoundPoints);
            // 应用组合逆旋转
            rotateMatrix.mapPoints(memberBoundPoints);
            // 求出转正之后的组合边界
            float left = Float.NaN, right = Float.NaN, top = Float.NaN, bottom = Float.NaN;
            // Even indices hold x and odd indices hold y. The NaN start values let the first
            // corner set all four extremes.
            for (int i = 0; i < 8; i += 2)
            {
                if (Float.isNaN(left) || left > memberBoundPoints[i])
                {
                    left = memberBoundPoints[i];
                }
                if (Float.isNaN(right) || right < memberBoundPoints[i])
                {
                    right = memberBoundPoints[i];
                }
                if (Float.isNaN(top) || top > memberBoundPoints[i + 1])
                {
                    top = memberBoundPoints[i + 1];
                }
                if (Float.isNaN(bottom) || bottom < memberBoundPoints[i + 1])
                {
                    bottom = memberBoundPoints[i + 1];
                }
            }
            // 判断计算的组合边界是否正常
            if (Float.isNaN(left) || Float.isNaN(top) || Float.isNaN(right) || Float.isNaN(bottom))
            {
                // A member whose corners came out NaN is left out, so it cannot spoil the union of
                // the others.
                continue;
            }
            if (boundRectF == null)
            {
                boundRectF = new RectF(left, top, right, bottom);
            } else
            {
                boundRectF.union(left, top, right, bottom);
            }
        }
        // Null tells resetGroupContent and setContentData to log and stop without touching the
        // group transform.
        if (boundRectF == null)
        {
            return null;
        }
        // 将转正后的外接矩形四点旋转回组合角度，得到世界坐标下的组合边界四点
        float groupLeft = boundRectF.left;
        float groupTop = boundRectF.top;
        float groupRight = boundRectF.right;
        float groupBottom = boundRectF.bottom;
        // 四点在未旋转坐标系的坐标值
        float[] unRotateBoundPts = new float[]{
                groupLeft, groupTop,
                groupRight, groupTop,
                groupLeft, groupBottom,
                groupRight, groupBottom
        };
        rotateMatrix.reset();
        // 旋转回组合角度
        rotateMatrix.setRotate(rotate, 0, 0);
        // Rotates the axis-aligned box corners back to the group angle around the same origin used
        // for the forward rotation.
        rotateMatrix.mapPoints(unRotateBoundPts);
        List<PointF> worldBoundPtList = new ArrayList<>();
        for (int i = 0; i < 8; i += 2)
        {
            worldBoundPtList.add(new PointF(unRotateBoundPts[i], unRotateBoundPts[i + 1]));
        }
        return worldBoundPtList;
    }

    /**
     * Gives the member's four corners in the group edit view's local coordinates, used to draw the
     * outline of the selected child. The member rectangle is scaled by the group scale, shifted by
     * the content padding, and turned by memberRotate about its own scaled centre. The corner
     * order matches calculateGroupWorldBoundPoints.
     */
    private List<PointF> calculateMemberLocalBoundPoints(GroupMemberInfo memberInfo)
    {
        // 应用expandSize偏移后的元素边界
        float[] contentPadding = mEditView.getContentPadding();
        // 获取组合当前的放大系数
        CanvasTransform groupTransform = mContentData.transform;
        float groupScaleX = groupTransform.scaleX;
        float groupScaleY = groupTransform.scaleY;
        // 应用组合的放大系数以及内容偏移计算出子元素当前的边界
        float left = memberInfo.memberPosX * groupScaleX + contentPadding[0];
        float top = memberInfo.memberPosY * groupScaleY + contentPadding[1];
        float right = memberInfo.memberPosX * groupScaleX + memberInfo.memberWidth * groupScaleX + contentPadding[0];
        float bottom = memberInfo.memberPosY * groupScaleY + memberInfo.memberHeight * groupScaleY + contentPadding[1];
        float[] unRotateBoundPts = new float[]{
                left, top,
                right, top,
                left, bottom,
                right, bottom
        };
        Matrix rotateMatrix = new Matrix();
        // 应用组合的放大系数以及内容偏移计算出旋转中心并应用旋转
        rotateMatrix.setRotate(memberInfo.memberRotate, memberInfo.memberPosX * groupScaleX + memberInfo.memberWidth * groupScaleX / 2 + contentPadding[0], memberInfo.memberPosY * groupScaleY + memberInfo.memberHeight * groupScaleY / 2 + contentPadding[1]);
        rotateMatrix.mapPoints(unRotateBoundPts);
        List<PointF> boundPtList = new ArrayList<>();
        for (int i = 0; i < 8; i += 2)
        {
            boundPtList.add(new PointF(unRotateBoundPts[i], unRotateBoundPts[i + 1]));
        }
        return boundPtList;
    }

    /**
     * 当修改子元素尺寸后需要重新设定其位置
     *
     * @param newWidth   新设定的子元素宽度
     * @param newHeight  新设定的子元素高度
     */
    private float[] calculateMemberScaleLocalPosition(GroupMemberInfo memberInfo, float newWidth, float newHeight)
    {
        // 当缩放时固定元素的中心点位置保持不变需重新设置元素的位置偏移值
        float centerWorldX = 0;
        float centerWorldY = 0;
        Matrix matrix = new Matrix();
        matrix.reset();
        // First pass: map the member's stored top-left through its rotation about its current
        // centre. This finds where that corner appears inside the group.
        matrix.setRotate(memberInfo.memberRotate, memberInfo.memberPosX + memberInfo.memberWidth / 2, memberInfo.memberPosY + memberInfo.memberHeight / 2);
        // 元素左上角映射到世界坐标系点位置
        float[] point = new float[]{memberInfo.memberPosX, memberInfo.memberPosY};
        matrix.mapPoints(point);

        matrix.reset();
        // Turning that corner by -memberRotate about the origin expresses it in a frame aligned
        // with the member, where adding half the new size gives the new centre.
        matrix.setRotate(-memberInfo.memberRotate, 0, 0);
        // 元素转正后左上角坐标值
        float[] unRotatePoint = new float[]{point[0], point[1]};
        matrix.mapPoints(unRotatePoint);

        matrix.reset();
        matrix.setRotate(memberInfo.memberRotate, 0, 0);
        // 已缩放宽高元素围绕左上角旋转到目标
        unRotatePoint = new float[]{unRotatePoint[0] + newWidth / 2, unRotatePoint[1] + newHeight / 2};
        // Example with memberRotate 0: all rotations are identity, the centre is (posX +
        // newWidth/2, posY + newHeight/2) and the returned position equals the old one, so the
        // member grows right and down.
        matrix.mapPoints(unRotatePoint);
        // 已缩放宽高元素中心在世界坐标
        centerWorldX = unRotatePoint[0];
        centerWorldY = unRotatePoint[1];

        matrix.reset();
        // Rotating the visible corner back about the new centre gives the unrotated top-left that
        // a member of the new size needs. The member view rotates about its centre, so this keeps
        // the visible corner in place.
        matrix.setRotate(-memberInfo.memberRotate, centerWorldX, centerWorldY);
        point = new float[]{point[0], point[1]};
        // 需要在已缩放元素固定中心的情况下新设置左上角元素坐标值
        matrix.mapPoints(point);
        // The returned array is in the same relative, unscaled pixel units as memberPosX and
        // memberPosY.
        return point;
    }

    /**
     * Gives the world-pixel top-left that the member's own transform stores, before the division
     * by zoom. The member's local top-left and centre are both converted through the group edit
     * view. The top-left is then turned by minus the group rotation about the converted centre,
     * because a member transform holds an unrotated rectangle plus a separate rotation. The
     * member's own rotation plays no part here.
     */
    private PointF calculateMemberWorldPosition(GroupMemberInfo memberInfo)
    {
        float[] contentPadding = getEditView().getContentPadding();
        float[] worldPoint = new float[2];
        // Local coordinates are the relative offset times the group scale plus the content
        // padding, the same mapping used in getTopMemberByPoint and
        // calculateMemberLocalBoundPoints.
        getEditView().convertLocalPtToWorldPt(memberInfo.memberPosX * mContentData.transform.scaleX + contentPadding[0], memberInfo.memberPosY * mContentData.transform.scaleY + contentPadding[1], worldPoint);
        float[] centerPoint = new float[2];
        getEditView().convertLocalPtToWorldPt(memberInfo.memberPosX * mContentData.transform.scaleX + (memberInfo.memberWidth * mContentData.transform.scaleX) / 2 + contentPadding[0], memberInfo.memberPosY * mContentData.transform.scaleY + (memberInfo.memberHeight * mContentData.transform.scaleY) / 2 + contentPadding[1], centerPoint);

        Matrix rotateMatrix = new Matrix();
        // The pivot must be the member centre so the member centre keeps its world position.
        rotateMatrix.setRotate(-mContentData.transform.rotate, centerPoint[0], centerPoint[1]);
        rotateMatrix.mapPoints(worldPoint);

        PointF memberPos = new PointF(worldPoint[0], worldPoint[1]);
        return memberPos;
    }

    /**
     * Hit test in the group edit view's local coordinates. It returns the last member in list
     * order whose rotated rectangle holds the point, skipping photo members whose pixel under the
     * point is fully transparent. It returns null when nothing is hit.
     */
    private GroupMemberInfo getTopMemberByPoint(float localX, float localY)
    {
        GroupMemberInfo memberInfo = null;
        // 允许超出边界部分的偏移值
        float[] contentPadding = mEditView.getContentPadding();
        // 将子元素列表中包含指定点位置的元素筛选出来
        Matrix rotateMatrix = null;
        // Walking from the end treats later list entries as on top. setContentData sorts members
        // by ascending zorder and new members are appended, so the last one is the topmost.
        for (int i = mGroupMemberList.size() - 1; i >= 0; i--)
        {
            memberInfo = mGroupMemberList.get(i);
            // The matrix is created once and reset for each member.
            if (rotateMatrix == null)
            {
                rotateMatrix = new Matrix();
            }
            rotateMatrix.reset();
            // 围绕子元素中心逆旋转
            rotateMatrix.setRotate(-memberInfo.memberRotate, memberInfo.memberPosX * mContentData.transform.scaleX + (memberInfo.memberWidth * mContentData.transform.scaleX) / 2 + contentPadding[0], memberInfo.memberPosY * mContentData.transform.scaleY + (memberInfo.memberHeight * mContentData.transform.scaleY) / 2 + contentPadding[1]);
            // 映射点坐标点
            float[] point = new float[]{localX, localY};
            // Rotating the point by -memberRotate about the member's centre turns the
            // rotated-rectangle test into two plain range checks.
            rotateMatrix.mapPoints(point);
            // 判断点是否包含在元素内容区
            if (point[0] < memberInfo.memberPosX * mContentData.transform.scaleX + contentPadding[0]
                    || point[0] > memberInfo.memberPosX * mContentData.transform.scaleX + memberInfo.memberWidth * mContentData.transform.scaleX + contentPadding[0])
            {
                // Edges count as inside because only strictly smaller or larger values are
                // rejected.
                continue;
            }
            if (point[1] < memberInfo.memberPosY * mContentData.transform.scaleY + contentPadding[1]
                    || point[1] > memberInfo.memberPosY * mContentData.transform.scaleY + memberInfo.memberHeight * mContentData.transform.scaleY + contentPadding[1])
            {
                continue;
            }
            // 子元素为图片元素(类型1)时判断其对应点是否是透明的
            if (TYPE_ELEMENT_PHOTO == memberInfo.memberElem.getElementType())
            {
                // 判断是否touch到透明区域
                CanvasEditPhotoElement photoElem = (CanvasEditPhotoElement) memberInfo.memberElem;
                // With no transform bitmap, any point inside the rectangle counts as a hit.
                if (photoElem.getPhotoTransformBitmap() != null)
                {
                    // Maps the point back to unscaled member pixels. Example: point x 125,
                    // memberPosX 10, scaleX 2, padding 5 gives (125 - 20 - 5) / 2 = 50.
                    int x = (int) ((point[0] - (memberInfo.memberPosX * mContentData.transform.scaleX) - contentPadding[0]) / mContentData.transform.scaleX);
                    int y = (int) ((point[1] - (memberInfo.memberPosY * mContentData.transform.scaleY) - contentPadding[1]) / mContentData.transform.scaleY);
                    // Points that fall outside the bitmap still count as a hit. Only an in-range
                    // pixel with alpha 0 lets the tap pass through.
                    if ((x >= 0 && x < photoElem.getPhotoTransformBitmap().getWidth()) &&
                            (y >= 0 && y < photoElem.getPhotoTransformBitmap().getHeight()))
                    {
                        int colorValue = photoElem.getPhotoTransformBitmap().getPixel(x, y);
                        if (0 == Color.alpha(colorValue))
                        {
                            // 点击透明区域
                            memberInfo = null;
                            continue;
                        }
                    }
                }
            }
            return memberInfo;
        }
        return null;
    }

    /**
     * 添加图片元素成员到组合中
     *
     * @param bitmap      要添加的图片bitmap
     * @param isPng       图片是否使用png格式存储
     * @param memberPosX  新添加图片元素相对组合偏移x值
     * @param memberPosY  新添加图片元素相对组合偏移y值
     * @param memberWidth 新添加图片元素宽度
     * @param memberHeight 新添加图片元素高度
     * @param rotate       新添加图片元素旋转角度
     * @return 返回创建的图片元素实例
     */
    public GroupMemberInfo addPhotoGroupMember(Bitmap bitmap, boolean isPng, float memberPosX, float memberPosY, float memberWidth, float memberHeight, float rotate)
    {
        // This add method and addTextGroupMember are the public add paths. They build the member,
        // then recompute the group bounds and re-render, because a new member can extend past the
        // current group rectangle.
        if (mEditStage == null || bitmap == null)
        {
            return null;
        }
        // Returns null without changing the group when the image cannot be saved.
        GroupMemberInfo newGroupMemberInfo = buildAndAddPhotoMemberInfo(bitmap, isPng, memberPosX, memberPosY, memberWidth, memberHeight, rotate);
        if (newGroupMemberInfo != null)
        {
            // 重新渲染组合布局
            resetAndRenderGroupView();
        }
        return newGroupMemberInfo;
    }

    /**
     * 添加文字元素成员到组合中
     *
     * @param text         要添加的文字
     * @param fontSize     文字字号
     * @param fontPath     字体文件路径
     * @param textTypeface 字体类型
     * @param memberPosX   新添加文字元素相对组合偏移x值
     * @param memberPosY   新添加文字元素相对组合偏移y值
     * @param memberWidth  新添加文字元素宽度
     * @param memberHeight 新添加文字元素高度
     * @param rotate       新添加文字元素旋转角度
     * @return 返回创建的文字元素
     */
    public GroupMemberInfo addTextGroupMember(String text, float fontSize, String fontPath, String textTypeface, float memberPosX, float memberPosY, float memberWidth, float memberHeight, float rotate)
    {
        // An empty or null text adds nothing and returns null.
        if (mEditStage == null || TextUtils.isEmpty(text))
        {
            return null;
        }
        GroupMemberInfo newMemberElem = buildAndAddTextMemberInfo(text, fontSize, fontPath, textTypeface, memberPosX, memberPosY, memberWidth, memberHeight, rotate);
        if (newMemberElem != null)
        {
            // Re-renders only when a member was really added.
            resetAndRenderGroupView();
        }
        return newMemberElem;
    }

    /**
     * Hands the three adjustment values to every member that is a photo, text, svg or mark
     * element. Other types are left unchanged. The group is then re-rendered once, so a
     * repeat-mode bitmap is rebuilt too.
     */
    public void adjustGroupContent(float sat, float con, float light)
    {
        // With no member list there is nothing to adjust or render.
        if (mGroupMemberList == null)
        {
            return;
        }

        for (GroupMemberInfo groupMemberInfo : mGroupMemberList)
        {
            int elementType = groupMemberInfo.memberElem.getElementType();

            // 元素类型: 1图片 3文字 2svg 4标记
            if (TYPE_ELEMENT_PHOTO == elementType)
            {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) groupMemberInfo.memberElem;
                photoElement.adjustPhotoContent(sat, con, light);
            }else if (TYPE_ELEMENT_TEXT == elementType)
            {
                CanvasEditTextElement textElement = (CanvasEditTextElement) groupMemberInfo.memberElem;
                textElement.adjustTextContent(sat, con, light);
            }else if (TYPE_ELEMENT_SVG == elementType)
            {
                CanvasEditSvgElement svgElement = (CanvasEditSvgElement) groupMemberInfo.memberElem;
                svgElement.adjustSvgContent(sat, con, light);
            }else if (TYPE_ELEMENT_MARK == elementType)
            {
                CanvasEditMarkElement markElement = (CanvasEditMarkElement) groupMemberInfo.memberElem;
                markElement.adjustMarkContent(sat, con, light);
            }
        }

        resetAndRenderGroupView();
    }


    /**
     * 创建成员元素数据，并将其和配合的绘制信息加入元素组合
     *
     * @param bitmap
     * @param isPng
     * @param memberPosX   新添加图片元素相对组合偏移x值
     * @param memberPosY   新添加图片元素相对组合偏移y值
     * @param memberWidth  新添加图片元素宽度
     * @param memberHeight 新添加图片元素高度
     * @param rotate       新添加图片元素旋转角度
     */
    public GroupMemberInfo buildAndAddPhotoMemberInfo(Bitmap bitmap, boolean isPng, float memberPosX, float memberPosY, float memberWidth, float memberHeight, float rotate)
    {
        // Builds a photo member and appends it, but does not recompute bounds or render;
        // addPhotoGroupMember does that afterwards. Position and size are relative pixels before
        // the group scale. The group transform and edit view must already be placed, because the
        // member's world position is derived from them.
        if (mEditStage == null || bitmap == null)
        {
            return null;
        }
        float zoomFactor = mEditStage.getZoomFactor();

        // 构造新的子元素成员信息并添加进组合中
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        GroupMemberInfo newMemberInfo = new GroupMemberInfo(null);
        newMemberInfo.memberPosX = memberPosX;
        newMemberInfo.memberPosY = memberPosY;
        newMemberInfo.memberWidth = memberWidth;
        newMemberInfo.memberHeight = memberHeight;
        newMemberInfo.memberRotate = rotate;
        newMemberInfo.memberOpacity = 1;

        // 保存图片到用户设计目录下的相应路径
        String imageURI = "images/" + UUID.randomUUID().toString() + (isPng ? ".png" : ".jpg");
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, mEditStage.getUserDesignRoot() + imageURI, true);
        // No member is created if the image cannot be written.
        if (!ret)
        {
            return null;
        }
        // 设置成员内容信息
        CanvasPhotoContent memberContent = new CanvasPhotoContent();
        memberContent.opacity = groupContent.opacity;
        memberContent.imageURI = imageURI;
        // 设置成员转换信息
        //将成员位置放入组合角度系统进行计算
        PointF memberPos = calculateMemberWorldPosition(newMemberInfo);
        memberContent.transform = new CanvasTransform();
        // Pixel values are divided by zoom to get stage units. Example: world x 300 at zoom 2
        // gives left 150; memberWidth 80 with group scaleX 1.5 at zoom 2 gives width 60.
        memberContent.transform.left = memberPos.x / zoomFactor;
        memberContent.transform.top = memberPos.y / zoomFactor;
        memberContent.transform.width = memberWidth * groupContent.transform.scaleX / zoomFactor;
        memberContent.transform.height = memberHeight * groupContent.transform.scaleY / zoomFactor;
        // The member stores its full rotation, the group angle plus its own relative angle.
        // resetGroupContent subtracts the group angle again.
        memberContent.transform.rotate = groupContent.transform.rotate + rotate;

        // 新添加成员的zorder比最上层元素高1
        List<CanvasEditElement> editElemList = mEditStage.getEditElemList();
        // On an empty stage the first member gets zorder 0; otherwise it sits one above the last
        // stage element.
        if (editElemList.isEmpty())
        {
            memberContent.zorder = 0;
        } else
        {
            CanvasEditElement lastEditElem = editElemList.get(editElemList.size() - 1);
            memberContent.zorder = lastEditElem.getZOrder() + 1;
        }
        // 创建对应的成员元素
        newMemberInfo.memberElem = CanvasEditElement.constructEditElement(mContext, mEditStage, memberContent);
        // The parent link and group rotation are set on the new element the same way
        // setContentData does for loaded members.
        newMemberInfo.memberElem.setParentGroup(this);
        newMemberInfo.memberElem.getEditView().setHasGroup(true);
        newMemberInfo.memberElem.getEditView().setGroupRotate(groupContent.rotate);

        // The saved content list and the live member list both receive the new member, so later
        // bound calculations, which read groupContent.members, include it.
        groupContent.members.add(memberContent);
        mGroupMemberList.add(newMemberInfo);

        // The group takes the new member's zorder, which is the highest one given out.
        groupContent.zorder = memberContent.zorder;

        return newMemberInfo;
    }

    /**
     * 创建成员元素数据，并将其和配合的绘制信息加入元素组合
     */
    public GroupMemberInfo buildAndAddTextMemberInfo(String text, float fontSize, String fontPath, String textTypeface, float memberPosX, float memberPosY, float memberWidth, float memberHeight, float rotate)
    {
        // Same steps as the photo path, except that nothing is written to disk, so this path does
        // not fail on saving.
        if (mEditStage == null || TextUtils.isEmpty(text))
        {
            return null;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        // 构造新的子元素成员信息并添加进组合中
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        GroupMemberInfo newMemberInfo = new GroupMemberInfo(null);
        newMemberInfo.memberPosX = memberPosX;
        newMemberInfo.memberPosY = memberPosY;
        newMemberInfo.memberWidth = memberWidth;
        newMemberInfo.memberHeight = memberHeight;
        newMemberInfo.memberRotate = rotate;
        newMemberInfo.memberOpacity = 1;
        // 设置成员内容信息
        CanvasTextContent memberContent = new CanvasTextContent();
        memberContent.opacity = groupContent.opacity;
        memberContent.text = text;
        memberContent.textSize = fontSize;
        // The font path is stored as the text content's font name.
        memberContent.textFontName = fontPath;
        memberContent.textTypeface = textTypeface;
        // 设置成员转换信息
        //将成员位置放入组合角度系统进行计算
        PointF memberPos = calculateMemberWorldPosition(newMemberInfo);
        memberContent.transform = new CanvasTransform();
        memberContent.transform.left = memberPos.x / zoomFactor;
        memberContent.transform.top = memberPos.y / zoomFactor;
        memberContent.transform.width = memberWidth * groupContent.transform.scaleX / zoomFactor;
        memberContent.transform.height = memberHeight * groupContent.transform.scaleY / zoomFactor;
        memberContent.transform.rotate = groupContent.transform.rotate + rotate;
        // 新添加成员的zorder比最上层元素高1
        List<CanvasEditElement> editElemList = mEditStage.getEditElemList();
        if (editElemList.isEmpty())
        {
            memberContent.zorder = 0;
        } else
        {
            CanvasEditElement lastEditElem = editElemList.get(editElemList.size() - 1);
            memberContent.zorder = lastEditElem.getZOrder() + 1;
        }
        // 创建对应的成员元素
        newMemberInfo.memberElem = CanvasEditElement.constructEditElement(mContext, mEditStage, memberContent);
        newMemberInfo.memberElem.setParentGroup(this);
        newMemberInfo.memberElem.getEditView().setHasGroup(true);
        newMemberInfo.memberElem.getEditView().setGroupRotate(groupContent.rotate);

        groupContent.members.add(memberContent);
        // Appended last, so the new text member is on top for hit testing.
        mGroupMemberList.add(newMemberInfo);

        groupContent.zorder = memberContent.zorder;

        return newMemberInfo;
    }

    /**
     * 变换组合中的元素成员，并重新计算更新组合内容
     *
     * @param groupMemberInfo
     * @param posX            子元素相对组合的x偏移
     * @param posY            子元素相对组合的y偏移
     * @param width           子元素宽
     * @param height          子元素高
     * @param rotate          子元素旋转角度
     */
    public void doTransformGroupMember(GroupMemberInfo groupMemberInfo, float posX, float posY, float width, float height, float rotate)
    {
        // Writes new relative values into the member, then recomputes the group bounds and
        // renders, since moving or resizing a member can change the group rectangle.
        if (mEditStage == null || groupMemberInfo == null || groupMemberInfo.memberElem == null)
        {
            return;
        }
        updateGroupMemberInfo(groupMemberInfo, posX, posY, width, height, rotate);
        // 重设组合的属性值
        resetAndRenderGroupView();
    }

    public Bitmap getGroupBitmap()
    {
        return mGroupBitmap;
    }

    public FrameLayout getGroupLayout()
    {
        return mGroupLayout;
    }

    /**
     * Returns the live list itself, so changes made by a caller change the group.
     */
    public List<GroupMemberInfo> getGroupMemberList()
    {
        return mGroupMemberList;
    }

    /**
     * x and y are local to the group edit view. Tapping only selects members when
     * memberSelectivity is set; a tap on empty space clears the selection.
     */
    @Override
    public void onViewClicked(float x, float y)
    {
        // 点击时判断是否点了组合中子元素
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        if (groupContent.memberSelectivity)
        {
            // 设置组合中的元素被选中状态
            GroupMemberInfo groupMemberInfo = getTopMemberByPoint(x, y);
            // A null result clears the outline and still fires the selection callback.
            setGroupMemberSelected(groupMemberInfo);
            // 选中为图片元素时查看是否点击了替换按钮
            if (groupMemberInfo != null && groupMemberInfo.memberElem != null && TYPE_ELEMENT_PHOTO == groupMemberInfo.memberElem.getElementType())
            {
                CanvasEditView elemEditView = groupMemberInfo.memberElem.getEditView();
                // The content view of a photo member is cast to CanvasImageView, whose replace
                // flag decides whether the tap asks the listener to replace the photo.
                CanvasImageView canvasImageView = (CanvasImageView) elemEditView.getContentView();
                if (canvasImageView != null && canvasImageView.getReplaceFlag())
                {
                    if (mEditListener != null)
                    {
                        mEditListener.onEditPhotoReplaced((CanvasEditPhotoElement) groupMemberInfo.memberElem);
                    }
                }
            }
        }
    }

    /**
     * width and height are the new group size in pixels at the current zoom. The group takes them
     * as its base size with scale 1, and every member's relative position and size is scaled by
     * the same ratio. The new size, position and, for text and photos, a scale ratio are then
     * handed to each member. Selection outline and expand sizes are refreshed last.
     */
    @Override
    public void onViewDimensionChanged(float width, float height)
    {
        // 进行数据错误判断
        if (mGroupMemberList == null)
        {
            // With no member list the group size itself is not changed either.
            return;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        // 根据组合的尺寸变换以及已有的子元素宽高计算组合子元素的放大系数
        CanvasTransform groupTransform = mContentData.transform;
        // Example: stored width 100, scaleX 1, zoom 2 and a new width of 300 px give 300 / 100 / 2
        // = 1.5. The same ratio scales member x offset and width.
        float scaleXOffset = (width) / (groupTransform.width * groupTransform.scaleX) / zoomFactor;
        float scaleYOffset = (height) / (groupTransform.height * groupTransform.scaleY) / zoomFactor;
        // 变换组合的宽高属性
        groupTransform.width = width / zoomFactor;
        groupTransform.height = height / zoomFactor;
        // 重设组合缩放系数至1
        groupTransform.scaleX = 1;
        groupTransform.scaleY = 1;

        // 组合成员的位置、尺寸的缩放
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            if (memberInfo == null)
            {
                continue;
            }
            // Offsets scale with the sizes, so members keep their place relative to the group.
            memberInfo.memberPosX = memberInfo.memberPosX * scaleXOffset;
            memberInfo.memberPosY = memberInfo.memberPosY * scaleYOffset;
            memberInfo.memberWidth = memberInfo.memberWidth * scaleXOffset;
            memberInfo.memberHeight = memberInfo.memberHeight * scaleYOffset;

            // 调整缩放所以需要根据相对组合放缩后的宽度计算实际宽度
            float memberWidth = memberInfo.memberWidth * groupTransform.scaleX;
            float memberHeight = memberInfo.memberHeight * groupTransform.scaleY;
            // 设置子元素的尺寸
            memberInfo.memberElem.getEditView().setContentDimension(memberWidth, memberHeight);
            //将成员位置放入组合角度系统进行计算
            PointF memberPos = calculateMemberWorldPosition(memberInfo);
            memberInfo.memberElem.getEditView().setContentPosition(memberPos.x, memberPos.y);
            //设置属性变化之后的属性值(3: 文字元素)
            if (TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
            {
                CanvasTextContent textContent = (CanvasTextContent) memberInfo.memberElem.getContentData();
                // 通过获取文字变换前后的宽度比值来计算字号调整的比例
                CanvasTransform transform = textContent.transform;
                // The ratio of new pixel width to the member's stored width in pixels is read from
                // the member's transform before the dimension is handed to the member. Example:
                // new width 120 px, stored width 30 with scale 1, zoom 2 gives 2.
                float scaleRatio = memberWidth / (transform.width * transform.scaleX) / zoomFactor;
                //触发文字放缩
                CanvasEditView.OnTextChangeListener textChangeListener = (CanvasEditView.OnTextChangeListener) memberInfo.memberElem;
                // Text and photo members are cast to their change-listener interfaces without a
                // check, so those element types must implement them.
                textChangeListener.onTextSizeChanged(scaleRatio);
            }
            // 1: 图片元素
            if (TYPE_ELEMENT_PHOTO == memberInfo.memberElem.getElementType())
            {
                CanvasPhotoContent photoContent = (CanvasPhotoContent) memberInfo.memberElem.getContentData();
                //通过获取图片变化前后的宽高比例来计算比例
                CanvasTransform transform = photoContent.transform;
                // Photos get separate x and y ratios, while text uses only the width ratio.
                float scaleRatioX = memberWidth / (transform.width * transform.scaleX) / zoomFactor;
                float scaleRatioY = memberHeight / (transform.height * transform.scaleY) / zoomFactor;
                //触发图片放缩
                CanvasEditView.OnImageChangeListener imageChangeListener = (CanvasEditView.OnImageChangeListener) memberInfo.memberElem;
                imageChangeListener.onImageEffectChanged(scaleRatioX, scaleRatioY);
            }
            // Members that listen for transforms also get the new size and world position.
            if (memberInfo.memberElem instanceof CanvasEditView.OnViewTransformListener)
            {
                ((CanvasEditView.OnViewTransformListener) memberInfo.memberElem).onViewDimensionChanged(memberWidth, memberHeight);
                ((CanvasEditView.OnViewTransformListener) memberInfo.memberElem).onViewPositionChanged(memberPos.x, memberPos.y);
            }

            View memeberView = memberInfo.memberElem.getEditView().getContentView();
            float[] expandSize = memberInfo.memberElem.getEditView().getContentExpandSize();
            // 变化组合后重新设置元素布局的真实尺寸
            if (memeberView != null)
            {
                ViewGroup.LayoutParams layoutParams = memeberView.getLayoutParams();
                if (layoutParams != null)
                {
                    // The layout slot is the member size plus its expand margins on both sides,
                    // matching updateGroupLayout.
                    layoutParams.width = (int) (memberInfo.memberWidth + expandSize[0] + expandSize[2]);
                    layoutParams.height = (int) (memberInfo.memberHeight + expandSize[1] + expandSize[3]);
                    memeberView.setLayoutParams(layoutParams);
                }
            }
        }

        // mSelectedMember非空时要重设其边界信息
        if (mSelectedMember != null)
        {
            // The selected outline is in local pixels and would otherwise keep the old size.
            resetSelectedMemberBound();
        }
        // 扩展边界变化后所有子元素位置要变换
        updateExpandSizeAndMemberPosition();
    }

    /**
     * With memberSelectivity, a double click on a member reports that member with its type. A
     * double click on empty space, or on any point when members cannot be selected, reports the
     * group itself.
     */
    @Override
    public void onViewDoubleClicked(float x, float y)
    {
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        if (groupContent.memberSelectivity)
        {
            // 判断当前点下的子元素
            GroupMemberInfo groupMemberInfo = getTopMemberByPoint(x, y);
            // The member under the point is selected first, so the listener sees the current
            // selection.
            setGroupMemberSelected(groupMemberInfo);

            if (mEditListener != null)
            {
                if (groupMemberInfo != null)
                {
                    mEditListener.onEditGroupMemberDoubleClicked(this, groupMemberInfo.memberElem.getElementType(), groupMemberInfo.memberElem);
                } else
                {
                    mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_GROUP, this);
                }
            }
        } else
        {
            if (mEditListener != null)
            {
                mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_GROUP, this);
            }
        }
    }

    /**
     * Only photo members with long click enabled receive a long click. Text and other members, and
     * groups whose members cannot be selected, drop it.
     */
    @Override
    public void onViewLongClicked(float x, float y)
    {
        // 组合成员不可选中时不传递长按事件
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        if (groupContent.memberSelectivity)
        {
            // 判断当前点下的子元素
            GroupMemberInfo groupMemberInfo = getTopMemberByPoint(x, y);
            if (groupMemberInfo != null && groupMemberInfo.memberElem != null)
            {
                // 判断元素类型(1: 图片元素)
                int elementType = groupMemberInfo.memberElem.getElementType();
                if (TYPE_ELEMENT_PHOTO == elementType)
                {
                    if (groupMemberInfo.memberElem.getLongClickEnable())
                    {
                        float[] worldTouchPos = new float[2];
                        // 将点坐标转换为世界坐标
                        mEditView.convertLocalPtToWorldPt(x, y, worldTouchPos);
                        groupMemberInfo.memberElem.getEditView().onViewLongClicked(worldTouchPos[0], worldTouchPos[1]);
                    }
                }
            }
        }
    }

    /**
     * posX and posY are the new group position in pixels. The move is turned into a stage-unit
     * offset that is added to each member's stored position, and the result goes back to the
     * member in pixels. Example: zoom 2, new x 240 px, old left 100 give an offset of 20; a member
     * at left 50 is sent x (50 + 20) * 2 = 140.
     */
    @Override
    public void onViewPositionChanged(float posX, float posY)
    {
        if (mGroupMemberList == null)
        {
            return;
        }
        // 去除缩放
        float zoomFactor = mEditStage.getZoomFactor();
        posX = posX / zoomFactor;
        posY = posY / zoomFactor;
        // 根据组合位置变化计算出子元素各自的位置变化并更新
        float offsetX = posX - mContentData.transform.left;
        float offsetY = posY - mContentData.transform.top;
        mContentData.transform.left = posX;
        mContentData.transform.top = posY;
        // 向子元素添加offset变化
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            // This loop has no null check, unlike onViewDimensionChanged and onViewRotateChanged.
            float memberPosX = (memberInfo.memberElem.getContentData().transform.left + offsetX) * zoomFactor;
            float memberPosY = (memberInfo.memberElem.getContentData().transform.top + offsetY) * zoomFactor;
            memberInfo.memberElem.getEditView().setContentPosition(memberPosX, memberPosY);
            if (memberInfo.memberElem instanceof CanvasEditView.OnViewTransformListener)
            {
                ((CanvasEditView.OnViewTransformListener) memberInfo.memberElem).onViewPositionChanged(memberPosX, memberPosY);
            }
        }
    }

    /**
     * rotate is the new absolute group angle in degrees. Each member gets the group angle plus its
     * relative memberRotate, and its world position is recomputed for the new angle.
     */
    @Override
    public void onViewRotateChanged(float rotate)
    {
        // 进行数据错误判断
        if (mGroupMemberList == null)
        {
            return;
        }
        // 记录组合的角度变化
        ((CanvasGroupContent) mContentData).rotate = rotate;
        mContentData.transform.rotate = rotate;
        // 遍历子元素变换角度
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            if (memberInfo == null)
            {
                continue;
            }
            // 记录父对象关系
            memberInfo.memberElem.setParentGroup(this);
            memberInfo.memberElem.getEditView().setHasGroup(true);
            memberInfo.memberElem.getEditView().setGroupRotate(rotate);
            // Example: relative angle 15 and group angle 30 give a member angle of 45.
            float memberRotate = memberInfo.memberRotate + rotate;


            //将成员位置放入组合角度系统进行计算
            PointF memberPos = calculateMemberWorldPosition(memberInfo);


            // Members that do not listen for transforms only get the group angle set on their edit
            // view.
            if (memberInfo.memberElem instanceof CanvasEditView.OnViewTransformListener)
            {
                ((CanvasEditView.OnViewTransformListener) memberInfo.memberElem).onViewRotateChanged(memberRotate);
                ((CanvasEditView.OnViewTransformListener) memberInfo.memberElem).onViewPositionChanged(memberPos.x, memberPos.y);
            }
        }
    }

    /**
     * Only selection is reported; deselection calls no listener.
     */
    @Override
    public void onViewSelected(boolean selected)
    {
        if (selected)
        {
            if (mEditListener != null)
            {
                mEditListener.onEditElementSelected(TYPE_ELEMENT_GROUP, this);
            }
        }
    }

    /**
     * Ends a gesture begun in onViewTransformStart. Text members get formatting back, and an undo
     * record is added only when the transform really changed. If the transform is unchanged,
     * mPreTransform is kept until the next start overwrites it.
     */
    @Override
    public void onViewTransformEnd()
    {
        // 变换结束将文字成员的输入解锁
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            if(memberInfo.memberElem == null)
            {
                continue;
            }
            if(TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
            {
                CanvasEditTextElement textElement = (CanvasEditTextElement) memberInfo.memberElem;
                textElement.setIsForbidFormat(false);
            }
        }

        // 记录变化
        if (mPreTransform != null && !mContentData.transform.equals(mPreTransform))
        {
            // The record gets the snapshot from the start of the gesture as the before state and a
            // clone of the current transform as the after state.
            CanvasEditTransformRecord transformRecord = new CanvasEditTransformRecord(mContext, this, mPreTransform, mContentData.transform.clone());
            if (mEditStage != null)
            {
                mEditStage.appendEditRecord(transformRecord);
            }
            // Clearing the snapshot means a later end with no start adds no record.
            mPreTransform = null;
        }
    }

    /**
     * Takes a snapshot of the group transform so onViewTransformEnd can compare against it. Text
     * formatting is locked only for corner scaling and the scale-and-rotate hit; the plain rotate
     * handle and moves do not lock it.
     */
    @Override
    public void onViewTransformStart(int hitTest)
    {
        //　保存之前的Transform
        mPreTransform = mContentData.transform.clone();
        // 缩放类操作开始时锁定文字成员的输入
        if (CanvasEditView.HT_SCALE_LEFT_TOP == hitTest
                || CanvasEditView.HT_SCALE_RIGHT_TOP == hitTest
                || CanvasEditView.HT_SCALE_LEFT_BOTTOM == hitTest
                || CanvasEditView.HT_SCALE_RIGHT_BOTTOM == hitTest
                || CanvasEditView.HT_SCALE_CENTER_AND_ROTATE == hitTest)
        {
            // The lock matching the unlock in onViewTransformEnd is set on every text member.
            for (GroupMemberInfo memberInfo : mGroupMemberList)
            {
                if(memberInfo.memberElem == null)
                {
                    continue;
                }
                if(TYPE_ELEMENT_TEXT == memberInfo.memberElem.getElementType())
                {
                    CanvasEditTextElement textElement = (CanvasEditTextElement) memberInfo.memberElem;
                    textElement.setIsForbidFormat(true);
                }
            }
        }
    }

    /**
     * 删除组合中的指定子元素
     *
     * @param elem
     */
    public void removeGroupMember(CanvasEditElement elem)
    {
        // Finds the member by object identity, removes it from both the live list and the saved
        // member list, then re-renders. The group is re-rendered even when the element is not a
        // member.
        if (elem == null)
        {
            return;
        }
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        for (GroupMemberInfo groupMemberInfo : mGroupMemberList)
        {
            if (groupMemberInfo.memberElem == elem)
            {
                // The break right after the removal is needed, because continuing the for-each
                // loop over a changed ArrayList throws ConcurrentModificationException.
                mGroupMemberList.remove(groupMemberInfo);
                groupContent.members.remove(elem.getContentData());
                break;
            }
        }
        // 新组合重新调整大小
        resetAndRenderGroupView();
    }

    /**
     * Does nothing until there is at least one member. It sets the group layout as the edit view's
     * content, then either shows it in place ("normal") or hides it and hands the group to the
     * stage as a repeat group ("repeat"). Any other mode value only resets the content view.
     */
    @Override
    public void renderEditView()
    {
        if (mGroupMemberList == null || mGroupMemberList.isEmpty())
        {
            return;
        }
        if (mGroupLayout == null)
        {
            return;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        // Old children are removed first so the layout is not added twice.
        mEditView.removeAllViews();
        // 设置内容布局
        mEditView.setContentView(mGroupLayout);
        if (TextUtils.equals(groupContent.mode, "normal"))
        {
            // Switching to normal drops any repeat entry the stage holds for this group.
            mEditStage.removeRepeatElementGroup(this);
            mGroupLayout.setVisibility(View.VISIBLE);
            // 更新布局
            updateGroupLayout();
            // 设置自定义前景
            if (mCustomTopView != null)
            {
                mEditView.setForegroundView(mCustomTopView);
            }
            //设置组合位置和大小
            mEditView.setContentPosition(groupContent.transform.left * zoomFactor, groupContent.transform.top * zoomFactor);
            // The displayed size is the stored size times scale times zoom, the same formula used
            // by the bitmap and by resetGroupContent.
            mEditView.setContentDimension(groupContent.transform.width * groupContent.transform.scaleX * zoomFactor, groupContent.transform.height * groupContent.transform.scaleY * zoomFactor);
            mEditView.setRotation(groupContent.transform.rotate);
        } else if (TextUtils.equals(groupContent.mode, "repeat"))
        {
            mGroupLayout.setVisibility(View.GONE);
            // The custom foreground is removed only when it is a child of the edit view, so a
            // repeat render can run more than once.
            if (mCustomTopView != null && mEditView.indexOfChild(mCustomTopView) >= 0)
            {
                mEditView.removeView(mCustomTopView);
            }
            // Called on every repeat render, so changes to the bitmap or repeat settings reach the
            // stage.
            mEditStage.addOrUpdateRepeatElementGroup(this);
        }
    }

    /**
     * 子元素变换后重设组合属性并重新渲染
     */
    public void resetAndRenderGroupView()
    {
        // Recomputes the group rectangle from the member transforms, then renders. In repeat mode
        // the layout and bitmap are rebuilt first, because the stage draws the group from
        // mGroupBitmap rather than from the live layout.
        if (mContentData == null)
        {
            return;
        }
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        // 重设组合属性
        resetGroupContent();
        // 根据组合模式选择
        if (TextUtils.equals(groupContent.mode, "repeat"))
        {
            // 更新布局
            updateGroupLayout();
            // 更新布局Bitmap
            updateGroupBitmap();
            //渲染
            renderEditView();
        } else
        {
            //渲染
            renderEditView();
        }
    }

    /**
     * 重设组合内容属性(边界、位置尺寸信息)
     */
    public void resetGroupContent()
    {
        // Recomputes the group rectangle and every member's relative values from the member
        // transforms, which act as the source of truth here. It then places the group edit view
        // and repositions member views. Missing bounds leave everything unchanged.
        if (mGroupMemberList == null)
        {
            return;
        }
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        // 计算组合全体边界
        List<PointF> worldBoundPtList = calculateGroupWorldBoundPoints(groupContent.members, groupContent.rotate);
        if (worldBoundPtList == null || worldBoundPtList.size() != 4)
        {
            Log.e(TAG, "calculate group bound points error！");
            return;
        }
        // Point 0 is the rotated top-left of the group rectangle. Rotating it back about the
        // rectangle centre, the midpoint of points 0 and 3, gives the unrotated top-left that the
        // group transform stores.
        float[] groupOriginPoint = new float[]{worldBoundPtList.get(0).x, worldBoundPtList.get(0).y};
        float rotateX = (worldBoundPtList.get(0).x + worldBoundPtList.get(3).x) / 2;
        float rotateY = (worldBoundPtList.get(0).y + worldBoundPtList.get(3).y) / 2;
        Matrix unRotateMatrix = new Matrix();
        unRotateMatrix.setRotate(-groupContent.rotate, rotateX, rotateY);
        unRotateMatrix.mapPoints(groupOriginPoint);
        float zoomFactor = mEditStage.getZoomFactor();
        // 按照组合转正后的坐标系计算所有子元素相对位置和相对尺寸等属性
        // 转化临时变量
        Matrix tempMatrix = new Matrix();
        float[] rotateMemberPoint = null;
        // 重设组合属性和子元素相关属性
        for (GroupMemberInfo groupMember : mGroupMemberList)
        {
            // The member list must not hold null entries or members without an element here.
            CanvasTransform transformData = groupMember.memberElem.getContentData().transform;
            // 映射点坐标
            rotateMemberPoint = new float[]{transformData.left * zoomFactor, transformData.top * zoomFactor};
            // 转回原角度
            tempMatrix.reset();
            // Together with the next rotation, this maps the member's centre into the unrotated
            // group frame and keeps the top-left at minus half the member size from it. The result
            // is the member's unrotated top-left in group space, without its own rotation.
            tempMatrix.setRotate(groupContent.rotate, transformData.left * zoomFactor + transformData.width * transformData.scaleX * zoomFactor / 2, transformData.top * zoomFactor + transformData.height * transformData.scaleY * zoomFactor / 2);
            tempMatrix.mapPoints(rotateMemberPoint);
            // 转向新的角度
            tempMatrix.reset();
            // With group rotation 0 both rotations are identity, and memberPosX becomes left *
            // zoom minus the group's left in pixels.
            tempMatrix.setRotate(-groupContent.rotate, rotateX, rotateY);
            tempMatrix.mapPoints(rotateMemberPoint);
            // 计算成员元素转向后的偏移等
            groupMember.memberPosX = rotateMemberPoint[0] - groupOriginPoint[0];
            groupMember.memberPosY = rotateMemberPoint[1] - groupOriginPoint[1];
            // Relative size is the member's full pixel size, because the group scale is set to 1
            // below.
            groupMember.memberWidth = transformData.width * transformData.scaleX * zoomFactor;
            groupMember.memberHeight = transformData.height * transformData.scaleY * zoomFactor;
            // Stores only the part of the member's rotation beyond the group angle.
            groupMember.memberRotate = transformData.rotate - groupContent.rotate;
            // Opacity is kept relative to the group. Example: member 0.4 in a group of 0.8 gives
            // 0.5. A group at opacity 0 keeps the previous ratio to avoid dividing by zero.
            groupMember.memberOpacity = groupContent.opacity > 0 ? groupMember.memberElem.getOpacity() / groupContent.opacity : groupMember.memberOpacity;
        }
        // 更新组合的内容边界
        CanvasTransform transform = groupContent.transform;
        transform.left = groupOriginPoint[0] / zoomFactor;
        transform.top = groupOriginPoint[1] / zoomFactor;
        // Width is the distance from point 0 to point 1, which does not change with rotation,
        // divided by zoom to get stage units. Height uses points 0 and 2.
        transform.width = (float) Math.sqrt((worldBoundPtList.get(1).x - worldBoundPtList.get(0).x) * (worldBoundPtList.get(1).x - worldBoundPtList.get(0).x) + (worldBoundPtList.get(1).y - worldBoundPtList.get(0).y) * (worldBoundPtList.get(1).y - worldBoundPtList.get(0).y)) / zoomFactor;
        groupContent.transform.height = (float) Math.sqrt((worldBoundPtList.get(2).x - worldBoundPtList.get(0).x) * (worldBoundPtList.get(2).x - worldBoundPtList.get(0).x) + (worldBoundPtList.get(2).y - worldBoundPtList.get(0).y) * (worldBoundPtList.get(2).y - worldBoundPtList.get(0).y)) / zoomFactor;
        // All size now sits in width and height, so the scale goes back to 1.
        transform.scaleX = 1;
        transform.scaleY = 1;
        // 更新编辑View的位置和尺寸
        mEditView.setContentPosition(transform.left * zoomFactor, transform.top * zoomFactor);
        mEditView.setContentDimension(transform.width * transform.scaleX * zoomFactor, transform.height * transform.scaleY * zoomFactor);
        // 重设组合边界后所有子元素视图位置需要调整
        updateExpandSizeAndMemberPosition();
    }

    /**
     * 重新计算并设置选中子元素的边界
     */
    public void resetSelectedMemberBound()
    {
        // Recomputes the outline of the selected member. Callers use it after a change to the
        // member's relative values or the group scale.
        if (mEditView != null)
        {
            if (mSelectedMember != null)
            {
                List<PointF> pointFList = calculateMemberLocalBoundPoints(mSelectedMember);
                mEditView.setSelectedChildLocalBound(pointFList);
            }
        }
    }

    /**
     * Loads a saved group: sorts members by zorder, builds a live element for each, and derives
     * every GroupMemberInfo and the group transform from the member transforms, using the same
     * math as resetGroupContent. If no bound can be computed it stops before any member elements
     * are built.
     */
    @Override
    public void setContentData(CanvasContent contentData)
    {
        super.setContentData(contentData);
        CanvasGroupContent groupContent = (CanvasGroupContent) contentData;
        // 组合成员层级顺序排序
        Collections.sort(groupContent.members, new Comparator<CanvasContent>()
        {
            @Override
            public int compare(CanvasContent o1, CanvasContent o2)
            {
                // Ascending zorder, so the last member in the list is drawn on top and wins hit
                // tests.
                return o1.zorder - o2.zorder;
            }
        });
        // 计算组合全体边界
        List<PointF> worldBoundPtList = calculateGroupWorldBoundPoints(groupContent.members, groupContent.rotate);
        if (worldBoundPtList == null || worldBoundPtList.size() != 4)
        {
            Log.e(TAG, "calculate group bound points error！");
            return;
        }
        float[] groupOriginPoint = new float[]{worldBoundPtList.get(0).x, worldBoundPtList.get(0).y};
        float rotateX = (worldBoundPtList.get(0).x + worldBoundPtList.get(3).x) / 2;
        float rotateY = (worldBoundPtList.get(0).y + worldBoundPtList.get(3).y) / 2;
        Matrix unRotateMatrix = new Matrix();
        unRotateMatrix.setRotate(-groupContent.rotate, rotateX, rotateY);
        unRotateMatrix.mapPoints(groupOriginPoint);
        // 按照组合转正后的坐标系计算所有子元素相对位置和相对尺寸等属性
        // 转化临时变量
        Matrix tempMatrix = new Matrix();
        float zoomFactor = mEditStage.getZoomFactor();
        float[] rotateMemberPoint = null;
        // 重设组合属性和子元素相关属性
        for (CanvasContent memberContent : groupContent.members)
        {
            // Null saved members are skipped, so the saved list and the live list can differ in
            // length.
            if (memberContent == null)
            {
                continue;
            }
            // The element type is chosen from the saved content class.
            CanvasEditElement memberElem = CanvasEditElement.constructEditElement(mContext, mEditStage, memberContent);
            memberElem.setParentGroup(this);
            memberElem.getEditView().setHasGroup(true);
            memberElem.getEditView().setGroupRotate(groupContent.rotate);
            CanvasTransform memberTransform = memberContent.transform;
            // 映射点坐标
            rotateMemberPoint = new float[]{memberTransform.left * zoomFactor, memberTransform.top * zoomFactor};
            // 转回原角度
            tempMatrix.reset();
            tempMatrix.setRotate(groupContent.rotate, memberTransform.left * zoomFactor + memberTransform.width * memberTransform.scaleX * zoomFactor / 2, memberTransform.top * zoomFactor + memberTransform.height * memberTransform.scaleY * zoomFactor / 2);
            tempMatrix.mapPoints(rotateMemberPoint);
            // 转向新的角度
            tempMatrix.reset();
            tempMatrix.setRotate(-groupContent.rotate, rotateX, rotateY);
            tempMatrix.mapPoints(rotateMemberPoint);
            // 计算成员元素转向后的偏移等
            GroupMemberInfo groupMemberInfo = new GroupMemberInfo(memberElem);
            groupMemberInfo.memberPosX = rotateMemberPoint[0] - groupOriginPoint[0];
            groupMemberInfo.memberPosY = rotateMemberPoint[1] - groupOriginPoint[1];
            groupMemberInfo.memberWidth = memberTransform.width * memberTransform.scaleX * zoomFactor;
            groupMemberInfo.memberHeight = memberTransform.height * memberTransform.scaleY * zoomFactor;
            groupMemberInfo.memberRotate = memberTransform.rotate - groupContent.rotate;
            groupMemberInfo.memberOpacity = groupContent.opacity > 0 ? memberElem.getOpacity() / groupContent.opacity : groupMemberInfo.memberOpacity;
            // 向组合布局列表中添加新子元素
            mGroupMemberList.add(groupMemberInfo);
            //重设组合zOrder
            if (groupContent.zorder < memberContent.zorder)
            {
                groupContent.zorder = memberContent.zorder;
            }
        }
        // 更新组合的内容边界
        if (groupContent.transform == null)
        {
            groupContent.transform = new CanvasTransform();
        }
        CanvasTransform transform = groupContent.transform;
        transform.left = groupOriginPoint[0] / zoomFactor;
        transform.top = groupOriginPoint[1] / zoomFactor;
        transform.width = (float) Math.sqrt((worldBoundPtList.get(1).x - worldBoundPtList.get(0).x) * (worldBoundPtList.get(1).x - worldBoundPtList.get(0).x) + (worldBoundPtList.get(1).y - worldBoundPtList.get(0).y) * (worldBoundPtList.get(1).y - worldBoundPtList.get(0).y)) / zoomFactor;
        groupContent.transform.height = (float) Math.sqrt((worldBoundPtList.get(2).x - worldBoundPtList.get(0).x) * (worldBoundPtList.get(2).x - worldBoundPtList.get(0).x) + (worldBoundPtList.get(2).y - worldBoundPtList.get(0).y) * (worldBoundPtList.get(2).y - worldBoundPtList.get(0).y)) / zoomFactor;
        transform.scaleX = 1;
        transform.scaleY = 1;
        // The transform rotation is copied from the group field so both agree after loading.
        transform.rotate = groupContent.rotate;
    }

    @Override
    public void setEditListener(CanvasEditListener listener)
    {
        // The listener is also set on every current member, so their own callbacks reach the same
        // listener as the group's.
        super.setEditListener(listener);
        for (GroupMemberInfo groupMemberInfo : mGroupMemberList)
        {
            groupMemberInfo.memberElem.setEditListener(listener);
        }
    }

    /**
     * 针对指定子元素变更其尺寸
     *
     * @param memberElem 要变更的子元素
     * @param newWidth   子元素新的宽度
     * @param newHeight  子元素新的高度
     */
    public void setGroupMemberDimension(CanvasEditElement memberElem, float newWidth, float newHeight)
    {
        // Finds the member whose element equals memberElem and resizes it through the
        // GroupMemberInfo overload. It is a no-op when the element is not in the group.
        if (memberElem == null || mGroupMemberList == null)
        {
            return;
        }

        // 根据元素查找
        GroupMemberInfo groupMemberInfo = null;
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            // Matching uses equals, unlike removeGroupMember, which compares identity.
            if (memberInfo.memberElem.equals(memberElem))
            {
                groupMemberInfo = memberInfo;
                break;
            }
        }
        if (groupMemberInfo == null)
        {
            return;
        }
        setGroupMemberDimension(groupMemberInfo, newWidth, newHeight);
    }

    public void setGroupMemberSelected(GroupMemberInfo memberInfo)
    {
        // The selection is stored before the callbacks so resetSelectedMemberBound can use it.
        mSelectedMember = memberInfo;
        CanvasEditElement selectMember = null;
        int type = 0;
        if (memberInfo == null)
        {
            // 取消边界范围描边
            mEditView.setSelectedChildView(null);
            mEditView.setSelectedChildLocalBound(null);
            // Clearing reports type 0 with a null element to the listener.
            type = 0;
        } else
        {
            // 选中边界描边
            mEditView.setSelectedChildView(memberInfo.memberElem.getEditView());
            // 计算子元素实际边界
            List<PointF> pointFList = calculateMemberLocalBoundPoints(memberInfo);
            mEditView.setSelectedChildLocalBound(pointFList);
            type = memberInfo.memberElem.getElementType();
            selectMember = memberInfo.memberElem;
        }
        // Redraws so the outline change appears at once.
        mEditView.invalidate();

        // 回调选择的状态回调
        if (mEditListener != null)
        {
            // The callback fires on both select and clear.
            mEditListener.onEditGroupMemberSelected(this, type, selectMember);
        }
    }

    /**
     * 设置组合的模式为normal或repeat
     *
     * @param mode
     */
    public void setGroupMode(String mode)
    {
        if (mContentData == null)
        {
            return;
        }
        // Only "normal" and "repeat" are accepted; any other string changes nothing.
        if (TextUtils.equals(mode, "normal") ||
                TextUtils.equals(mode, "repeat"))
        {
            // 设置组合模式参数
            CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
            groupContent.mode = mode;
            // 组合进行重设渲染
            resetAndRenderGroupView();
        }
    }

    /**
     * Applies only in repeat mode and creates the repeat settings the first time. The layout and
     * bitmap are built only when no bitmap exists yet; otherwise the existing one is kept and
     * renderEditView passes the group to the stage again so the new settings are used.
     */
    public void setGroupRepeatParam(float scale, float spacing, float crisscross)
    {
        if (mContentData == null)
        {
            return;
        }
        // 判断组合模式
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        // Outside repeat mode the settings are not stored at all.
        if (!TextUtils.equals("repeat", ((CanvasGroupContent) mContentData).mode))
        {
            return;
        }
        if (groupContent.repeatParam == null)
        {
            groupContent.repeatParam = new CanvasGroupContent.CanvasRepeatParam();
        }
        // 设置参数
        groupContent.repeatParam.scale = scale;
        groupContent.repeatParam.spacing = spacing;
        groupContent.repeatParam.crisscross = crisscross;
        // 更新组合Bitmap
        if (mGroupBitmap == null)
        {
            // 更新布局
            updateGroupLayout();
            // 更新布局Bitmap
            updateGroupBitmap();
        }
        //渲染
        renderEditView();
    }

    /**
     * 设置当前元素的透明度
     */
    @Override
    public void setOpacity(float opacity)
    {
        // Sets the group opacity and gives each member its relative opacity times it. Example:
        // memberOpacity 0.5 and group 0.8 set the member to 0.4. Values outside 0 to 1 are
        // ignored.
        if (mContentData == null)
        {
            return;
        }
        if (mEditView == null)
        {
            return;
        }
        if (opacity < 0 || opacity > 1)
        {
            return;
        }
        mContentData.opacity = opacity;
        // 设置子元素的透明度
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            memberInfo.memberElem.setOpacity(memberInfo.memberOpacity * opacity);
        }

        // Repeat mode has the alpha baked into the group bitmap, so it is rebuilt; normal mode
        // relies on the member elements' own opacity.
        if (TextUtils.equals("repeat", ((CanvasGroupContent) mContentData).mode))
        {
            resetAndRenderGroupView();
        }
    }

    /**
     * posX and posY are in stage units. They are turned into pixels because onViewPositionChanged
     * divides by zoom again.
     */
    @Override
    public void setPosition(float posX, float posY)
    {
        if (mContentData == null || mContentData.transform == null)
        {
            return;
        }
        if (mEditView == null)
        {
            return;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        posX = posX * zoomFactor;
        posY = posY * zoomFactor;
        // 位置变化
        onViewPositionChanged(posX, posY);
        mEditView.setContentPosition(posX, posY);
    }

    @Override
    public void setRotation(float rotation)
    {
        if (mContentData == null || mContentData.transform == null)
        {
            return;
        }
        if (mEditView == null)
        {
            return;
        }
        // Members and stored angles are updated before the edit view itself rotates.
        onViewRotateChanged(rotation);
        mEditView.setRotation(rotation);
        // In repeat mode the bitmap is rebuilt only when none exists; the stage is handed the
        // group again either way.
        if (TextUtils.equals("repeat", ((CanvasGroupContent) mContentData).mode))
        {
            // 更新组合Bitmap
            if (mGroupBitmap == null)
            {
                // 更新布局
                updateGroupLayout();
                // 更新布局Bitmap
                updateGroupBitmap();
            }
            //渲染
            renderEditView();
        }
    }

    /**
     * 设置当前元素缩放
     */
    @Override
    public void setScale(float scaleX, float scaleY)
    {
        // scaleX and scaleY multiply the stored base size. The resulting pixel size goes through
        // onViewDimensionChanged, which takes it as the new base size with scale 1. Example: width
        // 100, scaleX 1.2, zoom 2 give 240 px and a new stored width of 120.
        if (mContentData == null || mContentData.transform == null)
        {
            return;
        }
        if (mEditView == null)
        {
            return;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        float newWidth = mContentData.transform.width * scaleX * zoomFactor;
        float newHeight = mContentData.transform.height * scaleY * zoomFactor;
        onViewDimensionChanged(newWidth, newHeight);
        mEditView.setContentDimension(newWidth, newHeight);
    }

    /**
     * 重置扩展边界信息后需要修正成员布局位置
     */
    public void updateExpandSizeAndMemberPosition()
    {
        // 计算所有成员扩展边界的最大值，并设置到组合编辑view
        float[] unionExpandSize = new float[]{0, 0, 0, 0};
        // Expand sizes are left, top, right, bottom, matching how indices 0 and 2 add to width and
        // 1 and 3 to height. The group uses the largest margin on each side so every member's
        // margin fits.
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            float[] expandSize = memberInfo.memberElem.getEditView().getContentExpandSize();
            for (int i = 0; i < 4; i++)
            {
                unionExpandSize[i] = Math.max(unionExpandSize[i], expandSize[i]);
            }
        }
        // Must run before the positions below, which are measured from the shared margin.
        mEditView.updateContentExpandSize(unionExpandSize[0], unionExpandSize[1], unionExpandSize[2], unionExpandSize[3]);
        // 根据子元素的expandSize重新设定子元素位置
        for (GroupMemberInfo memberInfo : mGroupMemberList)
        {
            View memberContentView = memberInfo.memberElem.getEditView().getContentView();
            if (memberContentView != null)
            {
                float[] expandSize = memberInfo.memberElem.getEditView().getContentExpandSize();
                // Offsetting by the shared margin minus the member's own keeps its content, not
                // its margin, at the relative offset. Example: shared left margin 20, own margin
                // 8, memberPosX 50, scale 1 give x 62, so the content starts at 70 = 50 + 20.
                memberContentView.setX(memberInfo.memberPosX * mContentData.transform.scaleX + unionExpandSize[0] - expandSize[0]);
                memberContentView.setY(memberInfo.memberPosY * mContentData.transform.scaleY + unionExpandSize[1] - expandSize[1]);
            }
        }
    }

    /**
     * Draws the member layout into a bitmap the size of the group in pixels, for repeat mode. The
     * layout is measured with the stage pixel size as the upper limit and laid out at the origin.
     * It is drawn with the expand margins included, then cropped to the group size. The group must
     * be at least one pixel wide and high, since Bitmap.createBitmap rejects zero sizes.
     */
    public void updateGroupBitmap()
    {
        if (mGroupLayout == null)
        {
            return;
        }
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        float zoomFactor = mEditStage.getZoomFactor();
        // AT_MOST lets the FrameLayout be smaller than the stage but not larger.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (mEditStage.getStageWidth() * zoomFactor), View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (mEditStage.getStageHeight() * zoomFactor), View.MeasureSpec.AT_MOST);
        mGroupLayout.measure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = mGroupLayout.getMeasuredWidth();
        int measuredHeight = mGroupLayout.getMeasuredHeight();
        // The layout is never attached to a window here, so measure and layout must be called by
        // hand before draw.
        mGroupLayout.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap tempBitmap = null;
        // 将组合布局绘制为Bitmap
        float[] expandSize = mEditView.getContentExpandSize();
        // Example: width 100, scale 1, zoom 2 and margins of 10 on each side give a 220 px wide
        // bitmap.
        tempBitmap = Bitmap.createBitmap(
                (int) (groupContent.transform.width * groupContent.transform.scaleX * zoomFactor + expandSize[0] + expandSize[2]),
                (int) (groupContent.transform.height * groupContent.transform.scaleY * zoomFactor + expandSize[1] + expandSize[3]),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        mGroupLayout.draw(canvas);
        // 裁掉扩展边界部分
        tempBitmap = Bitmap.createBitmap(tempBitmap,
                (int) expandSize[0],
                (int) expandSize[1],
                (int) (groupContent.transform.width * groupContent.transform.scaleX * zoomFactor),
                (int) (groupContent.transform.height * groupContent.transform.scaleY * zoomFactor));

        mGroupBitmap = tempBitmap;
    }

    /**
     * 根据组合的各个子元素数据生成布局View
     */
    public void updateGroupLayout()
    {
        // Rebuilds the FrameLayout from scratch: each member renders itself, its content view is
        // moved into the group layout with its size, rotation and alpha, and the member is told
        // its world position. Member x and y are set last by updateExpandSizeAndMemberPosition.
        if (mGroupMemberList == null || mGroupMemberList.isEmpty())
        {
            return;
        }
        if (mGroupLayout == null)
        {
            return;
        }
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        // 清空布局中内容
        mGroupLayout.removeAllViews();
        for (GroupMemberInfo groupMemberInfo : mGroupMemberList)
        {
            // 添加所有子元素视图并根据相对位置重设布局在组合布局中的位置和角度
            // 渲染对应的view内容
            CanvasEditElement memberElement = groupMemberInfo.memberElem;
            // Each member re-renders before its content view is taken, so the view reflects the
            // member's current data.
            memberElement.renderEditView();
            View memeberEditView = memberElement.getEditView().getContentView();
            if (memeberEditView != null)
            {
                // An Android view can have only one parent, so the view is detached before being
                // added here.
                if (memeberEditView.getParent() != null)
                {
                    ((ViewGroup) memeberEditView.getParent()).removeView(memeberEditView);
                }
                float[] expandSize = memberElement.getEditView().getContentExpandSize();
                memeberEditView.setLayoutParams(new ViewGroup.LayoutParams(
                        (int) (groupMemberInfo.memberWidth + expandSize[0] + expandSize[2]),
                        (int) (groupMemberInfo.memberHeight + expandSize[1] + expandSize[3])));
                memeberEditView.setRotation(groupMemberInfo.memberRotate);
                // Alpha combines the relative opacity with the group opacity, which bakes it into
                // any bitmap drawn from this layout.
                memeberEditView.setAlpha(groupMemberInfo.memberOpacity * groupContent.opacity);
                mGroupLayout.addView(memeberEditView);
            }
            // Members whose content view is null still get their world position.
            PointF worldBoundPoint = calculateMemberWorldPosition(groupMemberInfo);
            if (groupMemberInfo.memberElem instanceof CanvasEditView.OnViewTransformListener)
            {
                ((CanvasEditView.OnViewTransformListener) groupMemberInfo.memberElem).onViewPositionChanged(worldBoundPoint.x, worldBoundPoint.y);
            }
        }
        // 重设组合扩展边界
        updateExpandSizeAndMemberPosition();
    }

    /**
     * 修改组合中的某一个组合元素的信息
     *
     * @param groupMemberInfo
     * @param posX            子元素相对组合的x偏移
     * @param posY            子元素相对组合的y偏移
     */
    public void updateGroupMemberInfo(GroupMemberInfo groupMemberInfo, float posX, float posY, float width, float height, float rotate)
    {
        // Writes new relative values into the member and turns them into the member's own
        // transform, in stage units with scale 1 and an absolute angle. Nothing is rendered here;
        // doTransformGroupMember renders afterwards.
        if (mEditStage == null || groupMemberInfo == null || groupMemberInfo.memberElem == null)
        {
            return;
        }
        float zoomFactor = mEditStage.getZoomFactor();
        // 更新子元素成员信息
        CanvasGroupContent groupContent = (CanvasGroupContent) mContentData;
        groupMemberInfo.memberPosX = posX;
        groupMemberInfo.memberPosY = posY;
        groupMemberInfo.memberWidth = width;
        groupMemberInfo.memberHeight = height;
        groupMemberInfo.memberRotate = rotate;
        // 成员内容信息
        CanvasContent memberContent = groupMemberInfo.memberElem.getContentData();
        // 设置成员位置信息
        PointF memberPos = calculateMemberWorldPosition(groupMemberInfo);
        // The world position uses the relative values just written, so they must be set first.
        memberContent.transform.left = memberPos.x / zoomFactor;
        memberContent.transform.top = memberPos.y / zoomFactor;
        memberContent.transform.scaleX = 1;
        memberContent.transform.scaleY = 1;
        // Example: relative width 80 with group scaleX 1.5 at zoom 2 gives 60 stage units.
        memberContent.transform.width = groupContent.transform.scaleX * width / zoomFactor;
        memberContent.transform.height = groupContent.transform.scaleY * height / zoomFactor;
        memberContent.transform.rotate = groupContent.transform.rotate + rotate;
    }

    /**
     * 以固定中心缩放指定子元素，并重新计算其相对于组合左上角的坐标值
     *
     * @param memberInfo
     */
    public void setGroupMemberDimension(GroupMemberInfo memberInfo, float newWidth, float newHeight)
    {
        // newWidth and newHeight are displayed pixels. They are divided by the group scale to get
        // relative values, the member is repositioned with calculateMemberScaleLocalPosition, its
        // transform is updated, and the whole group is recomputed.
        if (memberInfo == null)
        {
            return;
        }
        if (mGroupMemberList == null)
        {
            return;
        }
        // 根据组合当前的放缩因子求出子元素相对宽度和高度
        float memberWidth = newWidth / mContentData.transform.scaleX;
        float memberHeight = newHeight / mContentData.transform.scaleY;

        // Exact float equality: an unchanged size skips all work, including the group recompute.
        if (memberInfo.memberWidth == memberWidth
                && memberInfo.memberHeight == memberHeight)
        {
            // 判断是否需要更改成员尺寸
            return;
        }
        // 计算缩放固定中心需要的左上角坐标信息
        float[] localPointF = calculateMemberScaleLocalPosition(memberInfo, memberWidth, memberHeight);

        // 更新子元素信息
        memberInfo.memberPosX = localPointF[0];
        // Updated before the world position is computed, which reads these fields.
        memberInfo.memberPosY = localPointF[1];
        memberInfo.memberWidth = memberWidth;
        memberInfo.memberHeight = memberHeight;


        float zoomFactor = mEditStage.getZoomFactor();
        // 设置子元素的尺寸
        memberInfo.memberElem.getEditView().setContentDimension(newWidth, newHeight);
        // 将成员转换为附带原始尺寸属性的放缩属性
        CanvasContent memberContent = memberInfo.memberElem.mContentData;
        // The member keeps its stored base size and takes the change as scale. Example: stored
        // width 50, zoom 2, newWidth 150 give scaleX 1.5.
        memberContent.transform.scaleX = newWidth / memberContent.transform.width / zoomFactor;
        memberContent.transform.scaleY = newHeight / memberContent.transform.height / zoomFactor;

        // 需要重设子元素位置
        PointF memberLeftTop = calculateMemberWorldPosition(memberInfo);
        // Stage-unit top-left of the member at its new relative position.
        memberContent.transform.left = memberLeftTop.x / zoomFactor;
        memberContent.transform.top = memberLeftTop.y / zoomFactor;

        // 重设组合属性
        resetGroupContent();

        // 边界变化后需要重新更新选中的属性
        if (memberInfo.equals(mSelectedMember))
        {
            resetSelectedMemberBound();
        }
    }

    /**
     * 组合成员的内容包装
     */
    public class GroupMemberInfo
    {
        /**
         * 组合元素实体
         */
        public CanvasEditElement memberElem;
        /**
         * 子元素相对组合左上角的偏移、尺寸及相对组合的旋转角度
         */
        public float memberPosX;
        /**
         * Position, width and height are pixels at the current zoom, measured in the group's
         * unrotated frame before the group's scaleX and scaleY; rotation is in degrees relative to
         * the group angle. Multiplying by the group scale and adding the content padding gives
         * edit-view local coordinates.
         */
        public float memberPosY;
        public float memberWidth;
        public float memberHeight;
        public float memberRotate;
        /**
         * 子元素与组合元素的透明度比例
         */
        public float memberOpacity;

        /**
         * memberElem may be null at first, as in the add methods, which fill it in after the world
         * position is computed. Width and height keep their Java default of 0 until set.
         */
        public GroupMemberInfo(CanvasEditElement elem)
        {
            super();
            this.memberElem = elem;

            // 子元素初始值
            memberPosX = 0;
            memberPosY = 0;
            memberRotate = 0;
            memberOpacity = 1;
        }
    }
}
