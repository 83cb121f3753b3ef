/*
 * Pairs an optional decoded Bitmap with its URI and pixel width and height.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ImageDetail implements Serializable
{
    public Bitmap bitmap;
    public String uri;
    public int width;
    public int height;
}
