/*
 * Models a privacy layer: a photo content with the type "mark" and a style naming its blur, mosaic
 * or none effect. It narrows the photo behaviour to the single imageURI. Only that uri is listed
 * by getImageList and rewritten by replaceImagePrefix, and equals adds the style to the photo
 * comparison.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CanvasMarkContent extends CanvasPhotoContent {
    public static final String STYLE_TYPE_BLUR = "blur";
    public static final String STYLE_TYPE_MOSAIC = "mosaic";
    public static final String STYLE_TYPE_NONE = "none";

    /**
     * 隐私图层特效效果
     */
    public String style = STYLE_TYPE_NONE;

    public CanvasMarkContent() {
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasMarkContent markContent = (CanvasMarkContent) o;
        if (super.equals(o)) {
            return TextUtils.equals(style, markContent.style);
        }

        return false;
    }

    @Override
    public List<String> getImageList(String[] serverDomains) {
        List<String> imageList = new ArrayList<>();
        if (StringUtil.startsWith(imageURI, serverDomains)) {
            imageList.add(imageURI);
        }

        return imageList;
    }

    @Override
    public void replaceImagePrefix(String[] serverDomains, String targetDomain) {
        if (StringUtil.startsWith(this.imageURI, serverDomains)) {
            this.imageURI = targetDomain + StringUtil.getLastStrBySlashSplit(this.imageURI);
        }
    }

    /**
     * 根据URI和尺寸创建隐私图层
     */
    public CanvasMarkContent(String imageUri, int width, int height) {
        // The parent constructor sets type to "photo" and creates imageTransform and transform, so
        // the type is overwritten afterwards, while the no-argument constructor keeps "photo".
        super(imageUri, width, height);
        this.type = "mark";
    }

    @Override
    public CanvasMarkContent clone() {
        // The int casts drop any fractional size, but transform is replaced by its clone below;
        // image fields not copied here keep the constructor defaults, and customData is assigned,
        // so both objects share it.
        CanvasMarkContent canvasMarkContent = new CanvasMarkContent(this.imageURI, (int) this.transform.width, (int) this.transform.height);
        canvasMarkContent.type = type;
        canvasMarkContent.name = this.name;
        canvasMarkContent.zorder = this.zorder;
        canvasMarkContent.opacity = this.opacity;
        canvasMarkContent.transform = this.transform.clone();
        canvasMarkContent.customData = this.customData;
        canvasMarkContent.style = this.style;

        return canvasMarkContent;
    }
}
