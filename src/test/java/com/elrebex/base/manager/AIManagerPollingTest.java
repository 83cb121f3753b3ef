/*
 * Runs each of AIManager's result pollers (expand, filter, replace and photo editing) directly on
 * the main looper. Each test first submits a job through Api's service, blocking until it has the
 * task id. It then posts the matching runnable with the task id array, an ask counter, the
 * progress and completion callbacks, an ask limit and the handler. Both callback lists record
 * every call, so tests can assert on counts and arguments, and index[0] is watched as it rises
 * with each ask.
 */
package com.elrebex.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The polling rules the AI jobs rest on, through AIManager's pollers on the stand-in server (which answers a task
 * pending once, then its result, or ret 2 when the task's input can't be loaded): pending -> ask again a second
 * later, done -> the result picture, failure -> the server's code, and giving up after the allowed number of asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AIManagerPollingTest {
    /**
     * The same handler posts the first runnable and is handed to it, so repeat asks are scheduled
     * on the main looper, where the shadow looper can inspect them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> mCompletions = new ArrayList<>();
    private final List<Object[]> mProgress = new ArrayList<>();
    /**
     * Records (taskId, current, total) for each progress call.
     */
    private final Callback.OnComplete3<String, Integer, Integer> mProgressCb = (taskId, current, total) -> mProgress.add(new Object[]{taskId, current, total});
    /**
     * Records (code, apiCode, message, bitmap) in call order; the tests read these positions as 0
     * to 3.
     */
    private final Callback.OnComplete4<Integer, Integer, String, Bitmap> mCompleteCb = (code, apiCode, message, bitmap) -> mCompletions.add(new Object[]{code, apiCode, message, bitmap});
    private String mPhotoUrl;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        mPhotoUrl = StandInServer.baseUrl() + "res/img/sample.png";
    }

    @Test
    public void aPendingAnswerIsAskedAgainASecondLater() {
        String[] taskId = {Api.getInstance().getApiService().doAIExpand(mPhotoUrl, 600, 600, 50, 50, 200, 200, 0, 0, "").toBlocking().first().getResult().taskId};
        int[] index = {0};
        // A limit of 180 asks is far more than the two asks these tests need.
        mMainHandler.post(new ExpandResultRunnable(AIManager.getInstance(), taskId, index, mProgressCb, mCompleteCb, new int[]{180}, mMainHandler));
        assertTrue(AppRunner.waitFor(() -> index[0] == 1, 3000));
        assertEquals(0, mCompletions.size());
        assertEquals(taskId[0], mProgress.get(0)[0]);
        // 下一次询问在1秒后
        long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("next ask in " + wait + " ms", wait > 900 && wait <= 1000);
        assertTrue(AppRunner.waitFor(() -> index[0] == 2, 3000));
    }

    @Test
    public void aDoneAnswerHandsOverTheResultPicture() throws Exception {
        String[] taskId = {Api.getInstance().getApiService().doAIFilter(mPhotoUrl, 62, 0).toBlocking().first().getResult().taskId};
        int[] index = {0};
        mMainHandler.post(new FilterResultRunnable(AIManager.getInstance(), taskId, index, mProgressCb, mCompleteCb, new int[]{180}, mMainHandler));
        assertTrue(AppRunner.waitFor(() -> mCompletions.size() == 1, 8000));
        Object[] done = mCompletions.get(0);
        assertEquals(0, done[0]);
        assertEquals(0, done[1]);
        // Two asks were made: the first got the pending answer, the second got the result.
        assertEquals(2, index[0]);
        Bitmap sample = BitmapFactory.decodeStream(new URL(mPhotoUrl).openStream());
        assertEquals(sample.getWidth(), ((Bitmap) done[3]).getWidth());
    }

    @Test
    public void aFailedTaskEndsWithTheServersCode() {
        String missing = StandInServer.baseUrl() + "res/img/no-such-photo.png";
        String[] taskId = {Api.getInstance().getApiService().doAIReplace(missing, missing, "", "a cat", 0).toBlocking().first().getResult().taskId};
        int[] index = {0};
        mMainHandler.post(new ReplaceResultRunnable(AIManager.getInstance(), taskId, index, mProgressCb, mCompleteCb, new int[]{180}, mMainHandler));
        assertTrue(AppRunner.waitFor(() -> mCompletions.size() == 1, 8000));
        Object[] failed = mCompletions.get(0);
        // The failure reports code -3 with the server's ret 2 as apiCode, and no bitmap.
        assertEquals(-3, failed[0]);
        assertEquals(2, failed[1]);
        assertNull(failed[3]);
        // 失败后不再询问
        AppRunner.waitFor(() -> false, 1500);
        assertEquals(2, index[0]);
        assertEquals(1, mCompletions.size());
    }

    @Test
    public void pollingGivesUpWhenTheAllowedAsksAreUsed() {
        String[] taskId = {Api.getInstance().getApiService().doAIPhotoEditing(mPhotoUrl, "", "old photo", 400, 300, 0, "").toBlocking().first().getResult().taskId};
        int[] index = {0};
        // With a limit of one ask, the pending first answer uses it up, so the poller completes
        // with -3 and "timeout" instead of asking again.
        mMainHandler.post(new PhotoEditingResultRunnable(AIManager.getInstance(), taskId, index, mProgressCb, mCompleteCb, new int[]{1}, mMainHandler));
        assertTrue(AppRunner.waitFor(() -> mCompletions.size() == 1, 5000));
        assertEquals(-3, mCompletions.get(0)[0]);
        assertEquals("timeout", mCompletions.get(0)[2]);
        AppRunner.waitFor(() -> false, 1500);
        // The counter is still 1 after 1.5 s, so no further ask follows giving up.
        assertEquals(1, index[0]);
    }
}
