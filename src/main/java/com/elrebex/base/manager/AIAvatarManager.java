/*
 * Holds the avatar-making session in a process-wide singleton. Callers set the gender, the record
 * id being redone and the detail being previewed, and make sends one request to the API and turns
 * its outcome into a single callback call. For a redo, setSourceId must be called before make,
 * because make reads the stored id.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIAvatarDetail;

/**
 * AI形象管理类
 */
public class AIAvatarManager {
    private static AIAvatarManager mInstance;

    // 性别：0女 1男 2女孩 3男孩
    private int mGender = 0;
    // 重做的形象记录id，0表示新做
    private long mSourceId = 0;
    // 当前预览的形象
    private AIAvatarDetail mCurrentDetail;

    /**
     * The instance is created lazily on the first call; the method is synchronized so concurrent
     * first calls share one instance.
     */
    public static synchronized AIAvatarManager getInstance() {
        if (mInstance == null) {
            mInstance = new AIAvatarManager();
        }
        return mInstance;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public void setSourceId(long sourceId) {
        mSourceId = sourceId;
    }

    public AIAvatarDetail getCurrentDetail() {
        return mCurrentDetail;
    }

    public void setCurrentDetail(AIAvatarDetail detail) {
        mCurrentDetail = detail;
    }

    /**
     * 制作AI形象
     *
     * @param gender     性别
     * @param type       套餐类型
     * @param completeCb 回调(记录id, 结果码, 消息, 形象)，结果码0为成功
     */
    public void make(int gender, int type, Callback.OnComplete4<String, Integer, String, AIAvatarDetail> completeCb) {
        // With no callback, no request is sent at all.
        if (completeCb == null) {
            return;
        }

        // Sends the stored mSourceId with the gender argument; mGender itself is not read here.
        Api.getInstance().makeAIAvatar(mSourceId, gender, type).subscribe(new ApiListener<BaseResponse<AIAvatarDetail>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Any transport error reports result code -1, with every other argument null.
                completeCb.onComplete(null, -1, null, null);
            }

            @Override
            public void onResponse(BaseResponse<AIAvatarDetail> response) {
                if (response != null && response.isSucceed() && response.getResult() != null) {
                    // Success needs a non-null result. The record id is aiPortraitId turned into a
                    // string, and the result code is 0.
                    completeCb.onComplete(String.valueOf(response.getResult().aiPortraitId), 0, response.getMsg(), response.getResult());
                } else {
                    // A server-side failure passes the response's ret code and message; a null
                    // response falls back to -1 and a null message.
                    completeCb.onComplete(null, response != null ? response.getRet() : -1, response != null ? response.getMsg() : null, null);
                }
            }
        });
    }
}
