/*
 * Stands in for com.umeng.message.entity.UMessage (Umeng push SDK, not served at this version): a push message
 * read from its JSON ({"display_type": ..., "body": {"title", "text", "ticker", ...}, ...}).
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage
{
    public String display_type;
    public String title;
    public String text;
    public String ticker;

    private final JSONObject mRaw;

    public UMessage(JSONObject raw) throws JSONException
    {
        mRaw = raw;
        display_type = raw.getString("display_type");
        JSONObject body = raw.getJSONObject("body");
        title = body.optString("title");
        text = body.optString("text");
        ticker = body.optString("ticker");
    }

    public JSONObject getRaw()
    {
        return mRaw;
    }
}
