/*
 * A SwipeRefreshLayout whose pull-to-refresh check looks at a chosen set of descendant views.
 */
package io.vec.util.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static boolean canScrollUp(View view) {
        return ViewCompat.canScrollVertically(view, -1);
    }

    /**
     * Returns false, allowing the refresh gesture, as soon as one listed child that is non-null
     * and shown sits at its top; otherwise true, including when no children are set.
     */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && !canScrollUp(view)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Looks the ids up once among this layout's descendants, so call it after they exist; ids not
     * found leave null entries, which canChildScrollUp skips.
     */
    public void setSwipeableChildren(int... ids) {
        assert ids != null;
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }
}
