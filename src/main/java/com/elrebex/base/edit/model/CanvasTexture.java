/*
 * Describes an image fill by its uri and a fit mode, where a null or empty uri means no texture.
 * effectEquals treats null and any texture without a uri as alike, and clone copies both fields.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class CanvasTexture implements Serializable {
    public static final String TEXTURE_MODE_CENTERCROP = "centerCrop";
    public static final String TEXTURE_MODE_REPEAT = "repeat";
    public String mode = TEXTURE_MODE_REPEAT;  // centerCrop,repeat
    public String uri;

    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CanvasTexture that = (CanvasTexture) o;
        return TextUtils.equals(mode, that.mode) &&
                TextUtils.equals(uri, that.uri);
    }

    /**
     * Only uri decides whether a texture is active, so two textures without a uri match even if
     * their modes differ, such as centerCrop against repeat. Once either one has a uri, mode and
     * uri must both match.
     */
    public static boolean effectEquals(CanvasTexture texture1, CanvasTexture texture2) {
        if (texture1 == null && texture2 == null) {
            return true;
        }

        if (texture1 == null && texture2 != null) {
            return TextUtils.isEmpty(texture2.uri);
        } else if (texture1 != null && texture2 == null) {
            return TextUtils.isEmpty(texture1.uri);
        }else {
            if (TextUtils.isEmpty(texture1.uri) && TextUtils.isEmpty(texture2.uri)) {
                return true;
            }

            return texture1.equals(texture2);
        }
    }


    public boolean isEnable() {
        return !TextUtils.isEmpty(uri);
    }

    public CanvasTexture() {
    }

    public CanvasTexture(String mode, String uri) {
        this.mode = mode;
        this.uri = uri;
    }


    public CanvasTexture clone() {
        CanvasTexture shadow = new CanvasTexture();
        shadow.mode = mode;
        shadow.uri = uri;
        return shadow;
    }
}
