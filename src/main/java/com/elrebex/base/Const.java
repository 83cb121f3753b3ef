/*
 * Collects the app's shared constants: permission and request codes, SharedPreferences keys, keys
 * for values passed between screens, storage paths, two preset color lists and tool-type
 * identifiers. Most are int or string literals, but the screen width, the width ratio and the
 * storage root paths are computed during static initialization from
 * BaseApplication.getDefaultApplication(). That call must therefore already return a usable
 * application when one of those fields is first read. The storage paths chain together, each built
 * by appending a folder name to a root that ends in a separator. Each request code and each
 * permission code listed here has its own distinct value.
 */
package com.elrebex.base;

import com.elrebex.base.util.ScreenUtil;

import java.io.File;

/**
 * Every member is a public static field. The int codes and literal strings are compile-time
 * constants that javac copies into the classes that use them, so reading them does not trigger
 * this class's static initialization. Reading a computed field such as SCREEN_WIDTH or
 * FILE_ROOT_PATH does trigger it.
 */
public class Const {
    /**
     * 设计的最大最小尺寸 单位px
     */
    public static final int DESIGN_MAX_SIZE = 6000;
    public static final int DESIGN_MINI_SIZE = 40;

    /**
     * 权限请求code
     */
    public static final int PERMISSION_ASK_CODE = 10100;
    /**
     * 权限请求 拍照
     */
    public static final int PERMISSION_ASK_CODE_FOR_CAMERA = 10161;
    /**
     * 权限请求  照片选择
     */
    public static final int PERMISSION_ASK_CODE_FOR_PHOTO_PICKER = 10160;
    /**
     * 权限请求  编辑页面
     */
    public static final int PERMISSION_ASK_CODE_FOR_EDIT = 10159;
    /**
     * 权限请求 照片保存到相册
     */
    public static final int PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM = 10170;
    /**
     * 权限请求 编辑页面保存到相册
     */
    public static final int PERMISSION_ASK_CODE_FOR_DESIGN_CONTENT_SAVE_ALBUM = 10171;

    /**
     * 拍照
     */
    public static final int REQUEST_CODE_TO_TAKE_PHOTO = 1007;
    /**
     * 编辑图片
     */
    public static final int REQUEST_CODE_PHOTO_EDIT = 3003;
    /**
     * 设置画布尺寸
     */
    public static final int REQUEST_CODE_EDIT_DIMENSION = 3004;
    /**
     * 反馈 获取照片
     */
    public static final int REQUEST_CODE_GET_PHOTO_FOR_FEEDBACK = 3012;
    /**
     * 文件选择
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 3006;
    /**
     * AI换衣 蒙版修整
     */
    public static final int REQUEST_CODE_AI_CHANGE_CLOTHES_PHOTO_MASK_REFINE = 5002;
    /**
     * AI换背景 获取参考图
     */
    public static final int REQUEST_CODE_GET_AI_BACKGROUND_REFERENCE_IMAGE = 5003;
    /**
     * AI替换 获取参考图
     */
    public static final int REQUEST_CODE_GET_AI_REPLACE_REFERENCE_IMAGE = 5001;
    /**
     * AI生图 参考图选择
     */
    public static final int REQUEST_CODE_GET_AI_PAINTING_REFERENCE_IMAGE = 4004;
    /**
     * AI生图 参考图编辑
     */
    public static final int REQUEST_CODE_TRANSFORM_AI_PAINTING_REFERENCE_IMAGE = 4003;
    /**
     * AI精修 获取参考图
     */
    public static final int REQUEST_CODE_GET_AI_PHOTO_EDITING_REFERENCE_IMAGE = 5004;

    /**
     * 图片图层 默认宽度
     */
    public final static int DEFAULT_REFERENCE_WIDTH = ScreenUtil.dp2px(375.0f);
    /**
     * Read once from the default application while the class initializes and held in a final
     * field, so it is not recomputed if the screen width changes later.
     */
    public final static int SCREEN_WIDTH = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
    /**
     * Scale factor from the reference width to the actual screen, never below 1.0. For example, if
     * ScreenUtil.dp2px(375.0f) returns 1125 and the screen is 1440 px wide, the ratio is 1440 /
     * 1125 = 1.28, while a 1080 px screen gets 1.0. Multiplying by 1.0f first makes the division
     * float; integer division would cut 1.28 down to 1.
     */
    public final static float WIDTH_RATIO = SCREEN_WIDTH > DEFAULT_REFERENCE_WIDTH ? SCREEN_WIDTH * 1.0f / DEFAULT_REFERENCE_WIDTH : 1.0f;

