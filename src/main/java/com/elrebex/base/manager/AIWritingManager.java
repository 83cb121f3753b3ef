/*
 * Runs AI text generation through a chain of remote calls, loads a user's saved writing records,
 * builds preset writing configurations and picks random example prompts. doAIWriting first
 * requests a chat id, then submits the prompt under that id to get a task id, then polls for the
 * result on the main thread. Polling stops when the result's finish reason is "stop", or after 60
 * failed polls. Per-request state lives in one-element arrays captured by the callbacks, so
 * separate calls never share counters. Database loading runs on the io scheduler and deletes
 * records with empty content before the list reaches the caller. The only shared state is the
 * lazily created singleton.
 */
package com.elrebex.base.manager;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIWritingConfig;
import com.elrebex.base.model.AIWritingRecord;
import com.elrebex.base.model.HandleChatID;
import com.elrebex.base.model.HandleChatResult;
import com.elrebex.base.model.HandleTaskID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePal;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AIWritingManager
{
    /**
     * Null until the first getInstance call, then the same object is returned for the life of the
     * process.
     */
    private static AIWritingManager mInstance;

    /**
     * 清除无效AI文案
     * @param recordList
     */
    private void checkAndUpdateAIWritingRecordList(List<AIWritingRecord> recordList)
    {
        // A null or empty list is left untouched, so no database work happens.
        if (recordList == null || recordList.isEmpty())
        {
            return;
        }

        // The index only advances past kept records, because remove(i) shifts the next element
        // into slot i. Example: for [A(empty), B(text)], A is deleted and removed, i stays 0, B is
        // checked at index 0, then i becomes 1 and the loop ends.
        int i = 0;
        while (i < recordList.size())
        {
            AIWritingRecord aiWritingRecord = recordList.get(i);
            if (TextUtils.isEmpty(aiWritingRecord.resultContent))
            {
                // The row is deleted from the database as well as the list, so the empty record
                // will not come back on the next load; the caller's list is changed in place.
                aiWritingRecord.deleteFromDB();
                recordList.remove(i);
                continue;
            }
            i ++;
        }
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static AIWritingManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (AIWritingManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new AIWritingManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns false for a null or empty prompt, without sending any request or calling the
     * listener. Otherwise it returns true at once, and all results arrive later through the
     * listener on the callbacks' threads.
     */
    public boolean doAIWriting(String prompt, OnAIWritingListener listener)
    {
        if (TextUtils.isEmpty(prompt))
        {
            return false;
        }

        // One-element arrays let the local and anonymous classes below read and update values that
        // must be effectively final when captured. taskID is written once, when the task is
        // created, before the first poll is scheduled.
        String[] taskID = {null};
        // Counts failed polls across every RequestResultRunnable of this call. It is never reset
        // after a good response, so the cap is on total failures, not consecutive ones.
        int[] failedReqIndex = {0};
        // With the 1000 ms retry delay, about 60 seconds of failed polls, plus request time, pass
        // before the listener gets -1.
        int[] failedReqMaxCount = {60};
        // Follow-up polls are posted to the main looper, so each new result request is started
        // from the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // 轮询AI任务结果，失败次数达到上限后结束
        class RequestResultRunnable implements Runnable
        {
            /**
             * Each run sends exactly one result request, and each outcome posts at most one new
             * runnable, so one call never has more than one poll pending at a time.
             */
            @Override
            public void run() {
                Api.getInstance().getAIChatResult(taskID[0]).subscribe(new ApiListener<BaseListResponse<HandleChatResult>>()
                {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A transport error counts as a failed poll. Reaching the cap ends the
                        // chain with code -1 and posts no further poll.
                        ++failedReqIndex[0];
                        if (failedReqIndex[0] >= failedReqMaxCount[0])
                        {
                            if (listener != null)
                            {
                                listener.onAIWritingCompleted(-1);
                            }
                            return;
                        }

                        mainHandler.postDelayed(new RequestResultRunnable(), 1000);
                    }

                    @Override
                    public void onResponse(BaseListResponse<HandleChatResult> response)
                    {
                        // An unsuccessful response, or one with a null or empty list, is handled
                        // like a network error: it counts as a failure and is retried after one
                        // second.
                        if (response == null || !response.isSucceed() ||
                                response.getResultList().getList() == null || response.getResultList().getList().isEmpty())
                        {
                            ++failedReqIndex[0];
                            if (failedReqIndex[0] >= failedReqMaxCount[0])
                            {
                                if (listener != null)
                                {
                                    listener.onAIWritingCompleted(-1);
                                }
                                return;
                            }

                            mainHandler.postDelayed(new RequestResultRunnable(), 1000);
                        }
                        else
                        {
                            // Only the first element of the returned list is used; any others are
                            // ignored.
                            HandleChatResult handleChatResult = response.getResultList().getList().get(0);
                            if (listener != null)
                            {
                                // Content is delivered on every successful poll, including
                                // unfinished ones, so the listener may receive growing or repeated
                                // text several times before completion.
                                listener.onGetAIWritingContent(handleChatResult.content);
                            }

                            // Only the exact finish reason "stop" ends polling with code 0. Any
                            // other value, including null, schedules another poll without touching
                            // failedReqIndex, so unfinished results do not count toward the
                            // 60-poll cap.
                            if (TextUtils.equals(handleChatResult.finishReason, "stop"))
                            {
                                if (listener != null)
                                {
                                    listener.onAIWritingCompleted(0);
                                }
                            }
                            else
                            {
                                mainHandler.postDelayed(new RequestResultRunnable(), 1000);
                            }
                        }
                    }
                });
            }
        }

        // Step one: obtain a chat id. Every prompt creates its own chat, and both failure paths of
        // this step report -100.
        Api.getInstance().createAIChatID().subscribe(new ApiListener<BaseResponse<HandleChatID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (listener != null)
                {
                    listener.onAIWritingCompleted(-100);
                }
            }

            @Override
            public void onResponse(BaseResponse<HandleChatID> response) {
                // Only a successful response moves on to submitting the prompt. A null or
                // unsuccessful one reports -100 in the else branch below.
                if (response != null && response.isSucceed())
                {
                    // 调用AI创建任务接口
                    Api.getInstance().doAIChat(response.getResult().chatId, prompt).subscribe(new ApiListener<BaseResponse<HandleTaskID>>()
                    {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();

                        }

                        // A transport error while submitting the prompt reports -200, the same
                        // code as a response without a usable task id.
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (listener != null)
                            {
                                listener.onAIWritingCompleted(-200);
                            }
                        }

                        @Override
                        public void onResponse(BaseResponse<HandleTaskID> response) {
                            // The task id must be non-empty before polling starts. The first poll
                            // waits 2000 ms, twice the retry delay, giving the task time to
                            // produce output.
                            if (response != null && response.isSucceed() && response.getResult() != null && !TextUtils.isEmpty(response.getResult().taskId))
                            {
                                taskID[0] = response.getResult().taskId;
                                mainHandler.postDelayed(new RequestResultRunnable(), 2000);
                            }
                            else
                            {
                                if (listener != null)
                                {
                                    listener.onAIWritingCompleted(-200);
                                }
                            }
                        }
                    });
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onAIWritingCompleted(-100);
                    }
                }
            }
        });
        // True only means the chain was started, not that generation succeeded. The outcome is
        // reported later through onAIWritingCompleted.
        return true;
    }

    // 从数据库获取输入记录
    public void getAIWritingListFromDB(long userId, Callback.OnComplete1<List<AIWritingRecord>> callback)
    {
        // Without a callback the query result could not be delivered, so no database work is
        // started.
        if (callback == null)
        {
            return;
        }

        // The query and purge run on the io scheduler, and the result is handed to the callback on
        // the main thread.
        Observable.just(userId).subscribeOn(Schedulers.io()).map(new Func1<Long, List<AIWritingRecord>>()
        {
            // Loads the user's records newest first by the time column. The second argument to
            // find asks LitePal for eager loading, so associated data comes back with each record.
            @Override
            public List<AIWritingRecord> call(Long userId) {
                //更新已删除
                List<AIWritingRecord> recordList = LitePal.order("time desc").where("userId=?", String.valueOf(userId)).find(AIWritingRecord.class, true);
                // A null or empty result is passed straight through, so the callback may receive
                // either.
                if (recordList == null || recordList.isEmpty())
                {
                    return recordList;
                }

                // Removes records whose resultContent is empty, from both the database and this
                // list, still on the io thread, so the callback only sees records with content.
                checkAndUpdateAIWritingRecordList(recordList);
                return recordList;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<AIWritingRecord>>() {
                    @Override
                    public void call(List<AIWritingRecord> recordList) {
                        callback.onComplete(recordList);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any exception in the query or purge is reported as a null list, so a
                        // null result can mean either an error or nothing found.
                        callback.onComplete(null);
                    }
                });
    }

    /**
     * Maps ids 0 to 16 to preset configurations and returns null for any other id, including
     * negatives. The arguments are: id, title, decoded icon bitmap, input hint, prompt format and
     * option list. Each call decodes a new bitmap and reads strings from context, so the context
     * must not be null for a known id.
     */
    public AIWritingConfig getConfigById(Activity context, int id)
    {
        // Stays null when no branch matches, which is the only signal of an unknown id.
        AIWritingConfig aiWritingConfig = null;

        if (0 == id)
        {
            // Id 0 offers four style options. The same option strings are reused by other presets,
            // for example generic in ids 2 to 6.
            aiWritingConfig = new AIWritingConfig(0,
                    context.getString(R.string.photocopy),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_heart),
                    context.getString(R.string.photocopy_keyword_hint),
                    context.getString(R.string.photocopy_prompt_format),
                    Arrays.asList(context.getString(R.string.daily), context.getString(R.string.emoticon),
                            context.getString(R.string.metaphor), context.getString(R.string.nagging)));
        }
        else if (1 == id)
        {
            // Ids 1, 7 and 8 pass a null option list instead of an empty one, so callers must
            // check for null before showing options.
            aiWritingConfig = new AIWritingConfig(1,
                    context.getString(R.string.literary_poetry),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pen),
                    context.getString(R.string.literary_poetry_keyword_hint),
                    context.getString(R.string.literary_poetry_prompt_format),
                    null);
        }
        else if (2 == id)
        {
            aiWritingConfig = new AIWritingConfig(2,
                    context.getString(R.string.popular_title),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_fire),
                    context.getString(R.string.popular_title_keyword_hint),
                    context.getString(R.string.popular_title_prompt_format),
                    Arrays.asList(context.getString(R.string.hot_item), context.getString(R.string.generic)));
        }
        else if (3 == id)
        {
            aiWritingConfig = new AIWritingConfig(3,
                    context.getString(R.string.official_account_article),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_articles),
                    context.getString(R.string.official_article_keyword_hint),
                    context.getString(R.string.official_article_prompt_format),
                    Arrays.asList(context.getString(R.string.generic),
                            context.getString(R.string.story_style),
                            context.getString(R.string.warmth),
                            context.getString(R.string.troubleshooting),
                            context.getString(R.string.panic_style)));
        }
        else if (4 == id)
        {
            aiWritingConfig = new AIWritingConfig(4,
                    context.getString(R.string.good_product_recommendation),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_recommend),
                    context.getString(R.string.good_recommend_keyword_hint),
                    context.getString(R.string.good_recommend_prompt_format),
                    Arrays.asList(context.getString(R.string.generic), context.getString(R.string.evaluation), context.getString(R.string.warmth)));
        }
        else if (5 == id)
        {
            aiWritingConfig = new AIWritingConfig(5,
                    context.getString(R.string.advertising_copy),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ad),
                    context.getString(R.string.ad_keyword_hint),
                    context.getString(R.string.ad_prompt_format),
                    Arrays.asList(context.getString(R.string.generic), context.getString(R.string.humor), context.getString(R.string.rhyme), context.getString(R.string.metaphor), context.getString(R.string.warmth)));
        }
        else if (6 == id)
        {
            aiWritingConfig = new AIWritingConfig(6,
                    context.getString(R.string.store_promotion),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_store),
                    context.getString(R.string.store_promotion_keyword_hint),
                    context.getString(R.string.store_promotion_prompt_format),
                    Arrays.asList(context.getString(R.string.generic), context.getString(R.string.humor), context.getString(R.string.rhyme), context.getString(R.string.metaphor), context.getString(R.string.warmth)));
        }
        else if (7 == id)
        {
            // Ids 7 and 14 use the same icon, ic_product, with different titles and prompt
            // formats.
            aiWritingConfig = new AIWritingConfig(7,
                    context.getString(R.string.taobao_product_title),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_product),
                    context.getString(R.string.product_keyword_hint),
                    context.getString(R.string.taobao_product_prompt_format),
                    null);
        }
        else if (8 == id)
        {
            aiWritingConfig = new AIWritingConfig(8,
                    context.getString(R.string.free_writing),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bulb),
                    context.getString(R.string.free_writing_keyword_hint),
                    context.getString(R.string.free_writing_prompt_format),
                    null);
        }
        else if (9 == id)
        {
            // Ids 9 to 16 all use the same nine tone options, built as a new list on each call. A
            // change to that list has to be repeated in all eight branches.
            aiWritingConfig = new AIWritingConfig(9,
                    context.getString(R.string.rewrite_it),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rewrite),
                    context.getString(R.string.enter_what_you_want_to_rewrite),
                    context.getString(R.string.rewrite_in_a_tone_words),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (10 == id)
        {
            aiWritingConfig = new AIWritingConfig(10,
                    context.getString(R.string.shorten_it),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_shorten),
                    context.getString(R.string.enter_what_you_want_to_shorten),
                    context.getString(R.string.shorten_in_a_tone_words),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (11 == id)
        {
            aiWritingConfig = new AIWritingConfig(11,
                    context.getString(R.string.expand_it),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_expand5),
                    context.getString(R.string.enter_what_you_want_to_expand),
                    context.getString(R.string.expand_in_a_tone_words),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (12 == id)
        {
            aiWritingConfig = new AIWritingConfig(12,
                    context.getString(R.string.instagram_caption),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_instagram3),
                    context.getString(R.string.enter_what_you_want_to_post_about),
                    context.getString(R.string.write_an_instagram_post_about_in_a_tone),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (13 == id)
        {
            aiWritingConfig = new AIWritingConfig(13,
                    context.getString(R.string.discount_post),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_discount),
                    context.getString(R.string.enter_your_product_name_description_and_discount),
                    context.getString(R.string.write_an_discount_post_about_in_a_tone),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (14 == id)
        {
            aiWritingConfig = new AIWritingConfig(14,
                    context.getString(R.string.product_promotion_Hheadline),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_product),
                    context.getString(R.string.enter_your_product_name_and_description),
                    context.getString(R.string.write_a_product_promotion_headline_about_in_a_tone),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (15 == id)
        {
            // Ids 14 and 15 share the same input hint string but use different prompt formats.
            aiWritingConfig = new AIWritingConfig(15,
                    context.getString(R.string.customer_testimonial),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_customer),
                    context.getString(R.string.enter_your_product_name_and_description),
                    context.getString(R.string.write_a_customer_testimonial_about_in_a_tone),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }
        else if (16 == id)
        {
            aiWritingConfig = new AIWritingConfig(16,
                    context.getString(R.string.paragraph_writer),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_paragraph),
                    context.getString(R.string.enter_the_content_and_type_you_want_to_write),
                    context.getString(R.string.write_in_a_tone),
                    Arrays.asList(context.getString(R.string.normal),
                            context.getString(R.string.creative),
                            context.getString(R.string.imaginative),
                            context.getString(R.string.professional),
                            context.getString(R.string.informal),
                            context.getString(R.string.persuasive),
                            context.getString(R.string.empathetic),
                            context.getString(R.string.optimistic),
                            context.getString(R.string.pessimistic)));
        }

        return aiWritingConfig;
    }

    /**
     * Picks one of five resource prompts with equal chance. The list is rebuilt from context on
     * every call.
     */
    public String getRandomPrompt(Activity context)
    {
        List<String> promptList = new ArrayList<>();
        promptList.add(context.getString(R.string.ai_writing_random_prompt1));
        promptList.add(context.getString(R.string.ai_writing_random_prompt2));
        promptList.add(context.getString(R.string.ai_writing_random_prompt3));
        promptList.add(context.getString(R.string.ai_writing_random_prompt4));
        promptList.add(context.getString(R.string.ai_writing_random_prompt5));

        // Math.random() is in [0, 1), so multiplying by 5 and truncating gives 0 to 4. For
        // example, 0.99 * 5 = 4.95 becomes index 4.
        int index = (int) (Math.random() * promptList.size());
        // Clamps to the last index if the product ever reaches the list size, so get() always
        // receives a valid index.
        if (index >= promptList.size())
        {
            index = promptList.size() - 1;
        }

        return promptList.get(index);
    }

    /**
     * Receives the progress and the outcome of a doAIWriting call. It may be null, and every call
     * site checks for that before use.
     */
    public interface OnAIWritingListener
    {
        /**
         * Called with the first result's content on every successful poll, so it can fire several
         * times for one request.
         */
        void onGetAIWritingContent(String content);

        /**
         * Receives 0 when the finish reason is "stop", -100 when creating the chat id fails, -200
         * when submitting the prompt fails, and -1 after 60 failed polls. It is called at most
         * once per doAIWriting call.
         */
        void onAIWritingCompleted(int errorCode);
    }
}
