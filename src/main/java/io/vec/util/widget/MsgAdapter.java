/*
 * Renders MsgListWindow's messages in its RecyclerView, reading and writing the window's list
 * directly rather than keeping its own. Rows are of two view types: chat messages with avatar,
 * name, text and time, and every other type as one line of text. Appends go to the end of the
 * shared list, notify the insert and scroll to the newest row.
 */
package io.vec.util.widget;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelix.shou.R;
import com.zenmelix.shou.msg.Msg;
import com.squareup.picasso.Picasso;

import io.vec.util.ChatUtils;
import io.vec.util.StringUtils;

import java.util.List;

class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final MsgListWindow window;

    MsgAdapter(MsgListWindow msgListWindow) {
        this.window = msgListWindow;
    }

    @Override
    public int getItemCount() {
        return window.messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Msg msg = window.messages.get(position);
        // Type "msg" or an empty type gives 0; anything else, such as "ban" or "unban", gives 1,
        // which picks layout and holder in both create and bind.
        return "msg".equals(msg.type) || StringUtils.isEmpty(msg.type) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_list_item, null);
            // Listeners are attached once per created view, not per bind; they find the current
            // message through the tags set in onBindViewHolder.
            view.findViewById(R.id.msg_avatar).setOnClickListener(new ProfileClickListener(this));
            view.findViewById(R.id.msg_name).setOnClickListener(new MentionClickListener(this));
            holder = new MsgViewHolder(this, view);
        } else {
            View view = LayoutInflater.from(window.context).inflate(R.layout.msg_list_other_item, null);
            // Non-chat rows take the window's width so they span the panel; after embed() that
            // width is MATCH_PARENT.
            view.setLayoutParams(new RecyclerView.LayoutParams(window.params.width, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new OtherViewHolder(this, view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        Msg msg = window.messages.get(position);
        if (viewType == 0) {
            MsgViewHolder msgHolder = (MsgViewHolder) holder;
            // The text goes through ChatUtils.replaceEmojiCodes and is then parsed as HTML, as is
            // the user name.
            msgHolder.messageText.setText(Html.fromHtml(ChatUtils.replaceEmojiCodes(window.context, msg.text)));
            msgHolder.nameText.setText(Html.fromHtml(msg.user_name));
            Picasso.with(window.context).load(msg.user_avatar_url).placeholder(R.drawable.placeholder_user)
                    .fit().into(msgHolder.avatarView);
            // Both branches set visibility because holders are recycled and would otherwise keep
            // the previous row's time.
            if (msg.created_at != null) {
                msgHolder.timeText.setText(window.timeAgo.format(msg.created_at));
                msgHolder.timeText.setVisibility(View.VISIBLE);
            } else {
                msgHolder.timeText.setVisibility(View.GONE);
            }
            msgHolder.avatarView.setTag(msg);
            msgHolder.nameText.setTag(msg);
        } else {
            OtherViewHolder vh = (OtherViewHolder) holder;
            String displayName;
            if (StringUtils.isEmpty(msg.user_display_name)) {
                displayName = msg.user_name;
            } else {
                displayName = msg.user_display_name;
            }
            // Ban and unban rows are built from string resources with the name; any other non-chat
            // type shows its raw text.
            if ("ban".equals(msg.type)) {
                vh.textView.setText(window.context.getString(R.string.user_banned, displayName));
            } else if ("unban".equals(msg.type)) {
                vh.textView.setText(window.context.getString(R.string.user_unbanned, displayName));
            } else {
                vh.textView.setText(msg.text);
            }
        }
    }

    public void addMessage(Msg msg) {
        window.messages.add(msg);
        notifyItemInserted(window.messages.size() - 1);
        window.recyclerView.scrollToPosition(window.adapter.getItemCount() - 1);
    }

    public void addMessages(List<Msg> messages) {
        window.messages.addAll(messages);
        // The range starts at the old size: with 5 items and 3 added, size becomes 8 and the
        // insert is start 5, count 3.
        notifyItemRangeInserted(window.messages.size() - messages.size(), messages.size());
        window.recyclerView.scrollToPosition(window.adapter.getItemCount() - 1);
    }

    public void clear() {
        window.messages.clear();
    }
}
