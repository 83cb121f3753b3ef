/*
 * Turns single taps on RecyclerView rows into onItemClick calls for subclasses. Each touch event
 * routed here goes to a gesture detector; on a single tap up, the inner listener finds the child
 * under the tap and passes its ViewHolder on. The instance must be added with
 * addOnItemTouchListener to the RecyclerView it was built with.
 */
package com.elrebex.base.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnRecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat mGestureDetectorCompat;
    private RecyclerView mRecyclerView;

    public OnRecyclerViewItemClickListener(RecyclerView recyclerView) {
        mGestureDetectorCompat = new GestureDetectorCompat(recyclerView.getContext(), new ItemTouchHelperGestureListener());
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        mGestureDetectorCompat.onTouchEvent(motionEvent);
        // Returning false leaves the event to the RecyclerView and its children, so scrolling and
        // child clicks keep working while taps are only observed.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        mGestureDetectorCompat.onTouchEvent(motionEvent);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View childView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder childViewHolder = mRecyclerView.getChildViewHolder(childView);
                onItemClick(childViewHolder);
            }

            return true;
        }
    }

    public abstract void onItemClick(RecyclerView.ViewHolder childViewHolder);
}
