/*
 * Keeps the second child's visibility in step with the expanded flag from two places. addView
 * applies the current flag whenever a child arrives, and toggle flips the flag, applies it and
 * then notifies the listener. The click listener sits on the layout itself, so any tap that no
 * child consumes also toggles.
 */
package com.calvoro.buyon.criss.customUI.expandablelayout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout whose child 0 is the header and child 1 the content. It starts collapsed; a
 * click on the header (or toggle()) shows or hides the content and reports the new state.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(boolean expanded);
    }

    private boolean expanded = false;
    private OnExpandListener onExpandListener;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * ViewGroup's other addView overloads end up in this one, so content added by inflation is
     * hidden at once while collapsed.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        View content = getContent();
        if (content != null) content.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setOnExpandListener(OnExpandListener listener) {
        onExpandListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * With fewer than two children only the flag flips, but the listener is still told the new
     * state.
     */
    public void toggle() {
        expanded = !expanded;
        View content = getContent();
        if (content != null) content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (onExpandListener != null) onExpandListener.onExpand(expanded);
    }

    private View getContent() {
        // Index 1 is the content; header and any later children are never hidden.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }
}
