/*
 * Routes the app's editing and AI tools. An integer function type picks which screen
 * executeFunction opens, and a string tool type decides what handlePhoto does with a photo the
 * user has chosen. The file-path overload of handlePhoto first runs preprocessPhoto, which
 * downsamples, rotates by EXIF orientation, caps the size and turns RGBA_F16 pixels into
 * ARGB_8888; it then hands the Bitmap to the overload that launches the matching activity or
 * editor. A shared singleton keeps a lazily filled cache of tile labels and icons per function
 * type. A recent list of tool types is stored as a JSON array in preferences, and
 * toolTypeToFunctionType and functionTypeToToolType translate between the two naming schemes for
 * the ten tools both cover.
 */
package com.elrebex.base.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.activity.AIChangeClothesActivity;
import com.elrebex.base.activity.AIExpandActivity;
import com.elrebex.base.activity.AIFilterActivity;
import com.elrebex.base.activity.AIPaintingActivity;
import com.elrebex.base.activity.AIPhotoEditingActivity;
import com.elrebex.base.activity.AIReplaceActivity;
import com.elrebex.base.activity.AIWritingAdvancedActivity;
import com.elrebex.base.activity.AIWritingAdvancedOverseasActivity;
import com.elrebex.base.activity.IDPhotoTemplateListActivity;
import com.elrebex.base.activity.PhotoAndSamplePickerActivity;
import com.elrebex.base.activity.PhotoInpaintActivity;
import com.elrebex.base.activity.PhotoMakeHDActivity;
import com.elrebex.base.activity.PhotoMattingActivity;
import com.elrebex.base.activity.PhotoPickerActivity;
import com.elrebex.base.activity.PhotoPickerAndImportActivity;
import com.elrebex.base.activity.ToolSelectionActivity;
import com.elrebex.base.activity.ToolboxActivity;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.FunctionContent;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.StringUtil;
import com.elrebex.base.util.ToastUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FunctionManager {
    /**
     * Function type ids used as map keys in the tile cache and as cases in executeFunction's
     * switch; they are compared by number, so each must stay distinct, and changing one changes
     * which screen and cached tile it selects.
     */
    public final static int FUNCTION_TYPE_AI_MATTING = 0;//AI抠图
    public final static int FUNCTION_TYPE_AI_BATCH_MATTING = 1;//批量抠图
    public final static int FUNCTION_TYPE_ELIMINATE = 2; //消除笔
    public final static int FUNCTION_TYPE_MODIFY_DIMENSION = 3; //修改尺寸
    public final static int FUNCTION_TYPE_TEXT = 4; // 文字
    public final static int FUNCTION_TYPE_SPLICE_IMAGE = 5; // 拼图
    public final static int FUNCTION_TYPE_IDPHOTO = 6; //证件照
    public final static int FUNCTION_TYPE_PSPHOTO = 7; // PS照片
    public final static int FUNCTION_TYPE_AI_PAINTING = 9; // Ai绘画
    public final static int FUNCTION_TYPE_AI_WRITING = 10; // Ai写作
    public final static int FUNCTION_TYPE_AI_BACKGROUND = 13; // Ai背景
    public final static int FUNCTION_TYPE_HD = 12; // 高清
    public final static int FUNCTION_TYPE_AI_FILTER = 14; // AI滤镜
    public final static int FUNCTION_TYPE_AI_EXPAND = 15; // AI扩图
    public final static int FUNCTION_TYPE_AI_REPLACE = 16; // AI替换
    public final static int FUNCTION_TYPE_AI_CHANGE_CLOTHES = 17; // AI换衣
    public final static int FUNCTION_TYPE_REMOVE_WATERMARK = 18; // 去水印
    public final static int FUNCTION_TYPE_AI_PHOTO_EDITING = 19; // AI照片编辑

    /**
     * Pseudo function types for the toolbox tile and the tool selection flow, kept far above the
     * tool ids so the two ranges cannot collide.
     */
    public final static int FUNCTION_TYPE_ALL_TOOLS = 888;
    public final static int FUNCTION_TYPE_TOOL_SELECTION = 889;
    /**
     * Shared instance, created on first use by getInstance.
     */
    private static FunctionManager mInstance = null;

    /**
     * Cache from function type to its tile content, created on the first getFunctionContent call;
     * it also remembers null results for types with no tile, so the branch chain runs at most once
     * per type until clearAllFunctionContentList empties it.
     */
    private Map<Integer, FunctionContent> mAllFunctionContentList = null;

    /**
     * Re-checks for null inside the class lock so concurrent first calls create only one instance;
     * later calls find it set and return without locking.
     */
    public static FunctionManager getInstance() {
        if (mInstance == null) {
            synchronized (FunctionManager.class) {
                if (mInstance == null) {
                    mInstance = new FunctionManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Labels are read from resources only when an entry is built, so cached entries keep the text
     * of the activity that built them until this empties the map; the map object itself is kept.
     */
    public void clearAllFunctionContentList() {
        if (mAllFunctionContentList != null) {
            mAllFunctionContentList.clear();
        }
    }

    /**
     * Opens the first screen of a tool from its function type; a null activity or a type with no
     * case does nothing. Most photo tools start at a picker given a tool type string matching
     * those handlePhoto dispatches on, while ID photo, AI painting, AI writing, AI photo editing
     * and the toolbox open their own screens directly.
     */
    public void executeFunction(Activity activity, int functionType) {
        if (activity == null) {
            return;
        }

        switch (functionType) {
            case FUNCTION_TYPE_TEXT: {
                PhotoPickerActivity.launchActivityForTool(activity, "TOOL_TYPE_TEXT");
            }
            break;

            case FUNCTION_TYPE_AI_MATTING: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_MATTING");
            }
            break;

            case FUNCTION_TYPE_AI_BATCH_MATTING: {
                PhotoPickerAndImportActivity.launchActivityForBatchMatting(activity);
            }
            break;

            case FUNCTION_TYPE_ELIMINATE: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_ELIMINATE");
            }
            break;

            case FUNCTION_TYPE_MODIFY_DIMENSION: {
                PhotoPickerActivity.launchActivityForTool(activity, "TOOL_TYPE_MODIFY_DIMENSION");
            }
            break;

            case FUNCTION_TYPE_SPLICE_IMAGE: {
                PhotoPickerAndImportActivity.launchActivityForSplice(activity);
            }
            break;

            case FUNCTION_TYPE_IDPHOTO: {
                IDPhotoTemplateListActivity.launchActivity(activity);
            }
            break;

            case FUNCTION_TYPE_AI_BACKGROUND: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_AI_BACKGROUND");
            }
            break;

            case FUNCTION_TYPE_AI_PAINTING: {
                AIPaintingActivity.launchActivity(activity);
            }
            break;

            case FUNCTION_TYPE_AI_WRITING: {
                // AI writing opens one of two screens depending on whether AppUtil reports a
                // foreign locale.
                if (AppUtil.isForeignLocale()) {
                    AIWritingAdvancedOverseasActivity.launchActivity(activity);
                } else {
                    AIWritingAdvancedActivity.launchActivity(activity);
                }
            }
            break;

            case FUNCTION_TYPE_HD: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_HD");
            }
            break;

            case FUNCTION_TYPE_AI_FILTER: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_AI_FILTER");
            }
            break;

            case FUNCTION_TYPE_AI_EXPAND: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_AI_EXPAND");
            }
            break;

            case FUNCTION_TYPE_AI_REPLACE: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_AI_REPLACE");
            }
            break;

            case FUNCTION_TYPE_AI_CHANGE_CLOTHES: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_AI_CHANGE_CLOTHES");
            }
            break;

            case FUNCTION_TYPE_REMOVE_WATERMARK: {
                PhotoAndSamplePickerActivity.launchActivity(activity, "TOOL_TYPE_REMOVE_WATERMARK");
            }
            break;

            case FUNCTION_TYPE_AI_PHOTO_EDITING: {
                AIPhotoEditingActivity.launchActivity(activity);
            }
            break;

            case FUNCTION_TYPE_PSPHOTO: {
                PhotoPickerActivity.launchActivityForTool(activity, "TOOL_TYPE_PSPHOTO");
            }
            break;

            case FUNCTION_TYPE_TOOL_SELECTION: {
                PhotoPickerActivity.launchActivityForTool(activity, "TOOL_TYPE_TOOL_SELECTION");
            }
            break;

            case FUNCTION_TYPE_ALL_TOOLS: {
                ToolboxActivity.launchActivity(activity);
            }
            break;
        }
    }

    /**
     * Maps a function type to its tool type string; only the ten types listed have one, and any
     * other, such as FUNCTION_TYPE_AI_FILTER, yields an empty string rather than null.
     */
    public String functionTypeToToolType(int functionType) {
        if (functionType == FUNCTION_TYPE_AI_MATTING) {
            return "TOOL_TYPE_MATTING";
        } else if (FUNCTION_TYPE_ELIMINATE == functionType) {
            return "TOOL_TYPE_ELIMINATE";
        } else if (FUNCTION_TYPE_MODIFY_DIMENSION == functionType) {
            return "TOOL_TYPE_MODIFY_DIMENSION";
        } else if (FUNCTION_TYPE_TEXT == functionType) {
            return "TOOL_TYPE_TEXT";
        } else if (FUNCTION_TYPE_SPLICE_IMAGE == functionType) {
            return "TOOL_TYPE_SPLICE_IMAGE";
        } else if (FUNCTION_TYPE_IDPHOTO == functionType) {
            return "TOOL_TYPE_IDPHOTO";
        } else if (FUNCTION_TYPE_AI_PAINTING == functionType) {
            return "TOOL_TYPE_AI_PAINTING";
        } else if (FUNCTION_TYPE_AI_WRITING == functionType) {
            return "TOOL_TYPE_AI_WRITING";
        } else if (FUNCTION_TYPE_AI_BACKGROUND == functionType) {
            return "TOOL_TYPE_AI_BACKGROUND";
        } else if (FUNCTION_TYPE_HD == functionType) {
            return "TOOL_TYPE_HD";
        }

        return "";
    }

    /**
     * Returns the cached tile for a type, building it on the first request from the activity's
     * strings and a drawable id. Types without a branch here, for example FUNCTION_TYPE_AI_MATTING
     * or the -1 that toolTypeToFunctionType gives for an unknown string, get null. The activity is
     * dereferenced only when a branch actually builds an entry.
     */
    public FunctionContent getFunctionContent(FragmentActivity activity, int functionType) {
        if (mAllFunctionContentList == null) {
            mAllFunctionContentList = new HashMap<>();
        }

        FunctionContent functionContent = null;
        if (!mAllFunctionContentList.containsKey(functionType)) {
            if (FUNCTION_TYPE_MODIFY_DIMENSION == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.modify_dimension), R.drawable.ic_modify_dimension);
            } else if (FUNCTION_TYPE_AI_BATCH_MATTING == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.batch_matting), R.drawable.ic_batch_matting);
            } else if (FUNCTION_TYPE_TEXT == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.add_text), R.drawable.ic_add_text2);
            } else if (FUNCTION_TYPE_SPLICE_IMAGE == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.splice_image), R.drawable.ic_splice_image);
            } else if (FUNCTION_TYPE_IDPHOTO == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.idphoto), R.drawable.ic_idphoto);
            } else if (FUNCTION_TYPE_AI_PAINTING == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_painting), R.drawable.ic_ai_painting);
            } else if (FUNCTION_TYPE_AI_WRITING == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_writing), R.drawable.ic_ai_writing);
            } else if (FUNCTION_TYPE_AI_BACKGROUND == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_background), R.drawable.ic_ai_background);
            } else if (FUNCTION_TYPE_HD == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.photo_becomes_hd), R.drawable.ic_hd);
            } else if (FUNCTION_TYPE_AI_FILTER == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_filter), R.drawable.ic_ai_filter);
            } else if (FUNCTION_TYPE_AI_EXPAND == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_expand), R.drawable.ic_ai_expand);
            } else if (FUNCTION_TYPE_AI_CHANGE_CLOTHES == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.ai_change_clothes), R.drawable.ic_ai_change_clothes);
            } else if (FUNCTION_TYPE_ALL_TOOLS == functionType) {
                functionContent = new FunctionContent(functionType, activity.getString(R.string.all_tools), R.drawable.ic_all_tools);
            }

            // Stores even a null result, so containsKey stays true and the else branch answers
            // repeat requests without re-running the chain.
            mAllFunctionContentList.put(functionType, functionContent);
        } else {
            functionContent = mAllFunctionContentList.get(functionType);
        }
        return functionContent;
    }

    /**
     * Builds the recent tools row: one tile per tool type from getRecentToolTypeListFromPref, in
     * its order, each through toolTypeToFunctionType and getFunctionContent. A type with no tile
     * adds a null element rather than being skipped.
     */
    public List<FunctionContent> getRecentFunctionList(FragmentActivity activity) {
        List<FunctionContent> functionContentList = new ArrayList<>();

        List<String> toolTypeList = getRecentToolTypeListFromPref();
        if (toolTypeList != null && !toolTypeList.isEmpty()) {
            for (String toolType : toolTypeList) {
                functionContentList.add(getFunctionContent(activity, toolTypeToFunctionType(toolType)));
            }
        }

        // The all tools tile is appended last in every case, even when no recent types are stored.
        functionContentList.add(getFunctionContent(activity, FUNCTION_TYPE_ALL_TOOLS));
        return functionContentList;
    }

    /**
     * Reads the stored JSON array of tool type strings, drops entries the current configuration
     * hides, and tops the list up from defaults when fewer than three remain. A missing or empty
     * preference gives an empty start list; text that is not valid JSON or not an array makes Gson
     * throw, and nothing here catches it.
     */
    public List<String> getRecentToolTypeListFromPref() {
        List<String> toolTypeList = new ArrayList<>();

        String recentToolTypeArrayStr = PreferenceUtil.getString("PREF_RECENT_USED_TOOLS", "");
        if (!TextUtils.isEmpty(recentToolTypeArrayStr)) {
            JsonParser parser = new JsonParser();
            JsonArray recentToolArray = parser.parse(recentToolTypeArrayStr).getAsJsonArray();
            for (int i = 0; i < recentToolArray.size(); ++i) {
                String toolType = recentToolArray.get(i).getAsString();
                // An entry is kept only when non-empty and allowed now: AI background is always
                // dropped; AI painting, AI writing and HD survive only while AppConfigManager
                // enables them; ID photo is dropped in a foreign locale; splice image is dropped
                // unless AI background is enabled. Filtering at read time means a flag change
                // hides or restores an entry without rewriting the preference.
                if (!TextUtils.isEmpty(toolType) &&
                        !TextUtils.equals(toolType, "TOOL_TYPE_AI_BACKGROUND") &&
                        (AppConfigManager.getInstance().enableAIPainting() || !TextUtils.equals(toolType, "TOOL_TYPE_AI_PAINTING")) &&
                        (AppConfigManager.getInstance().enableAIWriting() || !TextUtils.equals(toolType, "TOOL_TYPE_AI_WRITING")) &&
                        (AppConfigManager.getInstance().enableAIEnhancer() || !TextUtils.equals(toolType, "TOOL_TYPE_HD")) &&
                        (!AppUtil.isForeignLocale() || !TextUtils.equals(toolType, "TOOL_TYPE_IDPHOTO")) &&
                        (AppConfigManager.getInstance().enableAIBackground() || !TextUtils.equals(toolType, "TOOL_TYPE_SPLICE_IMAGE"))
                ) {
                    toolTypeList.add(toolType);
                }
            }
        }

        // Pads from a fixed default order, skipping types already present and stopping once the
        // list holds three. Example: stored [TOOL_TYPE_TEXT], painting enabled, writing disabled,
        // domestic locale gives defaults [AI_PAINTING, IDPHOTO, TEXT, MODIFY_DIMENSION,
        // SPLICE_IMAGE] and the result [TEXT, AI_PAINTING, IDPHOTO]. A list already holding three
        // or more is returned untouched.
        if (toolTypeList.size() < 3) {
            List<String> defaultToolTypeList = new ArrayList<>();
            if (AppConfigManager.getInstance().enableAIPainting()) {
                defaultToolTypeList.add("TOOL_TYPE_AI_PAINTING");
            }

            if (AppConfigManager.getInstance().enableAIWriting()) {
                defaultToolTypeList.add("TOOL_TYPE_AI_WRITING");
            }
            if (!AppUtil.isForeignLocale()) {
                defaultToolTypeList.add("TOOL_TYPE_IDPHOTO");
            }
            defaultToolTypeList.add("TOOL_TYPE_TEXT");
            defaultToolTypeList.add("TOOL_TYPE_MODIFY_DIMENSION");
            defaultToolTypeList.add("TOOL_TYPE_SPLICE_IMAGE");

            for (String toolType : defaultToolTypeList) {
                if (!toolTypeList.contains(toolType)) {
                    toolTypeList.add(toolType);
                    if (toolTypeList.size() >= 3) {
                        break;
                    }
                }
            }
        }

        return toolTypeList;
    }

    /**
     * Entry point for a photo file: does nothing when the activity is null or the path is empty or
     * names no existing file. The decoded, corrected bitmap goes on to the Bitmap overload, and a
     * failed decode stops here without any message.
     */
    public void handlePhoto(final FragmentActivity activity, String toolType, String toolInnerType, String photoPath) {
        if (activity == null || TextUtils.isEmpty(photoPath) || !FileUtil.isFileExist(photoPath)) {
            return;
        }

        // Only an extension equal to the lowercase string png marks the photo as possibly
        // transparent, since TextUtils.equals compares exactly; every other extension is treated
        // as opaque.
        boolean hasAlpha = TextUtils.equals(StringUtil.getExtensionName(photoPath), "png");

        Bitmap bitmap = preprocessPhoto(photoPath);
        if (bitmap == null) {
            return;
        }

        handlePhoto(activity, toolType, toolInnerType, bitmap, hasAlpha);
    }

    /**
     * Dispatches a ready bitmap on its tool type string; an unknown type does nothing. Matting and
     * AI background share PhotoMattingActivity with different mode numbers and pass toolInnerType
     * through, while eliminate and remove watermark share PhotoInpaintActivity and differ only in
     * the last argument.
     */
    public void handlePhoto(final FragmentActivity activity, String toolType, String toolInnerType, Bitmap photo, boolean hasAlpha) {
        if (activity == null || photo == null) {
            return;
        }

        if (TextUtils.equals("TOOL_TYPE_MATTING", toolType)) {
            PhotoMattingActivity.launchActivity(activity, photo, hasAlpha, 1, 100, toolInnerType);
        } else {
            if (TextUtils.equals("TOOL_TYPE_ELIMINATE", toolType)) {
                PhotoInpaintActivity.launchActivity(activity, photo, hasAlpha, 0);
            } else if (TextUtils.equals("TOOL_TYPE_REMOVE_WATERMARK", toolType)) {
                PhotoInpaintActivity.launchActivity(activity, photo, hasAlpha, 1);
            } else if (TextUtils.equals("TOOL_TYPE_MODIFY_DIMENSION", toolType) || TextUtils.equals("TOOL_TYPE_TEXT", toolType) || TextUtils.equals("TOOL_TYPE_PSPHOTO", toolType)) {
                // Edit type is chosen per tool: modify dimension gives 4, text gives 5, and PS
                // photo keeps the default 0.
                int editType = 0;
                if (TextUtils.equals("TOOL_TYPE_MODIFY_DIMENSION", toolType)) {
                    editType = 4;
                } else if (TextUtils.equals("TOOL_TYPE_TEXT", toolType)) {
                    editType = 5;
                }

                // The loading dialog opened here is closed only in the callback below, so it stays
                // up until startEditActivity reports its result, success or not.
                ProgressUtils.showLoadingDialog(activity, "", 0);
                // 设置初始图片
                EditManager.getInstance().setPhotoBitmapAtBegin(photo, hasAlpha);

                // 转为毫米为单位
                int editSizeMM[] = EditManager.getInstance().convertEditSizePxToMM(photo.getWidth(), photo.getHeight());
                // The editor gets the pixel size plus the millimetre size just converted, so the
                // canvas starts at the photo's own dimensions; a false result closes the dialog
                // and shows the open failed toast.
                EditManager.getInstance().startEditActivity(activity, editType, 1, photo.getWidth(), photo.getHeight(), editSizeMM[0], editSizeMM[1], 0,
                        new Callback.OnComplete1<Boolean>() {
                            @Override
                            public void onComplete(Boolean success) {
                                ProgressUtils.dismissLoadingDialog();
                                if (!success) {
                                    ToastUtil.showShort(R.string.open_failed);
                                }
                            }
                        });
            } else if (TextUtils.equals("TOOL_TYPE_IDPHOTO", toolType)) {
                // ID photo proceeds only when EditManager holds a template design; returning
                // before the dialog is shown leaves no loading dialog open on this path.
                DesignContent designContent = EditManager.getInstance().getDesignContentForIDPhoto();
                if (designContent == null || !(designContent instanceof DesignTemplateContent)) {
                    return;
                }

                // This dialog stays open through matting, saving and opening the editor; each
                // failure branch below dismisses it before showing its toast.
                ProgressUtils.showLoadingDialog(activity, activity.getString(R.string.processing_image_prompt), 0, true, false, -1, null);

                // 以下几个模板使用另一种人像对齐方式
                int doPortraitMattingAndAlignType = 0;
                // The three listed template IDs select portrait align type 1; every other template
                // uses 0.
                if (4977234360762432L == designContent.getTemplateID()
                        || 4977235337199680L == designContent.getTemplateID()
                        || 4977233060446272L == designContent.getTemplateID()) {
                    doPortraitMattingAndAlignType = 1;
                }
                // The matted portrait is written to a new cache file named by a random UUID, so
                // repeated runs write separate files, and that path with the returned canvas
                // transform is what the ID photo editor receives; a null matting result ends with
                // the matting failed toast.
                EditAssistManager.getInstance().doPortraitMattingAndAlign(photo, doPortraitMattingAndAlignType, new Callback.OnComplete2<Bitmap, CanvasTransform>() {
                    @Override
                    public void onComplete(Bitmap mattingBitmap, CanvasTransform canvasTransform) {
                        if (mattingBitmap != null) {
                            String designPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), true);
                            boolean success = ImageUtil.saveBitmapToPath(mattingBitmap, designPath, true);
                            if (!success) {
                                ProgressUtils.dismissLoadingDialog();
                                ToastUtil.showShort(activity.getString(R.string.save_failed));
                            } else {
                                EditManager.getInstance().startEditActivityForIDPhoto(activity, (DesignTemplateContent) designContent, designPath, canvasTransform, new Callback.OnComplete1<Boolean>() {
                                    @Override
                                    public void onComplete(Boolean result) {
                                        ProgressUtils.dismissLoadingDialog();
                                        if (!result) {
                                            ToastUtil.showShort(R.string.open_failed);
                                        }
                                    }
                                });
                            }
                        } else {
                            ProgressUtils.dismissLoadingDialog();
                            ToastUtil.showShort(activity.getString(R.string.matting_failed2));
                        }
                    }
                });
            } else if (TextUtils.equals("TOOL_TYPE_HD", toolType)) {
                PhotoMakeHDActivity.launchActivity(activity, photo, hasAlpha);
            } else if (TextUtils.equals("TOOL_TYPE_AI_BACKGROUND", toolType)) {
                PhotoMattingActivity.launchActivity(activity, photo, hasAlpha, 1, 102, toolInnerType);
            } else if (TextUtils.equals("TOOL_TYPE_AI_FILTER", toolType)) {
                // An empty toolInnerType becomes -1; any other value must be a decimal integer,
                // since Integer.parseInt throws NumberFormatException otherwise.
                int filterType = !TextUtils.isEmpty(toolInnerType) ? Integer.parseInt(toolInnerType) : -1;
                AIFilterActivity.launchActivity(activity, photo, hasAlpha, filterType);
            } else if (TextUtils.equals("TOOL_TYPE_AI_EXPAND", toolType)) {
                AIExpandActivity.launchActivity(activity, photo, hasAlpha);
            } else if (TextUtils.equals("TOOL_TYPE_AI_REPLACE", toolType)) {
                AIReplaceActivity.launchActivity(activity, photo, hasAlpha);
            } else if (TextUtils.equals("TOOL_TYPE_AI_CHANGE_CLOTHES", toolType)) {
                // Same parsing rule as the filter type: empty gives -1, and non-numeric text
                // throws.
                int clothesReplaceType = !TextUtils.isEmpty(toolInnerType) ? Integer.parseInt(toolInnerType) : -1;
                AIChangeClothesActivity.launchActivity(activity, photo, hasAlpha, clothesReplaceType);
            } else if (TextUtils.equals("TOOL_TYPE_TOOL_SELECTION", toolType)) {
                ToolSelectionActivity.launchActivity(activity, photo, hasAlpha);
            }
        }
    }

    /**
     * Uses a cap of 6000 pixels on either side.
     */
    public Bitmap preprocessPhoto(String photoPath) {
        return preprocessPhoto(photoPath, 6000);
    }

    /**
     * Decodes the file at a reduced sample size, then applies EXIF rotation and, if either side
     * still exceeds limitSize, a uniform downscale, all in one createBitmap pass; it returns null
     * only when decoding fails.
     */
    public Bitmap preprocessPhoto(String photoPath, int limitSize) {
        // 抽样压缩
        Bitmap bitmap = CanvasHelper.downSampleBitmap(photoPath, CanvasHelper.getDownSampleSize(photoPath));
        if (bitmap == null) {
            return null;
        }

        // 校正照片
        Matrix matrix = null;
        int degree = ImageUtil.getImageExifOrientation(photoPath);
        if (degree != 0) {
            matrix = new Matrix();
            matrix.postRotate(degree);
        }

        // 尺寸超过限制时按比例缩小
        if (bitmap.getWidth() > limitSize || bitmap.getHeight() > limitSize) {
            if (matrix == null) {
                matrix = new Matrix();
            }
            // The tighter of the two ratios is used so both sides fit while the aspect ratio
            // holds. Example: 8000x4000 with limit 6000 gives sx 0.75 and sy 1.5, so scale 0.75
            // and a 6000x3000 result. As the scale is uniform, a quarter-turn rotation in the same
            // matrix only swaps the sides and the cap still holds.
            float sx = limitSize / (float) bitmap.getWidth();
            float sy = limitSize / (float) bitmap.getHeight();
            float scale = Math.min(sx, sy);
            matrix.postScale(scale, scale);
        }

        // A matrix exists only when rotation or scaling is needed, so an upright photo within the
        // limit skips the extra bitmap copy.
        if (matrix != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // RGBA_F16格式的图片需要转换为ARGB_8888
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig().equals(Bitmap.Config.RGBA_F16)) {
            // The copy is mutable ARGB_8888; the check is gated to API 26, where RGBA_F16 was
            // introduced.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * Records a tool as recently used by putting it first and keeping at most three, e.g. [A, B,
     * C] plus D becomes [D, A, B]. The base list comes from getRecentToolTypeListFromPref, already
     * filtered and padded, so padded defaults are written back too. When the tool is already in
     * that list nothing is written and its position does not move.
     */
    public void saveToolTypeToPref(String toolType) {
        if (TextUtils.isEmpty(toolType)) {
            return;
        }

        List<String> oldToolTypeList = getRecentToolTypeListFromPref();
        if (!oldToolTypeList.contains(toolType)) {
            oldToolTypeList.add(0, toolType);
            if (oldToolTypeList.size() > 3) {
                // subList gives a view of the first three entries; it is only read afterwards, to
                // fill the JSON array.
                oldToolTypeList = oldToolTypeList.subList(0, 3);
            }

            JsonArray jsonArray = new JsonArray();
            for (String itemToolType : oldToolTypeList) {
                jsonArray.add(itemToolType);
            }

            PreferenceUtil.putString("PREF_RECENT_USED_TOOLS", jsonArray.toString());
        }
    }

    /**
     * Inverse of functionTypeToToolType over the same ten strings; anything else, including null,
     * gives -1, which getFunctionContent turns into a null tile.
     */
    public int toolTypeToFunctionType(String toolType) {
        int functionType = -1;
        if (TextUtils.equals(toolType, "TOOL_TYPE_MATTING")) {
            functionType = FUNCTION_TYPE_AI_MATTING;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_ELIMINATE")) {
            functionType = FUNCTION_TYPE_ELIMINATE;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_MODIFY_DIMENSION")) {
            functionType = FUNCTION_TYPE_MODIFY_DIMENSION;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_TEXT")) {
            functionType = FUNCTION_TYPE_TEXT;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_SPLICE_IMAGE")) {
            functionType = FUNCTION_TYPE_SPLICE_IMAGE;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_IDPHOTO")) {
            functionType = FUNCTION_TYPE_IDPHOTO;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_AI_PAINTING")) {
            functionType = FUNCTION_TYPE_AI_PAINTING;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_AI_WRITING")) {
            functionType = FUNCTION_TYPE_AI_WRITING;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_AI_BACKGROUND")) {
            functionType = FUNCTION_TYPE_AI_BACKGROUND;
        } else if (TextUtils.equals(toolType, "TOOL_TYPE_HD")) {
            functionType = FUNCTION_TYPE_HD;
        }

        return functionType;
    }
}
