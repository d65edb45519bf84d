/*
 * Holder for non-chat rows, whose inflated layout root is itself the TextView that MsgAdapter
 * fills.
 */
package io.vec.util.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class OtherViewHolder extends RecyclerView.ViewHolder {
    final MsgAdapter adapter;
    public TextView textView;

    public OtherViewHolder(MsgAdapter target, View v) {
        super(v);
        this.adapter = target;
        textView = (TextView) v;
    }
}
