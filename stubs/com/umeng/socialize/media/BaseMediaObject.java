/*
 * Stands in for com.umeng.socialize.media.BaseMediaObject (Umeng share SDK, not served by Maven Central): what
 * UMImage, UMVideo and UMWeb share.
 */
package com.umeng.socialize.media;

public abstract class BaseMediaObject
{
    protected String mTitle;
    protected String mDescription;
    protected UMImage mThumb;

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void setThumb(UMImage thumb)
    {
        mThumb = thumb;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " \"" + mTitle + "\"";
    }
}
