/*
 * Lists the games tied to one user and opens a game's screen when its row is tapped. newInstance
 * stores the user id in the arguments, and onCreate builds the API client. onViewCreated reads the
 * id back before the first request, so the initial load, the retry button and fetchData all send
 * the same getUserApps query through the base class's fetchList. Each row is drawn in getView from
 * the loaded items, with a section label above the first item of each group.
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
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.route.app.AppActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;

public class GameFragment extends BaseHeaderListFragment<App> implements AdapterView.OnItemClickListener {

    /**
     * Read from the arguments in onViewCreated and null until then, so no request may be issued
     * before that point.
     */
    String userId;
    AppAPI appApi;

    /**
     * The id goes into the arguments bundle rather than a field, so it survives when the system
     * recreates the fragment.
     */
    public static GameFragment newInstance(String userId) {
        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appApi = new AppAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userId = getArguments().getString("user_id");

        mListView.setOnItemClickListener(this);

        setEmptyText(R.string.game_list_empty);
        setEmptyImage(R.drawable.empty_my_games);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(appApi.getUserApps(userId));
            }
        });
        fetchList(appApi.getUserApps(userId));
    }

    @Override
    protected void fetchData() {
        // A pull repeats the first load's request.
        fetchList(appApi.getUserApps(userId));
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, and only a missing row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_game,
                    parent,
                    false);
        }

        ImageView appIcon = (ImageView) findAdapterViewById(convertView, R.id.app_icon);
        TextView appName = (TextView) findAdapterViewById(convertView, R.id.app_label);
        TextView appUsers = (TextView) findAdapterViewById(convertView, R.id.app_casts);
        TextView castCounts = (TextView) findAdapterViewById(convertView, R.id.app_users);
        TextView groupTag = (TextView) findAdapterViewById(convertView, R.id.group_tag);

        final App app = getItem(position);
        // The placeholder shows while the image loads, so a reused row does not keep showing the
        // previous item's icon.
        Picasso.with(getActivity()).
                load(app.icon.medium_url).
                placeholder(R.drawable.ic_default_avatar).
                into(appIcon);

        appName.setText(app.label);
        appUsers.setText(getString(R.string.app_user_count, StringUtils.formatNumber(app.num_users)));
        castCounts.setText(getString(R.string.app_cast_count, StringUtils.formatNumber(app.num_casts)));

        // The group header is shown only on the first item of each group.
        if (position == 0 || !TextUtils.equals(getItem(position - 1).group_as, app.group_as)) {
            // The label logic compares each item with the one before it, so it assumes items of a
            // group arrive next to each other. For example, favorite, favorite, played puts labels
            // on rows 0 and 2. A group value other than these two gets no label.
            if ("favorite".equals(app.group_as)) {
                groupTag.setText(R.string.my_app_favourite);
                groupTag.setVisibility(View.VISIBLE);
            } else if ("played".equals(app.group_as)) {
                groupTag.setText(R.string.my_app_played);
                groupTag.setVisibility(View.VISIBLE);
            } else {
                groupTag.setVisibility(View.GONE);
            }
        } else {
            // The tag is hidden explicitly because a recycled row may still carry a label from an
            // earlier position.
            groupTag.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views, so the header count is subtracted before indexing the
        // items. For example, with one header, tapping position 3 opens item 2.
        final App app = getItem(position - getListView().getHeaderViewsCount());
        if (app != null) {
            AppActivity.launch(getActivity(), app);
        }
    }
}
