/*
 * Integer codes that name app events, such as login changes, finished saves, requests to close
 * particular screens, list refreshes and a successful payment. A sender and a handler use these
 * values to agree on which event occurred.
 */
package com.elrebex.base;

public class ReceiverAction {
    //登陆
    public static final int ACTION_USER_LOGIN = 0;
    //退出登陆
    public static final int ACTION_USER_LOGOUT = 1;
    //授权失败
    public static final int ACTION_USER_LOGIN_FAILED = 2;
    //用户信息变化
    public static final int ACTION_USER_INFO_CHANGED = 3;
    //作品保存完成
    public static final int ACTION_SAVE_WORKS_FINISHED = 4;
    //登陆取消
    public static final int ACTION_USER_LOGIN_CANCEL = 5;
    //抠图作品保存完成
    public static final int ACTION_SAVE_MATTING_WORKS_FINISHED = 6;
    //AI背景作品保存完成
    public static final int ACTION_SAVE_AI_BACKGROUND_WORKS_FINISHED = 7;
    //AppConfig信息变化
    public static final int ACTION_APPCONFIG_INFO_CHANGED = 8;

    /**
     * Codes are grouped in ranges with gaps: 0–8, 20–23, 65–82, 100 and 8888, with 21 unused. All
     * values are distinct, and a new code must avoid every existing one, or handlers could not
     * tell the two events apart.
     */
    public static final int ACTION_SHOW_VIP_INVITE_WINDOW = 20;

    public static final int ACTION_UPDATE_RECENT_USED_TOOL = 22;
    public static final int ACTION_UPDATE_MATTING_DETAIL_BY_INDEX = 23;

    /**
     * Screen-closing codes run consecutively from 66 to 82. The value 65 just below is already
     * used by ACTION_REFRESH_WORKS_LIST, so extending this block means going past 82.
     */
    public static final int ACTION_FINISH_PHOTO_PICKER_ACTIVITY = 66;
    public static final int ACTION_FINISH_PHOTO_PICKER_AND_IMPORT_ACTIVITY = 67;
    public static final int ACTION_FINISH_PHOTO_EDIT_ACTIVITY = 68;
    public static final int ACTION_FINISH_PHOTO_MATTING_ACTIVITY = 69;
    public static final int ACTION_FINISH_PHOTO_SPLICE_ACTIVITY = 70;
    public static final int ACTION_FINISH_PHOTO_INPAINT_ACTIVITY = 71;
    public static final int ACTION_FINISH_VIP_ACTIVITY = 72;
    public static final int ACTION_FINISH_IDPHOTO_TEMPLATE_LIST_ACTIVITY = 73;
    public static final int ACTION_FINISH_AI_AVATAR_MAKE_ACTIVITY = 74;
    public static final int ACTION_FINISH_AI_AVATAR_GENDER_SELECT_ACTIVITY = 75;
    public static final int ACTION_FINISH_MATTING_TEMPLATE_LIST_ACTIVITY = 76;
    public static final int ACTION_FINISH_AI_BACKGROUND_TEMPLATE_LIST_ACTIVITY = 77;
    public static final int ACTION_FINISH_AI_BACKGROUND_MAKE_ACTIVITY = 78;
    public static final int ACTION_FINISH_AI_BACKGROUND_CUSTOM_ACTIVITY = 79;
    public static final int ACTION_FINISH_TOOLBOX_ACTIVITY = 80;
    public static final int ACTION_FINISH_TOOL_SELECTION_ACTIVITY = 81;
    public static final int ACTION_FINISH_IMAGE_SELECTION_ACTIVITY = 82;

    public static final int ACTION_REFRESH_WORKS_LIST = 65;

    //照片抠图 某个编辑区完成
    public static final int ACTION_PHOTO_MATTING_COMPLETED = 100;

    //付款成功
    public static final int ACTION_PAYMENT_SUCCESSFUL = 8888;
}
