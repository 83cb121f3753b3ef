/*
 * Adapts RecyclerView's ItemTouchHelper to two small interfaces. Drag moves go as from/to adapter
 * positions to the MyItemTouchHelpListener given at construction. View holders that implement
 * MyItemStatusListener are told when a drag selects them and when their view is cleared. Only
 * vertical dragging is enabled, and the caller must start each drag. The last adapter row is never
 * accepted as a drop target.
 */
package com.elrebex.base.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表拖动排序
 */
public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback {
    public interface MyItemTouchHelpListener {
        void onMyItemTouchHelp_ItemDismiss(int position);

        void onMyItemTouchHelp_ItemMove(int fromPosition, int toPosition);
    }

    public interface MyItemStatusListener {
        void onMyItemStatus_ItemSelected();

        void onMyItemStatus_ItemClear();
    }

    private final MyItemTouchHelpListener mListener;

    public MyItemTouchHelperCallback(MyItemTouchHelpListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so ItemTouchHelper starts no swipe on any row, and rows only drag up
        // or down.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // 由外部调用startDrag开始拖动
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Positions are read on each step, so the listener must move its data and notify the
        // adapter for the next step to report correct positions. Returning true tells
        // ItemTouchHelper the move was made.
        mListener.onMyItemTouchHelp_ItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * With 6 items, targets at positions 0 to 4 are accepted and position 5 is refused, so no row
     * can land on or past the last one.
     */
    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                               @NonNull RecyclerView.ViewHolder target) {
        // 最后一行（背景）不参与排序
        return target.getAdapterPosition() < recyclerView.getAdapter().getItemCount() - 1;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mListener.onMyItemTouchHelp_ItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states notify the holder; ItemTouchHelper reports the end of a selection
        // as idle with a null holder, and clearView handles that end.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof MyItemStatusListener) {
            ((MyItemStatusListener) viewHolder).onMyItemStatus_ItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super runs first, resetting the view's drag translation, before the holder restores its
        // own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MyItemStatusListener) {
            ((MyItemStatusListener) viewHolder).onMyItemStatus_ItemClear();
        }
    }
}
