/*
 * Shows the followers of the user whose id is in the "userId" argument, as one page of a header
 * list. onCreate builds the UserAPI. onViewCreated reads the id, registers the item click
 * listener, sets the empty state and retry action, and starts the first getFollowers fetch, and
 * fetchData repeats that same request. Each row shows a display name or username, an avatar and a
 * FollowButton. Tapping a row opens that user's profile and logs a profile-viewed event.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.widget.FollowButton;

public class FollowersFragment extends BaseHeaderListFragment<User> implements AdapterView.OnItemClickListener{

	UserAPI userAPI;

	/** The user id needed to fetch followers */
    String userId;

	public static FollowersFragment newInstance(String userId) {
		FollowersFragment fragment = new FollowersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userAPI = new UserAPI(getActivity());
    }

	@Override
    public void fetchData() {
        fetchList(userAPI.getFollowers(userId));
    }

    @Override
    public int getPageIndex() {
        // Returns page 2, whereas FollowingFragment returns 1 for the same base class.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.friend_layout, parent, false);
        }
        ImageView avatar = (ImageView) convertView.findViewById(R.id.friend_layout_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.friend_layout_name);
        TextView username = (TextView) convertView.findViewById(R.id.friend_layout_username);
        FollowButton followButton = (FollowButton) convertView.findViewById(R.id.friend_layout_require);
        User user = getItem(position);
        // An empty or null display name is replaced by the username.
        name.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        username.setText(user.username);
        if (user.avatar != null) {
            // Unlike FindFriendsFragment, no fit() is applied here, so the image is not resized to
            // the view's bounds.
            Picasso.with(getActivity()).load(user.avatar.small_url)
                                       .placeholder(R.drawable.emo_avatar).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.emo_avatar);
        }
        // Recycled rows are rebound on every call, so the button always reflects the user at this
        // position.
        followButton.bind(user, userAPI, getActivity());
        return convertView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id is read here rather than in onCreate, so fetchData depends on onViewCreated
        // having run first.
        userId = getArguments().getString("userId");
        getListView().setOnItemClickListener(this);
        setEmptyText(R.string.list_followers_empty);
        setEmptyImage(R.drawable.ic_empty_followers);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setErrorViewHide();
                fetchList(userAPI.getFollowers(userId));
            }
        });
        fetchList(userAPI.getFollowers(userId));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A null item is ignored, so in that case no profile opens and nothing is logged.
        User user = getItemAtPosition(position);
        if (user != null) {
            ProfileActivity.start(getActivity(), user.id, user.username, user.display_name);
            ShouApplication.logEvent(getActivity(),
                    "Content consumption", "Profile viewed", "FOLLOWER");
        }
    }
}
