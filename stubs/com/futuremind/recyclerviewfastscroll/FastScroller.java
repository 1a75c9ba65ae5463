// Replacement for the fast-scroll library's FastScroller (the library is not served), written from
// this project's callers: a strip beside a RecyclerView; dragging along it scrolls the list to the
// matching position and shows that position's section title in a bubble.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FastScroller extends FrameLayout {
    private RecyclerView mRecyclerView;
    private final TextView mBubble;

    /**
     * Only a gray strip and a hidden bubble are built; the library's FastScroller also draws a
     * handle that follows the list's scrolling.
     */
    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        mBubble = new TextView(context);
        mBubble.setBackgroundColor(Color.DKGRAY);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setTextSize(24);
        mBubble.setVisibility(GONE);
        addView(mBubble, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        int action = event.getActionMasked();
        if (adapter == null || adapter.getItemCount() == 0
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mBubble.setVisibility(GONE);
            return true;
        }
        float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        int position = Math.round(fraction * (adapter.getItemCount() - 1));
        mRecyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            mBubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
            mBubble.setY(fraction * (getHeight() - mBubble.getHeight()));
            mBubble.setVisibility(VISIBLE);
        }
        return true;
    }
}
