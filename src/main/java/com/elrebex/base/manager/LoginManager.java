/*
 * Keeps one process-wide pending-action record: an int flag plus a list of parameters, stored by
 * setters and read back later through the lazily created shared instance. The constants give the
 * flag values 0 to 17. The string helpers are a shortcut for the common case of a single String
 * parameter.
 */
package com.elrebex.base.manager;

import java.util.ArrayList;
import java.util.List;

public class LoginManager {
    /**
     * The flag field starts at 0 before any setter runs, which matches this constant's initial
     * value.
     */
    public static int RESULT_FLAG_NULL = 0;
    public static int RESULT_FLAG_PAYMENT_ACTIVITY = 1;
    public static int RESULT_FLAG_INVITE_CODE_ACTIVITY = 2;
    public static int RESULT_FLAG_VIP_ACTIVITY = 3;
    public static int RESULT_FLAG_RESTORE_VIP = 4;
    public static int RESULT_FLAG_HANDLE_PHOTO = 5;
    public static int RESULT_FLAG_SAVE_PHOTO = 6;
    public static int RESULT_FLAG_EXECUTE_REMOVE_WATERMARK = 7;
    public static int RESULT_FLAG_EXECUTE_AI_FILTER = 8;
    public static int RESULT_FLAG_EXECUTE_AI_EXPAND = 9;
    public static int RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_TEMPLATE = 10;
    public static int RESULT_FLAG_EXECUTE_AI_BACKGROUND_WITH_CUSTOM = 11;
    public static int RESULT_FLAG_EXECUTE_AI_PAINTING_DIRECT = 12;
    public static int RESULT_FLAG_EXECUTE_AI_PAINTING_WITH_ADVANCED = 13;
    public static int RESULT_FLAG_EXECUTE_AI_CHANGE_CLOTHES = 14;
    public static int RESULT_FLAG_EXECUTE_AI_REPLACE = 15;
    public static int RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_DIRECT = 16;
    public static int RESULT_FLAG_EXECUTE_AI_PHOTO_EDITING_WITH_ADVANCED = 17;

    private int mLoginResultFlag;
    private List<Object> mLoginResultFlagParamList;

    private static LoginManager mInstance;

    /**
     * The second null check inside the lock means two threads that both pass the first check still
     * create only one instance.
     */
    public static LoginManager getInstance() {
        if (mInstance == null) {
            synchronized (LoginManager.class) {
                if (mInstance == null) {
                    mInstance = new LoginManager();
                }
            }
        }
        return mInstance;
    }

    public int getLoginResultFlag() {
        return mLoginResultFlag;
    }

    public List<Object> getLoginResultFlagParamList() {
        return mLoginResultFlagParamList;
    }

    /**
     * Only the first element counts, and only if it is a String. A null list, an empty list, a
     * null first element or a non-String all give "". For example, ["abc", 5] gives "abc", while
     * [5, "abc"] gives "".
     */
    public String getLoginResultFlagParamString() {
        String result = "";
        if (mLoginResultFlagParamList != null && !mLoginResultFlagParamList.isEmpty()) {
            Object obj = mLoginResultFlagParamList.get(0);
            if (obj != null && obj instanceof String) {
                result = (String) obj;
            }
        }

        return result;
    }

    public void setLoginResultFlag(int loginResultFlag) {
        this.mLoginResultFlag = loginResultFlag;
    }

    /**
     * The caller's list is stored as is, so later changes the caller makes through that reference
     * show up here.
     */
    public void setLoginResultFlagParamList(List<Object> loginResultFlagParamList) {
        this.mLoginResultFlagParamList = loginResultFlagParamList;
    }

    /**
     * Any earlier list is replaced by a new one-element list. A null value gives a list holding
     * null, which getLoginResultFlagParamString reads back as "".
     */
    public void setLoginResultFlagParamString(String value) {
        List<Object> paramList = new ArrayList<>();
        paramList.add(value);
        setLoginResultFlagParamList(paramList);
    }
}
