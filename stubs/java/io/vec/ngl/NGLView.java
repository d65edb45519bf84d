// Stand-in for the native io.vec.ngl library's video view, into which NGLPlayer draws. Without the
// native engine it is a plain, empty view.
package io.vec.ngl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NGLView extends View {

    public NGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
