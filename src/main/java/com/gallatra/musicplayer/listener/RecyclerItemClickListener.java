/*
 * Converts raw touches on a RecyclerView into row-level tap and long-press callbacks. Taps are
 * reported from onInterceptTouchEvent when the detector reports a finished tap, while long presses
 * come from the detector's own callback; both look up the row under the touch point and pass its
 * adapter position.
 */
package com.gallatra.musicplayer.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into ItemClickListener calls, through a
 * GestureDetector that watches the touches the list receives.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final ItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView,
                                     ItemClickListener listener) {
        this.listener = listener;
        // onSingleTapUp returning true makes the detector's onTouchEvent result true on the
        // finger-up of a single tap, which is the signal onInterceptTouchEvent checks.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // The position is RecyclerView.NO_POSITION (-1) when the row has no adapter
                    // position, for example during a removal animation.
                    RecyclerItemClickListener.this.listener.onItemLongClick(child,
                            recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    /**
     * Every touch goes through the detector; only a completed tap on a row is taken from the list.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            // Returning true takes the rest of the gesture from the list, so later events go to
            // onTouchEvent, which ignores them.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
