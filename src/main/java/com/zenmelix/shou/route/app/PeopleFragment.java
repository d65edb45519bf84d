/*
 * Shows the users of one app as a list, where each row has a name, a username, an avatar and a
 * follow button, and tapping a row opens that user's profile. The app id travels in the fragment
 * arguments and is read back in onViewCreated. userApi is created earlier, in onCreate. Every
 * load, whether the first one, a retry after an error or a pull via fetchData, makes the same
 * listForApp request and hands it to the base class's fetchList.
 */
package com.zenmelix.shou.route.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.widget.FollowButton;

public class PeopleFragment extends BaseHeaderListFragment<User> implements AdapterView.OnItemClickListener {
    String appId;
    UserAPI userApi;

    /**
     * Stores the id under "app_id", the key onViewCreated reads back, so the fragment should be
     * created through this method.
     */
    public static PeopleFragment newInstance(String appId) {
        PeopleFragment fragment = new PeopleFragment();

        Bundle args = new Bundle();
        args.putString("app_id", appId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void fetchData() {
        // A pull repeats the first load's request.
        fetchList(userApi.listForApp(appId));
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its inflated layout, so inflation happens only when there is
        // nothing to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user, parent, false);
        }

        ImageView avatarView = (ImageView) findAdapterViewById(convertView, R.id.item_user_avatar_view);
        TextView nameView = (TextView) findAdapterViewById(convertView, R.id.item_user_namex_view);
        TextView usernameView = (TextView) findAdapterViewById(convertView, R.id.item_user_username_view);
        FollowButton followBtn = (FollowButton) findAdapterViewById(convertView, R.id.item_user_follow_button);

        User user = getItem(position);
        // An empty or null display name falls back to the username. For example, display_name ""
        // with username "amy" shows "amy" in both text views.
        if (TextUtils.isEmpty(user.display_name))
            nameView.setText(user.username);
        else
            nameView.setText(user.display_name);
        usernameView.setText(user.username);

        // The else branch sets the default image explicitly, because a recycled row may still show
        // the previous user's avatar.
        if (user.avatar != null) {
            Picasso.with(getActivity())
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.gfx_default_avatar)
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.gfx_default_avatar);
        }

        // The button is rebound on every call so that a reused row follows this row's user and not
        // the one it showed before.
        followBtn.bind(user, userApi, getActivity());

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onViewCreated, which runs after onCreate, issues the first request
        // through it.
        userApi = new UserAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        User user = getItemAtPosition(position);

        // Only a non-null item opens a profile, so a click on a position with no user does
        // nothing.
        if (user != null) {
            ProfileActivity.start(getActivity(),
                    user.id, user.username, user.display_name);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before the retry listener and the first fetch below, both of which pass it to
        // listForApp.
        appId = getArguments().getString("app_id");

        getListView().setOnItemClickListener(this);
        setEmptyText(R.string.users_people_empty_text);
        setEmptyImage(R.drawable.gfx_emptypage_circle);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(userApi.listForApp(appId));
            }
        });

        // First load of the list when the view is created.
        fetchList(userApi.listForApp(appId));
    }
}
