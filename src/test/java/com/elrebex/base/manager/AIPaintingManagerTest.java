package com.elrebex.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.elrebex.base.Callback;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The painting poller against the stand-in server: each task answers "pending" once, then its result. */
@RunWith(RobolectricTestRunner.class)
public class AIPaintingManagerTest {
    /**
     * Positions passed to the progress callback, in call order. A fresh test instance means a
     * fresh, empty list.
     */
    private final List<Integer> mProgress = new ArrayList<>();
    /**
     * One array for each completion, in the callback's argument order: 0 code, 1 apiCode, 2
     * taskId, 3 url, 4 bitmap.
     */
    private final List<Object[]> mResults = new ArrayList<>();
    private final Callback.OnComplete3<String, Integer, Integer> mProgressCb = (taskId, pos, total) -> mProgress.add(pos);
    private final Callback.OnComplete5<Integer, Integer, String, String, Bitmap> mCompleteCb =
            (code, apiCode, taskId, url, bitmap) -> mResults.add(new Object[]{code, apiCode, taskId, url, bitmap});

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void pendingIsPolledAgainUntilTheResult() {
        String taskId = submit(null);
        AIPaintingManager.getInstance().scheduleGetAIPaintingResult(taskId, mProgressCb, mCompleteCb);
        assertTrue(AppRunner.waitFor(() -> !mResults.isEmpty(), 10000));
        // Exactly two progress calls, with positions 0 and 1, came before the result.
        assertEquals(List.of(0, 1), mProgress);
        Object[] result = mResults.get(0);
        assertEquals(0, result[0]);
        assertEquals(taskId, result[2]);
        assertEquals(768, ((Bitmap) result[4]).getWidth());
    }

    @Test
    public void aTaskThatFailsEndsWithTheServersCode() {
        // 参考图无法读取：服务器回 ret 2
        String taskId = submit(StandInServer.baseUrl() + "files/missing.png");
        AIPaintingManager.getInstance().scheduleGetAIPaintingResult(taskId, mProgressCb, mCompleteCb);
        assertTrue(AppRunner.waitFor(() -> !mResults.isEmpty(), 10000));
        Object[] result = mResults.get(0);
        // The failure reaches the caller as code -3, with the server's own code (2) kept in
        // apiCode and no bitmap.
        assertEquals(-3, result[0]);
        assertEquals(2, result[1]);
        assertNull(result[4]);
    }

    @Test
    public void pollingGivesUpAfterTheMaxCount() {
        String taskId = submit(null);
        Handler handler = new Handler(Looper.getMainLooper());
        // Calls run() on the test thread rather than through scheduleGetAIPaintingResult. Any
        // follow-up it posts goes through a handler on the main looper, which waitFor drives.
        new AIPaintingResultRunnable(AIPaintingManager.getInstance(), taskId, new int[]{0}, mProgressCb, mCompleteCb, new int[]{1}, handler).run();
        assertTrue(AppRunner.waitFor(() -> !mResults.isEmpty(), 10000));
        // The condition never holds, so this just runs the looper for the full 1.5 s. Any further
        // poll gets time to add a second result, which the next line would catch.
        AppRunner.waitFor(() -> false, 1500);
        assertEquals(1, mResults.size());
        assertEquals(-3, mResults.get(0)[0]);
        assertNull(mResults.get(0)[4]);
        assertEquals(List.of(0), mProgress);
    }

    private static String submit(String referenceUrl) {
        List<HandleTaskID> ids = new ArrayList<>();
        // The success callback collects ids only when `ok` is true. On failure the list stays
        // empty and the wait below fails the test.
        AIPaintingManager.getInstance().batchDoAIPaintint("a lighthouse", referenceUrl, 2, 1.0f, 100, 1, (ok, list) -> {
            if (ok) {
                ids.addAll(list);
            }
        });
        assertTrue(AppRunner.waitFor(() -> !ids.isEmpty(), 5000));
        assertNotNull(ids.get(0).taskId);
        return ids.get(0).taskId;
    }
}
