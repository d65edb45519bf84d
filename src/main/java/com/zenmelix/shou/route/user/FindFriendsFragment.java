/*
 * Lists the users returned by AccountAPI.findFriends for one source type and lets the user follow
 * them one by one or all at once. onCreate reads the type and builds both API clients.
 * onViewCreated sets the empty state, the retry action and a load listener, then starts the first
 * fetch. When a load finishes, the top banner shows either the count with the type or the empty
 * text. Each row shows a name, username, avatar and FollowButton, and tapping a row opens that
 * user's profile.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.base.BaseListFragment.OnLoadListener;
import com.squareup.picasso.Picasso;

import io.vec.util.widget.FollowButton;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsFragment extends BaseListFragment<User> {
	TextView mMessage;
	TextView mFollowFriends;
	LinearLayout mTopInfo;

	/**
	 * Read from the arguments in onCreate and shown in the loaded-count message.
	 */
	public String type;
	AccountAPI accountAPI;

	private UserAPI userAPI;
	/** Filled in followAll with the id of every loaded user. */
	private List<String> userIds = new ArrayList<String>();

	public static FindFriendsFragment newInstance(String type) {
		FindFriendsFragment fragment = new FindFriendsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void followAll(View view) {
		// Example: with three loaded users the array below has length 3, sized from userIds before
		// toArray copies into it.
		for (int i = 0; i < getCount(); i++) {
			userIds.add(getItem(i).id);
		}
		String[] userIdArray = new String[userIds.size()];
		// The followFriends request goes through fetchList, just like the findFriends request.
		fetchList(accountAPI.followFriends(userIds.toArray(userIdArray)));
		// Cleared right after the request so the next call starts from an empty list.
		userIds.clear();
		// Disabled so the follow-all action cannot be sent again from this view.
		mFollowFriends.setEnabled(false);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.friend_layout, parent, false);
		}
		ImageView avatar = (ImageView) findAdapterViewById(convertView, R.id.friend_layout_avatar);
		TextView name = (TextView) findAdapterViewById(convertView, R.id.friend_layout_name);
		TextView username = (TextView) findAdapterViewById(convertView, R.id.friend_layout_username);
		FollowButton followButton = (FollowButton) findAdapterViewById(convertView, R.id.friend_layout_require);
		User user = getItem(position);
		// When the display name is null or empty, the username is shown instead.
		name.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
		username.setText(user.username);
		if (user.avatar != null) {
			Picasso.with(getActivity()).load(user.avatar.small_url)
			    .placeholder(R.drawable.emo_avatar).fit().into(avatar);
		} else {
			avatar.setImageResource(R.drawable.emo_avatar);
		}
		followButton.bind(user, userAPI, getActivity());

		// Jump to the user's profile view page when user clicks on the view
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position captured when the row was last bound is used to look up the user at
				// click time.
				User user = getItem(position);
				ProfileActivity.start(getActivity(), user.id, user.username, user.display_name);
			}
		});
		return convertView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getString("type");
		accountAPI = new AccountAPI(getActivity());
		userAPI = new UserAPI(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find_friends, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the bound views when the view is destroyed, because the fragment can outlive
		// its view.
		ButterKnife.unbind(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.empty_explain_friends);
		setEmptyImage(R.drawable.sign_kid);
		setRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setErrorViewHide();
				fetchList(accountAPI.findFriends());
			}
		});
		setLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				if (getCount() != 0) {
					// Example: 4 loaded users format find_friends_find_mesg with 4 and the type.
					mMessage.setText(getString(R.string.find_friends_find_mesg, getCount(), type));
					mTopInfo.setVisibility(View.VISIBLE);
				} else {
					mMessage.setText(getString(R.string.empty_explain_friends));
					mTopInfo.setVisibility(View.VISIBLE);
					// With no one to follow, the follow-all button is hidden and the banner shows
					// the empty text.
					mFollowFriends.setVisibility(View.GONE);
				}
			}
		});
		fetchList(accountAPI.findFriends());
	}

}
