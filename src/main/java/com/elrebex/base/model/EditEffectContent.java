/*
 * Describes one effect style with its preview and full image, JSON source or inline data, size,
 * VIP flag and resource domain.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class EditEffectContent implements Serializable
{
    /**
     * Two distinct negative id values, kept apart from each other.
     */
    public final static long EFFECT_ID_DEFAULT = -1;
    public final static long EFFECT_ID_NONE = -2;

    public long styleId;
    public String previewImgUrl;
    public String imgUrl;
    public int type;
    public int isVip;
    public String jsonUrl;
    public String jsonData;
    public int width;
    public int height;

    public String imgDomain;
}
