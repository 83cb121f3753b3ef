/*
 * Upload description with a version, a size type, pixel width and height, mmWidth, mmHeight and
 * mmBleed, plus items that each tie an index and name to a template ID and a design ID.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * 上传作品时随ZIP一起提交的描述信息
 */
public class DesignUploadDetail implements Serializable {
    public String version;
    public int sizeType;
    public int width;
    public int height;
    public int mmWidth;
    public int mmHeight;
    public int mmBleed;
    public List<UploadItem> items;

    public static class UploadItem implements Serializable {
        public int index;
        public String name;
        public long typeTemplateId;
        public long designId;
    }
}
