/*
 * An ImageButton whose drawing is clipped to the oval that fills its bounds, which is a circle
 * when width equals height.
 */
package io.vec.util.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

/**
 * An ImageButton clipped to a circle.
 */
public class CircleImageButton extends ImageButton {

    public CircleImageButton(Context context) {
        this(context, null);
    }

    public CircleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Read from the view's current size, so the oval matches whatever bounds the
                // button has when its outline is rebuilt.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
