/*
 * Inflates the card layout into itself and keeps the icon and title views, which setIcon and
 * setTitle then update from resource ids.
 */
package io.vec.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelix.shou.R;

/**
 * A clickable card with an icon and a one-line title.
 */
public class SingleCardView extends LinearLayout {

    private final ImageView icon;
    private final TextView title;

    public SingleCardView(Context context) {
        this(context, null);
    }

    public SingleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the inflated views as children of this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_single_card, this, true);
        icon = (ImageView) findViewById(R.id.card_icon);
        title = (TextView) findViewById(R.id.card_title);
        setClickable(true);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }
}
