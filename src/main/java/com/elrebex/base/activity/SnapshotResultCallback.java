/*
 * Completion callback for one matting item's snapshot in BatchMattingActivity. It stores the
 * snapshot bitmap on the item's result, refreshes that row, and advances a shared counter.
 * progressIndex is a one-element array shared by every callback in a batch, so all of them
 * increment the same count. When the count reaches the size of detailList, the batch is marked
 * finished and saving is enabled.
 */
package com.elrebex.base.activity;

import com.elrebex.base.Callback;
import com.elrebex.base.manager.EditSnapshotManager;
import com.elrebex.base.model.MattingDetail;

import java.util.List;

/**
 * 截屏回调
 */
class SnapshotResultCallback implements Callback.OnComplete1<EditSnapshotManager.SnapshotResultInfo>
{
    private MattingDetail mMattingDetail;
    final List detailList;
    final BatchMattingActivity batchMattingActivity;
    final int[] progressIndex;

    public SnapshotResultCallback(BatchMattingActivity batchMattingActivity, MattingDetail mMattingDetail, int[] progressIndex, List detailList) {
        this.batchMattingActivity = batchMattingActivity;
        this.progressIndex = progressIndex;
        this.detailList = detailList;
        this.mMattingDetail = mMattingDetail;
    }

    @Override
    public void onComplete(EditSnapshotManager.SnapshotResultInfo result) {
        if (mMattingDetail.result != null) {
            // A null result stores null, which clears any bitmap that was applied earlier.
            mMattingDetail.result.resultApplyBitmap = result != null ? result.resultBitmap : null;
            batchMattingActivity.mMattingListAdapter.updateMattingResult(mMattingDetail.originPhotoPath, mMattingDetail.result, true);
        }
        ++progressIndex[0];
        // Progress is count × 20 and only moves forward. For example, the third completion gives
        // 60, which is applied only if the bar is below 60.
        if (progressIndex[0] * 20 > batchMattingActivity.mCurrentProgressValue) {
            batchMattingActivity.mCurrentProgressValue = progressIndex[0] * 20;
            batchMattingActivity.mProcessingBar.setProgress(batchMattingActivity.mCurrentProgressValue);
        }

        // Uses >= so the batch still finishes even if the count goes past the list size.
        if (progressIndex[0] >= detailList.size()) {
            batchMattingActivity.cancelProgressRefresher();
            batchMattingActivity.mIsProcessing = false;
            batchMattingActivity.mSaveTxtView.setEnabled(true);
        }


    }
}
