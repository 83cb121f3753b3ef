/*
 * Common base for undoable canvas edits: it keeps the context and the target element, and each
 * subclass defines how undo and redo act on them.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditElement;

public abstract class CanvasEditRecord {
    protected CanvasEditElement mRecordElement;
    protected Context mContext;

    public CanvasEditRecord(Context context, CanvasEditElement recordElement) {
        mContext = context;
        mRecordElement = recordElement;
    }

    public CanvasEditElement getRecordElement() {
        return mRecordElement;
    }

    abstract public void undo();

    abstract public void redo();
}