    /**
     * 基础SharedPreferences
     */
    public static final String PREF_BASE_URL = "PREF_BASE_URL";
    /**
     * Each preference key's value equals its own name, and that string is what is stored. Renaming
     * the field is harmless, but changing its value leaves data saved under the old key
     * unreadable.
     */
    public static final String PREF_IS_FIRST_FINISH_WORKS = "PREF_IS_FIRST_FINISH_WORKS";

    public static final String PREF_APP_LANGUAGE = "PREF_APP_LANGUAGE";
    public static final String PREF_DEVICE_OAID = "PREF_DEVICE_OAID";
    public static final String PREF_PERSONALIZED_RECOMMEND_OPEN = "PREF_PERSONALIZED_RECOMMEND_OPEN";
    public static final String PREF_NEED_SPLASH_GUIDE = "PREF_NEED_SPLASH_GUIDE";
    public static final String PREF_PUSH_DEVICE_TOKEN = "PREF_PUSH_DEVICE_TOKEN";
    public static final String PREF_PUSH_FCM_TOKEN = "PREF_PUSH_FCM_TOKEN";

    public static final String PREF_LAST_LOGIN_USER_ID = "PREF_LAST_LOGIN_USER_ID";
    public static final String PREF_LAST_LOGIN_USER_TOKEN = "PREF_LAST_LOGIN_USER_TOKEN";
    public static final String PREF_KEY_APP_CONFIG = "PREF_KEY_APP_CONFIG";

    public static final String PREF_NEED_USER_AGREEMENT_POPUPWINDOW = "PREF_NEED_USER_AGREEMENT_POPUPWINDOW";

    public static final String PREF_NEED_SHOW_RATE_DIALOG = "PREF_NEED_SHOW_RATE_DIALOG";
    public static final String PREF_RATE_DIALOG_LAST_SHOW_TIMESTAMP = "PREF_RATE_DIALOG_LAST_SHOW_TIMESTAMP";
    public static final String PREF_VIP_DISCOUNT_DIALOG_LAST_SHOW_TIMESTAMP = "PREF_VIP_DISCOUNT_DIALOG_LAST_SHOW_TIMESTAMP";
    public static final String PREF_NEED_SHOW_STORAGE_PERMISSION_DIALOG = "PREF_NEED_SHOW_STORAGE_PERMISSION_DIALOG";

    public static final String PREF_CANVAS_SIZE_FOR_PHOTOSTYLE = "PREF_CANVAS_SIZE_FOR_PHOTOSTYLE";
    public static final String PREF_TEMPLATE_ID_FOR_PHOTOSTYLE = "PREF_TEMPLATE_ID_FOR_PHOTOSTYLE";

    public static final String PREF_RECENT_USED_TOOLS = "PREF_RECENT_USED_TOOLS";

    /**
     * Unlike the other keys, this one is a format template and must pass through String.format
     * before use. For example, String.format(PREF_KEY_INVITE_CODE, "42") yields
     * "PREF_KEY_INVITE_CODE42", giving one key per substituted value; using the raw constant as a
     * key would hit a different entry.
     */
    public static final String PREF_KEY_INVITE_CODE = "PREF_KEY_INVITE_CODE%s";
    public static final String PREF_KEY_IS_RECEIVE_VIP = "PREF_KEY_IS_RECEIVE_VIP";

    /**
     * 分享邀请码款式
     */
    public static final String INVITE_CODE_FORMAT = "青柠设计#%s#";

