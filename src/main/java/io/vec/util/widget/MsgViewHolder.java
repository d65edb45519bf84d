/*
 * Holds the four views of a chat row, looked up once when the row is created so MsgAdapter can
 * fill them on each bind without searching again.
 */
package io.vec.util.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.R;

public class MsgViewHolder extends RecyclerView.ViewHolder {
    final MsgAdapter adapter;
    /**
     * avatarView and nameText also carry the bound Msg as their tag for the click listeners.
     */
    public ImageView avatarView;
    public TextView messageText;
    public TextView nameText;
    public TextView timeText;

    public MsgViewHolder(MsgAdapter target, View v) {
        super(v);
        this.adapter = target;
        avatarView = (ImageView) v.findViewById(R.id.msg_avatar);
        messageText = (TextView) v.findViewById(R.id.msg_message);
        nameText = (TextView) v.findViewById(R.id.msg_name);
        timeText = (TextView) v.findViewById(R.id.msg_time);
    }
}
