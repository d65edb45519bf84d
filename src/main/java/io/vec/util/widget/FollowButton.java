/*
 * Binds to one User and flips its follow state on click, sending follow or unfollow according to
 * the current is_following. On success the shared User object itself is changed, so other holders
 * of it see the new state. bind must be called before any click; for the signed-in user it hides
 * the button and removes the click listener. The button stays disabled while a request is in
 * flight, which blocks a second submit.
 */
package io.vec.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Follows or unfollows the bound user through UserAPI. Hidden for the signed-in user; the selected
 * state and the text tell "following" from "follow". A finished request posts the user's new
 * follower count (ProfileChangedEvent type 2), then the signed-in user's following count as the
 * server gives it (type 1).
 */
public class FollowButton extends Button implements View.OnClickListener {

    private User user;
    private UserAPI userAPI;
    private Context context;

    public FollowButton(Context context) {
        super(context);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(User user, UserAPI userAPI, Context context) {
        this.user = user;
        this.userAPI = userAPI;
        this.context = context;
        if (userAPI.isMe(user.id)) {
            setVisibility(View.GONE);
            setOnClickListener(null);
            return;
        }
        setVisibility(View.VISIBLE);
        setEnabled(true);
        updateState();
        setOnClickListener(this);
    }

    private void updateState() {
        setSelected(user.is_following);
        setText(user.is_following ? R.string.follow_button_following : R.string.follow_button_follow);
    }

    @Override
    public void onClick(View v) {
        // Captures the user and its state at click time, because bind may swap in another user
        // before the callback runs; the result is applied to the captured user.
        final User target = user;
        final boolean following = target.is_following;
        setEnabled(false);
        Callback<User> callback = new Callback<User>() {
            @Override
            public void success(User result, Response response) {
                target.is_following = !following;
                // A null body keeps the old follower count; otherwise the server's count replaces
                // it, with no local adjustment.
                if (result != null) {
                    target.num_followers = result.num_followers;
                }
                // Touches the button only if it still shows the same user; a recycled button now
                // bound to someone else keeps its own state.
                if (user == target) {
                    setEnabled(true);
                    updateState();
                }
                BusProvider.getInstance().post(new ProfileChangedEvent(target.id, 2, target.num_followers));
                // A second request reloads the signed-in account so the posted following count
                // comes from the server; its failure is ignored, so the type 1 event is then
                // simply not posted.
                userAPI.show(userAPI.getAccount().id, new Callback<User>() {
                    @Override
                    public void success(User me, Response response) {
                        BusProvider.getInstance().post(new ProfileChangedEvent(me.id, 1, me.num_following));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                if (user == target) {
                    setEnabled(true);
                }
                // is_following is not flipped on failure, so the text and selected state still
                // match the last known server state.
                BaseAPI.handlerError(error, context);
            }
        };
        if (following) {
            userAPI.unfollow(target.id, callback);
        } else {
            userAPI.follow(target.id, callback);
        }
    }
}