    /**
     * Extra keys name values handed from one screen to another. The sender and the receiver must
     * use the same constant, and, as with the preference keys, it is the string value and not the
     * field name that has to match.
     */
    public static final String EXTRA_DATAS = "EXTRA_DATAS";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_WEB_TITLE = "EXTRA_WEB_TITLE";
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
    public static final String EXTRA_WEB_POSTDATA = "EXTRA_WEB_POSTDATA";
    public static final String EXTRA_WEB_SHOW_TITLEBAR = "EXTRA_WEB_SHOW_TITLEBAR";
    public static final String EXTRA_WEB_APPEND_TOKEN_TO_URL = "EXTRA_WEB_APPEND_TOKEN_TO_URL";
    public static final String EXTRA_CAMERA_TYPE = "EXTRA_CAMERA_TYPE";
    public static final String EXTRA_TEMPLATE_ID = "EXTRA_TEMPLATE_ID";
    /**
     * 模版库tag id
     */
    public static final String EXTRA_TEMPLATE_TAG_ID = "EXTRA_TEMPLATE_TAG_ID";
    /**
     * 模版图片宽度 单位px
     */
    public static final String EXTRA_TEMPLATE_WIDTH_PX = "EXTRA_TEMPLATE_WIDTH_PX";
    /**
     * 模版图片高度 单位px
     */
    public static final String EXTRA_TEMPLATE_HEIGHT_PX = "EXTRA_TEMPLATE_HEIGHT_PX";
    /**
     * 导入数量
     */
    public static final String EXTRA_IMPORT_COUNT = "EXTRA_IMPORT_COUNT";
    public static final String EXTRA_PAGE_INDEX = "EXTRA_PAGE_INDEX";
    public static final String EXTRA_PARAMS = "EXTRA_PARAMS";
    public static final String EXTRA_EDIT_JSON_PATH = "EXTRA_EDIT_JSON_PATH";
    public static final String EXTRA_SPLICE_JSON_PATH = "EXTRA_SPLICE_JSON_PATH";
    public static final String EXTRA_WORKS_ID = "EXTRA_WORKS_ID";
    /**
     * 工具使用
     */
    public static final String EXTRA_USAGE = "EXTRA_USAGE";
    public static final String EXTRA_USE_MODE = "EXTRA_USE_MODE";
    public static final String EXTRA_LAUNCH_TYPE = "EXTRA_LAUNCH_TYPE";
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    /**
     * EXTRA_IMAGE_URL and EXTRA_RESULT_IMAGE_URL are separate keys, so an input image address and
     * a result image address can be passed together without one overwriting the other.
     */
    public static final String EXTRA_RESULT_IMAGE_URL = "EXTRA_RESULT_IMAGE_URL";

    /**
     * 照片多选
     */
    public static final String EXTRA_PHOTO_PATH_LIST = "EXTRA_PHOTO_PATH_LIST";
    public static final String EXTRA_PLACEHOLD_PHOTO_PATH_LIST = "EXTRA_PLACEHOLD_PHOTO_PATH_LIST";
    public static final String EXTRA_WIDTH = "EXTRA_WIDTH";
    public static final String EXTRA_HEIGHT = "EXTRA_HEIGHT";
    public static final String EXTRA_MD5 = "EXTRA_MD5";

    /**
     * The six EXTRA_TRANSFORM_* keys together describe one transform: scale on each axis,
     * rotation, translation on each axis and an area ratio.
     */
    public static final String EXTRA_TRANSFORM_SCALE_X = "EXTRA_TRANSFORM_SCALE_X";
    public static final String EXTRA_TRANSFORM_SCALE_Y = "EXTRA_TRANSFORM_SCALE_Y";
    public static final String EXTRA_TRANSFORM_ROTATE = "EXTRA_TRANSFORM_ROTATE";
    public static final String EXTRA_TRANSFORM_TRANS_X = "EXTRA_TRANSFORM_TRANS_X";
    public static final String EXTRA_TRANSFORM_TRANS_Y = "EXTRA_TRANSFORM_TRANS_Y";
    public static final String EXTRA_TRANSFORM_AREA_RATIO = "EXTRA_TRANSFORM_AREA_RATIO";

