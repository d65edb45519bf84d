/*
 * Lists user search results, each row showing an avatar, display name, username and follow button.
 * The query is read from the arguments into the base class's mQuery when the view is created and
 * replaced by search, which clears the list and fetches again. The API objects are created in
 * onViewCreated, so search and retry depend on the view having been created first. Tapping a row
 * opens that user's profile.
 */
package com.zenmelix.shou.route;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.GAUtils;
import io.vec.util.widget.FollowButton;

public class SearchPlayersFragment extends SearchListFragment<User> {
    private UserAPI userApi;
    SearchAPI searchApi;

    public static SearchPlayersFragment newInstance(String query) {
        SearchPlayersFragment playersFragment = new SearchPlayersFragment();

        Bundle args = new Bundle();
        args.putString("query", query);
        playersFragment.setArguments(args);

        return playersFragment;
    }

    @Override
    public void search(String query) {
        // Updates the shared mQuery so that a later retry repeats this search.
        this.mQuery = query;

        clear();
        mListView.setAdapter(null);

        fetchList(searchApi.searchPlayers(query));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_friend, parent, false);
        }

        ImageView imageView = (ImageView) findAdapterViewById(convertView, R.id.icon);
        TextView friendNameText = (TextView) findAdapterViewById(convertView, R.id.friend_name);
        TextView friendPlatformNameText = (TextView) findAdapterViewById(convertView, R.id.friend_platform_name);
        FollowButton followButton = (FollowButton) findAdapterViewById(convertView, R.id.follow);

        User user = getItem(position);
        // Falls back to the username when the display name is null or empty, so the row never
        // shows a blank name.
        friendNameText.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        friendPlatformNameText.setText(user.username);

        // Users without an avatar get the placeholder directly, which also replaces an image left
        // on a recycled row.
        if (user.avatar != null) {
            Picasso.with(getActivity())
                    .load(user.avatar.small_url).placeholder(R.drawable.camera_icon)
                    .fit()
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.camera_icon);
        }

        // Rebound on each bind so a recycled row's button tracks the user now in that row.
        followButton.bind(user, userApi, getActivity());

        // A fresh listener per bind keeps the click tied to this row's position after recycling,
        // and the item is read again at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = getItem(position);
                ProfileActivity.start(getActivity(), user.id, user.username, user.display_name);
            }
        });

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtils.sendScreenView(getActivity(), "com.zenmelix.shou.route.SearchPlayersFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These API objects are created here rather than in onCreate, so search must not be called
        // before the view exists.
        searchApi = new SearchAPI(getActivity());
        userApi = new UserAPI(getActivity());
        mQuery = getArguments().getString("query");
        setEmptyText(R.string.app_found_players);
        setEmptyImage(R.drawable.no_content);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(searchApi.searchPlayers(mQuery));
            }
        });

        // An empty or null query shows the empty view without a request.
        if (TextUtils.isEmpty(mQuery)) {
            setEmptyViewShow();
        } else {
            fetchList(searchApi.searchPlayers(mQuery));
        }
    }
}
