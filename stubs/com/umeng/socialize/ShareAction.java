/*
 * Stands in for com.umeng.socialize.ShareAction (Umeng share SDK, not served by Maven Central). Sharing is not
 * rebuilt: share() only logs what would have gone to the platform's app.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction
{
    private static final String TAG = "ShareAction";

    private SHARE_MEDIA mPlatform;
    private String mContent;

    public ShareAction(Activity activity)
    {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform)
    {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text)
    {
        mContent = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media)
    {
        mContent = String.valueOf(media);
        return this;
    }

    public ShareAction withMedias(BaseMediaObject... medias)
    {
        mContent = medias.length + " media";
        return this;
    }

    public void share()
    {
        Log.i(TAG, "share to " + mPlatform + " (no share service in this build): " + mContent);
    }
}