    /**
     * AI工具
     */
    public static final String EXTRA_AI_ORIGIN_IMAGE_URL = "EXTRA_AI_ORIGIN_IMAGE_URL";
    public static final String EXTRA_AI_REFERENCE_IMAGE_URL = "EXTRA_AI_REFERENCE_IMAGE_URL";
    public static final String EXTRA_AI_MASK_IMAGE_URL = "EXTRA_AI_MASK_IMAGE_URL";
    public static final String EXTRA_AI_PROMPT = "EXTRA_AI_PROMPT";
    public static final String EXTRA_AI_BACKGROUND_NAME = "EXTRA_AI_BACKGROUND_NAME";
    public static final String EXTRA_AI_BACKGROUND_PROMPT = "EXTRA_AI_BACKGROUND_PROMPT";
    public static final String EXTRA_AI_BACKGROUND_NEGATIVE_PROMPT = "EXTRA_AI_BACKGROUND_NEGATIVE_PROMPT";
    public static final String EXTRA_AI_BACKGROUND_STYLE = "EXTRA_AI_BACKGROUND_STYLE";
    /**
     * Target size for the expansion. This is kept apart from the EXTRA_AI_EXPAND_IMAGE_* keys
     * below, which carry the image layer's own size, position and rotation.
     */
    public static final String EXTRA_AI_EXPAND_TARGET_WIDTH = "EXTRA_AI_EXPAND_TARGET_WIDTH";
    public static final String EXTRA_AI_EXPAND_TARGET_HEIGHT = "EXTRA_AI_EXPAND_TARGET_HEIGHT";
    /**
     * AI扩图 图层宽度
     */
    public static final String EXTRA_AI_EXPAND_IMAGE_WIDTH = "EXTRA_AI_EXPAND_IMAGE_WIDTH";
    /**
     * AI扩图 图层高度
     */
    public static final String EXTRA_AI_EXPAND_IMAGE_HEIGHT = "EXTRA_AI_EXPAND_IMAGE_HEIGHT";
    /**
     * AI扩图 图层位移 x
     */
    public static final String EXTRA_AI_EXPAND_IMAGE_POSITION_X = "EXTRA_AI_EXPAND_IMAGE_POSITION_X";
    /**
     * AI扩图 图层位移 y
     */
    public static final String EXTRA_AI_EXPAND_IMAGE_POSITION_Y = "EXTRA_AI_EXPAND_IMAGE_POSITION_Y";
    /**
     * AI扩图 图层旋转
     */
    public static final String EXTRA_AI_EXPAND_IMAGE_ROTATE = "EXTRA_AI_EXPAND_IMAGE_ROTATE";
    /**
     * AI精修 原图比例
     */
    public final static String EXTRA_AI_PHOTO_EDITING_TARGET_RATIO = "EXTRA_AI_PHOTO_EDITING_TARGET_RATIO";
    /**
     * AI精修 提示词
     */
    public final static String EXTRA_AI_PHOTO_EDITING_PROMPT = "EXTRA_AI_PHOTO_EDITING_PROMPT";
    /**
     * AI文案ID
     */
    public final static String EXTRA_AI_WRITING_CONFIG_ID = "EXTRA_AI_WRITING_CONFIG_ID";
    /**
     * AI文案生成关键词
     */
    public final static String EXTRA_AI_WRITING_KEYWORD = "EXTRA_AI_WRITING_KEYWORD";
    /**
     * AI文案生成 最终文案结果
     */
    public final static String EXTRA_AI_WRITING_RESULT_CONTENT = "EXTRA_AI_WRITING_RESULT_CONTENT";
    /**
     * AI文案生成 prompt
     */
    public final static String EXTRA_AI_WRITING_PROMPT = "EXTRA_AI_WRITING_PROMPT";
    /**
     * AI生图默认画幅id
     */
    public static final String EXTRA_AI_PAINTING_RATIO_ID = "EXTRA_AI_PAINTING_RATIO_ID";
    /**
     * AI生图默认风格id
     */
    public static final String EXTRA_AI_PAINTING_STYLE_ID = "EXTRA_AI_PAINTING_STYLE_ID";
    /**
     * AI生图主体相似度
     */
    public static final String EXTRA_AI_PAINTING_REFERENCE_SIMILARITY = "EXTRA_AI_PAINTING_REFERENCE_SIMILARITY";
    /**
     * AI生图描述
     */
    public static final String EXTRA_AI_PAINTING_PROMPT = "EXTRA_AI_PAINTING_PROMPT";
    /**
     * AI生图最终结果
     */
    public static final String EXTRA_AI_PAINTING_RESULT_IMAGE = "EXTRA_AI_PAINTING_RESULT_IMAGE";
    /**
     * AI生图画幅(比例)
     */
    public static final String EXTRA_AI_PAINTING_ASPECT = "EXTRA_AI_PAINTING_ASPECT";
    /**
     * AI生图输出张数
     */
    public static final String EXTRA_AI_PAINTING_GEN_NUM = "EXTRA_AI_PAINTING_GEN_NUM";


    //根路径
    public static final String FILE_ROOT_PATH = BaseApplication.getDefaultApplication().getFilesDir().getPath() + File.separator;
    /**
     * Temp image, video and zip folders below sit under this cache root, while design, matting and
     * AI data sit under the files root; Android may clear cache contents when storage runs low,
     * but not the files directory. Both roots end in File.separator.
     */
    public static final String CACHE_ROOT_PATH = BaseApplication.getDefaultApplication().getCacheDir().getPath() + File.separator;

    /**
     * Each nested folder ends in "/", so a file name can be appended directly;
     * DESIGN_DATA_EDIT_PATH, for example, is the files root plus "design/edit/". Only path strings
     * are built here; nothing in this class creates the directories.
     */
    public static final String DESIGN_DATA_ROOT_PATH = FILE_ROOT_PATH + "design/";
    public static final String DESIGN_DATA_EDIT_PATH = DESIGN_DATA_ROOT_PATH + "edit/";
    public static final String DESIGN_DATA_WORKS_PATH = DESIGN_DATA_ROOT_PATH + "works/";
    public static final String DESIGN_DATA_CACHE_PATH = DESIGN_DATA_ROOT_PATH + "cache/";
    public static final String DESIGN_DATA_SNAPSHOT_PATH = DESIGN_DATA_ROOT_PATH + "snapshot/";

