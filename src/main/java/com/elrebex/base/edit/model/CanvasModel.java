/*
 * Root of a design document: a version string plus canvas data holding the size, background,
 * contents and custom data. The model is read from a JSON string or file with Gson, with the
 * content deserialiser registered, and written back with a custom background serializer. It
 * collects image references and typefaces across the whole content tree, including nested groups.
 * It also computes a resize transform and applies it to every top-level content. A deep copy is
 * available as well.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import com.elrebex.base.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设计文件（data.json）的数据模型
 */
public class CanvasModel implements Serializable {
    /*版本号，1.0.0的设计默认背景为白色*/
    public String version;
    /*设计数据*/
    public CanvasData data;

    /**
     * Any of these fields may be null after parsing, and the methods below check for that before
     * use.
     */
    public static class CanvasData implements Serializable {
        /*幅面宽度，单位px*/
        public int width;
        /*幅面高度，单位px*/
        public int height;
        /*背景*/
        public CanvasBackground background;
        /*内容列表*/
        public List<CanvasContent> contents;
        /*自定义数据*/
        public String customData;
    }

    public static CanvasModel parseFromJsonString(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            // Registering the deserialiser turns each element of the contents list into its
            // concrete subclass. Any parse failure, including an unknown content type, is caught
            // and results in null.
            Gson gson = new GsonBuilder().registerTypeAdapter(CanvasContent.class, new CanvasContent.Deserialiser()).create();
            return gson.fromJson(jsonStr, CanvasModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static CanvasModel parseFromJsonFile(String filePath) {
        if (!FileUtil.isFileExist(filePath)) {
            return null;
        }
        // A file that is missing gives null, and so does a file whose content is empty.
        return parseFromJsonString(FileUtil.readStringFromFile(new File(filePath)));
    }

    public boolean saveToJsonFile(String filePath) {
        // HTML escaping is turned off so characters such as <, > and = are written literally
        // instead of as unicode escapes.
        Gson gson = new GsonBuilder().registerTypeAdapter(CanvasBackground.class, new CanvasBackground.Serializer())
                .disableHtmlEscaping().create();
        return FileUtil.writeStringToFile(gson.toJson(this), filePath);
    }

    /**
     * 获取以指定前缀开头的所有图片资源（前缀为null时获取全部）
     */
    public List<String> getImageList(String[] prefixes) {
        List<String> imageList = new ArrayList<>();
        if (data == null) {
            return imageList;
        }
        // Background images come first, followed by each content's images in list order.
        // Duplicates are not removed.
        if (data.background != null) {
            imageList.addAll(data.background.getImageList(prefixes));
        }
        if (data.contents != null) {
            for (CanvasContent content : data.contents) {
                imageList.addAll(CanvasGroupContent.getContentImageList(content, prefixes));
            }
        }
        return imageList;
    }

    /**
     * 获取所有文字使用的小字体
     */
    public List<String> getMinTypefaceList() {
        List<String> typefaceList = new ArrayList<>();
        if (data != null && data.contents != null) {
            addMinTypefaces(data.contents, typefaceList);
        }
        return typefaceList;
    }

    private static void addMinTypefaces(List<CanvasContent> contents, List<String> typefaceList) {
        for (CanvasContent content : contents) {
            // list stays null for groups, because the recursive call below writes straight into
            // typefaceList.
            List<String> list = null;
            if (content instanceof CanvasTextContent) {
                list = ((CanvasTextContent) content).getMinTypefaceList();
            } else if (content instanceof CanvasGroupContent) {
                addMinTypefaces(((CanvasGroupContent) content).members, typefaceList);
            }
            if (list != null) {
                for (String typeface : list) {
                    // Typefaces are kept in first-seen order with no duplicates, including across
                    // nested groups.
                    if (!typefaceList.contains(typeface)) {
                        typefaceList.add(typeface);
                    }
                }
            }
        }
    }

    /**
     * 计算调整幅面大小时内容的变换 {缩放, X偏移, Y偏移}
     *
     * @param adjustMode    调整方式：1 内容等比缩放以适应新幅面，其他 内容不缩放
     * @param adjustPercent 在此基础上的缩放百分比
     * @param newWidth      新幅面宽度
     * @param newHeight     新幅面高度
     */
    public float[] getAdjustTransform(int adjustMode, int adjustPercent, int newWidth, int newHeight) {
        // Returns null when there is no data or when either the old or the new size is not
        // positive. adjustSize treats null as "do nothing".
        if (data == null || data.width <= 0 || data.height <= 0 || newWidth <= 0 || newHeight <= 0) {
            return null;
        }
        float scale = 1f;
        if (1 == adjustMode) {
            // Scale-to-fit keeps the whole design visible. Example: an old size of 1000x500 and a
            // new size of 500x500 give min(0.5, 1.0) = 0.5.
            scale = Math.min(newWidth / (float) data.width, newHeight / (float) data.height);
        }
        // The percentage applies in both modes. Continuing the example with 100 percent, the scale
        // stays 0.5, offsetX = (500 - 500) / 2 = 0 and offsetY = (500 - 250) / 2 = 125, giving
        // {0.5, 0, 125}.
        scale = scale * adjustPercent / 100f;
        // 内容居中
        float offsetX = (newWidth - data.width * scale) / 2f;
        float offsetY = (newHeight - data.height * scale) / 2f;
        return new float[]{scale, offsetX, offsetY};
    }

    /**
     * 调整幅面大小（只修改数据）
     */
    public void adjustSize(int adjustMode, int adjustPercent, int newWidth, int newHeight) {
        float[] adjustTransform = getAdjustTransform(adjustMode, adjustPercent, newWidth, newHeight);
        if (adjustTransform == null) {
            return;
        }
        // The size is overwritten only after the transform is computed, because the transform
        // depends on the old width and height.
        data.width = newWidth;
        data.height = newHeight;
        if (data.contents != null) {
            for (CanvasContent content : data.contents) {
                // Only the contents are moved and scaled here, and the background is not touched.
                content.adjustScaleAndPosition(adjustTransform[0], adjustTransform[1], adjustTransform[2]);
            }
        }
    }

    @Override
    public CanvasModel clone() {
        CanvasModel model = new CanvasModel();
        model.version = version;
        if (data != null) {
            // The data is rebuilt field by field. The background and each content are copied
            // through their own clone, so the copy shares no mutable model objects with the
            // source.
            model.data = new CanvasData();
            model.data.width = data.width;
            model.data.height = data.height;
            model.data.customData = data.customData;
            if (data.background != null) {
                model.data.background = data.background.clone();
            }
            if (data.contents != null) {
                model.data.contents = new ArrayList<>();
                for (CanvasContent content : data.contents) {
                    model.data.contents.add(content.clone());
                }
            }
        }
        return model;
    }
}
