/*
 * Static helpers for a canvas design editor. New groups, photos, SVG shapes and text are added to
 * a CanvasEditStage and then placed by calling adjustElementDimension first and setElementCenter
 * second. Per-element flags are read and written as keys in a JSON string kept in each element's
 * customData. Slider fractions for shadow, stroke and reflection are converted to and from
 * transform units, imported photos are downsampled, rotated and recompressed, and watermarks are
 * stamped before images are saved to the album. The only shared static state is
 * mCustomWatermarkButton, and the nested ScrollLayoutAdapter keeps a selected element visible
 * above a popup panel.
 */
package com.elrebex.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.edit.AlignmentLineManager;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditSvgElement;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.DesignContentItem;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.ui.dialog.RemoveWatermarkPromptDialog;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUtils
{
    public static final long EDIT_USERID = 0L;

    /**
     * addTextElement divides this base size by the layout's content scale and doubles it, so a new
     * text element starts at 120 on-screen units before it is fitted. For example, at content
     * scale 2 the element is created with size 60.
     */
    private static final int defaultFontSize = 60;

    /**
     * There is one slot for the whole process, so at most one watermark button is tracked at a
     * time. The ImageView is created with the activity as its context and keeps that context until
     * removeCustomWatermarkButton clears the field.
     */
    private static ImageView mCustomWatermarkButton;

    /**
     * Places a tappable watermark icon in the bottom-right corner of the stage's custom top-view
     * layer. Tapping it opens RemoveWatermarkPromptDialog through the activity's fragment manager.
     * Nothing happens if the activity, the stage or its edit layout is null.
     */
    public static void addCustomWatermarkButton(FragmentActivity activity, CanvasEditStage canvasEditStage)
    {
        if(activity == null || canvasEditStage == null || canvasEditStage.getEditLayout() == null)
        {
            return;
        }

        // Removing the tracked button first keeps this stage from showing two icons. Without this
        // step, a repeat call would leave the earlier ImageView attached but no longer referenced
        // by the static field.
        removeCustomWatermarkButton(canvasEditStage);

        mCustomWatermarkButton = new ImageView(activity);
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_edit_watermark_with_close_overseas);
        mCustomWatermarkButton.setImageBitmap(bitmap);

        // The icon is 15.8% of the screen width, the same ratio getWatermarkBitmap uses for the
        // small exported logo. Its height keeps the bitmap's aspect ratio. For example, a 1080 px
        // screen gives a width of 170.64, and a 300x100 bitmap then gets a height of 56.88.
        float widthRatio = 0.158f;
        float iconWidth = ScreenUtil.getScreenWidthPx(activity) * widthRatio;
        float iconHeight = bitmap.getHeight() * iconWidth / bitmap.getWidth();

        // The float sizes are truncated to whole pixels here, so 170.64 x 56.88 becomes 170 x 56.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) iconWidth, (int) iconHeight);
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightMargin = ScreenUtil.dp2px(7);
        params.bottomMargin = ScreenUtil.dp2px(6);
        mCustomWatermarkButton.setLayoutParams(params);
        // The listener captures the activity, so the activity stays reachable through the button
        // until the button is removed from the stage.
        mCustomWatermarkButton.setOnClickListener(view -> {
            RemoveWatermarkPromptDialog.showDialog(activity.getSupportFragmentManager());
        });
        canvasEditStage.addCustomTopView(mCustomWatermarkButton);
    }

    /**
     * Creates a group from a content model string, then applies the rotation, fits the size and
     * centers the group, in that order. Returns null if the stage could not create the group.
     * bottomBarHeight is passed to both fitting steps, and a positive value keeps the element
     * clear of a bottom bar.
     */
    public static CanvasEditElementGroup addElementGroup(CanvasEditStage canvasEditStage,
                                                         CanvasEditLayout canvasEditLayout,
                                                         String contentModel,
                                                         String groupName,
                                                         String gid,
                                                         float left,
                                                         float top,
                                                         float width,
                                                         float degree,
                                                         boolean hasFlip,
                                                         int bottomBarHeight)
    {
        CanvasEditElementGroup canvasEditElementGroup = canvasEditStage.addElementGroup(contentModel, groupName, gid, left, top, width, hasFlip);
        if(canvasEditElementGroup == null)
        {
            return null;
        }

        // Rotation is set before sizing. Neither adjustElementDimension nor setElementCenter reads
        // the rotation; both work from the transform's width, height and scale.
        canvasEditElementGroup.setRotation(degree);

        //设置元素大小到合适
        adjustElementDimension(canvasEditLayout, canvasEditElementGroup, bottomBarHeight);

        //设置元素到合适的位置
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditElementGroup, bottomBarHeight);

        return canvasEditElementGroup;
    }

    /**
     * Returns customData with name set to value. Empty or null input is built with String.format,
     * which always writes the value as a quoted JSON string: name need_matting with value 1 gives
     * {"need_matting": "1"}. Non-empty input is parsed, any existing key is replaced, and the
     * value keeps its JSON type. If customData is not valid JSON, the stack trace is printed and
     * an empty string is returned, so the old data is dropped.
     */
    public static String addFlagToCustomData(String customData, String name, Object value)
    {
        String ret = "";
        if(TextUtils.isEmpty(customData))
        {
            ret = String.format("{\"%s\": \"%s\"}", name, value);
        }
        else
        {
            try
            {
                // Readers such as getPhotoElementNeedMattingFlag go through String.valueOf before
                // parsing. Because of that, the quoted form from the empty-input branch and the
                // typed form from this branch read back as the same number.
                JSONObject jsonObject = new JSONObject(customData);
                jsonObject.put(name, value);
                ret = jsonObject.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Adds a photo element built from an in-memory bitmap, then fits and centers it without
     * reserving room for a bottom bar. Returns null if the stage does not create the element.
     */
    public static CanvasEditPhotoElement addPhotoElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, Bitmap photoBitmap, boolean hasFlip, boolean keepVipLock, long templateId)
    {
        CanvasEditPhotoElement canvasEditPhotoElement = canvasEditStage.addPhotoElement(photoBitmap, hasFlip, null, true);
        if(canvasEditPhotoElement == null)
        {
            return null;
        }

        //设置元素大小到合适
        EditUtils.adjustElementDimension(canvasEditLayout, canvasEditPhotoElement, 0);

        //设置元素到合适的位置
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditPhotoElement);

        return canvasEditPhotoElement;
    }

    /**
     * Adds an SVG shape element using the given scaleX and scaleY arguments, then fits and centers
     * it the same way as a photo. Returns null if the stage does not create the element.
     */
    public static CanvasEditSvgElement addSvgElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, String shape, int scaleX, int scaleY)
    {
        CanvasEditSvgElement canvasEditSvgElement = canvasEditStage.addSvgElement(shape, scaleX, scaleY, true);
        if(canvasEditSvgElement == null)
        {
            return null;
        }

        //设置元素大小到合适
        EditUtils.adjustElementDimension(canvasEditLayout, canvasEditSvgElement, 0);

        //设置元素到合适的位置
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditSvgElement);

        return canvasEditSvgElement;
    }

    /**
     * Overload that reserves no room for a bottom bar, so the text is centered in the whole
     * visible content.
     */
    public static CanvasEditTextElement addTextElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout)
    {
        return addTextElement(canvasEditStage, canvasEditLayout, 0);
    }

    /**
     * Works like addFlagToCustomData but only for the is_vip key. Here the empty-input branch
     * writes the flag as a JSON number: vipFlag 1 gives {"is_vip": 1}. Invalid JSON input also
     * yields an empty string.
     */
    public static String addVipFlagToCustomData(String customData, int vipFlag)
    {
        String ret = "";
        if(TextUtils.isEmpty(customData))
        {
            ret = String.format("{\"is_vip\": %d}", vipFlag);
        }
        else
        {
            try
            {
                JSONObject jsonObject = new JSONObject(customData);
                jsonObject.put("is_vip", vipFlag);
                ret = jsonObject.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Rescales an element uniformly so its on-screen size is no more than half the available width
     * and half the available height. The on-screen size is transform size × scale × layout zoom
     * factor × content scale, and the new factor replaces the existing scale. Example: screen
     * 1080, content 1000x1000 at scale 1, layout height 1200, element 400x200 at scale 1. The
     * factor is min(500/400, 500/200) = 1.25.
     */
    public static void adjustElementDimension(CanvasEditLayout canvasEditLayout, CanvasEditElement editElement, int bottomBarOffset)
    {
        if (canvasEditLayout == null)
        {
            return;
        }

        if (editElement == null)
        {
            return;
        }

        // Screen size comes from the application context, not from the layout. Both the width cap
        // and the bottom-bar height budget are therefore measured against the whole screen.
        float screenWidth = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
        float screenHeight = ScreenUtil.getScreenHeightPx(BaseApplication.getDefaultApplication());
        float zoomFactory = canvasEditLayout.getZoomFactor();
        float scaleContentView = canvasEditLayout.getContentScale();
        CanvasTransform transform = editElement.getContentData().transform;
        float elemWidth = transform.width * transform.scaleX * zoomFactory * scaleContentView;
        float elemHeight = transform.height * transform.scaleY * zoomFactory * scaleContentView;

        //宽高有为0的，则直接返回
        if (elemWidth <= 0 || elemHeight <= 0)
        {
            return;
        }

        //计算布局的最大宽高
        float maxWidth = Math.min(canvasEditLayout.getContentWidth() * scaleContentView, screenWidth);
        // Without a bottom bar, the height cap is the scaled content height, limited by the
        // layout's own height.
        float maxHeight = Math.min(canvasEditLayout.getContentHeight() * scaleContentView, canvasEditLayout.getHeight());
        // With a bottom bar, the cap becomes the screen height minus the title bar dimension, the
        // status bar and the bar. For example, 2400 - 150 - 80 - 600 = 1570.
        if (bottomBarOffset > 0)
        {
            maxHeight = screenHeight - BaseApplication.getDefaultApplication().getResources().getDimensionPixelSize(
                    R.dimen.edit_title_bar_height) - QMUIStatusBarHelper.getStatusbarHeight(BaseApplication.getDefaultApplication()) - bottomBarOffset;
            //缩放后的高度
            float zoomContentHeight = canvasEditLayout.getContentHeight() * scaleContentView;
            // When the scaled content fits inside the layout, it is centered with empty bands
            // above and below, and one band is subtracted. For example, layout 1600 and content
            // 1200 turn 1570 into 1570 - 200 = 1370.
            if (!(zoomContentHeight > canvasEditLayout.getHeight()))
            {
                //如果内容高度小于布局高度，则按照最大可用高度减去内容高度差进行缩放
                maxHeight = maxHeight - (canvasEditLayout.getHeight() - zoomContentHeight) / 2;
            }
        }

        // Taking the smaller ratio keeps the aspect ratio while fitting both directions. If the
        // height cap came out zero or negative, which happens when the bars use up the screen,
        // half the unscaled content height is used as the height limit instead.
        float scaleSize = Math.min(maxWidth / 2 / elemWidth, maxHeight <= 0 ? canvasEditLayout.getContentHeight() / 2.0f / elemHeight : maxHeight / 2 / elemHeight);
        editElement.setScale(scaleSize, scaleSize);

        // Text elements also have textSize multiplied by the same factor. With factor 1.25, size
        // 120 becomes 150.
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent canvasTextContent = (CanvasTextContent) editElement.getContentData();
            CanvasEditTextElement canvasEditTextElement = (CanvasEditTextElement) editElement;
            //缩放字号
            canvasEditTextElement.setTextSize(canvasTextContent.textSize * scaleSize, true, false);
        }
    }

    /**
     * Prepares an image file for a design. It downsamples the image, applies the EXIF rotation,
     * and for opaque files of 2 MB or more re-encodes the image and limits each side to 4096 px.
     * The result is written to a new cache file. Returns the cache path when something changed and
     * the write succeeded. Returns null when the file is missing, when nothing needed changing, or
     * when saving failed, so callers fall back to the original. Callers in this class delete the
     * returned file once the stage has been given it.
     */
    public static String checkAndCompressImageForDesign(String path)
    {
        if(!FileUtil.isFileExist(path))
        {
            return null;
        }

        //对图片进行采样、旋转和压缩处理，未做处理时返回null
        boolean isModified = false;
        int sampleSize = CanvasHelper.getDownSampleSize(path);
        Bitmap bitmap = CanvasHelper.downSampleBitmap(path, sampleSize);
        // A sample size of 1 means a full-resolution decode, which alone does not count as a
        // change.
        if(sampleSize > 1)
        {
            isModified = true;
        }

        int orientation = ImageUtil.getImageExifOrientation(path);
        // A non-zero orientation is passed to postRotate as degrees. For example, 90 turns a
        // 3000x4000 bitmap into 4000x3000.
        if(orientation != 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            isModified = true;
        }

        // Transparency decides two things. Bitmaps with transparent pixels skip the large-file
        // branch, so they are never shrunk here, and they are always saved through the true flag
        // at quality 100.
        boolean hasTransparentPixels = NativeImageUtils.hasTransparentPixels(bitmap);
        boolean isCompressed = false;
        //如果文件大于2M，进行压缩处理
        if(!hasTransparentPixels && FileUtil.getFileSize(path) >= 2097152L)
        {
            isCompressed = true;
            isModified = true;
            // Only bitmaps with a side over 4096 are scaled, by the smaller of the two ratios. For
            // example, 6000x3000 gives min(0.683, 1.365) = 0.683, which yields about 4096x2048.
            if(bitmap.getWidth() > 4096 || bitmap.getHeight() > 4096)
            {
                float multiple = Math.min(4096 * 1.0f / bitmap.getWidth(), 4096 * 1.0f / bitmap.getHeight());
                bitmap = ImageUtil.scaleBitmap(bitmap, multiple, multiple);
            }
        }

        if(isModified)
        {
            String extensionName = StringUtil.getExtensionName(path);
            // TextUtils.equals is case-sensitive, so only the exact extension string png picks the
            // PNG cache name.
            boolean isPNGFormat = TextUtils.equals(extensionName, "png");
            // A random UUID gives each call its own cache file, so calls never write to the same
            // path.
            String cacheFilePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), isPNGFormat);
            boolean saveSucceed;
            if(hasTransparentPixels)
            {
                saveSucceed = ImageUtil.saveBitmapToPath(bitmap, cacheFilePath, true, 100);
            }
            else
            {
                // Opaque images are saved at quality 90 when they went through the large-file
                // branch, and at 100 otherwise.
                saveSucceed = ImageUtil.saveBitmapToPath(bitmap, cacheFilePath, false, isCompressed ? 90 : 100);
            }
            if(saveSucceed)
            {
                path = cacheFilePath;
            }
            else
            {
                path = null;
            }
        }
        else
        {
            path = null;
        }

        return path;
    }

    /**
     * Returns false as soon as a text element, or any text member of a group, names a typeface
     * whose file is missing. A null element also returns false. Other element types, and text with
     * an empty typeface, return true. Group members are recognized by their content type string,
     * not by element type.
     */
    public static boolean checkElementTypefaceExist(CanvasEditElement editElement)
    {
        if(editElement == null)
        {
            return false;
        }

        if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent textContent = (CanvasTextContent) editElement.getContentData();
            if(!checkTypefaceExist(textContent.textTypeface))
            {
                return false;
            }
        }
        else if(CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
        {
            CanvasGroupContent groupContent = (CanvasGroupContent) editElement.getContentData();
            for(CanvasContent memberContent : groupContent.members)
            {
                if(TextUtils.equals("text", memberContent.type))
                {
                    CanvasTextContent textContent = (CanvasTextContent) memberContent;
                    if(!checkTypefaceExist(textContent.textTypeface))
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * An empty typeface name counts as present, so text without a typeface is never reported
     * missing. Any other name is mapped to a local path by CanvasEditManager, and that file must
     * exist.
     */
    public static boolean checkTypefaceExist(String typeface)
    {
        if(TextUtils.isEmpty(typeface))
        {
            return true;
        }

        return FileUtil.isFileExist(CanvasEditManager.getInstance().getTypefacePath(typeface));
    }

    /**
     * Returns the raw JSON value stored under name in the element's customData, such as a String,
     * Number, Boolean or JSONObject. Returns null for a null element, a missing key, empty data or
     * data that does not parse.
     */
    public static Object getElementCustomFlag(CanvasEditElement element, String name)
    {
        if(element == null)
        {
            return null;
        }

        return getFlagFromCustomData(element.getCustomData(), name);
    }

    /**
     * Reads is_vip from the content object's customData field, whereas getElementCustomFlag goes
     * through element.getCustomData(). Returns 0 for a null element, null content, a missing key
     * or invalid JSON.
     */
    public static int getElementVipFlag(CanvasEditElement canvasEditElement) {
        if (canvasEditElement == null)
        {
            return 0;
        }

        CanvasContent canvasContent = canvasEditElement.getContentData();
        if (canvasContent == null)
        {
            return 0;
        }

        return getVipFlagFromCustomData(canvasContent.customData);
    }

    /**
     * opt returns null for a missing key instead of throwing, so only a malformed string reaches
     * the catch block, which also leaves null.
     */
    public static Object getFlagFromCustomData(String customData, String name)
    {
        if(TextUtils.isEmpty(customData))
        {
            return null;
        }

        Object ret = null;
        try
        {
            JSONObject jsonObject = new JSONObject(customData);
            ret = jsonObject.opt(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Collects the typefaces used by text contents of the canvas model whose font files are
     * missing. It looks at top-level texts and at text members one level inside groups. The result
     * maps download URL to local target path. Returns null without a stage or model, and an empty
     * map when every font is present.
     */
    public static Map<String, String> getNeedDownloadTypefaceList(CanvasEditStage canvasEditStage)
    {
        if(canvasEditStage == null || canvasEditStage.getCanvasModel() == null)
        {
            return null;
        }

        Map<String, String> needDownloadTypefaceMap = new HashMap<>();
        //遍历查找是否所有的字体都存在
        for(CanvasContent content : canvasEditStage.getCanvasModel().data.contents)
        {
            if(TextUtils.equals("text", content.type))
            {
                CanvasTextContent canvasTextContent = (CanvasTextContent) content;
                String typeface = canvasTextContent.textTypeface;

                if(!checkTypefaceExist(typeface))
                {
                    String typefaceURL = CanvasEditManager.getInstance().getTypefaceURL(typeface);
                    String typefacePath = CanvasEditManager.getInstance().getTypefacePath(typeface);
                    // Keying by URL lists a font used by several texts only once, and the check
                    // keeps the first path recorded for that URL.
                    if(!needDownloadTypefaceMap.containsKey(typefaceURL))
                    {
                        needDownloadTypefaceMap.put(typefaceURL, typefacePath);
                    }
                }
            }
            else if(TextUtils.equals("group", content.type))
            {
                CanvasGroupContent groupContent = (CanvasGroupContent) content;
                for(CanvasContent memberContent : groupContent.members)
                {
                    if(TextUtils.equals("text", memberContent.type))
                    {
                        CanvasTextContent canvasTextContent = (CanvasTextContent) memberContent;
                        String typeface = canvasTextContent.textTypeface;

                        if(!checkTypefaceExist(typeface))
                        {
                            String typefaceURL = CanvasEditManager.getInstance().getTypefaceURL(typeface);
                            String typefacePath = CanvasEditManager.getInstance().getTypefacePath(typeface);
                            if(!needDownloadTypefaceMap.containsKey(typefaceURL))
                            {
                                needDownloadTypefaceMap.put(typefaceURL, typefacePath);
                            }
                        }
                    }
                }
            }
        }

        return needDownloadTypefaceMap;
    }

    /**
     * Parses the ai_background_generate_infos flag, stored either as a JSON object or as its
     * string form, into a map. The map holds style as a Long defaulting to 0, and prompt and
     * negative_prompt as strings defaulting to empty. If the flag is missing or does not parse,
     * the map is empty, so callers must check that the keys exist.
     */
    public static Map<String, Object> getPhotoElementAIBackgroundGenerateInfos(CanvasEditPhotoElement canvasEditPhotoElement)
    {
        Object infos = EditUtils.getElementCustomFlag(canvasEditPhotoElement, "ai_background_generate_infos");
        Map<String, Object> map = new HashMap<>();
        if(infos != null)
        {
            try
            {
                JSONObject infoObj = new JSONObject(String.valueOf(infos));
                map.put("style", infoObj.optLong("style", 0));
                map.put("prompt", infoObj.optString("prompt"));
                map.put("negative_prompt", infoObj.optString("negative_prompt"));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Fits a photo into a view with a margin of 15% of the view's shorter side on every edge,
     * keeping the aspect ratio and centering the result. Example: view 1000x800 gives padding 120
     * and a 760x560 box with ratio 1.357. A 400x300 photo has ratio 1.333, so it gets height 560,
     * width 746.7, left 126.7 and top 120. Only width, height, left and top are set; the other
     * fields keep the CanvasTransform defaults.
     */
    public static CanvasTransform getPhotoElementAdjustTransform(int viewWidth, int viewHeight, int photoWidth, int photoHeight) {
        CanvasTransform transform = new CanvasTransform();

        float padding = Math.min(viewWidth, viewHeight) * 0.15f;
        float width = viewWidth - padding * 2;
        float height = viewHeight - padding * 2;

        float photoRatio = photoWidth * 1.0f / photoHeight;
        float viewRatio = width / height;

        // A box that is relatively wider than the photo makes height the limit; otherwise width is
        // the limit and height follows from the photo's proportions.
        if(viewRatio > photoRatio)
        {
            transform.height = height;
            transform.width = photoRatio * transform.height;
        }
        else
        {
            transform.width = width;
            transform.height = photoHeight * 1.0f / photoWidth * transform.width;
        }
        transform.top = (viewHeight - transform.height) / 2;
        transform.left = (viewWidth - transform.width) / 2;

        return transform;
    }

    /**
     * Returns is_ai_background_subject as an int, or 0 when the flag is absent. parseInt on
     * String.valueOf accepts both a stored number and a numeric string. Any other text, such as
     * true or 1.0, throws NumberFormatException.
     */
    public static int getPhotoElementIsAIBackgroundSubjectFlag(CanvasEditPhotoElement canvasEditPhotoElement)
    {
        Object flag = EditUtils.getElementCustomFlag(canvasEditPhotoElement, "is_ai_background_subject");
        return flag != null ? Integer.parseInt(String.valueOf(flag)) : 0;
    }

    /**
     * Returns the relative path recorded by setPhotoElementMattingInputInfo, of the form images/
     * plus a UUID and an extension, or an empty string when no input is stored.
     */
    public static String getPhotoElementMattingInputInfo(CanvasEditPhotoElement canvasEditPhotoElement)
    {
        Object info = EditUtils.getElementCustomFlag(canvasEditPhotoElement, "matting_input");
        return info != null ? String.valueOf(info) : "";
    }

    /**
     * Returns the relative mask path recorded by setPhotoElementMattingMaskInfo, always a .png
     * under images/, or an empty string.
     */
    public static String getPhotoElementMattingMaskInfo(CanvasEditPhotoElement canvasEditPhotoElement)
    {
        Object info = EditUtils.getElementCustomFlag(canvasEditPhotoElement, "matting_mask");
        return info != null ? String.valueOf(info) : "";
    }

    /**
     * Same parsing as the AI background subject flag. Absent means 0, and non-integer text throws
     * NumberFormatException.
     */
    public static int getPhotoElementNeedMattingFlag(CanvasEditPhotoElement canvasEditPhotoElement)
    {
        Object flag = EditUtils.getElementCustomFlag(canvasEditPhotoElement, "need_matting");
        return flag != null ? Integer.parseInt(String.valueOf(flag)) : 0;
    }

    /**
     * optInt falls back to 0 for a missing or non-numeric value. Only a string that is not JSON
     * reaches the catch block.
     */
    public static int getVipFlagFromCustomData(String customData)
    {
        if(TextUtils.isEmpty(customData))
        {
            return 0;
        }

        int ret = 0;
        try
        {
            JSONObject jsonObject = new JSONObject(customData);
            ret = jsonObject.optInt("is_vip", 0);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns a watermarked version of backileBmp. SMALL_MARKER draws a corner logo onto a mutable
     * ARGB_8888 copy and leaves the input untouched. BIG_MARKER tiles a pattern over the whole
     * image by drawing directly on backileBmp, which must therefore be mutable, and returns that
     * same object. NONE_MARKER, null and any other value return the input unchanged.
     */
    public static Bitmap getWatermarkBitmap(Context context, Bitmap backileBmp, WATER_MARKER_TYPE watermarkType) {
        BaseApplication.getDefaultApplication().isOverseasVersion();
        if (WATER_MARKER_TYPE.SMALL_MARKER.equals(watermarkType)) {
            InputStream markerStream = null;
            try {
                int width = backileBmp.getWidth();
                // The logo asset is picked by image width in 1000 px bands. For example, width
                // 2500 uses the 3000 asset, and anything above 5000 uses the 6000 asset.
                if (width <= 1000) {
                    markerStream = context.getAssets().open("watermark/watermark2_1000.png");
                } else if (width > 1000 && width <= 2000) {
                    markerStream = context.getAssets().open("watermark/watermark2_2000.png");
                } else if (width > 2000 && width <= 3000) {
                    markerStream = context.getAssets().open("watermark/watermark2_3000.png");
                } else if (width > 3000 && width <= 4000) {
                    markerStream = context.getAssets().open("watermark/watermark2_4000.png");
                } else if (width > 4000 && width <= 5000) {
                    markerStream = context.getAssets().open("watermark/watermark2_5000.png");
                } else {
                    markerStream = context.getAssets().open("watermark/watermark2_6000.png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the asset could not be opened, the image is returned without a mark.
            if (markerStream == null) {
                return backileBmp;
            }
            Bitmap origWaterMarkerBmp = BitmapFactory.decodeStream(markerStream);
            try {
                markerStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The logo is scaled to 15.8% of the image width with its aspect ratio kept, using
            // integer arithmetic. For example, a 2000 px image gives a 316 px logo, and a 400x100
            // asset becomes 316x79.
            float watermarkWidthRatio = 0.158f;
            //设置水印的宽度，即图片宽度的watermarkWidthRatio
            int watermarkWidth = (int) (backileBmp.getWidth() * watermarkWidthRatio);
            //设置水印的高度，根据水印的宽度按比例动态计算得来
            int watermarkHeigth = origWaterMarkerBmp.getHeight() * watermarkWidth / origWaterMarkerBmp.getWidth();
            //用于显示的水印Bitmap，使用Bitmap.createScaledBitmap得到
            Bitmap watermarkBitmap = Bitmap.createScaledBitmap(origWaterMarkerBmp, watermarkWidth, watermarkHeigth, true);

            //复制原图用于绘制水印
            Bitmap bitmap = backileBmp.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            //右下角
            //底部边距为水印宽度的7.6%
            float marginBottomAscpect = 0.076f;
            // Both margins are proportional to the logo, not to the image. A 316 px logo gets a
            // bottom margin of about 24.0 px and a right margin of about 28.1 px.
            float marginBottom = watermarkBitmap.getWidth() * marginBottomAscpect;
            //右侧边距为水印宽度的8.9%
            float marginRightAscpect = 0.089f;
            float marginRight = watermarkBitmap.getWidth() * marginRightAscpect;
            int left = (int) (backileBmp.getWidth() - watermarkBitmap.getWidth() - marginRight);
            int top = (int) (backileBmp.getHeight() - watermarkBitmap.getHeight() - marginBottom);
            // If the logo and its margins do not fit, the image is returned without any mark. For
            // example, a 2000x80 strip needs 79 + 24 px of height, so top comes out at -23.
            if (left < 0 || left >= backileBmp.getWidth() || top < 0 || top >= backileBmp.getHeight()) {
                return backileBmp;
            }
            canvas.drawBitmap(watermarkBitmap, left, top, mPaint);
            // The copy is returned, and the caller's bitmap stays unmarked.
            return bitmap;
        } else if (WATER_MARKER_TYPE.BIG_MARKER.equals(watermarkType))
        {
            int width = backileBmp.getWidth(), height = backileBmp.getHeight();

            // 加载水印背景图，平铺填满原图
            Bitmap watermarkBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_watermark_overseas);
            // Compares the pattern-to-image size ratios. This is true when the image's
            // height-to-width ratio exceeds the pattern's, that is, when the image is relatively
            // taller. Taller images get the pattern scaled to a width x width square and stacked
            // downwards; otherwise it becomes a height x height square laid left to right.
            if(watermarkBmp.getWidth() * 1.0f / width > watermarkBmp.getHeight() * 1.0f / height) {
                Bitmap resizedbb = Bitmap.createScaledBitmap(watermarkBmp, width, width, true);

                // 填充背景图
                int i = (int) Math.floor((height * 1.0) / width);
                Canvas canvas = new Canvas(backileBmp);
                Rect mSrcRect = new Rect(0, 0, resizedbb.getWidth(), resizedbb.getHeight());
                // Full squares are drawn first. For example, a 1000x2500 image gets two 1000x1000
                // tiles, at y 0 and y 1000.
                for (int j = 0; j < i; j++) {
                    Rect mDestRect = new Rect(0, j * width, width,
                            j * width + resizedbb.getHeight());
                    canvas.drawBitmap(resizedbb, mSrcRect, mDestRect, null);
                }
                // The leftover strip copies only the top rows of the tile rather than squeezing
                // the whole square. In the example, the top 500 rows fill y 2000 to 2500.
                if (i * width < height) {
                    int remainHeight = height - i * width;
                    canvas.drawBitmap(resizedbb, new Rect(0, 0, width, remainHeight), new Rect(0, i * width, width, i * width + remainHeight), null);
                }
            } else {
                // This is the mirror case. For example, a 2500x1000 image gets two 1000 px squares
                // and then a 500 px wide left slice at x 2000.
                Bitmap resizedbb = Bitmap.createScaledBitmap(watermarkBmp, height, height, true);
                int i = (int)(Math.floor(width* 1.0 / height));
                Canvas canvas = new Canvas(backileBmp);
                Rect mSrcRect = new Rect(0, 0, resizedbb.getWidth(), resizedbb.getHeight());
                for (int j = 0; j < i; j++) {
                    Rect mDestRect = new Rect(j * height, 0,
                            j * height + height,
                            height);
                    canvas.drawBitmap(resizedbb, mSrcRect, mDestRect, null);
                }
                if (i * height < width) {
                    int remainWidth = width - i * height;
                    canvas.drawBitmap(resizedbb, new Rect(0, 0, remainWidth, height), new Rect(i * height, 0, i * height + remainWidth, height), null);
                }
            }
        }
        return backileBmp;
    }

    /**
     * Chooses the export watermark. VIP users get none. Unbought VIP content gets BIG_MARKER when
     * the app config enables VIP, and SMALL_MARKER otherwise. Bought VIP content gets none. All
     * non-VIP content gets SMALL_MARKER. The user's VIP state is checked first, so it overrides
     * everything else.
     */
    public static WATER_MARKER_TYPE getWatermarkType(boolean isVipContent, boolean isBought) {
        if(UserManager.getInstance().isVip())
        {
            return WATER_MARKER_TYPE.NONE_MARKER;
        }
        else if(isVipContent)
        {
            if(!isBought)
            {
                if (AppConfigManager.getInstance().enableVip())
                {
                    return WATER_MARKER_TYPE.BIG_MARKER;
                }
                return WATER_MARKER_TYPE.SMALL_MARKER;
            }
            else
            {
                return WATER_MARKER_TYPE.NONE_MARKER;
            }
        }
        else
        {
            return WATER_MARKER_TYPE.SMALL_MARKER;
        }
    }

    /**
     * Converts a reflection gap into a slider fraction where 1 means 30% of the element's scaled
     * height. For example, height 200 at scaleY 1.5 is 300, so the maximum is 90 and a gap of 45
     * gives 0.5. Returns 0 for a null element or a non-positive height. The result is not clamped,
     * so larger gaps give values above 1.
     */
    public static float reflectionGapToPercent(CanvasEditElement element, float gap)
    {
        if(element == null)
        {
            return 0;
        }
        CanvasTransform transform = element.getContentData().transform;
        //真实的缩放后的高度
        float height = transform.height * transform.scaleY;
        if(height <= 0)
        {
            return 0;
        }
        //倒影最大距离为高度的30%
        float maxGap = height * 0.3f;
        float percent = gap / maxGap;

        return percent;
    }

    /**
     * Inverse of reflectionGapToPercent. It only multiplies, so a zero height gives a gap of 0
     * without any guard.
     */
    public static float reflectionPercentToGap(CanvasEditElement element, float percent)
    {
        if(element == null)
        {
            return 0;
        }
        CanvasTransform transform = element.getContentData().transform;
        //真实的缩放后的高度
        float height = transform.height * transform.scaleY;

        //倒影最大距离为高度的30%
        float maxGap = height * 0.3f;
        float gap = maxGap * percent;
        return gap;
    }

    /**
     * Detaches the tracked button from the given stage and clears the field. With a null stage or
     * no tracked button it does nothing, and any tracked button stays recorded.
     */
    public static void removeCustomWatermarkButton(CanvasEditStage canvasEditStage)
    {
        if(canvasEditStage != null && mCustomWatermarkButton != null)
        {
            canvasEditStage.removeCustomTopView(mCustomWatermarkButton);
            mCustomWatermarkButton = null;
        }
    }

    /**
     * Returns customData without the given key. Empty input and invalid JSON both give an empty
     * string. A key that is not present leaves the content the same, but re-serialized.
     */
    public static String removeFlagFromCustomData(String customData, String name)
    {
        String ret = "";
        if(TextUtils.isEmpty(customData))
        {
            return ret;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(customData);
            jsonObject.remove(name);
            ret = jsonObject.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Saves to the album at quality 100, watermarking first unless the type is NONE_MARKER. A null
     * type also leaves the image unmarked. For BIG_MARKER the bitmap passed in is drawn on
     * directly. Returns false for a null activity or bitmap, and otherwise returns the album save
     * result.
     */
    public static boolean saveDesignBitmapToAlbum(FragmentActivity activity, Bitmap bitmap, WATER_MARKER_TYPE waterMarkerType, boolean isPngMode)
    {
        if(activity == null || bitmap == null)
        {
            return false;
        }

        if(WATER_MARKER_TYPE.NONE_MARKER.equals(waterMarkerType))
        {
            return ImageUtil.saveBitmapToAlbum(activity, bitmap, isPngMode, 100);
        }
        else
        {
            bitmap = EditUtils.getWatermarkBitmap(activity, bitmap, waterMarkerType);
            return ImageUtil.saveBitmapToAlbum(activity, bitmap, isPngMode, 100);
        }
    }

    /**
     * Fetches each item image of a design with Glide and saves each one to the album with the
     * watermark that the content's VIP and purchase state calls for. The permission check comes
     * first. If permission is missing, the content is stored in EditManager, permission is
     * requested with a fixed request code, and nothing is saved on this call. Only design type 1
     * with a non-empty item list is saved; anything else returns silently.
     */
    public static void saveDesignContentToAlbum(FragmentActivity activity, DesignContent content, boolean showProgress)
    {
        if(activity == null || content == null)
        {
            return;
        }

        if (PermissionUtil.lackMediaWritePermission())
        {

            EditManager.getInstance().setDesignContentForSaveAlbum(content);
            PermissionUtil.requestMediaWritePermission(activity, Const.PERMISSION_ASK_CODE_FOR_DESIGN_CONTENT_SAVE_ALBUM);
            return;
        }

        if (content.getDesignType() != 1)
        {
            return;
        }

        if(content.getItemList() == null || content.getItemList().isEmpty())
        {
            return;
        }

        if(showProgress)
        {
            ProgressUtils.showLoadingDialog(activity, activity.getString(R.string.saving), 0);
        }

        // A one-element array lets the anonymous callbacks share a counter. Glide delivers target
        // callbacks on the main thread, so the increments never overlap.
        int[] effectiveBmpCount = {0};
        for(DesignContentItem item : content.getItemList())
        {
            // PNG output is chosen per item from its URL extension, case-sensitively.
            boolean isPngMode = TextUtils.equals(StringUtil.getExtensionName(item.getImageURL()), "png");
            Glide
                    .with(activity)
                    .asBitmap()
                    .load(item.getImageURL())
                    //不使用内存缓存
                    .skipMemoryCache(true)
                    //不使用磁盘缓存
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                        {
                            // Successes and failures both count toward the item total. Whichever
                            // callback reaches the total dismisses the dialog and chooses the
                            // toast, so the last item's outcome decides between the success and
                            // failure messages.
                            effectiveBmpCount[0]++;
                            // The watermark type is worked out again for each item, so it uses the
                            // user's VIP state at the time that item arrives.
                            EditUtils.saveDesignBitmapToAlbum(activity, bitmap,
                                    EditUtils.getWatermarkType(content.isVip(), content.isBuy()), isPngMode);
                            if(effectiveBmpCount[0] >= content.getItemList().size())
                            {
                                if(showProgress)
                                {
                                    ProgressUtils.dismissLoadingDialog();
                                }
                                ToastUtil.showShort(R.string.image_save_album_succeed);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            effectiveBmpCount[0]++;
                            if(effectiveBmpCount[0] >= content.getItemList().size())
                            {
                                if(showProgress)
                                {
                                    ProgressUtils.dismissLoadingDialog();
                                }
                                ToastUtil.showShort(R.string.save_failed);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }
                    });
        }
    }

    /**
     * Selects the first group member whose content name equals name. Later members with the same
     * name are ignored, and if nothing matches the selection is unchanged.
     */
    public static void selectGroupMemberByName(CanvasEditElementGroup canvasEditElementGroup, String name) {
        if (canvasEditElementGroup == null || TextUtils.isEmpty(name) || canvasEditElementGroup.getGroupMemberList() == null) {
            return;
        }

        for (CanvasEditElementGroup.GroupMemberInfo groupMemberInfo : canvasEditElementGroup.getGroupMemberList()) {
            if (TextUtils.equals(groupMemberInfo.memberElem.getContentData().name, name)) {
                canvasEditElementGroup.setGroupMemberSelected(groupMemberInfo);
                return;
            }
        }
    }

    /**
     * Centers the element without reserving room for a bottom bar.
     */
    public static void setElementCenter(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, CanvasEditElement canvasEditElement)
    {
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditElement, 0);
    }

    /**
     * Sets the flag when both name and value are non-null. Otherwise it removes name, so passing a
     * null value deletes the key, as the matting setters do. If the existing customData does not
     * parse, either path stores an empty string.
     */
    public static void setElementCustomFlag(CanvasEditElement element, String name, Object value)
    {
        if(element == null)
        {
            return;
        }

        if(name != null && value != null)
        {
            element.setCustomData(EditUtils.addFlagToCustomData(element.getCustomData(), name, value));
        }
        else
        {
            element.setCustomData(EditUtils.removeFlagFromCustomData(element.getCustomData(), name));
        }
    }

    /**
     * Writes is_vip into the customData read from the content object. It does nothing for a null
     * element or null content.
     */
    public static void setElementVipFlag(CanvasEditElement editElement, int flag)
    {
        if(editElement == null)
        {
            return;
        }

        CanvasContent vipContent = editElement.getContentData();
        if(vipContent == null)
        {
            return;
        }
        editElement.setCustomData(EditUtils.addVipFlagToCustomData(vipContent.customData, flag));
    }

    /**
     * Writes bitmap under the stage's user design root as images/ plus a random name, using .png
     * when pngForTransparent is set and .jpg otherwise, and records that relative path as
     * matting_input. The old file is deleted only after the new one is written, so a failed write
     * keeps both the old file and the old flag. A null bitmap only removes the flag.
     */
    public static void setPhotoElementMattingInputInfo(CanvasEditPhotoElement element, Bitmap bitmap, boolean pngForTransparent)
    {
        // The previous path has to be read before the flag is overwritten; afterwards the old file
        // could no longer be located for deletion.
        String preMattingInput = EditUtils.getPhotoElementMattingInputInfo(element);
        if(bitmap != null)
        {
            String suffix = pngForTransparent ? ".png" : ".jpg";
            String fileName = "images/" + UUID.randomUUID().toString() + suffix;
            if(NativeImageUtils.writeBitmap(bitmap, element.getEditStage().getUserDesignRoot() + fileName))
            {
                //删除原来的matting输入文件
                if(!TextUtils.isEmpty(preMattingInput))
                {
                    FileUtil.deleteDirOrFile(element.getEditStage().getUserDesignRoot() + preMattingInput);
                }

                EditUtils.setElementCustomFlag(element, "matting_input", fileName);
            }
        }
        else
        {
            EditUtils.setElementCustomFlag(element, "matting_input", null);
        }
    }

    /**
     * Same steps as the matting input setter, but the mask is always written as .png and recorded
     * under matting_mask.
     */
    public static void setPhotoElementMattingMaskInfo(CanvasEditPhotoElement element, Bitmap bitmap)
    {
        String preMattingMask = EditUtils.getPhotoElementMattingMaskInfo(element);
        if(bitmap != null)
        {
            String fileName = "images/" + UUID.randomUUID().toString() + ".png";
            if(NativeImageUtils.writeBitmap(bitmap, element.getEditStage().getUserDesignRoot() + fileName))
            {
                //删除原来的matting蒙版文件
                if(!TextUtils.isEmpty(preMattingMask))
                {
                    FileUtil.deleteDirOrFile(element.getEditStage().getUserDesignRoot() + preMattingMask);
                }

                EditUtils.setElementCustomFlag(element, "matting_mask", fileName);
            }
        }
        else
        {
            EditUtils.setElementCustomFlag(element, "matting_mask", null);
        }
    }

    /**
     * Stores the value as an Integer. If customData was empty, it is written as a quoted string
     * instead, and getPhotoElementNeedMattingFlag reads both forms back through parseInt.
     */
    public static void setPhotoElementNeedMattingFlag(CanvasEditPhotoElement canvasEditPhotoElement, int needMatting)
    {
        EditUtils.setElementCustomFlag(canvasEditPhotoElement, "need_matting", needMatting);
    }

    /**
     * Does nothing for a null element, an empty path or a file that does not exist. Otherwise the
     * element gets the prepared copy when one was made, and the original path when not.
     */
    public static void setPhotoElementPath(CanvasEditPhotoElement editPhotoElement, String path) {
        if(editPhotoElement == null || TextUtils.isEmpty(path) || !FileUtil.isFileExist(path))
        {
            return;
        }

        String compressPath = checkAndCompressImageForDesign(path);
        if(!TextUtils.isEmpty(compressPath))
        {
            editPhotoElement.setPhotoPath(compressPath);
            // The temporary file is removed once setPhotoPath has been called. The original file
            // at path is never touched.
            FileUtil.deleteDirOrFile(compressPath);
        }
        else
        {
            editPhotoElement.setPhotoPath(path);
        }
    }

    /**
     * Reapplies the stored typeface and font name of each text element, and of each text member
     * one level inside groups, whose font file now exists. Texts whose font is still missing are
     * left unchanged. Unlike checkElementTypefaceExist, group members are matched here by element
     * type.
     */
    public static void setStageFullTypeface(CanvasEditStage canvasEditStage)
    {
        //为字体文件已存在的文字元素重新设置字体
        if(canvasEditStage != null && canvasEditStage.getEditElemList() != null && !canvasEditStage.getEditElemList().isEmpty())
        {
            for(CanvasEditElement editElement : canvasEditStage.getEditElemList())
            {
                if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
                {
                    CanvasEditTextElement editTextElement = (CanvasEditTextElement) editElement;
                    CanvasTextContent canvasTextContent = (CanvasTextContent) editTextElement.getContentData();
                    if(checkTypefaceExist(canvasTextContent.textTypeface))
                    {
                        editTextElement.setTextTypeface(canvasTextContent.textTypeface, canvasTextContent.textFontName, true, false);
                    }
                }
                else if(CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType())
                {
                    CanvasEditElementGroup canvasGroupElement = (CanvasEditElementGroup) editElement;
                    for(CanvasEditElementGroup.GroupMemberInfo groupMemberInfo : canvasGroupElement.getGroupMemberList())
                    {
                        if(CanvasEditElement.TYPE_ELEMENT_TEXT == groupMemberInfo.memberElem.getElementType())
                        {
                            CanvasEditTextElement editTextElement = (CanvasEditTextElement) groupMemberInfo.memberElem;
                            CanvasTextContent canvasTextContent = (CanvasTextContent) editTextElement.getContentData();
                            if(checkTypefaceExist(canvasTextContent.textTypeface))
                            {
                                editTextElement.setTextTypeface(canvasTextContent.textTypeface, canvasTextContent.textFontName, true, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a shadow blur into a slider fraction. For photos the maximum is 20% of the scaled
     * width; for text it is half the text size. For example, photo width 500 at scale 1 has a
     * maximum of 100, so blur 25 gives 0.25. Text size 80 has a maximum of 40, so blur 10 gives
     * 0.25. Other element types and zero sizes give 0.
     */
    public static float shadowBlurToPercent(CanvasEditElement editElement, float blur)
    {
        if(editElement == null)
        {
            return 0f;
        }
        float percent = 0;
        if(CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
        {
            CanvasTransform transform = editElement.getContentData().transform;
            float width = transform.width * transform.scaleX;
            if(width > 0)
            {
                percent = blur / (width * 0.2f);
            }
        }
        else if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent textContent = (CanvasTextContent) editElement.getContentData();
            float textSize = textContent.textSize;
            if(textSize > 0)
            {
                percent = blur / (textSize * 0.5f);
            }
        }
        return percent;
    }

    /**
     * Converts an x/y shadow offset into a pair of relative distance and angle in degrees. The
     * angle is filled in for every element type, while the distance is filled in only for photos
     * and text. For example, offset (0, -30) has distance 30, and for a 600 px photo that gives 30
     * / 300 = 0.1.
     */
    public static float[] shadowOffsetToWidthAndDirection(CanvasEditElement editElement, float offsetX, float offsetY)
    {
        if(editElement == null)
        {
            return new float[]{0, 0};
        }
        float width = 0;
        float distance = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        int angle = 0;
        if(distance > 0)
        {
            // acos of the x component gives 0 to 180 degrees, and a negative y flips the sign, so
            // angles cover -180 to 180. In the example, acos(0) is 90, which becomes -90. A zero
            // offset keeps angle 0.
            angle = (int) Math.round(Math.acos(offsetX / distance) / Math.PI * 180);
            if(offsetY < 0)
            {
                angle = -angle;
            }
        }
        if(CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
        {
            CanvasTransform transform = editElement.getContentData().transform;
            float maxDistanceX = transform.width * transform.scaleX;
            if(maxDistanceX > 0)
            {
                //最大width为maxDistance的0.5
                width = distance / (maxDistanceX * 0.5f);
            }
        }
        else if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent textContent = (CanvasTextContent) editElement.getContentData();
            float textSize = textContent.textSize;
            if(textSize > 0)
            {
                // For text the unit is one text size, so distance 30 at size 60 gives 0.5.
                width = distance / textSize ;
            }
        }
        return new float[]{width, angle};
    }

    /**
     * Inverse of shadowBlurToPercent, using the same limits: 20% of the scaled photo width, or
     * half the text size. Other element types give 0.
     */
    public static float shadowPercentToBlur(CanvasEditElement editElement, float percent)
    {
        if(editElement == null)
        {
            return 0;
        }
        float blur = 0;
        if(CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
        {
            CanvasTransform transform = editElement.getContentData().transform;
            float width = transform.width * transform.scaleX;
            if(width > 0)
            {
                //最大模糊程度为图片宽度的0.2
                blur = width * 0.2f * percent;
            }
        }
        else if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent textContent = (CanvasTextContent) editElement.getContentData();
            float textSize = textContent.textSize;
            if(textSize > 0)
            {
                //最大模糊程度为字号的0.5
                blur = textSize * 0.5f * percent;
            }
        }
        return blur;
    }

    /**
     * Inverse of shadowOffsetToWidthAndDirection. For example, text size 60, width 0.5 and angle
     * -90 give distance 30 and an offset of about (0, -30). Element types other than photo and
     * text get distance 0, so the offset is (0, 0).
     */
    public static float[] shadowWidthAndDirectionToOffset(CanvasEditElement editElement, float width, int angle)
    {
        if(editElement == null)
        {
            return new float[]{0, 0};
        }
        float distance = 0;
        if(CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType())
        {
            CanvasTransform transform = editElement.getContentData().transform;
            float maxDistanceX = transform.width * transform.scaleX;
            if(maxDistanceX > 0)
            {
                //最大width为maxDistance的0.5
                distance = maxDistanceX * 0.5f * width;
            }
        }
        else if(CanvasEditElement.TYPE_ELEMENT_TEXT == editElement.getElementType())
        {
            CanvasTextContent textContent = (CanvasTextContent) editElement.getContentData();
            float textSize = textContent.textSize;
            if(textSize > 0)
            {
                distance = textSize * width;
            }
        }

        double radian = angle * Math.PI / 180;
        float offsetX = (float) Math.cos(radian) * distance;
        float offsetY = (float) Math.sin(radian) * distance;
        return new float[]{offsetX, offsetY};
    }

    /**
     * Stroke uses 10% of the scaled width as its maximum for every element type. For example,
     * width 400 at scale 0.5 is 200, so the maximum is 20 and percent 0.5 gives 10.
     */
    public static float strokePercentToWidth(CanvasEditElement editElement, float percent)
    {
        if(editElement == null)
        {
            return 0;
        }

        CanvasTransform transform = editElement.getContentData().transform;
        float width = transform.width * transform.scaleX;
        float strokeWidth = width * 0.1f * percent;
        return strokeWidth;
    }

    /**
     * Inverse of strokePercentToWidth. A zero or negative maximum returns 0, which avoids dividing
     * by zero.
     */
    public static float strokeWidthToPercent(CanvasEditElement editElement, float width)
    {
        if(editElement == null)
        {
            return 0;
        }

        CanvasTransform transform = editElement.getContentData().transform;
        float maxStrokeWidth = transform.width * transform.scaleX;
        //最大描边宽度为元素宽度的0.1
        maxStrokeWidth = maxStrokeWidth * 0.1f;
        if(maxStrokeWidth <= 0)
        {
            return 0;
        }

        float percent = width / maxStrokeWidth;
        return percent;
    }

    /**
     * Holds the stage, the selected element, the enclosing group and the edit layout, all set
     * together by setSelectedElement. It shifts the edit layout upwards so the selected element
     * stays above a popup panel of a given height, and restoreScrollLayout puts the default
     * constraints back. The scroll methods do nothing until a selection and a layout have been
     * set.
     */
    public static class ScrollLayoutAdapter
    {
        private CanvasEditStage canvasEditStage;
        private CanvasEditElement selectedElement;
        private CanvasEditElementGroup canvasEditElementGroup;
        private CanvasEditLayout canvasEditLayout;

        /**
         * Returns how many pixels of the element's bounding height fall outside the visible
         * rectangle of its view. Returns 0 for a null element.
         */
        private int getShowAllOffset(CanvasEditElement editElement)
        {
            if(editElement == null)
            {
                return 0;
            }
            View editView = editElement.getEditView();
            Rect visibleRect = new Rect();
            editView.getLocalVisibleRect(visibleRect);
            int visibleHeight = visibleRect.height();
            int height = (int) AlignmentLineManager.getBound(editElement.getEditView()).height();
            return (height - visibleHeight);
        }

        /**
         * Puts back the default layout: height 0, which in ConstraintLayout means the size comes
         * from the constraints, the top attached below the top bar, a 10 dp top margin and a 270
         * dp bottom margin. This undoes the fixed height and enlarged bottom margin set when the
         * layout is shifted.
         */
        public void restoreScrollLayout(CanvasEditElement selectedElement)
        {
            if(canvasEditLayout != null)
            {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) canvasEditLayout.getLayoutParams();
                params.height = 0;
                params.topToBottom = R.id.customv_topbar;
                params.topMargin = ScreenUtil.dp2px(10);
                params.bottomMargin = ScreenUtil.dp2px(270) ;
                canvasEditLayout.setLayoutParams(params);
            }
        }

        /**
         * Picks the popup height by element kind: 276 dp for photos, 286 dp for text, and 0 for
         * anything else. On screens wider than 375 dp the height grows in proportion. For example,
         * a screen 1.2 times as wide as 375 dp turns 276 dp of pixels into 1.2 times as many
         * pixels.
         */
        public void scrollLayoutAdaptPopupWindow()
        {
            if(selectedElement != null && canvasEditLayout != null)
            {
                int expectHeight = 0;
                //设备屏幕宽度
                float screenWidthPx = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
                if(selectedElement instanceof CanvasEditPhotoElement)
                {
                    expectHeight = ScreenUtil.dp2px(276);
                }
                else if(selectedElement instanceof CanvasEditTextElement)
                {
                    expectHeight = ScreenUtil.dp2px(286);
                }

                if(screenWidthPx > ScreenUtil.dp2px(375))
                {
                    float widthRatio = screenWidthPx * 1.0f / ScreenUtil.dp2px(375);
                    expectHeight = (int) (expectHeight * widthRatio);
                }

                scrollLayoutAdaptPopupWindow(expectHeight);
            }
        }

        /**
         * Sets the selection, group, layout and stage together before any scroll call. The group
         * may be null when the element is not edited inside one.
         */
        public void setSelectedElement(CanvasEditStage canvasEditStage, CanvasEditElement selectedElement, CanvasEditElementGroup canvasEditElementGroup, CanvasEditLayout canvasEditLayout) {
            this.selectedElement = selectedElement;
            this.canvasEditElementGroup = canvasEditElementGroup;
            this.canvasEditLayout = canvasEditLayout;
            this.canvasEditStage = canvasEditStage;
        }

        public void restoreScrollLayout()
        {
            restoreScrollLayout(null);
        }

        public void scrollLayoutAdaptPopupWindow(int expectHeight)
        {
            scrollLayoutAdaptPopupWindow(expectHeight, 0);
        }

        /**
         * Posting to the layout defers the work until after the pending layout pass, so getHeight
         * and the content positions are up to date. The element's top on screen is the status bar
         * plus 60 dp, plus the top band when the content fits, plus the element's y relative to
         * the content times the content scale. If the element's bottom lies below the popup top,
         * the layout gets a fixed height and a bottom margin, which lifts it.
         */
        public void scrollLayoutAdaptPopupWindow(int expectHeight, int navigationBarHeight) {
            if(selectedElement != null && canvasEditLayout != null)
            {
                canvasEditLayout.post(() -> {
                    // The selection is checked again because it may have been cleared between post
                    // and run.
                    if(selectedElement == null)
                    {
                        return;
                    }

                    CanvasEditView editView;
                    // When editing inside a group, the group's view is measured instead of the
                    // member's.
                    if(canvasEditElementGroup != null) {
                        editView = canvasEditElementGroup.getEditView();
                    }
                    else {
                        editView = selectedElement.getEditView();
                    }

                    float zoomScale = canvasEditLayout.getContentScale();
                    float contentPosWithZoomY = editView.getContentPosY();
                    //内容高度大于布局高度时，内容相对布局的偏移
                    float relativeContentPosY = 0;
                    if(canvasEditLayout.getContentHeight() * zoomScale > canvasEditLayout.getHeight()) {
                        // This is the same pan correction as in setElementCenter: how far the
                        // panned content is from its centered position, in content units.
                        relativeContentPosY = (canvasEditLayout.getContentHeight() * (zoomScale - 1) / 2 - canvasEditLayout.getContentPositionY()) / zoomScale;
                    }
                    //内容高度小于布局高度时，内容在布局中的上边距
                    float contentPosY = 0;
                    if(!(canvasEditLayout.getContentHeight() * zoomScale > canvasEditLayout.getHeight())) {
                        contentPosY = (canvasEditLayout.getHeight() - canvasEditLayout.getContentHeight() * zoomScale) / 2;
                    }
                    float contentHeightWithZoom = editView.getContentHeight() * zoomScale;
                    float elementTopYPos = QMUIStatusBarHelper.getStatusbarHeight(BaseApplication.getDefaultApplication()) + ScreenUtil.dp2px(60) + contentPosY + (contentPosWithZoomY - relativeContentPosY) * zoomScale;

                    int screenHeight = ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication());
                    Activity activity = (Activity) canvasEditLayout.getContext();
                    Rect visibleRect = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                    // When navigationBarHeight is 0, the usable height is the window's visible
                    // frame plus the status bar, which excludes a system navigation bar. With an
                    // explicit bar height, the raw screen height is kept and the bar is subtracted
                    // below.
                    if(!visibleRect.isEmpty() && navigationBarHeight == 0) {
                        screenHeight = QMUIStatusBarHelper.getStatusbarHeight(BaseApplication.getDefaultApplication()) + visibleRect.height();
                    }
                    //元素底部超出可用区域的距离
                    float expectScrollLayoutBottom = elementTopYPos + contentHeightWithZoom - (screenHeight - expectHeight - navigationBarHeight);
                    // A negative value means the element already sits above the popup, so the
                    // layout is left as it is.
                    if(expectScrollLayoutBottom < 0)
                    {
                        return;
                    }

                    expectScrollLayoutBottom += ScreenUtil.dp2px(270);
                    // The 270 dp restore margin is added, and the total is capped at the popup
                    // plus navigation bar height. At density 3, 200 + 810 = 1010 is capped to 800.
                    expectScrollLayoutBottom = expectScrollLayoutBottom > (expectHeight + navigationBarHeight) ? (expectHeight + navigationBarHeight) : expectScrollLayoutBottom;
                    if(expectScrollLayoutBottom > 0)
                    {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) canvasEditLayout.getLayoutParams();
                        // The current height is frozen and the top constraint removed, so the
                        // larger bottom margin moves the whole layout up instead of squeezing it.
                        params.height = canvasEditLayout.getHeight();
                        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        params.bottomMargin = (int) expectScrollLayoutBottom;
                        canvasEditLayout.setLayoutParams(params);
                    }
                });
            }
        }
    }

    /**
     * Creates a text element with the placeholder string from resources, at size 2 × 60 divided by
     * the content scale, with the other style arguments fixed. It is then fitted and centered with
     * bottomBarOffset kept clear at the bottom. Returns null if the stage does not create it.
     */
    public static CanvasEditTextElement addTextElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, int bottomBarOffset) {
        float baseFontSize = defaultFontSize * 1.0f / canvasEditLayout.getContentScale();
        CanvasEditTextElement canvasEditTextElement = canvasEditStage.addTextElement(canvasEditLayout.getResources().getString(R.string.input_text_content), baseFontSize * 2.0f, "", "left", "horizontal", false, false, false, 0, 1.2f, true);
        if(canvasEditTextElement == null)
        {
            return null;
        }

        //设置元素大小到合适
        EditUtils.adjustElementDimension(canvasEditLayout, canvasEditTextElement, bottomBarOffset);

        //设置元素到合适的位置
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditTextElement, bottomBarOffset);

        return canvasEditTextElement;
    }

    /**
     * Places the element so its center lands on the center of the visible content area, in content
     * coordinates. The visible size is the scaled content size, capped at the screen width and the
     * layout height, and then divided by the content scale and the stage zoom factor. Example:
     * content 1000x1000 at scale 1 and zoom 1, element 400x200 at scale 1.25, so 500x250. The
     * result is left 250 and top 375.
     */
    public static void setElementCenter(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, CanvasEditElement canvasEditElement, int bottomBarOffset) {
        float zoomScale = canvasEditLayout.getContentScale();

        int canvasLayoutWidth = (int) (canvasEditLayout.getContentWidth() * zoomScale);
        int canvasLayoutHeight = (int) (canvasEditLayout.getContentHeight() * zoomScale);

        int screenWidth = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
        //这里进行屏幕宽高限制，用于计算元素的居中，不过填充内容是超出屏幕的
        canvasLayoutWidth = canvasLayoutWidth > screenWidth ? screenWidth : canvasLayoutWidth;
        // The cap keeps large content centered on the part that is visible, not on the full
        // content.
        canvasLayoutHeight = canvasLayoutHeight > canvasEditLayout.getHeight() ? canvasEditLayout.getHeight() : canvasLayoutHeight;

        //编辑区的缩放因子和内容位置
        float zoomFactory = canvasEditStage.getZoomFactor();
        float contentLocalContentPosX = canvasEditLayout.getContentPositionX();
        float contentLocalContentPosY = canvasEditLayout.getContentPositionY();

        //元素缩放后的实际宽高
        float height = canvasEditElement.getContentData().transform.scaleY;
        float width = canvasEditElement.getContentData().transform.scaleX;
        float photoRealWidth = canvasEditElement.getContentData().transform.width * width;
        float photoRealHeight = canvasEditElement.getContentData().transform.height * height;

        // The capped height is kept in screen pixels before the next lines convert it to content
        // units, because the bottom-bar formula needs both.
        float limitedLayoutHeight = canvasLayoutHeight;
        canvasLayoutHeight = (int) (canvasLayoutHeight / zoomScale);
        canvasLayoutWidth = (int) (canvasLayoutWidth / zoomScale);

        float relativeContentPosX = 0;
        float relativeContentPosY = 0;
        if (canvasEditLayout.getContentWidth() * zoomScale > canvasEditLayout.getWidth()) {
            // 布局缩放后的图片中心坐标与布局居中中心的距离在除以缩放因子
            relativeContentPosX = (canvasEditLayout.getContentWidth() * (zoomScale - 1) / 2 - contentLocalContentPosX) / zoomScale;
        }
        if (canvasEditLayout.getContentHeight() * zoomScale > canvasEditLayout.getHeight()) {
            relativeContentPosY = (canvasEditLayout.getContentHeight() * (zoomScale - 1) / 2 - contentLocalContentPosY) / zoomScale;
        }

        float offsetX = canvasLayoutWidth / 2.0f / zoomFactory - photoRealWidth / 2;
        float offsetY = canvasLayoutHeight / 2.0f / zoomFactory - photoRealHeight / 2;
        // With a bottom bar, the vertical target moves from half the capped height to half of the
        // span: title bar + gap + capped height - bar. For example, capped height 1200, toolbar
        // 180, gap 0 and bar 600 give 1200 × 0.65 / 2 = 390 instead of 600, before half the
        // element height is subtracted.
        if(bottomBarOffset != 0)
        {
            // The gap uses the unscaled content height and becomes negative when content is taller
            // than the layout, so it is clamped to 0.
            float gap = (canvasEditLayout.getHeight() - canvasEditLayout.getContentHeight()) / 2.0f;
            gap = gap <0 ? 0 : gap;
            //避开titlebar控件所需要的高度
            int toolbarHeight = ScreenUtil.dp2px(60);
            //可用高度需要减去底部栏的高度
            offsetY = canvasLayoutHeight * ((toolbarHeight + gap + limitedLayoutHeight - bottomBarOffset) / limitedLayoutHeight) / 2.0f / zoomFactory - photoRealHeight / 2;
        }
        float left = offsetX + relativeContentPosX / zoomFactory;
        float top = offsetY + relativeContentPosY / zoomFactory;
        canvasEditElement.setPosition(left, top);
    }

    /**
     * Paths starting with http, which includes https, are added with a size budget and loaded by
     * the stage. Local files first go through checkAndCompressImageForDesign, and the adjusted
     * temporary file is deleted right after the stage has been given it. Fitting and centering are
     * then done by the overload below, which returns null if creation failed.
     */
    public static CanvasEditPhotoElement addPhotoElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, int budgetWidth, int budgetHeight, String photoPathOrUrl, boolean allowResize) {
        CanvasEditPhotoElement canvasEditPhotoElement;
        if(photoPathOrUrl.startsWith("http"))
        {
            canvasEditPhotoElement = canvasEditStage.addPhotoElement(photoPathOrUrl, budgetWidth, budgetHeight, null, true);
        }
        else
        {
            String adjustPath = EditUtils.checkAndCompressImageForDesign(photoPathOrUrl);
            if(!TextUtils.isEmpty(adjustPath))
            {
                canvasEditPhotoElement = canvasEditStage.addPhotoElement(adjustPath, true);
                FileUtil.deleteDirOrFile(adjustPath);
            }
            else
            {
                canvasEditPhotoElement = canvasEditStage.addPhotoElement(photoPathOrUrl, true);
            }
        }

        return EditUtils.addPhotoElement(canvasEditStage, canvasEditLayout, canvasEditPhotoElement, allowResize);
    }

    /**
     * Fits and then centers an element that has already been created. A null element is returned
     * as null without touching the layout.
     */
    public static CanvasEditPhotoElement addPhotoElement(CanvasEditStage canvasEditStage, CanvasEditLayout canvasEditLayout, CanvasEditPhotoElement canvasEditPhotoElement, boolean keepVipLock)
    {
        if(canvasEditPhotoElement == null)
        {
            return null;
        }

        //设置元素大小到合适
        EditUtils.adjustElementDimension(canvasEditLayout, canvasEditPhotoElement, 0);

        //设置元素到合适的位置
        setElementCenter(canvasEditStage, canvasEditLayout, canvasEditPhotoElement);

        return canvasEditPhotoElement;
    }

    /**
     * Watermark choice for exported images. getWatermarkType produces it, and getWatermarkBitmap
     * and saveDesignBitmapToAlbum consume it.
     */
    public enum WATER_MARKER_TYPE {
        NONE_MARKER,    //没有水印
        SMALL_MARKER,   //小LOGO
        BIG_MARKER,     //大LOGO
    }
}
