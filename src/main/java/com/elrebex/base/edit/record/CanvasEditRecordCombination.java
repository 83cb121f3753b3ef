/*
 * Bundles several records into one undoable step with no element of its own. undo walks the list
 * from last to first, so the newest change is reversed first; redo replays the list in its
 * original order. A null or empty list makes both calls no-ops.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import java.util.List;

public class CanvasEditRecordCombination extends CanvasEditRecord {
    private List<CanvasEditRecord> mRecordList;

    public CanvasEditRecordCombination(Context context, List<CanvasEditRecord> recordList) {
        super(context, null);
        mRecordList = recordList;
    }

    @Override
    public void undo() {
        if (null == mRecordList || mRecordList.isEmpty()) {
            return;
        }

        for (int i = mRecordList.size() - 1; i >= 0; i--) {
            mRecordList.get(i).undo();
        }
    }

    @Override
    public void redo() {
        if (null == mRecordList || mRecordList.isEmpty()) {
            return;
        }
        for (CanvasEditRecord editRecord : mRecordList) {
            editRecord.redo();
        }
    }
}
