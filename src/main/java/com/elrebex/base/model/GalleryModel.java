/*
 * A plain gallery photo entry with private fields behind getters and setters, plus a public
 * selection flag. Nothing here checks values; each setter stores exactly what it is given.
 */
package com.elrebex.base.model;

public class GalleryModel
{
    private long photoId;
    private int type;
    private String imgUrl;
    private String previewImgUrl;
    /**
     * Kept as an int rather than a boolean, like the isVip fields in the other models.
     */
    private int isVip;
    private int width;
    private int height;
    /**
     * The only public field, starting false; no method here reads or changes it.
     */
    public boolean isSelected = false;

    public GalleryModel()
    {
    }

    public long getPhotoId()
    {
        return photoId;
    }

    public void setPhotoId(long photoId)
    {
        this.photoId = photoId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public String getPreviewImgUrl()
    {
        return previewImgUrl;
    }

    public void setPreviewImgUrl(String previewImgUrl)
    {
        this.previewImgUrl = previewImgUrl;
    }

    public int getIsVip()
    {
        return isVip;
    }

    public void setIsVip(int isVip)
    {
        this.isVip = isVip;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }
}
