package io.vec.util;

import android.view.View;

public class ViewUtils {

    /** findViewById cast to the type the caller expects. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