    public static final String MATTING_DATA_ROOT_PATH = FILE_ROOT_PATH + "matting/";
    public static final String MATTING_DATA_CACHE_PATH = MATTING_DATA_ROOT_PATH + "cache/";

    public static final String AI_DATA_ROOT_PATH = FILE_ROOT_PATH + "ai/";
    public static final String AI_DATA_PAINTING_PATH = AI_DATA_ROOT_PATH + "painting/";

    //图片缓存目录
    public static final String TEMP_IMAGE_PATH = CACHE_ROOT_PATH + "images/";

    //视频缓存目录
    public static final String TEMP_VIDEO_PATH = CACHE_ROOT_PATH + "videos/";

    //zip缓存目录
    public static final String TEMP_ZIP_PATH = CACHE_ROOT_PATH + "zip/";

    /**
     * Index 0 holds the marker "PALETTE" rather than a hex color, so code that parses entries as
     * colors has to treat that slot separately. The other 20 entries are hex strings. "#00000000"
     * at index 14 uses the Android #AARRGGBB form, whose alpha byte of 00 makes it fully
     * transparent.
     */
    public static final String[] BG_COLOR_LIST = {"PALETTE", "#FFFFFF", "#FFD1E3", "#F9F7EA", "#E2EAF5", "#E6EBE4", "#F7DDF6", "#333333", "#DFDFDF", "#FF8EBA", "#FFF5B7", "#B7CAE4", "#AEE1BB", "#E1AADC", "#00000000", "#999999", "#F06F53", "#F69A7D", "#799AD9", "#5B8F7E", "#9D6EBF",};
    /**
     * Same layout as BG_COLOR_LIST: 21 entries with "PALETTE" at index 0. It has no transparent
     * entry, and index 14 here is "#666666".
     */
    public static final String[] NORMAL_COLOR_LIST = {"PALETTE", "#FFFFFF", "#FF899E", "#FFE958", "#07F2E0", "#B0EC6F", "#D5A0FF", "#333333", "#DFDFDF", "#FF0000", "#FF9D43", "#3375FF", "#0CC602", "#AE47FF", "#666666", "#999999", "#BB3333", "#B58133", "#102D7E", "#026E4C", "#821294",};

    /**
     * 支持的工具
     */
    public static final String TOOL_TYPE_SPLICE_IMAGE = "TOOL_TYPE_SPLICE_IMAGE";
    /**
     * Each tool type's value equals its field name and all values differ. The string itself is the
     * identifier, so changing a value changes which tool any passed value refers to.
     */
    public static final String TOOL_TYPE_MODIFY_DIMENSION = "TOOL_TYPE_MODIFY_DIMENSION";
    public static final String TOOL_TYPE_TOOL_SELECTION = "TOOL_TYPE_TOOL_SELECTION";
    public static final String TOOL_TYPE_REMOVE_WATERMARK = "TOOL_TYPE_REMOVE_WATERMARK";

    public static final String TOOL_TYPE_PSPHOTO = "TOOL_TYPE_PSPHOTO";
    public static final String TOOL_TYPE_MATTING = "TOOL_TYPE_MATTING";
    public static final String TOOL_TYPE_IDPHOTO = "TOOL_TYPE_IDPHOTO";

    public static final String TOOL_TYPE_AI_BACKGROUND = "TOOL_TYPE_AI_BACKGROUND";
    public static final String TOOL_TYPE_AI_EXPAND = "TOOL_TYPE_AI_EXPAND";
    public static final String TOOL_TYPE_ELIMINATE = "TOOL_TYPE_ELIMINATE";
    public static final String TOOL_TYPE_AI_PAINTING = "TOOL_TYPE_AI_PAINTING";
    public static final String TOOL_TYPE_HD = "TOOL_TYPE_HD";
    public static final String TOOL_TYPE_AI_REPLACE = "TOOL_TYPE_AI_REPLACE";
    public static final String TOOL_TYPE_AI_CHANGE_CLOTHES = "TOOL_TYPE_AI_CHANGE_CLOTHES";
    public static final String TOOL_TYPE_AI_FILTER = "TOOL_TYPE_AI_FILTER";
    public static final String TOOL_TYPE_AI_WRITING = "TOOL_TYPE_AI_WRITING";

    public final static String TOOL_TYPE_TEXT = "TOOL_TYPE_TEXT";
}
