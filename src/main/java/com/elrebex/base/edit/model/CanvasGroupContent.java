/*
 * A group element whose members are themselves contents, and a member may be another group.
 * Resizing, image collection, image prefix replacement and cloning all walk the members
 * recursively, so one call on the outer group reaches the whole tree. The group also holds a
 * layout mode and, for tiling, the repeat parameters.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 画布上的元素组合
 */
public class CanvasGroupContent extends CanvasContent {
    public static final String GROUP_MODE_NORMAL = "normal";
    public static final String GROUP_MODE_REPEAT = "repeat";

    /**
     * 组合成员
     */
    public List<CanvasContent> members = new ArrayList<>();

    /**
     * 组合模式：normal 普通，repeat 平铺
     */
    public String mode = GROUP_MODE_NORMAL;

    /**
     * 平铺参数
     */
    public CanvasRepeatParam repeatParam = null;

    /**
     * 组合的旋转角度
     */
    public float rotate = 0;

    /**
     * 成员是否可单独选中
     */
    public boolean memberSelectivity = false;

    public CanvasGroupContent() {
        super();
        // The type is set to "group" so a saved group is read back through the deserialiser's
        // group branch.
        this.type = "group";
    }

    @Override
    public void adjustScaleAndPosition(float scale, float offsetW, float offsetH) {
        // The group's own transform is adjusted first. Each member then gets the same scale and
        // offsets, not values relative to the group.
        super.adjustScaleAndPosition(scale, offsetW, offsetH);
        for (CanvasContent member : members) {
            member.adjustScaleAndPosition(scale, offsetW, offsetH);
        }
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CanvasGroupContent that = (CanvasGroupContent) o;
        return TextUtils.equals(mode, that.mode) && rotate == that.rotate && memberSelectivity == that.memberSelectivity
                && (repeatParam == that.repeatParam || (null != repeatParam && repeatParam.equals(that.repeatParam)))
                && (members == that.members || (null != members && members.equals(that.members)));
    }

    /**
     * Collects images from every member in list order through the shared helper, recursing into
     * nested groups. Duplicates are kept.
     */
    public List<String> getImageList(String[] serverDomains) {
        List<String> imageList = new ArrayList<>();
        for (CanvasContent member : members) {
            imageList.addAll(getContentImageList(member, serverDomains));
        }
        return imageList;
    }

    public void replaceImagePrefix(String[] serverDomains, String targetDomain) {
        for (CanvasContent member : members) {
            // Only photo, text and group members are updated. Other member kinds, such as svg and
            // mark, are left unchanged.
            if (member instanceof CanvasPhotoContent) {
                ((CanvasPhotoContent) member).replaceImagePrefix(serverDomains, targetDomain);
            } else if (member instanceof CanvasTextContent) {
                ((CanvasTextContent) member).replaceImagePrefix(serverDomains, targetDomain);
            } else if (member instanceof CanvasGroupContent) {
                ((CanvasGroupContent) member).replaceImagePrefix(serverDomains, targetDomain);
            }
        }
    }

    /**
     * 获取单个内容的图片资源列表（图片、SVG、隐私图层、文字、组合）
     */
    static List<String> getContentImageList(CanvasContent content, String[] serverDomains) {
        // Dispatches on the runtime type. Photo and text contents report their own images, and
        // groups recurse. Every other type, including svg and mark, falls through to an empty
        // list.
        if (content instanceof CanvasPhotoContent) {
            return ((CanvasPhotoContent) content).getImageList(serverDomains);
        } else if (content instanceof CanvasTextContent) {
            return ((CanvasTextContent) content).getImageList(serverDomains);
        } else if (content instanceof CanvasGroupContent) {
            return ((CanvasGroupContent) content).getImageList(serverDomains);
        }
        return new ArrayList<>();
    }

    @Override
    public CanvasGroupContent clone() {
        // The constructor already sets type to "group", and the next line overwrites it with the
        // source's value.
        CanvasGroupContent groupContent = new CanvasGroupContent();
        groupContent.type = this.type;
        groupContent.name = this.name;
        groupContent.zorder = this.zorder;
        groupContent.opacity = this.opacity;
        groupContent.customData = this.customData;
        if (this.transform != null) {
            groupContent.transform = this.transform.clone();
        }
        groupContent.mode = this.mode;
        groupContent.rotate = this.rotate;
        groupContent.memberSelectivity = this.memberSelectivity;
        if (this.repeatParam != null) {
            groupContent.repeatParam = this.repeatParam.clone();
        }
        if (this.members != null) {
            for (CanvasContent member : this.members) {
                // Each member is copied through its own clone override, so nested groups are
                // deep-copied and each subclass keeps its fields.
                groupContent.members.add(member.clone());
            }
        }
        return groupContent;
    }

    /**
     * 平铺参数
     */
    public static class CanvasRepeatParam implements Serializable {
        /*平铺缩放*/
        public float scale = 1;
        /*平铺间距*/
        public float spacing = 0;
        /*交错*/
        public float crisscross = 0;

        /**
         * All three tiling values must match exactly as floats.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CanvasRepeatParam that = (CanvasRepeatParam) o;
            return scale == that.scale && spacing == that.spacing && crisscross == that.crisscross;
        }

        @Override
        public CanvasRepeatParam clone() {
            CanvasRepeatParam repeatParam = new CanvasRepeatParam();
            repeatParam.scale = scale;
            repeatParam.spacing = spacing;
            repeatParam.crisscross = crisscross;
            return repeatParam;
        }
    }
}
