/*
 * Feature switches held as ints. The defaults here turn on the VIP guide page and VIP payment, and
 * turn off examine mode and each AI feature until other values are read in.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class AppConfig implements Serializable {
    /**
     * 审核模式
     */
    public int examine = 0;
    /**
     * Has no initializer, so it stays null unless it is filled in. Check it for null before
     * reading enable_vip.
     */
    public PayCfg paycfg;
    public int enable_guide_vip = 1;//是否开启引导vip页面
    public int enable_ai_background = 0;//是否开启ai背景
    public int enable_ai_painting = 0;//开启AI绘画
    public int enable_ai_filter = 0;//开启AI滤镜
    public int enable_ai_expand = 0;//AI延展
    public int enable_ai_replace = 0;//AI替换
    public int enable_ai_change_clothes = 0;//开启AI穿搭
    public int enable_ai_enhancer = 0;//开启AI画质增强
    public int enable_ai_writing = 0;//开启AI文案
    public int enable_ai_remove_wmk = 0;//开启AI去水印
    public int enable_ai_photo_editing = 0;//开启AI修图

    public static class PayCfg {
        /**
         * 是否开启VIP项目
         */
        public int enable_vip = 1;
    }

}
